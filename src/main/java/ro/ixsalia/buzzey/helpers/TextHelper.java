/*
 * Static text utilities: resource lookup by derived names, case and snake-case conversions, UTF-8
 * byte conversion, tag stripping, text measuring and ellipsizing, and a renderer that turns an
 * HTMLNode tree into styled spans on a TextView. The renderer walks the tree recursively into one
 * SpannableStringBuilder and re-sets the view's text after each node; images arrive later through
 * Glide callbacks, which add an ImageSpan and redisplay. The latestBuilders map is shared between
 * loadSimplifiedHTML and those callbacks, so a callback can tell whether its builder is still
 * current. The static textPaint is shared by both measuring methods, which reset its typeface and
 * size on each call.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.TransformationMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.text.AllCapsTransformationMethod;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import ro.ixsalia.buzzey.components.operations.When;
import ro.ixsalia.buzzey.helpers.html_helper.HTMLNode;
import ro.ixsalia.buzzey.helpers.html_helper.HTMLTextNode;

public abstract class TextHelper {
    /**
     * Shared paint for measuring. measureTextWidth and measureTextLineCount set its typeface and
     * size before every use, so a result depends only on the arguments of that call.
     */
    private static final TextPaint textPaint = new TextPaint();

    /**
     * The builder most recently loaded into each view. Image callbacks for an older builder do
     * not show their text.
     */
    private static final Map<TextView, SpannableStringBuilder> latestBuilders = new WeakHashMap<>();

    /**
     * Returns a resource id. findStringResourceValue treats 0 as not found.
     */
    public static int findStringResourceWithName(String name, Context context) {
        return ResourcesHelper.findResource(context, ResourcesHelper.ResourceType.STRING, name);
    }

    public static int findStringResourceWithValue(String value, String prefix, Context context) {
        // Lowercases, then splits on runs of non-letter characters. With prefix "msg_", "Hello,
        // World!" gives ["hello", "world"] and the name "msg_hello_world"; a leading non-letter
        // leaves an empty first word, so " hi" gives "msg__hi".
        String[] valueWords = value.toLowerCase(Locale.US).split("\\P{L}+");
        String resourceName = String.format("%s%s", prefix, TextUtils.join("_", valueWords));
        return findStringResourceWithName(resourceName, context);
    }

    public static String findStringResourceValue(String value, String prefix, Context context) {
        int result = findStringResourceWithValue(value, prefix, context);
        // Null when no resource with the derived name exists.
        return result != 0 ? context.getString(result) : null;
    }

    /**
     * Uppercases the first UTF-16 unit and, unless keepRestCase is set, lowercases the rest:
     * "hELLO" gives "Hello", or "HELLO" when keepRestCase is true. Null stays null and an empty
     * string is returned unchanged.
     */
    public static String capitalized(String string, boolean keepRestCase) {
        if (string == null) {
            return null;
        }
        if (!string.isEmpty()) {
            String firstLetter = string.substring(0, 1);
            String restOfString = string.substring(1);
            return firstLetter.toUpperCase(Locale.US) +
                    (!keepRestCase ? restOfString.toLowerCase(Locale.US) : restOfString);
        }
        return string;
    }

    public static String capitalized(String string) {
        return capitalized(string, false);
    }

    /**
     * Whitespace becomes '_' and each uppercase letter becomes '_' plus its lowercase form, unless
     * it comes first or follows whitespace. "myHTTP Value" traces to "my_h_t_t_p_value": every
     * capital in a run gets its own underscore.
     */
    public static String toSnakeCase(String string) {
        if (string == null) {
            return null;
        }

        StringBuilder snakeCaseString = new StringBuilder();
        for (int i = 0, n = string.length(); i < n; i++) {
            char character = string.charAt(i);
            if (Character.isWhitespace(character)) {
                snakeCaseString.append('_');
                continue;
            }

            if (Character.isUpperCase(character)) {
                if (i > 0 && !Character.isWhitespace(string.charAt(i - 1))) {
                    snakeCaseString.append('_');
                }
                snakeCaseString.append(Character.toLowerCase(character));
            } else {
                snakeCaseString.append(character);
            }
        }
        return snakeCaseString.toString();
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex then
     * drops the marks, so "café" becomes "cafe".
     */
    public static String withStrippedDiacritics(String string) {
        return string == null ? null : Normalizer.normalize(string, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Only the first UTF-16 unit changes; null and empty input are returned as they are.
     */
    private static String withFirstCharacterCaseChanged(String string, boolean uppercased) {
        if (string == null || string.isEmpty()) {
            return string;
        }
        return (uppercased ? string.substring(0, 1)
                .toUpperCase(Locale.US) :
                string.substring(0, 1)
                        .toLowerCase(Locale.US)) + string.substring(1);
    }

    @SuppressWarnings("unused")
    public static String withFirstCharacterLowercased(String string) {
        return withFirstCharacterCaseChanged(string, false);
    }

    @SuppressWarnings("unused")
    public static String acronym(String string, boolean firstAndLastWords) {
        if (string == null) {
            return null;
        }

        String[] words = string.toUpperCase(Locale.US)
                .split(" ");
        StringBuilder acronymString = new StringBuilder();
        for (int i = 0, n = words.length; i < n; i++) {
            if (firstAndLastWords && i != 0 && i != n - 1) {
                continue;
            }

            String word = words[i];
            if (!word.isEmpty()) {
                acronymString.append(word.charAt(0));
            }
        }
        return acronymString.toString();
    }

    /**
     * UTF-8 encoding; null input gives null.
     */
    public static byte[] toByteArray(String string) {
        return string != null ? string.getBytes(StandardCharsets.UTF_8) : null;
    }

    /**
     * Decodes UTF-8, the counterpart of toByteArray.
     */
    public static String fromByteArray(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The argument is a dimension resource id. getDimension already returns pixels for the current
     * density, so the size is set in COMPLEX_UNIT_PX to avoid scaling it a second time.
     */
    public static void setTextSize(TextView textView, int dimension) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getContext()
                .getResources()
                .getDimension(dimension));
    }

    /**
     * The builder is registered before parsing starts, so image callbacks still pending from an
     * earlier call on the same view see a newer builder and do nothing. The root is parsed with no
     * siblings.
     */
    public static void loadSimplifiedHTML(TextView textView, String htmlString, boolean enforcesRightToLeft) {
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
        latestBuilders.put(textView, messageBuilder);
        HTMLNode node = new HTMLNode(htmlString);
        parseHTMLNode(node, null, null, messageBuilder, textView, enforcesRightToLeft);
    }

    /**
     * Text nodes append their text and lay styling spans over the appended range. Other nodes add
     * newlines around block content and recurse into their children in order, passing each child
     * its neighbours. Every call ends by re-setting the view's text.
     */
    private static void parseHTMLNode(HTMLNode node, HTMLNode previousNode, HTMLNode nextNode,
                                      SpannableStringBuilder messageBuilder,
                                      TextView showResultInTextView, boolean forcesRightToLeftText) {
        Typeface defaultTypeface = showResultInTextView.getTypeface();
        // Defaults are read from the view on every call. The text size is in pixels, truncated to
        // int.
        int defaultTextSize = (int) showResultInTextView.getTextSize();
        int defaultTextColor = showResultInTextView.getCurrentTextColor();
        Drawable viewBackground = showResultInTextView.getBackground();
        // A background color is known only when the view's background is a plain ColorDrawable; in
        // every other case transparent is the default.
        int defaultBackgroundColor = viewBackground instanceof ColorDrawable ?
                ((ColorDrawable) viewBackground).getColor() : Color.TRANSPARENT;

        if (node instanceof HTMLTextNode) {
            HTMLTextNode textNode = (HTMLTextNode) node;

            String text = textNode.getText();
            // A leading middle dot is removed but remembered. Together with a text of exactly "•
            // ", it changes the first-line indent of list items below.
            boolean startsWithMiddleDot = text.startsWith("·");
            boolean isSoloBullet = "• ".equals(text);
            if (startsWithMiddleDot) {
                text = text.substring(1);
            }
            int imageWidth = textNode.getImageWidth();
            int imageHeight = textNode.getImageHeight();
            boolean containsImage = imageWidth > 0 && imageHeight > 0;
            // With a URL label, the label is what gets appended (or, for an image, loaded), and
            // the node's text becomes the link target. Without one, the text serves both roles.
            String urlString = textNode.getUrlLabel();
            boolean containsUrl = urlString != null;
            if (!containsUrl) {
                urlString = text;
            }

            // An image takes a single space, later covered by an ImageSpan once loaded
            int textStart = messageBuilder.length();
            messageBuilder.append(containsImage ? " " : urlString);
            int textEnd = messageBuilder.length();

            if (containsImage) {
                Context cxt = showResultInTextView.getContext();
                // Integer division: a 1080-pixel-wide screen gives 3, so a 40×20 image is drawn at
                // 120×60 pixels. A screen narrower than 300 pixels gives 0.
                int multiplyBy = DisplayHelper.getScreenWidth() / 300;
                RequestOptions gOptions = new RequestOptions().centerCrop()
                        .dontAnimate()
                        .signature(GlideHelper.CacheExpirationPolicy.EVERY_DAY.signature());
                Glide.with(cxt)
                        .load(urlString)
                        .apply(gOptions)
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable originalDrawable,
                                                        @Nullable Transition<? super Drawable> transition) {
                                // Identity comparison: only the builder most recently loaded into
                                // this view may receive the image.
                                if (latestBuilders.get(showResultInTextView) != messageBuilder) {
                                    return;
                                }
                                // The node's custom text color doubles as the image tint, with -1
                                // meaning none. When tinting returns null, the untinted drawable
                                // is kept.
                                int imageTintColor = textNode.getCustomTextColor();
                                Drawable updatedDrawable = originalDrawable;

                                if (imageTintColor != -1) {
                                    Drawable tintedDrawable = DrawableHelper.getTintedDrawable(
                                            originalDrawable, ColorStateList.valueOf(imageTintColor));
                                    if (tintedDrawable != null) {
                                        updatedDrawable = tintedDrawable;
                                    }
                                }

                                int backgroundColor = textNode.getCustomBackgroundColor();
                                if (backgroundColor != -1) {
                                    // A solid layer in the custom background color is placed first
                                    // in the LayerDrawable, so it is drawn beneath the image.
                                    ShapeDrawable drawable = new ShapeDrawable();
                                    drawable.getPaint().setColor(backgroundColor);

                                    LayerDrawable layerDrawable = new LayerDrawable(
                                            new Drawable[]{
                                                    drawable,
                                                    updatedDrawable
                                            });

                                    updatedDrawable = layerDrawable;
                                }

                                // The bounds are set on the outer drawable; a LayerDrawable sizes
                                // its layers to its own bounds.
                                updatedDrawable.setBounds(
                                        0, 0, imageWidth * multiplyBy, imageHeight * multiplyBy);

                                ImageSpan imageSpan = new ImageSpan(updatedDrawable,
                                        ImageSpan.ALIGN_BASELINE);
                                // Covers the single placeholder space appended for this image,
                                // then redisplays the text so the image appears.
                                messageBuilder.setSpan(imageSpan, textStart, textEnd,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                showSpanned(messageBuilder, showResultInTextView, forcesRightToLeftText);
                            }

                            // Nothing happens on clear, so the placeholder space stays in the text
                            // without an image.
                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {}
                        });

            } else if (containsUrl) {
                // URLSpan clicks are handled only when the view has a LinkMovementMethod.
                showResultInTextView.setClickable(true);
                showResultInTextView.setLinksClickable(true);
                showResultInTextView.setMovementMethod(LinkMovementMethod.getInstance());
                messageBuilder.setSpan(new URLSpan(text), textStart, textEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Headings are always bold, and italic combines with bold into BOLD_ITALIC.
            int styleToSet = Typeface.NORMAL;
            if (textNode.isBold() || textNode.getHeadingLevel() > 0) {
                styleToSet = textNode.isItalic() ? Typeface.BOLD_ITALIC : Typeface.BOLD;
            } else if (textNode.isItalic()) {
                styleToSet = Typeface.ITALIC;
            }
            messageBuilder.setSpan(new StyleSpan(styleToSet), textStart, textEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Link text gets no ForegroundColorSpan, so it keeps the link coloring that URLSpan
            // applies.
            if (!containsUrl) {
                int customTextColor = textNode.getCustomTextColor();
                if (customTextColor == -1) {
                    customTextColor = defaultTextColor;
                }
                messageBuilder.setSpan(new ForegroundColorSpan(customTextColor), textStart,
                        textEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // A background span is always set; it falls back to the view's own background color,
            // which is transparent unless that background is a ColorDrawable.
            int customBackgroundColor = textNode.getCustomBackgroundColor();
            if (customBackgroundColor == -1) {
                customBackgroundColor = defaultBackgroundColor;
            }
            messageBuilder.setSpan(new BackgroundColorSpan(customBackgroundColor), textStart,
                    textEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Only this node's local size is scaled, and the compound assignment truncates: 40 px
            // at level 3 gives 46.8, stored as 46. Level 4 and unknown levels keep the default
            // size. The scaled size is also used below to measure the list prefix.
            if (textNode.getHeadingLevel() > 0) {
                switch (textNode.getHeadingLevel()) {
                    case 1:
                        defaultTextSize *= 2;
                        break;
                    case 2:
                        defaultTextSize *= 1.5;
                        break;
                    case 3:
                        defaultTextSize *= 1.17;
                        break;
                    case 5:
                        defaultTextSize *= 0.83;
                        break;
                    case 6:
                        defaultTextSize *= 0.67;
                        break;
                }
            }
            messageBuilder.setSpan(new AbsoluteSizeSpan(defaultTextSize), textStart, textEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (textNode.isUnderlined()) {
                messageBuilder.setSpan(new UnderlineSpan(), textStart, textEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (textNode.isStruckThrough()) {
                messageBuilder.setSpan(new StrikethroughSpan(), textStart, textEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            Layout.Alignment layoutAlignment = Layout.Alignment.ALIGN_NORMAL;
            if (textNode.isCentered()) {
                layoutAlignment = Layout.Alignment.ALIGN_CENTER;
            } else if (textNode.isRightAligned()) {
                layoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
            }
            messageBuilder.setSpan(new AlignmentSpan.Standard(layoutAlignment),
                    textStart, textEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Each nesting level indents by 20 pixels. The first argument of
            // LeadingMarginSpan.Standard is the first-line margin and the second is the margin for
            // the other lines. In a list item, the width of the prefix ("• " or "3. ") is added to
            // the other lines, and to the first line too, unless the text began with a middle dot
            // or is a lone bullet. At depth 1 with a prefix 15 pixels wide, that gives 35/35, or
            // 20/35 for a hanging indent. The prefix is measured here but never appended.
            int nestingDepth = textNode.getNestingDepth();
            int blockLeadingMargin = nestingDepth * 20;
            int leadingMargin = blockLeadingMargin;
            if (textNode.isInListItem()) {
                String listPrefix = textNode.isInUnorderedList() ?
                        "• " :
                        textNode.getListItemIndex() + ". ";

                int prefixWidth = measureTextWidth(listPrefix, defaultTypeface, defaultTextSize);
                leadingMargin += prefixWidth;

                if (!startsWithMiddleDot && !isSoloBullet) {
                    blockLeadingMargin += prefixWidth;
                }
            }

            messageBuilder.setSpan(new LeadingMarginSpan.Standard(blockLeadingMargin, leadingMargin),
                    textStart, textEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // A block needs a newline before it unless its previous sibling is text ending in
            // "\n". A previous block sibling already supplied one, because that sibling's next
            // node was this non-text node, so its trailing newline was always appended. A first
            // child takes the newline only when it is not inside a list.
            boolean isBlock = node.isBlock();
            boolean needsNewlineBefore = isBlock && !doesHTMLNodeEndWithNewline(previousNode);
            boolean isPreviousBlock = previousNode != null && previousNode.isBlock();
            boolean shouldAddNewlineBefore = needsNewlineBefore && !isPreviousBlock;
            if (previousNode == null) {
                shouldAddNewlineBefore = needsNewlineBefore &&
                        !node.isInUnorderedList() && !node.isInOrderedList();
            }
            if (shouldAddNewlineBefore) {
                messageBuilder.append("\n");
            }

            List<HTMLNode> nestedNodes = node.getChildren();
            for (int i = 0, n = nestedNodes.size(); i < n; i++) {
                HTMLNode childNode = nestedNodes.get(i);
                HTMLNode childPreviousNode = i > 0 ? nestedNodes.get(i - 1) : null;
                HTMLNode childNextNode = i < n - 1 ? nestedNodes.get(i + 1) : null;
                parseHTMLNode(childNode, childPreviousNode, childNextNode, messageBuilder,
                        showResultInTextView, forcesRightToLeftText);
            }

            // The trailing newline is skipped only when the next sibling is text that already ends
            // with "\n".
            if (isBlock && !doesHTMLNodeEndWithNewline(nextNode)) {
                messageBuilder.append("\n");
            }
        }

        // Runs for every node, so the view is refreshed many times during one parse; the final
        // call, from the root, shows the complete text.
        showSpanned(messageBuilder, showResultInTextView, forcesRightToLeftText);
    }

    /**
     * Right-to-left forcing puts ALIGN_OPPOSITE on a copy of the text. The shared builder never
     * gains that span, so the repeated calls during parsing and from image callbacks do not pile
     * up alignment spans on it.
     */
    private static void showSpanned(Spanned str, TextView textView, boolean forcesRtlText) {
        if (forcesRtlText) {
            Spannable originalSpannable = new SpannableStringBuilder(str);
            originalSpannable.setSpan(
                    new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                    0,
                    str.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            textView.setText(originalSpannable);
        }
        else {
            textView.setText(str);
        }
    }

    /**
     * True only for a text node whose text ends with "\n"; null and non-text nodes give false.
     */
    private static boolean doesHTMLNodeEndWithNewline(HTMLNode node) {
        return node instanceof HTMLTextNode && ((HTMLTextNode) node).getText()
                .endsWith("\n");
    }

    /**
     * The non-greedy patterns do not cross line breaks, so an image or link element spanning lines
     * loses only its tags. Only &lt; and &gt; are unescaped.
     */
    public static String withStrippedTags(String string) {
        // Image and link elements are removed with their content before any other tag. Entities
        // are unescaped last, so "&lt;b&gt;" ends up as "<b>" rather than being stripped.
        return string.replaceAll("(<image.*?</image>)|(<link.*?</link>)|(<[^>]+>)", "")
                .replace("&lt;", "<")
                .replace("&gt;", ">");
    }

    /**
     * Rounds the measured width up, so 14.2 pixels gives 15.
     */
    public static int measureTextWidth(String text, Typeface typeface, int textSizePX) {
        Rect textBounds = new Rect();

        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSizePX);

        return (int) Math.ceil(textPaint.measureText(text));
    }

    /**
     * Counts the lines the text would wrap to at layoutWidth, using the shared paint. Only
     * text-start, center and text-end alignments are mapped here.
     */
    public static int measureTextLineCount(String text,
                                           Typeface typeface, int textSizePX,
                                           int textAlignment,
                                           int layoutWidth) {
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSizePX);

        Layout.Alignment layoutAlignment = (Layout.Alignment) new When(textAlignment)
                .equals(View.TEXT_ALIGNMENT_TEXT_START, Layout.Alignment.ALIGN_NORMAL)
                .equals(View.TEXT_ALIGNMENT_CENTER, Layout.Alignment.ALIGN_CENTER)
                .equals(View.TEXT_ALIGNMENT_TEXT_END, Layout.Alignment.ALIGN_OPPOSITE)
                .apply();
        int lineCount;

        // Both branches use spacing multiplier 1, extra spacing 0 and no font padding, so they lay
        // out the text the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            lineCount = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, layoutWidth)
                    .setAlignment(layoutAlignment)
                    .setLineSpacing(0.0f, 1.0f)
                    .setIncludePad(false)
                    .build()
                    .getLineCount();
        } else {
            lineCount = new StaticLayout(
                    text, textPaint, layoutWidth, layoutAlignment, 1f, 0f, false)
                    .getLineCount();
        }
        return lineCount;
    }

    /**
     * Shortens words until the text fits in the view's maximum line count, then sets the result as
     * the text.
     */
    public static void ellipsizeTextToFitTextView(TextView textView, String splitSequence) {
        String processedText = textView.getText().toString();
        TransformationMethod transformationMethod = textView.getTransformationMethod();
        // Measurement must match what is displayed, so an all-caps transformation is applied by
        // hand. The check compares simple class names case-insensitively, so any transformation
        // class with that name counts.
        if (transformationMethod != null &&
                transformationMethod.getClass()
                        .getSimpleName()
                        .equalsIgnoreCase(AllCapsTransformationMethod.class.getSimpleName())) {
            processedText = processedText.toUpperCase(Locale.US);
        }

        // The separator is quoted, so it is matched literally rather than as a regex.
        String[] words = processedText.split(Pattern.quote(splitSequence));
        int maxLines = textView.getMaxLines();
        Typeface textViewTypeface = textView.getTypeface();
        int textViewTextSize = (int) textView.getTextSize();
        // Total padding includes compound drawables. The width is clamped so it never goes below
        // 0.
        int textViewWidth = Math.max(0, textView.getWidth() - textView.getTotalPaddingLeft()
                - textView.getTotalPaddingRight());
        int textViewAlignment = textView.getTextAlignment();

        // Shorten words one at a time until the text fits in the allowed number of lines
        int i = 0;
        // Words are shortened in order. Each pass trims two characters and appends "…", so
        // "example" becomes "examp…", "exam…", "exa…" and finally "ex…". A word of three
        // characters or fewer advances to the next word. The loop ends when the text fits or every
        // word has been reached.
        while (i < words.length &&
                measureTextLineCount(
                        processedText, textViewTypeface, textViewTextSize, textViewAlignment, textViewWidth)
                        >
                        maxLines) {
            String word = words[i];
            int wordLength = word.length();
            if (wordLength > 3) {
                words[i] = word.substring(0, wordLength - 2) + "…";
                // The text is rebuilt from the words joined with the separator; a split drops
                // trailing empty strings, so trailing separators are lost once any word has been
                // shortened.
                processedText = TextUtils.join(splitSequence, words);
            } else {
                i++;
            }
        }

        // When all-caps applies, the text is set in uppercase even if no word was shortened.
        textView.setText(processedText);
    }
}
