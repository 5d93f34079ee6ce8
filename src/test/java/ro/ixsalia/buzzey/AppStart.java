/*
 * Starts the app's launcher activity under Robolectric, then builds each activity the current
 * screen starts, in turn, until one starts no other. It prints the replacement server's root URL,
 * the launcher's class, and the final screen's class and visible texts.
 */
package ro.ixsalia.buzzey;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The README's start: the app's launcher activity under Robolectric, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        System.out.println("replacement server: " + AppRun.host().rootUrl());
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        System.out.println("launcher: " + launch.getComponent().getClassName());
        // The launcher class is loaded by its name and built with the launch intent itself, so it
        // sees the same extras and flags.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        AppRun.idle(3000);
        Activity shown = activity;
        // getNextStartedActivity takes each started intent off the queue, so every intent is
        // followed once; the loop ends at the first screen that started nothing.
        for (Intent next; (next = Shadows.shadowOf(shown).getNextStartedActivity()) != null; ) {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            AppRun.idle(3000);
        }
        System.out.println("screen: " + shown.getClass().getSimpleName());
        for (String text : AppRun.visibleTexts(shown)) {
            System.out.println("  " + text);
        }
    }
}
