/*
 * PinView subclass that fills each digit slot with a solid color before PinView draws its own
 * content on top. In rectangle mode, onDraw walks the slots. For each index it asks PinView's
 * private geometry methods, reached by name through ReflectionHelper, to rebuild the shared border
 * rect and path, and then fills that path. onMeasure can split an exact width evenly among the
 * slots when no item width or radius has been set. Input is restricted to digits, and releasing
 * the back key hides the keyboard.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.core.view.ViewCompat;

import com.chaos.view.PinView;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.ColorHelper;
import ro.ixsalia.buzzey.helpers.KeyboardHelper;
import ro.ixsalia.buzzey.helpers.ReflectionHelper;

public class SegmentBackgroundPinView extends PinView {

    /**
     * Stored in this class's own field, which onDraw reads for the segment fill; it is not passed
     * to super.
     */
    @Override
    public void setItemBackgroundColor(int itemBackgroundColor) {
        this.itemBackgroundColor = itemBackgroundColor;
        requestLayout();
    }

    private Paint segmentBackgroundPaint;
    private int itemBackgroundColor;

    public SegmentBackgroundPinView(Context context) {
        super(context);

        initialize();
    }

    public SegmentBackgroundPinView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
        loadAttributes(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Segment fills are drawn before super.onDraw so whatever PinView paints lands on top of
        // them.
        canvas.save();
        if (hasRectangleViewType()) {
            segmentBackgroundPaint.setColor(itemBackgroundColor);
            drawSegmentBackgrounds(canvas);
        }
        canvas.restore();

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int itemWidth = getItemWidth();
        int itemRadius = getItemRadius();

        // Runs only while both item width and radius are still 0, so after the first automatic
        // sizing the stored values are reused. Example: an exact width of 300 px with no padding,
        // 4 items and spacing 12 gives (300 - 36) / 4 = 66 px per item, and an item height of 48
        // gives a radius of min(48, 66) / 4 = 12.
        if (widthMode == MeasureSpec.EXACTLY && itemWidth == 0 && itemRadius == 0) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec) - ViewCompat.getPaddingStart(this) - ViewCompat.getPaddingEnd(this);
            int itemCount = getItemCount();
            int itemSpacing = getItemSpacing();
            int itemHeight = getItemHeight();

            itemWidth = (widthSize - itemSpacing * (itemCount - 1)) / itemCount;
            setItemWidth(itemWidth);
            setItemRadius(Math.min(itemHeight, itemWidth) / 4);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // On release of the back key the keyboard is hidden; the event is still passed to super
        // and is not consumed here.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(event.getAction() == KeyEvent.ACTION_UP) {
                KeyboardHelper.hideKeyboard(this);
            }
        }

        return super.onKeyPreIme(keyCode, event);
    }

    private boolean hasRectangleViewType() {
        // Compares PinView's private view type with its rectangle constant by reflection; the
        // differing defaults -1 and -2 keep the two from matching when both fall back.
        return ReflectionHelper.<Integer>getFieldValue(PinView.class, this, "mViewType", -1).intValue()
                == ReflectionHelper.<Integer>getStaticFieldValue(PinView.class, "VIEW_TYPE_RECTANGLE", -2).intValue();
    }

    private RectF getItemBorderRect() {
        return ReflectionHelper.getFieldValue(PinView.class, this, "mItemBorderRect");
    }

    private Path getPath() {
        return ReflectionHelper.getFieldValue(PinView.class, this, "mPath");
    }

    private void updateItemRectF(int index) {
        ReflectionHelper.callMethod(PinView.class, this, "updateItemRectF", null, index);
    }

    private void updateCenterPoint() {
        ReflectionHelper.callMethod(PinView.class, this, "updateCenterPoint", null);
    }

    private void updateRoundRectPath(RectF rectF, float x, float y, boolean leftTopRightBottom, boolean leftBottomRightTop) {
        ReflectionHelper.callMethod(PinView.class, this, "updateRoundRectPath", null, rectF, x, y, leftTopRightBottom, leftBottomRightTop);
    }

    private void initialize() {
        segmentBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        segmentBackgroundPaint.setStyle(Paint.Style.FILL);

        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SegmentBackgroundPinView);

        // Without the attribute, the fill uses ColorHelper.complementaryColor of the current text
        // color. The one-argument constructor skips this, leaving the field at 0 until
        // setItemBackgroundColor is called.
        itemBackgroundColor = typedArray.getColor(0, ColorHelper.complementaryColor(getCurrentTextColor()));

        typedArray.recycle();
    }

    private void drawSegmentBackground(Canvas canvas, int index) {
        int itemSpacing = getItemSpacing();
        int itemCount = getItemCount();
        int itemRadius = getItemRadius();
        RectF itemBorderRect = getItemBorderRect();
        Path path = getPath();

        // With spacing, the slots stand apart and both flags are true for every slot. Without
        // spacing, only the end slots get a flag: for 4 slots, index 0 gets (true, false), 1 and 2
        // get (false, false) and 3 gets (false, true), while a single slot gets (false, false).
        boolean leftTopRightBottom = itemSpacing != 0;
        boolean leftBottomRightTop = itemSpacing != 0;

        if (itemSpacing == 0) {
            leftTopRightBottom = index == 0 && index != itemCount - 1;
            leftBottomRightTop = index == itemCount - 1 && index != 0;
        }

        // The path is filled only after updateRoundRectPath has rebuilt it for this index.
        updateRoundRectPath(itemBorderRect, itemRadius, itemRadius, leftTopRightBottom, leftBottomRightTop);
        canvas.drawPath(path, segmentBackgroundPaint);
    }

    private void drawSegmentBackgrounds(Canvas canvas) {
        int itemCount = getItemCount();

        for(int i = 0; i < itemCount; i++) {
            // The rect for index i is set first, and drawSegmentBackground then builds the path
            // from that rect.
            updateItemRectF(i);
            updateCenterPoint();
            drawSegmentBackground(canvas, i);
        }
    }

    public int getItemBackgroundColor() {
        return itemBackgroundColor;
    }
}
