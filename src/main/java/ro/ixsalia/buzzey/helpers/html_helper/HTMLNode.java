/*
 * Turns a lightweight markup string into a tree of nodes in one left-to-right scan, giving every
 * node the formatting it inherits from its ancestors. The public constructor builds the root: it
 * keeps a stack of open element nodes and attaches each text run or new element to the top of that
 * stack, or to the root when the stack is empty. The other constructor builds one element from its
 * tag text and its parent, OR-ing style flags and copying color, image, link, heading and list
 * state before its own tag overrides them.
 */
package ro.ixsalia.buzzey.helpers.html_helper;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HTMLNode {
    /**
     * Null for the root and for text nodes; otherwise the whole text between the brackets, such as
     * "b" or "link#Home".
     */
    private String tag = null;
    private final ArrayList children = new ArrayList<>();

    private boolean isBold = false;
    private boolean isItalic = false;
    private boolean isUnderlined = false;
    private boolean isStruckThrough = false;

    private boolean isCentered = false;
    private boolean isRightAligned = false;

    /**
     * -1 means no color was set; a child copies its parent's value unless its own tag supplies
     * one.
     */
    private int customTextColor = -1;
    private int customBackgroundColor = -1;

    private int imageWidth = -1;
    private int imageHeight = -1;

    private String urlLabel = null;

    private int nestingDepth = 0;
    private boolean isInOrderedList = false;
    private boolean isInUnorderedList = false;
    private boolean isInListItem = false;
    /**
     * Package-private so a text node can replace it with its parent's number.
     */
    int listItemIndex = 0;
    /**
     * Each ordered-list li child bumps this counter and takes its new value, so consecutive li
     * children of one ol are numbered 1, 2, 3 and a nested ol starts again at 1.
     */
    private int currentChildListItemIndex = 0;
    private int headingLevel = 0;
    private boolean isBlock = false;

    /**
     * Parse state used only on the root: the open elements, the text or tag name being collected,
     * and whether the current tag is a closing one so its '>' creates no node.
     */
    private final ArrayList stack = new ArrayList();
    private StringBuilder segment = new StringBuilder();

    private boolean tagClosed = false;

    public HTMLNode(String string) {
        final int LENGTH = string.length();
        boolean isWaitingTag = false;

        // Example "a<b>c</b>": '<' flushes text "a", '>' opens element b, the next '<' flushes "c"
        // into b, '/' pops b, and the final '>' is ignored because the tag was closing.
        for (int i = 0; i < LENGTH; i++) {
            char c = string.charAt(i);

            if (c == '<') {
                addTextNodeChild();

                isWaitingTag = true;
            } else if (c == '>') {
                addHTMLNodeChild();

                isWaitingTag = false;
            } else if (c == '/' && isWaitingTag && segment.length() == 0) {
                closeChildTag();
            } else {
                segment.append(c);
            }
        }

        // Flushes trailing text; a '<' never matched by '>' leaves its collected name here as
        // plain text.
        addTextNodeChild();
    }

    HTMLNode(String tag, HTMLNode parent) {
        this.tag = tag;

        // Style flags are sticky: once an ancestor sets one, no descendant can clear it.
        isBold = parent.isBold || "b".equals(this.tag);
        isItalic = parent.isItalic || "i".equals(this.tag);
        isUnderlined = parent.isUnderlined || "u".equals(this.tag);
        isStruckThrough = parent.isStruckThrough || "s".equals(this.tag) || "strike".equals(this.tag);

        isCentered = parent.isCentered || "center".equals(this.tag);
        isRightAligned = parent.isRightAligned || "right".equals(this.tag);

        customTextColor = parent.customTextColor;
        if (this.tag != null && this.tag.startsWith("color-text"))
            customTextColor = parseCustomColorStatement(this.tag);

        customBackgroundColor = parent.customBackgroundColor;
        if (this.tag != null && this.tag.startsWith("background-text"))
            customBackgroundColor = parseCustomColorStatement(this.tag);

        imageWidth = parent.imageWidth;
        imageHeight = parent.imageHeight;
        if (this.tag != null && this.tag.startsWith("image"))
            assignImageDimensions(this.tag);

        urlLabel = parent.urlLabel;
        if (this.tag != null && this.tag.startsWith("link"))
            urlLabel = parseUrlLabel(this.tag);

        nestingDepth = parent.nestingDepth + (Arrays.asList("p", "ol", "ul").contains(tag) ? 1 : 0);

        headingLevel = parent.headingLevel;
        // A heading level comes from an hN tag only when no ancestor already set one; e.g. "h3"
        // gives 3, while "h7" gives 7 and is reset to 0 below.
        if (headingLevel == 0)
            if (this.tag != null && this.tag.length() == 2 && this.tag.charAt(0) == 'h'
                    && Character.isDigit(this.tag.charAt(1)))
                headingLevel = Integer.parseInt(this.tag.substring(1, 2));
            else
                headingLevel = 0;

        if (headingLevel > 6)
            headingLevel = 0;

        isInOrderedList = parent.isInOrderedList;
        isInUnorderedList = parent.isInUnorderedList;
        if ("ol".equals(this.tag)) {
            isInOrderedList = true;
            isInUnorderedList = false;
        }
        if ("ul".equals(this.tag)) {
            isInOrderedList = false;
            isInUnorderedList = true;
        }
        isInListItem = parent.isInListItem || "li".equals(this.tag);
        parent.currentChildListItemIndex += isInOrderedList && "li".equals(this.tag) ? 1 : 0;
        listItemIndex = parent.currentChildListItemIndex;

        isBlock = Arrays.asList("center", "div", "p", "ol", "ul", "li", "h1", "h2", "h3", "h4", "h5", "h6").contains(tag);
    }

    private int parseCustomColorStatement(String string) {
        int i = string.indexOf("#");

        if (i >= 0) {
            string = string.substring(i);

            return Color.parseColor(string);
        }

        return -1;
    }

    /**
     * E.g. "image#120,80" gives width 120 and height 80. Width is parsed into a local first so a
     * bad number leaves both inherited dimensions untouched; anything other than two
     * comma-separated parts is ignored.
     */
    private void assignImageDimensions(String string) {
        int i = string.indexOf("#");

        if (i >= 0) {
            string = string.substring(i + 1);

            String[] dimensions = string.split(",");

            if (dimensions.length == 2)
                try {
                    int width = Integer.parseInt(dimensions[0]);
                    imageHeight = Integer.parseInt(dimensions[1]);
                    imageWidth = width;
                } catch (NumberFormatException exception) {
                    // skip
                }
        }
    }

    private String parseUrlLabel(String string) {
        int i = string.indexOf("#");

        // "link#Home" yields "Home"; without '#' the label becomes null, clearing any label
        // inherited from an ancestor.
        if (i >= 0)
            string = string.substring(i + 1);
        else
            string = null;

        return string;
    }

    private void addTextNodeChild() {
        tagClosed = false;

        if (segment.length() != 0) {
            HTMLNode parent = this;
            if (stack.size() > 0)
                parent = (HTMLNode) stack.get(stack.size() - 1);

            // Only &lt; and &gt; are decoded; other entities stay as written.
            HTMLTextNode textNode = new HTMLTextNode(segment.toString()
                    .replace("&lt;", "<")
                    .replace("&gt;", ">"), parent);

            parent.children.add(textNode);

            segment.setLength(0);
        }
    }

    private void addHTMLNodeChild() {
        if (!tagClosed) {
            String tag = segment.toString();

            // Line breaks become a newline text child and push nothing, so they need no closing
            // tag.
            if (tag.matches("br\\s*/?")) {
                segment = new StringBuilder("\n");

                addTextNodeChild();
            } else {
                HTMLNode parent = this;
                if (stack.size() > 0)
                    parent = (HTMLNode) stack.get(stack.size() - 1);

                HTMLNode node = new HTMLNode(tag, parent);

                parent.children.add(node);
                stack.add(node);

                // Marker text is added right after the li is pushed, so it becomes the li's first
                // child, ahead of its content.
                if ("li".equals(node.tag)) {
                    if (node.isInOrderedList) {
                        segment = new StringBuilder("·" + node.listItemIndex + ". ");

                        addTextNodeChild();
                    } else if (node.isInUnorderedList) {
                        segment = new StringBuilder("• ");

                        addTextNodeChild();
                    }
                }
            }
        }

        segment.setLength(0);
    }

    private void closeChildTag() {
        // Pops the innermost open element whatever name the closing tag carries; extra closing
        // tags on an empty stack do nothing.
        if (stack.size() > 0)
            stack.remove(stack.size() - 1);

        segment.setLength(0);

        tagClosed = true;
    }

    public List getChildren() {
        return children;
    }

    public int getCustomBackgroundColor() {
        return customBackgroundColor;
    }

    public int getCustomTextColor() {
        return customTextColor;
    }

    public int getHeadingLevel() {
        return headingLevel;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getListItemIndex() {
        return listItemIndex;
    }

    public int getNestingDepth() {
        return nestingDepth;
    }

    public String getUrlLabel() {
        return urlLabel;
    }

    public boolean isBlock() {
        return isBlock;
    }

    public boolean isBold() {
        return isBold;
    }

    public boolean isCentered() {
        return isCentered;
    }

    public boolean isInListItem() {
        return isInListItem;
    }

    public boolean isInOrderedList() {
        return isInOrderedList;
    }

    public boolean isInUnorderedList() {
        return isInUnorderedList;
    }

    public boolean isItalic() {
        return isItalic;
    }

    public boolean isRightAligned() {
        return isRightAligned;
    }

    public boolean isStruckThrough() {
        return isStruckThrough;
    }

    public boolean isUnderlined() {
        return isUnderlined;
    }
}
