/*
 * Shows a card for switching loyalty-point payment on and off; a tap anywhere on the card toggles
 * the SwitchButton. The switch listener grows or shrinks a background shape, flips the instruction
 * text and the balance badge, animates the points icon tint and notifies OnSwitchListener.
 * onFinishInflate binds the children by id, and setPoints later fills the two badges and enables
 * or disables interaction. Outside edit mode the context is cast to PayActivity.
 * setBackgroundBitmap cuts a strip from a window background bitmap, masks its corners and adds it
 * to the parent as a faded bar.
 */
package ro.ixsalia.buzzey.views;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.kyleduo.switchbutton.SwitchButton;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.SimpleAnimatorListener;
import ro.ixsalia.buzzey.components.drawables.BorderedBadgeDrawable;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.activity.PayActivity;
import ro.ixsalia.buzzey.views.view_switcher.ImageViewSwitcher;
import ro.ixsalia.buzzey.views.view_switcher.TextViewSwitcher;

public class LoyaltyPointsView extends RoundCornerFrameLayout implements View.OnClickListener {
    private SwitchButton mSwitch;
    private TextViewSwitcher mInstructionsTextViewSwitcher;
    private ImageViewSwitcher mPointBalanceSwitcher;
    private View mBackgroundView;
    private ImageView mPointsImageView;
    private Bitmap mWindowBackgroundBitmap;

    /**
     * Tint for the off state; it stays white only in the layout editor and is read from resources
     * otherwise.
     */
    private int notCheckedColor = Color.WHITE;

    private OnSwitchListener mOnSwitchListener;
    public boolean isChecked() {
        return mSwitch.isChecked();
    }

    public void setBackgroundBitmap(Bitmap backgroundBitmap) {
        mWindowBackgroundBitmap = backgroundBitmap;
        createCornerMask();
    }

    public LoyaltyPointsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        setOnClickListener(this);
        if(!isInEditMode()) {
            notCheckedColor = ContextCompat.getColor((PayActivity) getContext(), R.color.disabledColor);
        }

        mBackgroundView = findViewById(R.id.loyalty_background);
        mInstructionsTextViewSwitcher = findViewById(R.id.instructions_text_switcher);
        mPointsImageView = findViewById(R.id.points_image);
        // The icon starts in the off tint, and its tag starts null, which
        // togglePointsImageViewColor treats as off.
        mPointsImageView.setColorFilter(notCheckedColor);
        mSwitch = findViewById(R.id.switch_points);

        // Runs before mPointBalanceSwitcher is bound. This is possible because the forced
        // unchecked state is set while no listener is attached, so no toggle code runs.
        resetSwitch();

