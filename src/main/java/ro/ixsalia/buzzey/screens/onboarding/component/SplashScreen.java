package ro.ixsalia.buzzey.screens.onboarding.component;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.window.SplashScreenView;

import androidx.appcompat.app.AppCompatActivity;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.SimpleAnimatorListener;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;

/**
 * Splash Screen class displaying a loading view while the application initializes.
 * Starting with API Level 33 the system splash screen view is reused if it is added to the
 * window decor view in time; otherwise, and on all devices with a lower API Level, a local
 * splash screen view (splash_screen_view layout) is added instead.
 * In both cases the central icon slides up and the splash screen view is then removed.
 */
public abstract class SplashScreen {
    /**
     * Shared by the hierarchy listener and the 500 ms fallback. Both run on the main thread, so
     * only one of them delivers the view.
     */
    private static boolean systemSplashScreenViewFound;

    /**
     * Displays the Splash Screen
     *
     * @param activity   to be displayed on
     * @param completion completion handler executed when the splash screen finishes its animation
     */
    public static void show(final AppCompatActivity activity, final Runnable completion) {
        getSplashScreenView(activity, (splashScreenObject) -> {
            View splashScreenView = (View) splashScreenObject;

            View splashScreenIconView = getSplashScreenIconView(splashScreenView);

            // The animation needs the view's height, so it waits for a layout pass after the view
            // is attached.
            splashScreenView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Layout passes before attachment are ignored, and the listener stays
                    // registered for the next one.
                    if (!view.isAttachedToWindow()) {
                        return;
                    }

                    // Removed before animating so later layout changes don't start the animation
                    // again.
                    view.removeOnLayoutChangeListener(this);

                    // The icon starts half the splash height below its place. For example, with a
                    // 2000 px tall view it starts 1000 px down and slides to 0.
                    slideUpSplashScreenIconView(splashScreenIconView, splashScreenView.getHeight(), () -> {
                        // The final frame is held for 500 ms before the splash view is removed.
                        splashScreenView.postDelayed(() -> {
                            ViewGroup splashScreenParentView = ((ViewGroup) splashScreenView.getParent());
                            splashScreenParentView.removeView(splashScreenView);

                            // Set after the splash view is removed and before completion, so views
                            // created in completion use AppTheme.
                            activity.setTheme(R.style.AppTheme);

                            if (completion != null) {
                                completion.run();
                            }
                        }, 500);
                    });
                }
            });
        });
    }

    /**
     * On API 33+ the view is delivered later, either the system view or the fallback. Below that,
     * it is delivered at once.
     */
    private static void getSplashScreenView(final AppCompatActivity activity, final OneParameterRunnable completion) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Reset on every call so a flag left from an earlier show cannot suppress the
            // fallback.
            systemSplashScreenViewFound = false;

            // the system splash screen view is not removed here, it is removed after the icon animation
            activity.getSplashScreen().setOnExitAnimationListener((splashScreenViewProvider) -> {
            });

            ViewGroup windowDecorView = (ViewGroup) activity.getWindow().getDecorView();

            // The first SplashScreenView added to the decor view is used. The listener is then
            // cleared, so completion runs once.
            windowDecorView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    DebugLog.print("CHILD " + child);
                    if (child instanceof SplashScreenView) {
                        systemSplashScreenViewFound = true;
                        windowDecorView.setOnHierarchyChangeListener(null);
                        completion.run(child);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });

            // fall back to the local splash screen if the system one does not show up
            final Handler handler = new Handler(Looper.getMainLooper());
            // If no system view appeared within 500 ms, the local view is used. The listener is
            // cleared first so a late system view cannot run completion a second time.
            handler.postDelayed(() -> {
                if (!systemSplashScreenViewFound) {
                    windowDecorView.setOnHierarchyChangeListener(null);
                    completion.run(createAndAddLocalSplashScreenView(activity));
                }
            }, 500);

            return;
        }

        completion.run(createAndAddLocalSplashScreenView(activity));
    }

    /**
     * Inflates a local alternative splash screen view on the current decor view
     *
     * @param activity to be displayed on
     * @return the root view of the inflated layout
     */
    private static View createAndAddLocalSplashScreenView(final AppCompatActivity activity) {
        View alternativeSplashScreen = View.inflate(activity, R.layout.splash_screen_view, null);

        ViewGroup decorFrameLayout = activity.findViewById(Window.ID_ANDROID_CONTENT);
        // Added to the root decor view rather than the content frame, so setContentView in
        // initialize does not replace it.
        ViewGroup decorView = (ViewGroup) decorFrameLayout.getRootView();

        decorView.addView(alternativeSplashScreen);

        return alternativeSplashScreen;
    }

    /**
     * Returns the central splash icon view from the splash screen.
     * For the system splash screen view its icon view is used, or a launcher icon is added if it has none.
     * Otherwise the icon view is searched by the splashscreen_icon_view id from the
     * splash_screen_view layout.
     *
     * @param splashScreenView container
     * @return the ImageView of the splash screen icon
     */
    private static ImageView getSplashScreenIconView(final View splashScreenView) {
        // SplashScreenView exists from API 31, hence this check, even though it is only delivered
        // on API 33+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && splashScreenView instanceof SplashScreenView) {
            SplashScreenView systemSplashScreenView = (SplashScreenView) splashScreenView;
            ImageView systemImageView = (ImageView) systemSplashScreenView.getIconView();

            // A system splash without an icon gets a centered launcher icon, so there is always a
            // view to animate.
            if (systemImageView == null) {
                systemImageView = new ImageView(splashScreenView.getContext());
                systemImageView.setImageResource(R.mipmap.ic_launcher);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);

                layoutParams.gravity = Gravity.CENTER;

                systemImageView.setLayoutParams(layoutParams);

                systemSplashScreenView.addView(systemImageView);
            }

            return systemImageView;
        }

        // The local layout must contain splashscreen_icon_view as an ImageView, or the cast fails.
        return (ImageView) splashScreenView.findViewById(R.id.splashscreen_icon_view);
    }

    /**
     * Slides up the icon view of the splash screen animation from half of the total height
     *
     * @param iconView                    to be animated
     * @param splashScreenViewTotalHeight total splash screen view height
     * @param completion                  completion handler executed when the animation completes
     */
    private static void slideUpSplashScreenIconView(final View iconView, final float splashScreenViewTotalHeight, final Runnable completion) {
        // Moves translationY from half the height to 0, linearly over 1000 ms.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
                iconView,
                View.TRANSLATION_Y,
                splashScreenViewTotalHeight / 2, 0);
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.setDuration(1000);
        objectAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationStop(Animator animation) {
                completion.run();
            }
        });
        objectAnimator.start();
    }
}
