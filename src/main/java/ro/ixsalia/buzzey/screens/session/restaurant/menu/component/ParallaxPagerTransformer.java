/*
 * Shifts the view with id image on each ViewPager page sideways by half the page's offset, so the
 * image seems to move more slowly than the page and gives a parallax effect.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.component;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import ro.ixsalia.buzzey.R;

@SuppressWarnings({"SameParameterValue", "unused"})
public class ParallaxPagerTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(@NonNull View view, float position) {

        // Do not transform outside view;
        if (position < -1 || !(position <= 1)) {
            // Pages more than one width away are left as they are; the negated comparison also
            // skips a NaN position.
            return;
        }

        int pageWidth = view.getWidth();

        View imageView = view.findViewById(R.id.image);

        // For a 1000 px page at position 0.5, the image moves by -250 px, half the page offset in
        // the opposite direction.
        imageView.setTranslationX(-pageWidth * position / 2);
    }
}