        mPointBalanceSwitcher = findViewById(R.id.point_balance_switcher);
        // Slot 0 shows a "-" placeholder badge until setPoints provides a value.
        mPointBalanceSwitcher.setDrawable(0, createBadgeWithText("-", false));
    }

    @Override
    public void onClick(View v) {
        mSwitch.toggle();
    }

    public void resetSwitch() {
        // The listener is detached while forcing the switch off, so resetting neither animates nor
        // notifies mOnSwitchListener.
        mSwitch.setOnCheckedChangeListener(null);
        mSwitch.setChecked(false);
        mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            showBackground(isChecked);
            toggle();

            if(mOnSwitchListener != null) {
                mOnSwitchListener.onSwitch(mSwitch.isChecked());
            }

            // Both the card and the switch stay unclickable for 700 ms, the length of the longest
            // toggle animation.
            setClickable(false);
            mSwitch.setClickable(false);
            postDelayed(() -> {
                setClickable(true);
                this.mSwitch.setClickable(true);
            }, 700);
        });
    }

    /**
     * A positive balance sets slot 0 to the points badge and slot 1 to the inverted currency
     * badge, then enables input. Zero shows the no-points text and a negative value shows the
     * retrieval error, and both disable input without touching the badges. Only text slot 0 is
     * updated.
     */
    public void setPoints(double points, double pointsInCurrency) {
        int textRes;

        if(points > 0) {
            mPointBalanceSwitcher.setDrawable(0, createBadgeWithText(FormattingHelper.getFormattedString(points), false));
            mPointBalanceSwitcher.setDrawable(1, createBadgeWithText(FormattingHelper.getFormattedString(pointsInCurrency), true));
            textRes = R.string.turn_on_points;
            setClickable(true);
            mSwitch.setEnabled(true);
        } else {
            setClickable(false);
            mSwitch.setEnabled(false);
            textRes = points < 0 ? R.string.error_retrieving_points : R.string.you_dont_have_points;
        }

        mInstructionsTextViewSwitcher.setText(0, getResources().getString(textRes));
    }

    /**
     * Runs once per checked-state change, so the switchers and the icon tag flip in step with the
     * switch.
     */
    private void toggle() {
        mInstructionsTextViewSwitcher.toggle(700,500);
        mPointBalanceSwitcher.toggle(350, 250);
        togglePointsImageViewColor();
    }

    private void showBackground(boolean visible) {
        Context context = getContext();
        if(context == null) return;

        if(visible) {
            // Measuring with unspecified specs yields the content's natural size. The factor makes
            // the background cover that width plus its start margin: a 300 px natural width, a 20
            // px margin and a 40 px background give a factor of 8.
            measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), // ignore current width
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)  // ignore current height
            );

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBackgroundView.getLayoutParams();
            float factor = (float) (getMeasuredWidth() + params.getMarginStart()) / mBackgroundView.getWidth();

            // The background is shifted left by 8 dp while growing and by 16 dp while shrinking.
            mBackgroundView.setTranslationX(-DisplayHelper.dpToPx(context, 8));
            mBackgroundView.setVisibility(VISIBLE);
            mBackgroundView.animate().scaleX(factor).scaleY(factor).setDuration(700).setListener(null).start();
        } else {
            mBackgroundView.setTranslationX(-DisplayHelper.dpToPx(context, 16));
            mBackgroundView.animate()
                    .scaleX(1).scaleY(1).setDuration(500)
                    .setListener(new SimpleAnimatorListener() {
                        @Override
                        public void onAnimationStop(Animator animation) {
                            // The background is hidden only after the shrink ends, so the
                            // scale-down stays visible.
                            mBackgroundView.setVisibility(INVISIBLE);
                        }
                    })
                    .start();
        }
    }

    private void togglePointsImageViewColor() {
        int startColor, endColor;

        // The tag serves as the on/off flag and is flipped first. A non-null tag means fading to
        // black (on) over 700 ms; null means fading back to notCheckedColor over 500 ms. These
        // match the grow and shrink durations of the background.
        if(mPointsImageView.getTag() == null) {
            mPointsImageView.setTag("");
        } else {
            mPointsImageView.setTag(null);
        }

        startColor = mPointsImageView.getTag() == null ? Color.BLACK : notCheckedColor;
        endColor = mPointsImageView.getTag() == null ? notCheckedColor : Color.BLACK;

        ValueAnimator colorAnimation = new ValueAnimator();
        colorAnimation.setIntValues(startColor, endColor);
        colorAnimation.setEvaluator(new ArgbEvaluator());
        // Each frame applies the ARGB-interpolated colour as the icon's colour filter.
        colorAnimation.addUpdateListener(animator -> mPointsImageView.setColorFilter((Integer) animator.getAnimatedValue()));
        colorAnimation.setDuration(mPointsImageView.getTag() == null ? 500 : 700);
        colorAnimation.start();
    }

    /**
     * Inverted badges, used for the currency value, get a black border and text; others get
     * notCheckedColor. In edit mode, white defaults and DEFAULT_BOLD are used and no activity
     * lookups are made.
     */
    private BorderedBadgeDrawable createBadgeWithText(String text, boolean inverted) {
        int borderTextColor;
        float textSize;
        Typeface typeface = Typeface.DEFAULT_BOLD;
        int bgColor;

        if(!isInEditMode()) {
            PayActivity activity = (PayActivity) getContext();
            borderTextColor = inverted ? Color.BLACK : notCheckedColor;
            typeface = ResourcesCompat.getFont(activity, R.font.lato_bold);
            textSize = activity.getResources().getDimension(R.dimen.text_regular);
            bgColor = Color.TRANSPARENT;
        } else {
            bgColor = Color.WHITE;
            textSize = 16f;
            borderTextColor = Color.WHITE;
        }

        float borderWidth = DisplayHelper.dpToPx(getContext(), 1.5f);
        float padding = DisplayHelper.dpToPx(getContext(), 3f);

        BorderedBadgeDrawable drawable = new BorderedBadgeDrawable();

        drawable.setBorderColor(borderTextColor);
        drawable.setBorderWidth(borderWidth);
        drawable.setBadgeText(text);
        drawable.setBadgeTextColor(borderTextColor);
        drawable.setBadgeTextSize(textSize);
        drawable.setBadgeTextTypeface(typeface);
        drawable.setBadgeTextPadding(padding);
        drawable.setBadgeColor(bgColor);

        return drawable;
    }

    private void createCornerMask() {
        if(mWindowBackgroundBitmap == null) return;

        // Posted so it runs after layout, when the parent's bounds are known.
        post(() -> {
            if(getParent() == null) return;
            // Takes a 4 dp tall band starting 40 dp below the parent's bottom edge, in the
            // coordinates of the parent's own container.
            Rect source = new Rect(
                ((View) getParent()).getLeft(),
                ((View) getParent()).getBottom() + DisplayHelper.dpToPx(getContext(), 40),
                ((View) getParent()).getRight(),
                ((View) getParent()).getBottom() + DisplayHelper.dpToPx(getContext(), 44)
            );

            // Converts screen coordinates to bitmap pixels: a 540 px wide bitmap on a 1080 px
            // screen gives 0.5, halving every coordinate. The cut band is then stretched to this
            // view's size.
            float scaleRatio = (float) mWindowBackgroundBitmap.getWidth() / DisplayHelper.getScreenWidth();

            Bitmap cutOfImage = Bitmap.createBitmap(
                mWindowBackgroundBitmap, (int) (source.left * scaleRatio), (int) (source.top * scaleRatio), (int) (source.width() * scaleRatio), (int) (source.height() * scaleRatio)
            );

            Bitmap scaledImage = Bitmap.createScaledBitmap(
                cutOfImage, getWidth(), getHeight(), true
            );

            drawCorners(scaledImage);
        });
    }

    private void drawCorners(Bitmap source) {
        Bitmap mask = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.mask_loyalty);
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas maskCanvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // DST_IN keeps the source pixels only where the mask is opaque, weighted by the mask's
        // alpha, so the corners are cut out.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        maskCanvas.drawBitmap(source, 0, 0, null);
        maskCanvas.drawBitmap(mask, 0, 0, paint);

        paint.setXfermode(null);

        new Canvas(source).drawBitmap(result, 0, 0, new Paint());

        // A 4 dp bar bottom-aligned in the parent, inserted at index 1 above the first child, that
        // fades in to 75% opacity. Each setBackgroundBitmap call adds another bar.
        ImageView topBar = new ImageView(getContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            DisplayHelper.dpToPx(getContext(), 4)
        );
        params.gravity = Gravity.BOTTOM;
        topBar.setLayoutParams(params);
        topBar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        topBar.setAdjustViewBounds(true);
        topBar.setAlpha(0f);
        topBar.setBackground(new BitmapDrawable(getResources(), result));
        topBar.setImageBitmap(result);

        if(getParent() != null) {
            ((ViewGroup) getParent()).addView(topBar, 1);
            topBar.animate().alpha(0.75f).setDuration(300).start();
        }
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        mOnSwitchListener = listener;
    }

    public interface OnSwitchListener {
        void onSwitch(boolean isChecked);
    }
}
