/*
 * Finds a resource id at runtime from its name and a ResourceType through Resources.getIdentifier.
 * It defaults to the app's own package and resources.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.Context;
import android.content.res.Resources;

public abstract class ResourcesHelper {

    public enum ResourceType {

        STRING,
        PLURALS,
        DRAWABLE,
        RAW

    }

    /**
     * Returns 0 when no resource of that name and type exists, as getIdentifier does.
     */
    public static int findResource(Context context, ResourceType type, String name) {
        return ResourcesHelper.findResource(context, null, null, type, name);
    }

    public static int findResource(Context context, String packageName, Resources resources, ResourceType type, String name) {
        // Obtain application package name
        packageName = packageName != null ? packageName : context.getPackageName();
        // Obtain application resources
        resources = resources != null ? resources : context.getResources();
        // Get corresponding type string for resources id getting
        String typeString;
        switch (type) {
            case STRING:
                typeString = "string";
                break;
            case PLURALS:
                typeString = "plurals";
                break;
            case DRAWABLE:
                typeString = "drawable";
                break;
            case RAW:
            // RAW shares the default branch, so any type not listed above is looked up as "raw".
            default:
                typeString = "raw";
                break;
        }
        // Find resource by name and type
        return resources.getIdentifier(name, typeString, packageName);
    }

}
