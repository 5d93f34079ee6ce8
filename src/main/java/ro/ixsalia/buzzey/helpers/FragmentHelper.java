/*
 * Static helpers that look up, replace and remove the fragment shown in a container of a
 * FragmentActivity, with shortcuts that target the tab container. Every replace overload funnels
 * into replaceFragment, passing zero for any animation not given and a flag that decides whether
 * the change is recorded on the back stack. Back-stack entries are named after the fragment's
 * class, so adding a class that already has an entry returns to that entry instead of stacking a
 * duplicate, and removeFragment uses the same name when popping. Commits allow state loss, so they
 * can still run after the activity has saved its state.
 */
package ro.ixsalia.buzzey.helpers;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;

public abstract class FragmentHelper {

    public static Fragment getCurrentTabFragment(FragmentActivity activity) {
        return getCurrentFragment(activity, R.id.tabContent);
    }

    /**
     * Returns null when nothing is attached to the container, which removeFragment relies on.
     */
    public static Fragment getCurrentFragment(FragmentActivity activity, int fragmentContainerViewId) {
        return activity.getSupportFragmentManager().findFragmentById(fragmentContainerViewId);
    }

    public static void replaceCurrentTabFragmentWithoutAddingToStack(FragmentActivity activity, Fragment fragment) {
        replaceFragmentWithoutAddingToStack(R.id.tabContent, activity, fragment);
    }

    public static void replaceFragmentAddingToStack(int fragmentContainerViewId, FragmentActivity activity, Fragment fragment) {
        // Zero for each animation resource means no custom animation is played.
        replaceFragmentAddingToStack(fragmentContainerViewId, activity, fragment, 0, 0, 0, 0);
    }

    public static void replaceFragmentWithoutAddingToStack(int fragmentContainerViewId, FragmentActivity activity, Fragment fragment) {
        // Zero for each animation resource means no custom animation is played.
        replaceFragmentWithoutAddingToStack(fragmentContainerViewId, activity, fragment, 0, 0, 0, 0);
    }

    public static void replaceFragmentWithoutAddingToStack(int fragmentContainerViewId,
                                              FragmentActivity activity, Fragment fragment,
                                              int animateInAnimation,
                                              int animateOutAnimationResource,
                                              int animateInPopAnimation,
                                              int animateOutPopAnimation) {
        replaceFragment(fragmentContainerViewId, activity, fragment,
                animateInAnimation, animateOutAnimationResource,
                animateInPopAnimation, animateOutPopAnimation, false);
    }

    public static void replaceFragmentAddingToStack(int fragmentContainerViewId,
                               FragmentActivity activity, Fragment fragment,
                               int animateInAnimation,
                               int animateOutAnimationResource,
                               int animateInPopAnimation,
                               int animateOutPopAnimation) {
        replaceFragment(fragmentContainerViewId, activity, fragment,
                animateInAnimation, animateOutAnimationResource,
                animateInPopAnimation, animateOutPopAnimation, true);
    }

    public static void replaceFragment(int fragmentContainerViewId,
                                       FragmentActivity activity, Fragment fragment,
                                       int animateInAnimation,
                                       int animateOutAnimationResource,
                                       int animateInPopAnimation,
                                       int animateOutPopAnimation,
                                       boolean shouldAddToCurrentBackStack) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // Exceptions from popping or committing are logged, and the call returns normally.
        try {
            if (shouldAddToCurrentBackStack) {
                // The class name is the back-stack entry name, so every instance of one fragment
                // class shares a single entry name.
                String fragmentTag = fragment.getClass().getName();

                // With flags 0 this pops every entry above the newest one with this name and keeps
                // that entry, so the earlier fragment shows again; for example with stack [A, B,
                // C], adding a new A pops C and B and shows the old A, and the passed instance is
                // never attached. It returns false when no entry has the name.
                boolean fragmentPopped = fragmentManager.popBackStackImmediate(fragmentTag, 0);

                if (!fragmentPopped) {
                    //fragment not in back stack, create it.
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(animateInAnimation, animateOutAnimationResource,
                            animateInPopAnimation, animateOutPopAnimation);
                    transaction.replace(fragmentContainerViewId, fragment);
                    // Naming the entry after the class is what lets a later call for the same
                    // class pop back to it.
                    transaction.addToBackStack(fragmentTag);
                    // The commit is scheduled, not run at once, and may be dropped if the activity
                    // state was already saved.
                    transaction. commitAllowingStateLoss();
                }
            } else {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(animateInAnimation, animateOutAnimationResource,
                        animateInPopAnimation, animateOutPopAnimation);
                transaction.replace(fragmentContainerViewId, fragment);
                // No back-stack entry is recorded, so pressing back does not undo this
                // replacement.
                transaction. commitAllowingStateLoss();
            }
        } catch (Exception exception) {
            DebugLog.error("Fragment replace failed: " + exception);
        }
    }

    /**
     * Removes the tab fragment without popping any back-stack entry.
     */
    public static void removeCurrentTabFragment(FragmentActivity activity) {
        removeFragment(activity, R.id.tabContent, false);
    }

    public static void removeFragment(FragmentActivity activity, int fragmentContainerViewId, boolean shouldPopBackStack) {
        Fragment fragment = getCurrentFragment(activity, fragmentContainerViewId);

        // An empty container leaves nothing to remove, so no transaction is started.
        if (fragment == null) {
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragment);
        transaction.commitAllowingStateLoss();

        if (shouldPopBackStack) {
            // POP_BACK_STACK_INCLUSIVE pops the entry named after the fragment's class together
            // with every entry above it; nothing is popped when no entry has that name.
            fragmentManager.popBackStackImmediate(fragment.getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public static void clearBackStack(FragmentActivity activity) {
        // A null name matches the bottom entry, so the whole back stack is popped asynchronously.
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

}
