/*
 * Coordinates adding, editing and clearing products in the shared restaurant table order, then
 * refreshes whichever screen is attached. Adding from the menu either goes straight to the order
 * with a fly-to-cart animation or, when the product has sizes or extras, opens a configuration
 * screen. That screen's result is applied only once an activity and its views are attached again.
 * Weak references to the attached activity, fragment container and product cell, plus the product
 * being configured and the last dialog shown, are static state shared by all calls. Each rejected
 * add and each caught state-transition error ends in an error dialog.
 */
package ro.ixsalia.buzzey.helpers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.SimpleAnimatorListener;
import ro.ixsalia.buzzey.components.drawables.BorderedDrawable;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.components.operations.WaitUntilValue;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.activity.TableOrderCartActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.activity.TableOrderProductConfigurationActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment.MenuCategoriesListFragment;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.Menu;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProduct;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrder;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrderProduct;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;

/**
 * Used only through static members, and all state lives in static fields, so one attachment and
 * one dialog slot are shared by every caller.
 */
public abstract class RestaurantTableOrderHelper {
    // the activity and views that product additions and edits are applied to
    private static WeakReference attachedActivityReference = new WeakReference<>(null);
    /**
     * Replaced together with the activity reference by attachProductFragmentAndCellDetails. Each
     * one is read back with a cast and a null check, since the weak referent may already be gone.
     */
    private static WeakReference attachedProductFragmentViewGroupReference = new WeakReference<>(null);
    private static WeakReference attachedProductCellViewReference = new WeakReference<>(null);

    /**
     * Set when a configuration screen is opened for adding or editing and returned by
     * getConfiguringMenuProduct. It is reset to null after the configured result has been applied
     * to the order.
     */
    private static MenuProduct configuringMenuProduct;

    /**
     * Holds the most recent dialog opened here. Every show call overwrites it, so
     * dismissRestaurantTableOrderDialog only reaches the last one.
     */
    private static AppCompatDialog restaurantTableOrderDialog;

    // region Public attach / detach
    public static void attachProductFragmentAndCellDetails(@NonNull Fragment fragment,
                                                           @NonNull ViewGroup fragmentViewGroup,
                                                           @NonNull View productCellView) {
        // Precondition: the fragment must sit in a RestaurantTabsActivity, or the cast throws.
        // When getActivity returns null, none of the three references change.
        RestaurantTabsActivity activity = (RestaurantTabsActivity) fragment.getActivity();
        if (activity == null) {
            return;
        }

        // New weak references replace the old ones, so earlier attachments are dropped rather than
        // cleared.
        attachedActivityReference = new WeakReference<>(activity);
        attachedProductFragmentViewGroupReference = new WeakReference<>(fragmentViewGroup);
        attachedProductCellViewReference = new WeakReference<>(productCellView);
    }

    /**
     * Only the activity reference changes; the fragment and cell references keep what they held,
     * which matters to addConfiguredProductToOrder because it needs all three.
     */
    public static void attachActivity(@NonNull AppCompatActivity activity) {
        attachedActivityReference = new WeakReference<>(activity);
    }

    /**
     * clear is called on the existing reference objects. Afterwards the suppliers in
     * addConfiguredProductToOrder and updateConfiguredOrderProduct yield null until an attach
     * method stores new references.
     */
    private static void clearReferences() {
        attachedActivityReference.clear();
        attachedProductFragmentViewGroupReference.clear();
        attachedProductCellViewReference.clear();
    }

    /**
     * Does nothing visible when no dialog is showing, and the slot is nulled in every case.
     */
    public static void dismissRestaurantTableOrderDialog() {
        if (restaurantTableOrderDialog != null && restaurantTableOrderDialog.isShowing()) {
            restaurantTableOrderDialog.dismiss();
        }
        restaurantTableOrderDialog = null;
    }

    // endregion

    // region Adding products to table order

