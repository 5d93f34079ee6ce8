/*
 * Extends the library onboarding page with title and description fonts, font sizes and text
 * colors. The constructor resolves every resource id to its value once, so OnboardingEngine can
 * style both labels straight from the getters. Equality, hashing and the text form cover the
 * inherited fields and these six.
 */
package ro.ixsalia.buzzey.screens.onboarding.component;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.ramotion.paperonboarding.PaperOnboardingPage;

public class OnboardingPage extends PaperOnboardingPage {
    private Typeface titleFont;
    private Typeface descriptionFont;
    /**
     * These are in sp, because OnboardingEngine passes them to setTextSize with COMPLEX_UNIT_SP.
     */
    private float titleFontSize;
    private float descriptionFontSize;
    /**
     * These hold resolved color ints, not color resource ids.
     */
    private int titleColor;
    private int descriptionColor;


    public OnboardingPage(Context context, int titleResourceId, int descriptionResourceId, int contentIconRes, int bottomBarIconRes, int backgroundResourceId, int titleColorResourceId, int descriptionColorResourceId, int titleFontResourceId, float titleFontSize, int descriptionFontResourceId, float descriptionFontSize){
        // The title, description and background color are resolved from resources here. Both icons
        // are passed on as resource ids.
        super(context.getString(titleResourceId), context.getString(descriptionResourceId), ContextCompat.getColor(context, backgroundResourceId), contentIconRes, bottomBarIconRes);

        this.setTitleFont(ResourcesCompat.getFont(context, titleFontResourceId));
        this.setTitleFontSize(titleFontSize);

        this.setDescriptionFont(ResourcesCompat.getFont(context, descriptionFontResourceId));
        this.setDescriptionFontSize(descriptionFontSize);

        this.setTitleColor(ContextCompat.getColor(context, titleColorResourceId));
        this.setDescriptionColor(ContextCompat.getColor(context, descriptionColorResourceId));
    }

    /**
     * A null-tolerant comparison: two nulls are equal, and one null against a value is unequal.
     * Used for the Typeface fields, which are compared and hashed null-aware.
     */
    private boolean compare(Object first, Object second) {
        return first != null ? first.equals(second) : second == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals an
        // OnboardingPage.
        if (o == null || getClass() != o.getClass()) return false;
        // Inherited fields are compared first, then the two fonts, the sizes and the colors.
        if (!super.equals(o)) return false;

        OnboardingPage that = (OnboardingPage) o;

        return (compare(titleFont, that.titleFont) && compare(descriptionFont, that.descriptionFont)) && titleFontSize == that.titleFontSize &&
                descriptionFontSize == that.descriptionFontSize &&
                titleColor == that.titleColor &&
                descriptionColor == that.descriptionColor;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (titleFont != null ? titleFont.hashCode() : 0);
        result = 31 * result + (descriptionFont != null ? descriptionFont.hashCode() : 0);
        // The cast truncates, so 24.9f and 24.0f both add 24. This stays consistent with equals,
        // because equal sizes always give equal ints.
        result = 31 * result + (int) titleFontSize;
        result = 31 * result + (int) descriptionFontSize;
        result = 31 * result + titleColor;
        result = 31 * result + descriptionColor;
        return result;
    }

    @Override
    public String toString() {
        // Each Typeface is printed through its own toString, inside quotes.
        return "PaperOnboardingPage{" +
                "titleText='" + getTitleText() + '\'' +
                ", descriptionText='" + getDescriptionText() + '\'' +
                ", bgColor=" + getBgColor() +
                ", contentIconRes=" + getContentIconRes() +
                ", bottomBarIconRes=" + getBottomBarIconRes() +
                ", titleFont='" + titleFont + '\'' +
                ", descriptionFont='" + descriptionFont + '\'' +
                ", titleFontSize=" + titleFontSize +
                ", descriptionFont=" + descriptionFontSize +
                ", titleColor=" + titleColor +
                ", descriptionColor=" + descriptionColor +
                '}';
    }

    /**
     * Every setter changes a field used by equals and hashCode, so changing a page after it is
     * used as a hash key changes its hash.
     */
    public int getDescriptionColor() {
        return descriptionColor;
    }

    public void setDescriptionColor(int descriptionColor) {
        this.descriptionColor = descriptionColor;
    }

    public Typeface getDescriptionFont() {
        return descriptionFont;
    }

    public void setDescriptionFont(Typeface descriptionFont) {
        this.descriptionFont = descriptionFont;
    }

    public float getDescriptionFontSize() {
        return descriptionFontSize;
    }

    public void setDescriptionFontSize(float descriptionFontSize) {
        this.descriptionFontSize = descriptionFontSize;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public Typeface getTitleFont() {
        return titleFont;
    }

    public void setTitleFont(Typeface titleFont) {
        this.titleFont = titleFont;
    }

    public float getTitleFontSize() {
        return titleFontSize;
    }

    public void setTitleFontSize(float titleFontSize) {
        this.titleFontSize = titleFontSize;
    }
}
