/*
 * Immutable value pairing a category name with an int label id, set once in the constructor and
 * read through two getters.
 */
package ro.ixsalia.buzzey.screens.side_menu.info.model;

public class SupportMessageCategory {
    private final String name;
    private final int labelId;

    public SupportMessageCategory(String name, int labelId) {
        this.name = name;
        this.labelId = labelId;
    }

    public int getLabelId() {
        return labelId;
    }

    public String getName() {
        return name;
    }
}