    public static void addProduct(@NonNull MenuProduct product,
                                  @NonNull Fragment fragment,
                                  @NonNull View productCellView) {
        // getView may be null when the fragment has no view. That null is stored, and the
        // direct-add branch then returns early on it.
        ViewGroup fragmentViewGroup = (ViewGroup) fragment.getView();

        // Attaching first lets the rest of the method read everything back through the same
        // references that the delayed path uses.
        attachProductFragmentAndCellDetails(fragment, fragmentViewGroup, productCellView);

        RestaurantTabsActivity activity = (RestaurantTabsActivity) attachedActivityReference.get();
        if (activity == null) {
            return;
        }

        // Precondition: the tab content must be a MenuCategoriesListFragment, since the result is
        // cast without a check. A null menu ends the add silently.
        Fragment tabContentFragment = FragmentHelper.getCurrentFragment(activity, R.id.tabContent);
        final Menu menu = ((MenuCategoriesListFragment) tabContentFragment).getMenu();
        if (menu == null) {
            return;
        }

        RestaurantTableOrderProduct tableOrderProduct = new RestaurantTableOrderProduct(
                product.getId(),
                -1L,
                product.getPosSystemId(),
                0L);
        tableOrderProduct.associateMenuData(menu);

        // Products with any size or extra option go through the configuration screen, and plain
        // products are added at once. For example, a drink with two sizes opens the screen, while
        // one with no sizes and no extras does not.
        if (product.getSizes().size() > 0 || product.getExtras().size() > 0) {
            configuringMenuProduct = product;
            // The references are dropped before the configuration screen opens. The completion
            // below then goes through addConfiguredProductToOrder, which only proceeds once the
            // tabs screen and its views have been attached again.
            clearReferences();
            TableOrderProductConfigurationActivity.show(
                    activity,
                    tableOrderProduct,
                    product,
                    menu,
                    R.string.add_to_order_button,
                    (activityObject, restaurantTableOrderProduct) -> {
                        // The callback receives the configuration screen and its result as plain
                        // objects and casts both. It closes the screen first, after
                        // setIsGoingBack(true), and only then hands the result on to be added.
                        TableOrderProductConfigurationActivity tableOrderProductConfigurationActivity = (TableOrderProductConfigurationActivity) activityObject;
                        tableOrderProductConfigurationActivity.setIsGoingBack(true);
                        tableOrderProductConfigurationActivity.finish();

                        addConfiguredProductToOrder((RestaurantTableOrderProduct) restaurantTableOrderProduct, menu);
                    }
            );
        } else {
            // The references were set at the top of this call, but as weak references they can
            // already be empty, so each is re-read and checked.
            fragmentViewGroup = (ViewGroup) attachedProductFragmentViewGroupReference.get();
            if (fragmentViewGroup == null) {
                return;
            }
            productCellView = (View) attachedProductCellViewReference.get();
            if (productCellView == null) {
                return;
            }

            addProductToOrder(activity, tableOrderProduct, menu, productCellView, fragmentViewGroup);
        }
    }

    private static void addConfiguredProductToOrder(RestaurantTableOrderProduct tableOrderProduct, Menu menu) {
        // The supplier packs activity, container and cell into one array and returns null as soon
        // as any of them is missing. Null is also the value passed as the one to compare against.
        WaitUntilValue.isNotEqual(() -> {
            RestaurantTabsActivity activity = (RestaurantTabsActivity) attachedActivityReference.get();
            if (activity == null) {
                return null;
            }
            ViewGroup productFragmentViewGroup = (ViewGroup) attachedProductFragmentViewGroupReference.get();
            if (productFragmentViewGroup == null) {
                return null;
            }
            View productCellView = (View) attachedProductCellViewReference.get();
            if (productCellView == null) {
                return null;
            }

            return new Object[] {
                    activity,
                    productFragmentViewGroup,
                    productCellView
            };
        }, null, valuesObject -> {
            Object[] values = (Object[]) valuesObject;

            // The callback returns without any change when it is handed a null array.
            if (values == null) {
                return;
            }

            RestaurantTabsActivity activity = (RestaurantTabsActivity) values[0];
            ViewGroup productFragmentViewGroup = (ViewGroup) values[1];
            View productCellView = (View) values[2];

            addProductToOrder(activity, tableOrderProduct, menu, productCellView, productFragmentViewGroup);

            // The reset happens after the add, so the getter still reports the configured product
            // while addProductToOrder runs.
            configuringMenuProduct = null;
            clearReferences();
        });
    }

