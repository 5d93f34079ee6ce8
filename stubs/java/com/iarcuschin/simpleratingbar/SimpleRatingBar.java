// Stand-in for SimpleRatingBar of com.iarcuschin:simpleratingbar, not the real library, which Maven Central
// does not serve: a row of five stars the user rates by touch (android.widget.RatingBar, whole stars).
package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class SimpleRatingBar extends RatingBar {

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumStars(5);
        setStepSize(1f);
        setIsIndicator(false);
    }
}
