/*
 * Shows the restaurant menu's categories in an UltraVisualView inside a DataMessageViewLayout, and
 * loads the menu from the server on each resume until a load succeeds. The loaded menu and the
 * category view outlive the fragment's view. onCreateView builds the category view only while no
 * menu exists. Otherwise it re-attaches the existing view and restores the scroll to the category
 * id held by RestaurantTabsActivity. retrieveMenu does the loading for onResume and for the
 * language delegate: on failure it shows a retry message, and on success it fills the view,
 * scrolls, shows the language and cart buttons through the two delegates and binds the shared
 * table order to the menu.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.SimpleAnimatorListener;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientRequestsAPIHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.activity.TableOrderPaymentActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.Menu;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuCategory;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrder;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;
import ro.ixsalia.buzzey.views.data_message.DataMessageViewLayout;
import ro.ixsalia.buzzey.views.ultravisual.UltraVisualObject;
import ro.ixsalia.buzzey.views.ultravisual.UltraVisualView;

public class MenuCategoriesListFragment extends Fragment {
  /**
   * Neither delegate has fields; each call passes this fragment in, and the delegates read its
   * menu and activity at that moment.
   */
  private final MenuCategoriesListFragment_MenuLanguagesDelegate menuLanguagesDelegate = new MenuCategoriesListFragment_MenuLanguagesDelegate();
  private final MenuCategoriesListFragment_TableOrderCartDelegate tableOrderCartDelegate = new MenuCategoriesListFragment_TableOrderCartDelegate();
  private DataMessageViewLayout dataLayout;
  /**
   * Null until a load succeeds, and set back to null when a load fails; onCreateView, onResume,
   * the preload dialog and both delegates branch on it.
   */
  private Menu menu;
  private UltraVisualView mUltraVisualView;
  /**
   * Each call to retrieveMenu overwrites this, so onPause cancels only the latest request.
   */
  private AsyncServerRequest menuRequest;
  private AppCompatDialog menuLoadingDialog;

  /**
   * Matches the tapped object to a category by id rather than by position. It then opens that
   * category's subcategories and scrolls the list to it. If no id matches, nothing happens. This
   * listener is registered only through setData after menu has been assigned.
   */
  private final UltraVisualView.OnItemClickListener onItemClickListener = new UltraVisualView.OnItemClickListener() {
    @Override
    public void onItemClick(UltraVisualObject object) {
      List<MenuCategory> categories = menu.getMenuCategories();
      for (int i = 0; i < categories.size(); i++) {
        MenuCategory category = categories.get(i);
        if (category.getId() == object.getId()) {
          openSubcategoriesSlidingPagerFragment(category);
          mUltraVisualView.scrollToPosition(i, null);
          break;
        }
      }

    }
  };
  /**
   * Copies the first visible category's id into the activity so that scrollToSelectedCategory can
   * return to it after the view is re-attached or the menu is reloaded; the index argument is not
   * used, the category comes from getSelectedCategory.
   */
  private final UltraVisualView.OnFirstVisibleItemChangedListener onFirstVisibleItemChangedListener = (firstVisibleItemIndex) -> {
    MenuCategory selectedCategory = getSelectedCategory();

    RestaurantTabsActivity activity = (RestaurantTabsActivity) getActivity();
    if (selectedCategory != null && activity != null) {
      activity.setSelectedMenuCategoryId(selectedCategory.getId());
    }
  };

  @Nullable
  public MenuCategory getSelectedCategory() {
    if (mUltraVisualView != null) {
      int mostVisibleIndex = mUltraVisualView.getFirstVisibleItemIndex();
      if (menu != null) {
        List<MenuCategory> categories = menu.getMenuCategories();
        if (mostVisibleIndex >= 0 && mostVisibleIndex < categories.size()) {
          return categories.get(mostVisibleIndex);
        }
      }
    }

    return null;
  }

  /**
   * Shows the menu loading dialog if the menu is not available and the dialog isn't already showing.
   *
   * @param context the activity reference
   */
  public void performPreloadOperations(FragmentActivity context) {
    // The isShowing check keeps repeated resumes or retries from stacking a second waiting dialog
    // over the first.
    if (menu == null && (menuLoadingDialog == null || !menuLoadingDialog.isShowing())) {
      menuLoadingDialog = DialogHelper.showWaitingDialog(context, R.string.retrieving_restaurant_menu);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    FragmentActivity context = getActivity();
    View view = inflater.inflate(R.layout.menu_fragment_categories_list, container, false);

    // With no activity only the bare inflated layout is returned, and no category view is
    // attached.
    if (context == null) {
      return view;
    }

    dataLayout = view.findViewById(R.id.dataLayout);

    // Index 0 makes the category view the first child of dataLayout. On the first pass it is
    // created with 3dp side margins. Once a menu exists, the same instance is re-added, keeping
    // its data, and is scrolled back to the activity's selected category.
    if (menu == null) {
      int hSpacing = DisplayHelper.dpToPx(context, 3);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      params.setMargins(hSpacing, 0, hSpacing, 0);

      mUltraVisualView = new UltraVisualView(context);
      mUltraVisualView.setLayoutParams(params);
      dataLayout.addView(mUltraVisualView, 0);
    } else {
      dataLayout.addView(mUltraVisualView, 0);
      scrollToSelectedCategory(null);
    }

    view.findViewById(R.id.searchButton).setOnClickListener((View clickedView) -> openSearchProductsFragment());

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The category view is re-added by the next onCreateView, and Android refuses to add a view
    // that still has a parent, so it must be detached here.
    dataLayout.removeView(mUltraVisualView);
  }

  @Override
  public void onResume() {
    super.onResume();

    FragmentActivity context = getActivity();
    if (menu == null && context != null) {
      performPreloadOperations(context);
      // The callback runs once the menu has loaded. If payment was already under way, it returns
      // to the payment screen.
      retrieveMenu(context, "", () -> {
        // Try to move back to payment screen.
        if (RestaurantTableOrder.getSharedRestaurantTableOrder().didStartPayment()) {
          Segue.getSharedSegue().performSegue(() -> TableOrderPaymentActivity.show(context));
        }
      });
    }

    // Runs even while a load is pending; both delegates return early without a menu, so the
    // buttons appear only once a menu exists.
    toggleContentVisibilityOn();
  }

  @Override
  public void onPause() {
    // Stop any network operation.
    if (menuRequest != null) {
      // Cancels the pending menu request; any waiting dialog is dismissed and the activity-level
      // buttons are hidden so they do not stay on screen while paused.
      menuRequest.cancel();
    }

    dismissMenuLoadingDialog();

    menuLanguagesDelegate.hideMenuLanguageButton(this);
    tableOrderCartDelegate.hideTableOrderCartButton(this);

    super.onPause();
  }

  /**
   * The response callback first dismisses the waiting dialog, then drops the result if the
   * fragment has lost its activity or is no longer added. The caller's callback runs only after a
   * successful load, once the scroll has finished.
   */
  void retrieveMenu(Context context, String menuLanguageCode, Runnable callback) {
    // The restaurant comes from the shared table session, not from this fragment.
    int localRestaurantId = RestaurantTableSession.getSharedSession().getRestaurantId();
    menuRequest = ClientRequestsAPIHelper.getRestaurantMenu(context, localRestaurantId, menuLanguageCode, (localMenu, error) -> {
      dismissMenuLoadingDialog();

      FragmentActivity attachedActivity = getActivity();
      if (attachedActivity == null) {
        return;
      }

      if (!isAdded()) {
        return;
      }

      // On failure the menu is cleared and a retry message is shown. Retry shows the dialog again
      // and repeats the request with the same language and callback, which runs only once a menu
      // has loaded.
      if (error != null) {
        this.menu = null;

        toggleContentVisibilityOff(() -> {
          FragmentActivity retryActivity = getActivity();
          if (retryActivity != null) {
            performPreloadOperations(retryActivity);
          }
          retrieveMenu(attachedActivity, menuLanguageCode, callback);
        });
        return;
      }

      this.menu = localMenu;

      // Replaces the view's categories and registers both listeners; only from this point can taps
      // and scroll changes reach this fragment.
      mUltraVisualView.setData(localMenu.getMenuCategories(), onItemClickListener, onFirstVisibleItemChangedListener);

      // Content and buttons are shown, and the order is bound, only after scrolling finishes;
      // scrollToSelectedCategory runs this at once when no category matches.
      scrollToSelectedCategory(() -> {
        toggleContentVisibilityOn();

        // Associate restaurant table order with menu data.
        RestaurantTableOrder order = RestaurantTableOrder.getSharedRestaurantTableOrder();
        // If the shared order cannot be matched to this menu, it is cleared and an error dialog is
        // shown, but the callback below still runs. An invalid-transition exception from clear is
        // only logged.
        if (!order.associateMenuData(localMenu)) {
          try {
            order.clear();
          } catch (FiniteState.InvalidStateTransitionException e) {
            DebugLog.error("INVALID TRANSITION " + e);
          }
          DialogHelper.showErrorMessageDialog(attachedActivity, builder ->
              builder.setMessage(R.string.error_could_not_load_current_order));
        }

        // onResume passes a callback that may reopen payment; the language delegate passes one
        // that refreshes open screens.
        if (callback != null) {
          callback.run();
        }
      });
    });
  }

  public void updateTableOrderCartBadge(FragmentActivity activity) {
    tableOrderCartDelegate.updateTableOrderCartBadge(activity);
  }

  /**
   * The retry button runs the given callback. Hiding both buttons stops language changes and cart
   * access while there is no menu.
   */
  private void toggleContentVisibilityOff(Runnable callback) {
    dataLayout.toggleDataMessage(R.string.error_could_not_obtain_menu, R.string.retry, view -> callback.run(), true);

    menuLanguagesDelegate.hideMenuLanguageButton(this);
    tableOrderCartDelegate.hideTableOrderCartButton(this);
  }

  private void toggleContentVisibilityOn() {
    dataLayout.toggleDataMessage();

    menuLanguagesDelegate.showMenuLanguageButtonIfNeeded(this);
    tableOrderCartDelegate.showTableOrderCartButtonIfNeeded(this);
  }

  /**
   * Looks up the activity's selected category id in the menu and scrolls to it. The callback runs
   * on every path: at once when there is no menu or no match, otherwise after scrollToPosition.
   * Example: ids [4, 9, 12] with 9 selected give pos 1. Without an activity the id is -1, which
   * matches only a category whose id is -1. The loop stops at the first match, so duplicate ids
   * resolve to the earliest.
   */
  private void scrollToSelectedCategory(Runnable callback) {
    if (menu == null) {
      if (callback != null) {
        callback.run();
      }
      return;
    }

    int pos = -1;
    RestaurantTabsActivity activity = (RestaurantTabsActivity) getActivity();
    long selectedMenuCategoryId = activity != null ? activity.getSelectedMenuCategoryId() : -1;
    List<MenuCategory> categories = menu.getMenuCategories();
    for (int i = 0, catalogSize = categories.size(); pos < 0 && i < catalogSize; i++) {
      MenuCategory category = categories.get(i);
      if (category.getId() == selectedMenuCategoryId) {
        pos = i;
      }
    }

    if (pos >= 0) {
      mUltraVisualView.scrollToPosition(pos, callback);
    } else if (callback != null) {
      callback.run();
    }
  }

  private void dismissMenuLoadingDialog() {
    if (menuLoadingDialog != null && menuLoadingDialog.isShowing()) {
      menuLoadingDialog.dismiss();
    }
  }

  private void openSubcategoriesSlidingPagerFragment(MenuCategory category) {
    Segue.getSharedSegue().performSegue(() -> {
      RestaurantTabsActivity activity = (RestaurantTabsActivity) getActivity();
      if (activity != null) {
        activity.showMenuNavigationActionBar(true);

        FragmentHelper.replaceFragmentAddingToStack(R.id.tabContentLevel2, activity, SubcategoriesSlidingPagerFragment.newInstance(category), R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Also animate opening motion.
        mUltraVisualView.animate().translationX(-mUltraVisualView.getWidth() / 2F).setDuration(300).setListener(new SimpleAnimatorListener() {
          @Override
          public void onAnimationStop(Animator animation) {
            if (isAdded()) {
              mUltraVisualView.setTranslationX(0);
            }
          }
        }).start();
      }
    });
  }

  public void closeSubcategoriesSlidingPagerFragment() {
    Segue.getSharedSegue().performSegue(() -> {
      FragmentActivity activity = getActivity();
      if (activity != null) {
        // Starts from the half-width offset the open animation used, then slides back to zero; the
        // level-two fragment is removed only once this slide ends.
        mUltraVisualView.setTranslationX(-mUltraVisualView.getWidth() / 2F);
        mUltraVisualView.animate().translationX(0).setDuration(300).setListener(new SimpleAnimatorListener() {
          @Override
          public void onAnimationStop(Animator animation) {
            FragmentHelper.removeFragment(activity, R.id.tabContentLevel2, false);
          }
        }).start();
      }
    });
  }

  private void openSearchProductsFragment() {
    Segue.getSharedSegue().performSegue(() -> {
      RestaurantTabsActivity activity = (RestaurantTabsActivity) getActivity();
      // The search screen is built from the menu's category list, so it cannot open before a menu
      // has loaded.
      if (activity != null && menu != null) {
        activity.showMenuNavigationActionBar(false);

        FragmentHelper.replaceFragmentAddingToStack(R.id.tabContentLevel2, activity, SearchProductsFragment.newInstance(menu.getMenuCategories()), R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        // The same pattern as the subcategory slide, but vertical, shifting up by half the view's
        // height.
        mUltraVisualView.animate().translationY(-mUltraVisualView.getHeight() / 2F).setDuration(300).setListener(new SimpleAnimatorListener() {
          @Override
          public void onAnimationStop(Animator animation) {
            if (isAdded()) {
              mUltraVisualView.setTranslationY(0);
            }
          }
        }).start();
      }
    });
  }

  public void closeSearchProductsFragment() {
    Segue.getSharedSegue().performSegue(() -> {
      FragmentActivity activity = getActivity();
      if (activity != null) {
        // Jumps to the half-height offset and slides back down; removal of the search fragment
        // waits for the animation to end.
        mUltraVisualView.setTranslationY(-mUltraVisualView.getHeight() / 2F);
        mUltraVisualView.animate().translationY(0).setDuration(300).setListener(new SimpleAnimatorListener() {
          @Override
          public void onAnimationStop(Animator animation) {
            FragmentHelper.removeFragment(activity, R.id.tabContentLevel2, false);
          }
        }).start();
      }
    });
  }

  /**
   * Both delegates read the menu through this getter, so they see null until a load succeeds.
   */
  public Menu getMenu() {
    return menu;
  }
}
