/*
 * Data an entry supplies to be shown as an image tile.
 */
package ro.ixsalia.buzzey.views.ultravisual;

public interface UltraVisualObject {

    long getId();

    long getImageId();

    int getDefaultDrawableResource();

    String getName();
}
