package ro.ixsalia.buzzey.screens.session.restaurant.menu.component;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Slightly shrinks pages while they slide in or out of view.
 */
@SuppressWarnings("unused")
public class ZoomOutPagerTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(@NonNull View view, float position) {

        // Do not transform outside view;
        if (position < -1 || !(position <= 1)) {
            return;
        }

        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        // Scale goes from 1 at the centre to a floor of 0.9 at |position| 0.3. At 0.15 it is 1 -
        // 0.05 = 0.95.
        float scaleFactor = Math.max(0.9f, 1 - Math.abs(position / 3f));

        float verticalMargin = pageHeight * (1 - scaleFactor) / 2;
        float horizontalMargin = pageWidth * (1 - scaleFactor) / 2;

        // The shift pulls the shrunk page back toward the centre page. On a 1000x2000 page at 0.9
        // the shift is 50 - 50 = 0.
        if (position < 0) {
            view.setTranslationX(horizontalMargin - verticalMargin / 2);
        } else {
            view.setTranslationX(-horizontalMargin + verticalMargin / 2);
        }

        // Scale the page down (between 0.9 and 1)
        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);
    }
}
