/*
 * Manages the menu language button in the host activity for MenuCategoriesListFragment, reading
 * the fragment's current menu on every call. Choosing a language in the selector reloads the menu
 * through the fragment's retrieveMenu. After that load succeeds, any visible search or subcategory
 * screen in the second-level tab container is refreshed.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.helpers.LanguageSelectionHelper;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.Menu;
import ro.ixsalia.buzzey.views.RoundedImageLabelView;

class MenuCategoriesListFragment_MenuLanguagesDelegate {
  /**
   * Shows the button only with a context, a loaded menu, a current language code and more than one
   * available language; with a single language there is nothing to pick. This method never hides
   * the button, so in every other case its visibility is left as it was.
   */
  void showMenuLanguageButtonIfNeeded(MenuCategoriesListFragment fragment) {
    Context context = fragment.getContext();
    Menu menu = fragment.getMenu();
    if (context == null || menu == null) {
      return;
    }

    String currentLanguageCode = menu.getMenuLanguage();
    List<String> availableMenuLanguages = menu.getAvailableMenuLanguages();

    RoundedImageLabelView textView = getMenuLanguageButtonView(fragment);
    if (textView != null && currentLanguageCode != null && availableMenuLanguages != null && availableMenuLanguages.size() > 1) {
      textView.setVisibility(View.VISIBLE);
      // The click listener captures this fragment, which is why hideMenuLanguageButton clears it
      // again.
      textView.setOnClickListener(v -> changeMenuLanguage(fragment));
      textView.setText(LanguageSelectionHelper.languageNameForLanguageCode(context, currentLanguageCode));
      textView.setImage(LanguageSelectionHelper.imageForLanguageCode(currentLanguageCode));
    }
  }

  void hideMenuLanguageButton(MenuCategoriesListFragment fragment) {
    View view = getMenuLanguageButtonView(fragment);
    if (view != null) {
      view.setVisibility(View.GONE);
      view.setOnClickListener(null);
    }
    // Also closes any open selector dialog, so a choice cannot be made while the fragment is
    // paused or has no menu.
    LanguageSelectionHelper.hideLanguageSelectorDialog();
  }

  private void changeMenuLanguage(MenuCategoriesListFragment fragment) {
    Context context = fragment.getContext();
    Menu menu = fragment.getMenu();
    if (context == null || menu == null) {
      return;
    }

    String title = context.getString(R.string.menu_languages);
    List<String> availableMenuLanguages = menu.getAvailableMenuLanguages();

    // Choosing a language reloads the whole menu in that language. The open level-2 screen is
    // refreshed once the reload has succeeded.
    LanguageSelectionHelper.showLanguageSelectorDialog(context, title, availableMenuLanguages, (languageCode) -> {
      fragment.retrieveMenu(context, languageCode, () -> refreshOpenedMenuScreens(fragment));
    });
  }

  /**
   * Only a visible fragment of one of the two level-two types is refreshed; any other fragment, or
   * a hidden one, is left alone. Both types are cast to MenuProductsPageContainer, so each must
   * implement it.
   */
  private void refreshOpenedMenuScreens(MenuCategoriesListFragment fragment) {
    FragmentActivity activity = fragment.getActivity();
    if (activity == null) {
      return;
    }

    Fragment overlappingFragment = FragmentHelper.getCurrentFragment(activity, R.id.tabContentLevel2);
    MenuProductsPageContainer pageContainer = null;
    if (overlappingFragment != null && !overlappingFragment.isHidden()) {
      if (overlappingFragment instanceof SearchProductsFragment) {
        pageContainer = (MenuProductsPageContainer) overlappingFragment;
      } else if (overlappingFragment instanceof SubcategoriesSlidingPagerFragment) {
        pageContainer = (MenuProductsPageContainer) overlappingFragment;
      }
    }

    if (pageContainer != null) {
      pageContainer.refreshContent(fragment);
    }
  }

  @Nullable
  private RoundedImageLabelView getMenuLanguageButtonView(MenuCategoriesListFragment fragment) {
    Activity activity = fragment.getActivity();
    if (activity == null) {
      return null;
    }

    // Null if the activity's layout has no language button.
    return activity.findViewById(R.id.menuLanguageButton);
  }
}
