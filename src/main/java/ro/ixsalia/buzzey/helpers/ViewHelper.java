package ro.ixsalia.buzzey.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.IdRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookups in the view hierarchy. The parent searches start at the view's parent, not at the view,
 * and return null when no ancestor matches.
 */
public abstract class ViewHelper {

    @SuppressWarnings("unchecked")
    public static <T> T findParent(View view, @IdRes int parentId) {
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            if (((View) parent).getId() == parentId) {
                return (T) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T findParent(View view, Class<T> parentClass) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parentClass.isInstance(parent)) {
                return (T) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Every descendant of the given class, depth first in child order; the view itself is not
     * included.
     */
    public static <T extends View> List<T> getAllChildren(View view, Class<T> childClass) {
        List<T> children = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (childClass.isInstance(child)) {
                    children.add(childClass.cast(child));
                }
                children.addAll(getAllChildren(child, childClass));
            }
        }
        return children;
    }
}
