/*
 * Shows the table order cart button in the host activity and keeps its badge in step with the
 * shared RestaurantTableOrder. The fragment calls show and hide as its content appears and
 * disappears, and it updates the badge through its own public method. Tapping the button opens the
 * cart activity with the menu held by the fragment at that moment.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.drawables.BorderedBadgeDrawable;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.activity.TableOrderCartActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.Menu;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrder;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrderProduct;

class MenuCategoriesListFragment_TableOrderCartDelegate {
  /**
   * The button is shown only when the session allows placing orders, the fragment has an activity
   * and a menu, and the menu has at least one category; otherwise its visibility is not touched.
   */
  void showTableOrderCartButtonIfNeeded(MenuCategoriesListFragment fragment) {
    if (!RestaurantTableSession.getSharedSession().isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.PLACE_ORDERS)) {
      return;
    }

    FragmentActivity activity = fragment.getActivity();
    Menu menu = fragment.getMenu();
    if (activity == null || menu == null) {
      return;
    }

    View cartView = getTableOrderCartButtonView(fragment);
    if (cartView != null && menu.getMenuCategories().size() > 0) {
      cartView.setVisibility(View.VISIBLE);
      cartView.setOnClickListener(v -> showOrderCartActivity(fragment));
      updateTableOrderCartBadge(activity);
    }
  }

  void hideTableOrderCartButton(MenuCategoriesListFragment fragment) {
    View view = getTableOrderCartButtonView(fragment);
    if (view != null) {
      view.setVisibility(View.GONE);
      view.setOnClickListener(null);
    }
  }

  /**
   * The badge counts summed quantities, not product lines: quantities 2 and 0.5 give 2.5,
   * formatted by FormattingHelper. A total of 0.001 or below counts as empty, so a floating-point
   * sum that is only near zero still hides the badge.
   */
  public void updateTableOrderCartBadge(FragmentActivity activity) {
    ImageView tableOrderCartBadgeImageView = activity.findViewById(R.id.tableOrderCartBadgeImageView);

    // Get table order.
    RestaurantTableOrder tableOrder = RestaurantTableOrder.getSharedRestaurantTableOrder();
    List<RestaurantTableOrderProduct> products = tableOrder.getProducts();

    // Count products.
    double cartSize = 0;
    for (RestaurantTableOrderProduct product : products) {
      cartSize += product.getQuantity();
    }

    if (cartSize > 0.001) {
      tableOrderCartBadgeImageView.setVisibility(View.VISIBLE);

      // Padding of 3dp and the regular text size keep the badge scaled to the screen density.
      float pad = DisplayHelper.dpToPx(activity, 3.0F);
      float textSize = activity.getResources().getDimension(R.dimen.text_regular);

      // Create drawable badge with the labels.
      BorderedBadgeDrawable drawable = new BorderedBadgeDrawable();
      drawable.setBadgeText(FormattingHelper.getFormattedString(cartSize));
      drawable.setBadgeTextColor(Color.WHITE);
      drawable.setBadgeTextSize(textSize);
      drawable.setBadgeTextTypeface(Typeface.DEFAULT_BOLD);
      drawable.setBadgeTextPadding(pad);
      drawable.setBadgeColor(Color.RED);

      // Add the drawable to the ImageView.
      tableOrderCartBadgeImageView.setImageDrawable(drawable);

      tableOrderCartBadgeImageView.setVisibility(View.VISIBLE);
    } else {
      // Hide the badge.
      tableOrderCartBadgeImageView.setVisibility(View.GONE);
    }
  }

  private void showOrderCartActivity(MenuCategoriesListFragment fragment) {
    FragmentActivity activity = fragment.getActivity();
    Menu menu = fragment.getMenu();
    // The menu is read when the button is tapped, so the cart always receives the menu that is
    // current then.
    if (activity == null || menu == null) {
      return;
    }

    Segue.getSharedSegue().performSegue(() -> {
      TableOrderCartActivity.show(activity, menu);
    });
  }

  @Nullable
  private View getTableOrderCartButtonView(MenuCategoriesListFragment fragment) {
    Activity activity = fragment.getActivity();
    if (activity == null) {
      return null;
    }

    // Null if the activity's layout has no cart button.
    return activity.findViewById(R.id.tableOrderCartButtonView);
  }
}
