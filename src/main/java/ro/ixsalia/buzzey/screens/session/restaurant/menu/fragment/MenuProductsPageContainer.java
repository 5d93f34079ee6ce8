/*
 * Interface for level-two menu screens the categories list can refresh.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment;

interface MenuProductsPageContainer {
  SubcategoryPageFragment getCurrentPageFragment();

  void refreshContent(MenuCategoriesListFragment fragment);
}
