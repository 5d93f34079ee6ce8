/*
 * Leaf node holding a text run, with formatting copied from its parent and the parent's list item
 * number.
 */
package ro.ixsalia.buzzey.helpers.html_helper;

public class HTMLTextNode extends HTMLNode {
    private final String text;

    public HTMLTextNode(String text, HTMLNode parent) {
        super(null, parent);

        this.text = text;

        this.listItemIndex = parent.getListItemIndex();
    }

    public String getText() {
        return text;
    }
}