    private static void animateProductCell(RestaurantTabsActivity activity,
                                           View productCellView,
                                           ViewGroup productCellContainerViewGroup,
                                           Runnable completion) {
        // The cart button is looked up in the activity and must exist there, since its position
        // and height are read without a check.
        View tableOrderCartButtonView = activity.findViewById(R.id.tableOrderCartButtonView);

        int productCellViewPosition[] = new int[2];
        int viewGroupPosition[] = new int[2];
        int buttonPosition[] = new int[2];

        productCellView.getLocationInWindow(productCellViewPosition);
        productCellContainerViewGroup.getLocationInWindow(viewGroupPosition);
        tableOrderCartButtonView.getLocationInWindow(buttonPosition);

        // The start position is converted into the container's coordinates. For example, a cell at
        // window (40, 500) in a container at (0, 120) starts at (40, 380). The end position is the
        // cart button's window position converted the same way.
        int initialX = productCellViewPosition[0] - viewGroupPosition[0];
        int initialY = productCellViewPosition[1] - viewGroupPosition[1];
        int finalX = buttonPosition[0] - viewGroupPosition[0];
        int finalY = buttonPosition[1] - viewGroupPosition[1];

        // Shrinks the snapshot to the button's height: a 160 px cell flying to a 48 px button ends
        // at scale 0.3. A cell height of zero gives an infinite or NaN scale.
        float scale = (float) tableOrderCartButtonView.getHeight() / (float) productCellView.getHeight();

        // The real cell stays in place and a bitmap copy of it is what moves, so the list itself
        // is not disturbed.
        Bitmap productCellSnapshot = BitmapHelper.createBitmapFromView(productCellView);

        ImageView snapshotView = new ImageView(activity);
        snapshotView.setImageBitmap(productCellSnapshot);
        // The layout params only give the snapshot the cell's size; its position comes from the X
        // and Y animators.
        productCellContainerViewGroup.addView(snapshotView, new ViewGroup.LayoutParams(productCellView.getWidth(), productCellView.getHeight()));

        ObjectAnimator horizontalAnimator = ObjectAnimator.ofFloat(snapshotView, View.X, initialX, finalX);
        ObjectAnimator verticalAnimator = ObjectAnimator.ofFloat(snapshotView, View.Y, initialY, finalY);
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(snapshotView, View.SCALE_X, 1f, scale);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(snapshotView, View.SCALE_Y, 1f, scale);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(snapshotView, View.ALPHA, 1f, 0f);

        AnimatorSet animatorSet = new AnimatorSet();
        // All five animations start together and share the set's duration and interpolator: move
        // on both axes, scale on both axes, and fade to transparent.
        animatorSet.play(horizontalAnimator)
                .with(verticalAnimator)
                .with(scaleXAnimator)
                .with(scaleYAnimator)
                .with(alphaAnimator);
        // Lasts 600 ms and slows towards the end with the decelerate curve.
        animatorSet.setDuration(600);

        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationStop(Animator animation) {
                // The snapshot is removed before the completion runs, so the refresh never sees
                // it. The completion may be null.
                productCellContainerViewGroup.removeView(snapshotView);
                if (completion != null) {
                    completion.run();
                }
            }
        });

        animatorSet.start();
    }

    private static void addProductToOrder(RestaurantTabsActivity activity,
                                          RestaurantTableOrderProduct tableOrderProduct,
                                          Menu menu,
                                          View productCellView,
                                          ViewGroup productCellContainerViewGroup) {
        try {
            // addProduct reports rejection by returning false and an illegal order state by
            // throwing. Both cases end in handleAddProductError, and neither one animates.
            boolean success = RestaurantTableOrder.getSharedRestaurantTableOrder().addProduct(tableOrderProduct, menu);
            if (success == false) {
                handleAddProductError(activity, menu);
                return;
            }

            // Interfaces are refreshed only when the animation stops, so the badge changes as the
            // snapshot reaches the cart.
            animateProductCell(activity, productCellView, productCellContainerViewGroup, () -> {
                updateOrderInterfaces(activity, null);
            });
        } catch (FiniteState.InvalidStateTransitionException error) {
            DebugLog.error(error.getMessage());
            RestaurantTableOrderHelper.handleAddProductError(activity, menu);
        }
    }

    private static void handleAddProductError(RestaurantTabsActivity activity, Menu menu) {
        // Passing the menu makes handleErrorWithMessage reload the shared order and associate menu
        // data again after the failed add.
        handleErrorWithMessage(R.string.error_adding_product_to_order, activity, menu);
    }

    // endregion

    // region Editing products from table order

    public static void changeProductSizeAndExtras(@NonNull RestaurantTableOrderProduct product,
                                                  @NonNull TableOrderCartActivity activity) {
        Menu menu = activity.getMenu();
        // A product that is no longer in the cart screen's menu cannot be configured, so an edit
        // error is shown instead.
        MenuProduct menuProduct = menu.getProduct(product.getProductId());
        if (menuProduct == null) {
            handleEditOrderProductError(activity);
            return;
        }

        configuringMenuProduct = menuProduct;
        // Clearing here means the cart activity has to be attached again before
        // updateConfiguredOrderProduct applies the result.
        clearReferences();
        TableOrderProductConfigurationActivity.show(
                activity,
                product,
                menuProduct,
                menu,
                R.string.update_order_button,
                (activityObject, restaurantTableOrderProduct) -> {
                    TableOrderProductConfigurationActivity tableOrderProductConfigurationActivity = (TableOrderProductConfigurationActivity) activityObject;
                    tableOrderProductConfigurationActivity.setIsGoingBack(true);
                    tableOrderProductConfigurationActivity.finish();

                    // product.clone is called with the configured result. The existing object, not
                    // the returned one, is the one passed on to be saved and redrawn.
                    product.clone((RestaurantTableOrderProduct) restaurantTableOrderProduct);

                    updateConfiguredOrderProduct(product);
                }
        );
    }

    private static void updateConfiguredOrderProduct(RestaurantTableOrderProduct tableOrderProduct) {
        // The supplier casts the attached activity to the cart screen and yields null while
        // nothing is attached.
        WaitUntilValue.isNotEqual(() -> (TableOrderCartActivity) attachedActivityReference.get(),
                null,
                activityObject -> {
                    TableOrderCartActivity activity = (TableOrderCartActivity) activityObject;
                    if (activity == null) {
                        return;
                    }

                    // No mutation is passed because the clone call already changed the product;
                    // this call only saves it, or removes it at zero quantity.
                    editProductOperation(tableOrderProduct, activity, null);

                    configuringMenuProduct = null;
                    clearReferences();
                });
    }

    public static void increaseProductQuantity(@NonNull RestaurantTableOrderProduct product,
                                               @NonNull TableOrderCartActivity activity) {
        // Quantities are doubles and grow in whole steps, for example 2.0 becomes 3.0, and then
        // the order is saved.
        editProductOperation(product, activity, () -> product.setQuantity(product.getQuantity() + 1.0));
    }

    public static void decreaseProductQuantity(@NonNull RestaurantTableOrderProduct product,
                                               @NonNull TableOrderCartActivity activity) {
        // Above 1.0 the quantity is lowered at once, for example 3.0 to 2.0. At 1.0 or below, the
        // user is asked whether to remove the product instead.
        if (product.getQuantity() > 1.0) {
            editProductOperation(product, activity, () -> product.setQuantity(product.getQuantity() - 1.0));
        } else {
            restaurantTableOrderDialog = DialogHelper.showTwoOptionsDialog(activity, twoOptionsDialogBuilder -> {
                return twoOptionsDialogBuilder
                        .setTitle(R.string.remove_product_title)
                        .setMessage(String.format(activity.getString(R.string.remove_product_message), product.getProductName()))
                        .setDialogType(DialogHelper.DialogType.WARNING)
                        .setFirstOption(new DialogHelper.DialogButtonOptionBuilder()
                                .setTitle(R.string.remove_product_title)
                                .setButtonAction(() -> {
                                    // Setting zero makes editProductOperation remove the product
                                    // rather than save it. The cancel option has no action.
                                    editProductOperation(product, activity, () -> product.setQuantity(0.0));
                                })
                                .build())
                        .setSecondOption(new DialogHelper.DialogButtonOptionBuilder()
                                .setTitle(R.string.cancel)
                                .build());
            });
        }
    }

    public static void editProductInstructions(@NonNull RestaurantTableOrderProduct product,
                                               @NonNull TableOrderCartActivity activity) {
        // The field is built and styled before the dialog so that it can be embedded as the custom
        // view and read back when OK is pressed.
        EditText productInstructionsEditText = new EditText(activity);

        configureProductInstructionsEditTextLayout(productInstructionsEditText);
        configureProductInstructionsEditTextInput(productInstructionsEditText);
        configureProductInstructionsEditTextBorder(productInstructionsEditText);

        // Starts from the current instructions, so pressing OK without typing keeps them.
        productInstructionsEditText.setText(product.getInstructions());

        restaurantTableOrderDialog = DialogHelper.showDialog(activity, dialogBuilder -> {
            return dialogBuilder
                    .setTitle(R.string.preparation_instructions)
                    .setMessage(null)
                    .setDialogCustomSubview(productInstructionsEditText)
                    .setDialogCancellable(true)
                    .addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                            .setTitle(R.string.ok)
                            .setButtonAction(() -> {
                                // The keyboard is hidden on both OK and Cancel. Only OK reads the
                                // field's text at press time, writes it into the product and saves
                                // it.
                                KeyboardHelper.hideKeyboard(productInstructionsEditText);

                                editProductOperation(product, activity, () -> {
                                    String instructions = productInstructionsEditText.getText().toString();
                                    product.setInstructions(instructions);
                                });
                            })
                            .build())
                    .addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                            .setTitle(R.string.cancel)
                            .setButtonAction(() -> {
                                KeyboardHelper.hideKeyboard(productInstructionsEditText);
                            })
                            .build());
        });
    }

    private static void configureProductInstructionsEditTextLayout(EditText productInstructionsEditText) {
        Context context = productInstructionsEditText.getContext();

        // A fixed 130 dp height with 5 dp padding, with text starting in the top-start corner of
        // the tall box.
        int height = DisplayHelper.dpToPx(context, 130);
        int padding = DisplayHelper.dpToPx(context, 5);

        productInstructionsEditText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
        productInstructionsEditText.setGravity(Gravity.START | Gravity.TOP);
        productInstructionsEditText.setPadding(padding, padding, padding, padding);
    }

    private static void configureProductInstructionsEditTextInput(EditText productInstructionsEditText) {
        Context context = productInstructionsEditText.getContext();

        // Multi-line text with sentence capitalisation; the font comes from a font resource and
        // the size from a dimension resource.
        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        productInstructionsEditText.setInputType(inputType);

        Typeface font = ResourcesCompat.getFont(context, R.font.lato_regular);
        productInstructionsEditText.setTypeface(font);

        TextHelper.setTextSize(productInstructionsEditText, R.dimen.text_regular);
    }

    private static void configureProductInstructionsEditTextBorder(EditText productInstructionsEditText) {
        Context context = productInstructionsEditText.getContext();

        // A white box with a 1 dp black border on all four sides and 3 dp rounded corners replaces
        // the field's default background.
        int borderWidth = DisplayHelper.dpToPx(context, 1);
        int cornerRadius = DisplayHelper.dpToPx(context, 3);

        BorderedDrawable drawable = new BorderedDrawable();
        drawable.setBackgroundColor(Color.WHITE);
        drawable.setBorderColor(Color.BLACK);
        drawable.setBorderWidths(new RectF(borderWidth, borderWidth, borderWidth, borderWidth));
        drawable.setCornerRadii(new BorderedDrawable.CornerRadii(cornerRadius, cornerRadius, cornerRadius, cornerRadius));

        productInstructionsEditText.setBackground(drawable);
    }

    private static void editProductOperation(RestaurantTableOrderProduct product,
                                             TableOrderCartActivity activity,
                                             Runnable productEditOperation) {
        // The mutation runs first, so the zero check below sees the new quantity. A null mutation
        // just saves or removes the product as it is.
        if (productEditOperation != null) {
            productEditOperation.run();
        }

        // The comparison is exact: only a quantity of 0.0, as set by the remove dialog, leads to
        // removal. Any other value is saved through persistOrder.
        if (product.getQuantity() == 0.0) {
            try {
                RestaurantTableOrder.getSharedRestaurantTableOrder().removeProduct(product);
            } catch (FiniteState.InvalidStateTransitionException error) {
                DebugLog.error(error.getMessage());
                handleEditOrderProductError(activity);
                return;
            }
        } else {
            boolean success = persistOrder();
            if (success == false) {
                handleEditOrderProductError(activity);
                return;
            }
        }

        // Reached only on success, because each failure path has already shown the edit error and
        // returned.
        updateOrderInterfaces(activity, product);
    }

    private static void handleEditOrderProductError(TableOrderCartActivity activity) {
        // No fallback menu is passed, so the shared order is not reloaded after an edit failure.
        handleErrorWithMessage(R.string.error_editing_order_product, activity, null);
    }

    // endregion

    // region Table order clearing/removing

    public static void clearOrder(@NonNull AppCompatActivity activity, boolean needsConfirmation) {
        // With confirmation, the order is cleared only from the dialog's first button, and the
        // cancel option has no action.
        if (needsConfirmation == true) {
            restaurantTableOrderDialog = DialogHelper.showTwoOptionsDialog(activity,
                    twoOptionsDialogBuilder -> {
                        return twoOptionsDialogBuilder
                                .setTitle(R.string.clear_order_title)
                                .setMessage(R.string.clear_order_message)
                                .setDialogType(DialogHelper.DialogType.WARNING)
                                .setFirstOption(new DialogHelper.DialogButtonOptionBuilder()
                                        .setTitle(R.string.clear_order_title)
                                        .setButtonAction(() -> {
                                            clearOrder(activity);
                                        })
                                        .build())
                                .setSecondOption(new DialogHelper.DialogButtonOptionBuilder()
                                        .setTitle(R.string.cancel)
                                        .build());
                    });
        } else {
            clearOrder(activity);
        }
    }

    private static void clearOrder(@NonNull AppCompatActivity activity) {
        try {
            // The refresh only happens if clearing succeeds. A refused state change instead shows
            // an error, without reloading the order.
            RestaurantTableOrder.getSharedRestaurantTableOrder().clear();
            updateOrderInterfaces(activity, null);
        } catch (FiniteState.InvalidStateTransitionException error) {
            DebugLog.error(error.getMessage());
            handleErrorWithMessage(R.string.error_clearing_order, activity, null);
        }
    }

    // endregion

    // region Validation errors

    public static void showSelectProductSizeError(@NonNull Context context) {
        // The three validation dialogs only need a Context and touch no order state.
        restaurantTableOrderDialog = DialogHelper.showErrorMessageDialog(context, errorMessageDialogBuilder -> {
            return errorMessageDialogBuilder.setMessage(R.string.error_selecting_product_size);
        });
    }

    public static void showAddExtraItemError(@NonNull Context context) {
        restaurantTableOrderDialog = DialogHelper.showErrorMessageDialog(context, errorMessageDialogBuilder -> {
            return errorMessageDialogBuilder.setMessage(R.string.error_adding_product_extra_item_to_order);
        });
    }

    public static void showChangeExtraItemQuantityError(@NonNull Context context) {
        restaurantTableOrderDialog = DialogHelper.showErrorMessageDialog(context, errorMessageDialogBuilder -> {
            return errorMessageDialogBuilder.setMessage(R.string.error_changing_product_extra_item_quantity);
        });
    }

    // endregion

    // region Utils

    private static boolean persistOrder() {
        try {
            // Calls tableOrderNotPlaced on the shared order; a thrown transition error is logged
            // and turned into false for the caller.
            RestaurantTableOrder.getSharedRestaurantTableOrder().tableOrderNotPlaced();
            return true;
        } catch (FiniteState.InvalidStateTransitionException error) {
            DebugLog.error(error.getMessage());
            return false;
        }
    }

    private static void updateOrderInterfaces(AppCompatActivity activity, RestaurantTableOrderProduct product) {
        if (activity != null) {
            // Vibrates whenever an activity is given, before any redraw.
            AudioHelper.vibrate(activity);
        }

        if (activity instanceof TableOrderCartActivity) {
            TableOrderCartActivity orderCartActivity = (TableOrderCartActivity) activity;
            // A product still in the order gets only its row redrawn. After removal, clearing or
            // adding, the whole cart screen is updated.
            if (product != null && product.getQuantity() > 0.0) {
                orderCartActivity.reloadRowForProduct(product);
            } else {
                orderCartActivity.updateInterface();
            }
        }
        // On the tabs screen only the menu list fragment's cart badge is updated; other tab
        // contents are left alone.
        if (activity instanceof RestaurantTabsActivity) {
            RestaurantTabsActivity tabsActivity = (RestaurantTabsActivity) activity;
            Fragment fragment = FragmentHelper.getCurrentFragment(tabsActivity, R.id.tabContent);
            if (fragment instanceof MenuCategoriesListFragment) {
                MenuCategoriesListFragment menuListFragment = (MenuCategoriesListFragment) fragment;
                menuListFragment.updateTableOrderCartBadge(tabsActivity);
            }
        }
    }

    private static void handleErrorWithMessage(int message,
                                               AppCompatActivity activity,
                                               Menu fallbackMenu) {
        restaurantTableOrderDialog = DialogHelper.showErrorMessageDialog(activity, errorMessageDialogBuilder -> {
            return errorMessageDialogBuilder.setMessage(message);
        });

        // Only add errors pass a menu. In that case the shared order is reloaded, menu data is
        // associated again, and screens are refreshed to match the reloaded order.
        if (fallbackMenu != null) {
            RestaurantTableOrder.reloadSharedTableOrder();
            RestaurantTableOrder.getSharedRestaurantTableOrder().associateMenuData(fallbackMenu);

            updateOrderInterfaces(activity, null);
        }
    }

    /**
     * Returns the product recorded when a configuration screen was last opened here, until that
     * screen's result has been applied.
     */
    public static MenuProduct getConfiguringMenuProduct() {
        return configuringMenuProduct;
    }

    // endregion
}
