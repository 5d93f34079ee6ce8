/*
 * Shows one menu category's products in a sticky-header list, flattening its direct products and
 * one level of subcategories into a single list in which each subcategory's products share a
 * header id. onCreateView builds that list, attaches the adapter after a 300 ms delay and restores
 * any saved scroll state; the over-scroll bounce and scroll listener hide the search bar keyboard.
 * Tapping a product opens a products pager in the level-4 container, and the two
 * doScrollCalculations overloads then scroll the tapped cell into place and pass its screen bounds
 * or offset to that pager. ListPositionState captures and reapplies the list's first visible row
 * and its top offset as a Parcelable.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollBounceEffectDecoratorBase;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.helpers.RestaurantTableOrderHelper;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.adapter.MenuStickyAdapter;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuCategory;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuItem;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProduct;
import ro.ixsalia.buzzey.views.stickylistheaders.StickyListHeadersListView;

public class SubcategoryPageFragment extends Fragment {

	//region Static fields
	private static final String MENU_CATEGORY = SubcategoryPageFragment.class + ".MENU_CATEGORY";
	//endregion

	//region Instance fields
	private Parcelable listState;
	/**
	 * Flattened list that is handed to MenuStickyAdapter and later searched by
	 * isOneOfTheFirstTwoProductsInGroup; it is cleared and refilled on each onCreateView.
	 */
	private final List<MenuProduct> allProducts = new ArrayList<>();
	private StickyListHeadersListView mList;

	/**
	 * Set to 54 dp in pixels in onCreateView and subtracted or added wherever cell positions are
	 * computed.
	 */
	private int groupHeaderHeight;

	// Global animation fields
	private Rect mStartBounds;
	/**
	 * Top offset computed by the private doScrollCalculations and reused by the package-level
	 * overload, so both place cells at the same height.
	 */
	private int mScrollTo;
	/**
	 * Global visible rect of the list; the package-level overload fills it only when it is still
	 * null, while the private overload always refreshes it.
	 */
	private Rect mListBounds;
	//endregion

	//region Constructor and initializing
	Parcelable getListState() {
		// If mList is still null, the snapshot's constructor returns early and the state stays at
		// position 0, offset 0.
		return new ListPositionState(mList);
	}

	/**
	 * The category goes into the arguments bundle, so it is still available when the system
	 * recreates the fragment.
	 */
	public static SubcategoryPageFragment newInstance(MenuCategory category) {
		Bundle args = new Bundle();
		args.putSerializable(MENU_CATEGORY, category);

		SubcategoryPageFragment fragment = new SubcategoryPageFragment();
		fragment.setArguments(args);

		return fragment;
	}

	public SubcategoryPageFragment() {
	}
	//endregion

	//region Override methods
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.menu_fragment_subcategory_page, container, false);

		Bundle args = getArguments();
		FragmentActivity activity = getActivity();
		if (args != null && activity != null) {
			MenuCategory menuCategory;
			// The typed getSerializable overload exists only from API 33; older versions need the
			// cast.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
				menuCategory = args.getSerializable(MENU_CATEGORY, MenuCategory.class);
			else
				menuCategory = (MenuCategory) args.getSerializable(MENU_CATEGORY);
			if (menuCategory == null)
				return fragmentView;

			// First pass counts only direct products, skipping subcategories, so items [P, C, P]
			// mark the two products as left (true) and right (false); the second pass keeps these
			// values.
			List<MenuProduct> menuProducts = new ArrayList<>();
			for (MenuItem menuItem : menuCategory.getItems()) {
				if (menuItem instanceof MenuProduct)
					menuProducts.add((MenuProduct) menuItem);
			}
			if (menuProducts.size() > 0) {
				for (int i = 0; i < menuProducts.size(); i++) {
					menuProducts.get(i).setFirstPosition(i % 2 == 0);
				}
			}

			// Reset adapter fields
			allProducts.clear();
			// Direct products get header id -1, while a subcategory's products get the
			// subcategory's index in the item list; with items [P, C1, C2], C1's products get
			// header 1 and C2's get header 2.
			for (int i = 0; i < menuCategory.getItems().size(); i++) {
				MenuItem menuItem = menuCategory.getItems().get(i);

				if (menuItem instanceof MenuProduct) {
					MenuProduct child = (MenuProduct) menuItem;
					child.setHeaderId(-1L);
					// The category's own drawable is used unless it is the generic category image,
					// in which case the generic product image is used instead.
					child.setDefaultDrawableResource(menuCategory.getDefaultDrawableResource() != R.drawable.image_menu_default_category ? menuCategory.getDefaultDrawableResource() : R.drawable.image_menu_default_product);
					allProducts.add(child);
				} else {
					MenuCategory category = (MenuCategory) menuItem;
					for (int j = 0; j < category.getItems().size(); j++) {
						// Only one level of nesting is flattened: each item inside a subcategory
						// is cast to MenuProduct.
						MenuProduct child = (MenuProduct) category.getItems().get(j);
						child.setCategoryId(category.getId());
						child.setCategoryName(category.getName());
						child.setCategoryImageId(category.getImageId());
						child.setHeaderId(i);
						child.setDefaultDrawableResource(category.getDefaultDrawableResource() != R.drawable.image_menu_default_category ? category.getDefaultDrawableResource() : R.drawable.image_menu_default_product);
						// The left/right alternation restarts under each subcategory header.
						child.setFirstPosition(j % 2 == 0);
						allProducts.add(child);
					}
				}
			}

			mList = fragmentView.findViewById(R.id.list);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
				mList.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
			// The bounce is applied to the inner ListView and is allowed only when that list
			// cannot scroll further in the pull direction.
			OverScrollBounceEffectDecoratorBase overScrollDecorator = new VerticalOverScrollBounceEffectDecorator(new IOverScrollDecoratorAdapter() {
				@Override
				public View getView() {
					return mList.getWrappedList();
				}

				@Override
				public boolean isInAbsoluteStart() {
					// With no children this returns false, so an empty list never starts a bounce.
					return mList.getWrappedList().getChildCount() > 0 && !canScrollListUp();
				}

				private boolean canScrollListUp() {
					int ChildZeroTop = mList.getWrappedList().getChildAt(0).getTop();
					// The list can still scroll up if a row above is hidden or if the first row's
					// top sits above the top padding.
					return mList.getWrappedList().getFirstVisiblePosition() > 0 || ChildZeroTop < mList.getWrappedList().getListPaddingTop();
				}

				@Override
				public boolean isInAbsoluteEnd() {
					return mList.getWrappedList().getChildCount() > 0 && !canScrollListDown();
				}

				private boolean canScrollListDown() {
					// The sum below is one past the last visible position. Example: first visible 10 with 5 children gives 15;
					// if the count is also 15, only the last child's bottom edge decides.
					int childCount = mList.getWrappedList().getChildCount();
					int listCount = mList.getWrappedList().getCount();
					int endPosition = mList.getWrappedList().getFirstVisiblePosition() + childCount;
					int lastChildBottom = mList.getWrappedList().getChildAt(childCount - 1).getBottom();
					// When every row is laid out, the list can still scroll down only if the last
					// row's bottom extends below the height minus the bottom padding.
					return endPosition < listCount || lastChildBottom > mList.getWrappedList().getHeight() - mList.getWrappedList().getListPaddingBottom();
				}
			});

			// With no products the list is hidden, no adapter is attached and no over-scroll
			// listener is set; a tap on the page only hides the keyboard.
			if (allProducts.size() == 0) {
				mList.setVisibility(View.GONE);
				fragmentView.setOnClickListener(v -> hideKeyboard(activity));
				return fragmentView;
			}

			// Any nonzero bounce offset, in either direction, hides the keyboard.
			overScrollDecorator.setOverScrollUpdateListener((decor, state, offset) -> {
				if (offset != 0)
					hideKeyboard(activity);
			});

			// The adapter is attached 300 ms later; the isAdded check drops the work if the
			// fragment was removed in the meantime.
			fragmentView.postDelayed(() -> {
				if (!isAdded())
					return;
				mList.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						hideKeyboard(activity);
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					}
				});

				// The adapter receives three callbacks: a per-cell one that reattaches order
				// details when no pager is open and the cell's product id matches the product
				// RestaurantTableOrderHelper is configuring, one that opens the pager, and one
				// that orders the product.
				mList.setAdapter(new MenuStickyAdapter(activity, allProducts, (view, product) -> {
					CategoryProductsParallaxPagerFragment productFragment = (CategoryProductsParallaxPagerFragment) FragmentHelper.getCurrentFragment(activity, R.id.tabContentLevel4);
					if (productFragment != null)
						return;

					MenuItem rememberedProduct = RestaurantTableOrderHelper.getConfiguringMenuProduct();
					if (rememberedProduct != null && product.getId() == rememberedProduct.getId()) {
						RestaurantTableOrderHelper.attachProductFragmentAndCellDetails(this, (ViewGroup) fragmentView, view);
					}
				}, this::openCategoryProductsParallaxPagerFragment, (pos, v, product) -> orderCategoryProduct(v, product)));
				// Restoring happens after setAdapter because setSelectionFromTop needs rows to
				// select; the saved state is cast to ListPositionState.
				if (listState != null)
					((ListPositionState) listState).applyTo(mList);
			}, 300);
			// Computed immediately, not in the delayed block, so scroll calculations can use it
			// before the adapter exists.
			groupHeaderHeight = DisplayHelper.dpToPx(activity, 54);
		}

		return fragmentView;
	}


	@Override
	public void onResume() {
		super.onResume();

		// The adapter is null until the delayed block runs; once attached, the cells are redrawn
		// on every resume.
		MenuStickyAdapter adapter = (MenuStickyAdapter) mList.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	//endregion

	//region Other methods
	void doScrollCalculations(MenuProduct product) {
		// Moves the list so the product's row sits at the stored mScrollTo offset, then after the
		// next layout estimates where that cell appears and passes the bounds to the open pager
		// through changeStartBounds.
		FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		if (mListBounds == null) {
			mListBounds = new Rect();
			mList.getGlobalVisibleRect(mListBounds);
		}

		int position = product.getListPosition();
		mList.setSelectionFromTop(position, mScrollTo);

		mList.post(() -> {
			int listWidth = mList.getWidth();
			int listHeight = mList.getHeight();

			if (mStartBounds == null)
				mStartBounds = new Rect();
			// Width and height come from the last recorded start bounds; a freshly created Rect
			// gives 0 for both.
			int actualWidth = mStartBounds.width();
			int actualHeight = mStartBounds.height();
			Rect startBounds = new Rect(mStartBounds);

			boolean firstPosition = isOneOfTheFirstTwoProductsInGroup(product);
			int firstPositionTopOffset = DisplayHelper.dpToPx(activity, firstPosition ? 7 : 0);
			// most top
			if (position == 0) {
				// First row: list top, plus the header height when the product belongs to a
				// subcategory (its category name is set), minus 7 dp when it is one of the group's
				// first two products.
				startBounds.top = mListBounds.top + (product.getCategoryName() != null ? groupHeaderHeight : 0) - firstPositionTopOffset;
			}
			// most bottom
			else if (position == mList.getAdapter().getCount() - 1) {
				// Last row: the cell's bottom is aligned with the list's bottom.
				startBounds.top = mListBounds.bottom - actualHeight;
			}
			// middle
			else {
				// Middle rows: with listHeight 1000, header 162 and no extra offset, top = (1000 -
				// 162 + 0) / 2 = 419.
				startBounds.top = (listHeight - groupHeaderHeight + firstPositionTopOffset) / 2;
			}
			startBounds.bottom = startBounds.top + actualHeight;

			int horizontalMargin = DisplayHelper.dpToPx(activity, 7);
			// first position
			if (product.isFirstPosition()) {
				startBounds.left = horizontalMargin;
				startBounds.right = actualWidth + horizontalMargin;
			}
			// second position
			else {
				startBounds.right = listWidth - horizontalMargin;
				startBounds.left = listWidth - actualWidth - horizontalMargin;
			}

			// Bounds are sent only if the pager is currently shown in the level-4 container.
			CategoryProductsParallaxPagerFragment fragment = (CategoryProductsParallaxPagerFragment) FragmentHelper.getCurrentFragment(activity, R.id.tabContentLevel4);
			if (fragment != null)
				fragment.changeStartBounds(startBounds);
		});
	}

	/**
	 * Returns true unless both preceding entries in allProducts share the product's category id;
	 * indexes 0 and 1, or not found, always return true.
	 */
	private boolean isOneOfTheFirstTwoProductsInGroup(MenuProduct product) {
		boolean firstPosition = true;

		int index = allProducts.indexOf(product);
		if (index >= 2) {
			MenuProduct secondPreviousProduct = allProducts.get(index - 1);
			MenuProduct firstPreviousProduct = allProducts.get(index - 2);
			long categoryIdCurrentProduct = product.getCategoryId();
			if (categoryIdCurrentProduct == secondPreviousProduct.getCategoryId() &&
					categoryIdCurrentProduct == firstPreviousProduct.getCategoryId()) {
				firstPosition = false;
			}
		}

		return firstPosition;
	}

	/**
	 * Runs right after the pager opens: it fixes the start height when the tapped cell was
	 * clipped, then after 400 ms centers the cell, records its new global bounds as mStartBounds
	 * and sends the pager the vertical shift.
	 */
	private void doScrollCalculations(final int position, final View target, Rect startBounds) {
		FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		mListBounds = new Rect();
		mList.getGlobalVisibleRect(mListBounds);
		int scrollViewHeight = mList.getHeight();

		int finalHeight = target.getHeight();
		int startHeight = startBounds.bottom - startBounds.top;
		// A visible rect shorter than the view's height means the list clipped the cell.
		boolean heightsDiffer = (startHeight != finalHeight);

		if (heightsDiffer) {
			// When heights differ, the cell is clipped by the list: at the list bottom the top stays
			// fixed and the bottom moves; otherwise the bottom stays fixed and the top moves.
			boolean atTheBottom = (startBounds.bottom == mListBounds.bottom);
			if (atTheBottom)
				startBounds.bottom = startBounds.top + finalHeight;
			else
				startBounds.top = startBounds.bottom - finalHeight;
		}

		mList.postDelayed(
				() -> {
					// Centers the cell below the header: list 1200, cell 400 and header 162 give
					// 600 - 200 - 162 = 238; a negative result is clamped to 0.
					mScrollTo = scrollViewHeight / 2 - finalHeight / 2 - groupHeaderHeight; // minus headerHeight
					if (mScrollTo < 0)
						mScrollTo = 0;
					mList.setSelectionFromTop(position, mScrollTo);

					mList.post(() -> {
						Rect afterScrollBounds = new Rect();
						target.getGlobalVisibleRect(afterScrollBounds);
						// Moves the top up by the view's vertical paddings before the bounds are
						// stored.
						afterScrollBounds.top -= target.getPaddingTop() + target.getPaddingBottom();
						mStartBounds = new Rect(afterScrollBounds);

						CategoryProductsParallaxPagerFragment fragment = (CategoryProductsParallaxPagerFragment) FragmentHelper.getCurrentFragment(activity, R.id.tabContentLevel4);
						if (fragment != null) {
							// Positive when the cell ended lower than it started; for example, a
							// top of 300 moving to 450 gives 150.
							int offset = afterScrollBounds.top - startBounds.top;
							fragment.changeStartOffset(offset);
						}
					});
				},
				400);
	}

	/**
	 * Tap handler: it does nothing without arguments, an activity or a category, or when a pager
	 * is already shown, so repeated taps do not open a second pager.
	 */
	private void openCategoryProductsParallaxPagerFragment(int position, View v, MenuProduct product) {
		Bundle args = getArguments();
		FragmentActivity activity = getActivity();
		if (args == null || activity == null)
			return;

		MenuCategory menuCategory;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
			menuCategory = args.getSerializable(MENU_CATEGORY, MenuCategory.class);
		else
			menuCategory = (MenuCategory) args.getSerializable(MENU_CATEGORY);
		CategoryProductsParallaxPagerFragment productFragment = (CategoryProductsParallaxPagerFragment) FragmentHelper.getCurrentFragment(activity, R.id.tabContentLevel4);
		if (menuCategory == null || productFragment != null)
			return;

		// View transition to the category products pager
		Segue.getSharedSegue().performSegue(() -> {
			hideKeyboard(activity);

			// The tapped cell's screen rect is captured before the fragment is replaced and goes
			// both to the new pager and to the scroll calculations.
			Rect startBoundsHere = new Rect();
			v.getGlobalVisibleRect(startBoundsHere);
			Fragment fragment = CategoryProductsParallaxPagerFragment.newInstance(startBoundsHere, product.getId(), menuCategory);
			FragmentHelper.replaceFragmentAddingToStack(R.id.tabContentLevel4, activity, fragment);

			doScrollCalculations(position, v, startBoundsHere);
		});
	}

	private void hideKeyboard(FragmentActivity activity) {
		// The keyboard is hidden only when the level-2 container currently shows a
		// SearchProductsFragment.
		Fragment currentFragment = FragmentHelper.getCurrentFragment(activity, R.id.tabContentLevel2);
		if (currentFragment instanceof SearchProductsFragment)
			((SearchProductsFragment) currentFragment).getSearchBar().hideKeyboard();
	}

	private void orderCategoryProduct(View v, MenuProduct product) {
		// Ordering is delegated entirely to RestaurantTableOrderHelper, with this fragment and the
		// tapped view.
		RestaurantTableOrderHelper.addProduct(product, this, v);
	}
	//endregion

	//region Getters and setters
	Rect getDetailsItemStartBounds() {
		// Null until the first pager transition or a call to setDetailsItemStartBounds.
		return mStartBounds;
	}

	public void setDetailsItemStartBounds(Rect itemStartBounds) {
		mStartBounds = itemStartBounds;
	}

	public void setListState(Parcelable listState) {
		this.listState = listState;
	}
	//endregion

	public static class ListPositionState implements Parcelable {
		/**
		 * The Parcel constructor reads the two ints in the same order that writeToParcel writes
		 * them.
		 */
		public static final Creator<ListPositionState> CREATOR = new Creator<ListPositionState>() {
			@Override
			public ListPositionState createFromParcel(Parcel in) {
				return new ListPositionState(in);
			}

			@Override
			public ListPositionState[] newArray(int size) {
				return new ListPositionState[size];
			}
		};
		private int listPosition;
		private int listPositionOffset;

		ListPositionState(Parcel in) {
			listPosition = in.readInt();
			listPositionOffset = in.readInt();
		}

		/**
		 * If the first row is partly scrolled off (negative top) and a second row exists, that row
		 * is saved instead; first visible 4 at top -30 with the next row at 120 saves position 5,
		 * offset 120.
		 */
		private ListPositionState(StickyListHeadersListView stickyListView) {
			if (stickyListView == null)
				return;

			// Assumes the sticky list's first child is the wrapped ListView; applyTo relies on the
			// same assumption.
			ListView listView = (ListView) stickyListView.getChildAt(0);
			listPosition = listView.getFirstVisiblePosition();
			View view = listView.getChildAt(0);
			listPositionOffset = (view != null ? view.getTop() : 0);
			if (listPositionOffset < 0) {
				View secondItem = listView.getChildAt(1);
				if (secondItem != null) {
					listPosition += 1;
					listPositionOffset = secondItem.getTop();
				}
			}
		}

		void applyTo(StickyListHeadersListView stickyListView) {
			ListView listView = (ListView) stickyListView.getChildAt(0);
			listView.setSelectionFromTop(listPosition, listPositionOffset);
		}


		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int i) {
			// The field order must match the Parcel constructor.
			parcel.writeInt(listPosition);
			parcel.writeInt(listPositionOffset);
		}

		boolean hasStartPosition() {
			// True for a snapshot at the very top of the list, and for one taken while the list
			// was null.
			return listPosition == 0 && listPositionOffset == 0;
		}
	}
}
