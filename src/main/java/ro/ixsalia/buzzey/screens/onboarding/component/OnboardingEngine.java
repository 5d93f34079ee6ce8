package ro.ixsalia.buzzey.screens.onboarding.component;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ramotion.paperonboarding.PaperOnboardingEngine;
import com.ramotion.paperonboarding.PaperOnboardingPage;

import java.util.ArrayList;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.R;

/**
 * Overrides text view creation so each page's own colors, fonts and sp sizes are applied.
 */
public class OnboardingEngine extends PaperOnboardingEngine {

    /**
     * FrameLayout containing on boarding content information
     */
    private final FrameLayout contentTextContainer;

    /**
     * Initialization requires a root {@link View} that contains the onboarding content text container
     *
     * @param rootView - root view
     * @param items    - list of onboarding page items
     * @param context  - any context
     */
    public OnboardingEngine(View rootView, ArrayList items, Context context) {
        super(rootView, items, context);
        // Used as the parent for inflating each page's text layout.
        contentTextContainer = rootView.findViewById(R.id.onboardingContentTextContainer);
    }


    /**
     * Returns the container view holding the title and description labels of a page,
     * styled with the page's colors, fonts and font sizes
     *
     * @param element - page whose texts are displayed
     * @return - container that will be added as direct child of contentTextContainer
     */
    @Override
    protected ViewGroup createContentTextView(PaperOnboardingPage element) {
        // Inflated with the application context, so these views take theme attributes from the
        // application rather than the activity.
        LayoutInflater inflater = LayoutInflater.from(BuzzeyApplication.getAppContext());
        OnboardingPage item = (OnboardingPage) element;

        // The container only supplies layout params here. The returned view is added by the
        // engine.
        ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.onboarding_text_content_layout, contentTextContainer, false);

        // The layout must hold the title TextView as its first child and the description as its
        // second, or these casts fail.
        TextView titleTextView = (TextView) parent.getChildAt(0);
        titleTextView.setTextColor(item.getTitleColor());
        titleTextView.setTypeface(item.getTitleFont());
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleFontSize());
        titleTextView.setText(item.getTitleText());

        TextView descriptionTextView = (TextView) parent.getChildAt(1);
        descriptionTextView.setTextColor(item.getDescriptionColor());
        descriptionTextView.setTypeface(item.getDescriptionFont());
        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getDescriptionFontSize());
        descriptionTextView.setText(item.getDescriptionText());

        return parent;
    }
}
