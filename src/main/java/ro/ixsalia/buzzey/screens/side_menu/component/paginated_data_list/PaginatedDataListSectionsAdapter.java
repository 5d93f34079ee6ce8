/*
 * Flattens the sectioned data of a PaginatedDataListActivity into one run of positions for a
 * sticky-header list. Each call reads the section and row counts from the activity afresh and maps
 * a flat position to a section and a row by summing row counts. It then asks the activity to
 * create and configure the header and item views for that section and row. While binding an item
 * it also asks the activity whether to load the next data page. The activity is held only weakly,
 * so once it is gone the count drops to zero and lookups return null or -1.
 */
package ro.ixsalia.buzzey.screens.side_menu.component.paginated_data_list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.Collection;

import ro.ixsalia.buzzey.views.stickylistheaders.StickyListHeadersAdapter;

public class PaginatedDataListSectionsAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	/**
	 * Weak, so the adapter does not keep the activity alive; every method reads it again and falls
	 * back to an empty result once it has been collected.
	 */
	private final WeakReference paginatedDataListActivityWeakReference;
	private PaginatedDataListActivity.OnItemClickListener onItemClickListener;

	PaginatedDataListSectionsAdapter(final PaginatedDataListActivity paginatedDataListActivity) {
		paginatedDataListActivityWeakReference = new WeakReference(paginatedDataListActivity);
	}

	@Override
	public int getCount() {
		final PaginatedDataListActivity activity =
			(PaginatedDataListActivity)paginatedDataListActivityWeakReference.get();
		if (activity == null) {
			return 0;
		}

		// The total is the sum of rows over all sections; for example, sections with 3, 0 and 2
		// rows give 5 positions.
		final int sections = activity.getNumberOfDataSections();
		int count = 0;
		for (int i = 0; i < sections; i++) {
			count += activity.getNumberOfRows(i);
		}

		return count;
	}

	@Override
	public Object getItem(final int position) {
		final PaginatedDataListActivity activity =
			(PaginatedDataListActivity)paginatedDataListActivityWeakReference.get();
		if (activity == null) {
			return null;
		}

		final int section = getSectionFromPosition(position);
		final int row = getRowFromPosition(position);

		int rowNumber = 0;
		int sectionNumber = 0;

		// Walks the activity's data, treating each collection element as a section and returning
		// its row-th element when the section matches.
		for (final Object item : activity.data) {
			if (item instanceof Collection) {
				if (section == sectionNumber) {
					for (final Object rowItem : (Collection) item) {
						if (row == rowNumber) {
							return rowItem;
						}
						rowNumber++;
					}
					return null;
				}
			}
			else if (row == sectionNumber) {
				return item;
			}
			sectionNumber++;
		}

		return null;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public long getHeaderId(final int position) {
		// All rows of one section share the section index as their header id, so the list draws
		// one header for each section.
		return getSectionFromPosition(position);
	}

	@Override
	public View getHeaderView(final int position, final View convertView, final ViewGroup parent) {
		final PaginatedDataListActivity activity =
			(PaginatedDataListActivity)paginatedDataListActivityWeakReference.get();
		if (activity == null) {
			return null;
		}

		// Reuses the recycled view when one is given, otherwise asks the activity to create a
		// fresh one.
		final View view = (convertView != null) ? convertView : activity.getHeaderView(parent);

		activity.configureHeaderView(view, getSectionFromPosition(position));

		return view;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final PaginatedDataListActivity activity =
			(PaginatedDataListActivity)paginatedDataListActivityWeakReference.get();
		if (activity == null) {
			return null;
		}

		final View view = (convertView != null) ? convertView : activity.getItemView(parent);

		final int row = getRowFromPosition(position);
		final int section = getSectionFromPosition(position);

		activity.configureItemView(
			view,
			row,
			section
		);

		// The listener is set again on every bind with this position's row and section, so a
		// recycled view reports its current item; the field is read at click time.
		view.setOnClickListener((v) -> {
							if (onItemClickListener != null) {
								onItemClickListener.onItemClick(row, section);
							}
						}
		);

		// Binding a row drives paging: if more pages remain and the activity judges this row a
		// trigger, the next page is requested.
		if (!activity.wasLastPageLoaded() && activity.shouldLoadNextDataPage(row, section)) {
			activity.loadNextDataPage();
		}

		return view;
	}

	private int getSectionFromPosition(final int position) {
		final PaginatedDataListActivity activity =
			(PaginatedDataListActivity)paginatedDataListActivityWeakReference.get();
		if (activity == null) {
			return -1;
		}

		final int sections = activity.getNumberOfDataSections();

		int previousOffset = 0;
		int resultSection = -1;

		// Adds up row counts until the position falls below the running end offset. With rows 3,
		// 0, 2 and position 4, the offsets are 3, 3 and 5, so section 2 is found; a position past
		// the last row leaves -1.
		for (int i = 0; (i < sections) && (resultSection == -1); i++) {
			final int offset = previousOffset + activity.getNumberOfRows(i);
			if (position < offset) {
				resultSection = i;
			}
			else {
				previousOffset = offset;
			}
		}

		return resultSection;
	}

	private int getRowFromPosition(final int position) {
		final PaginatedDataListActivity activity =
			(PaginatedDataListActivity)paginatedDataListActivityWeakReference.get();
		if (activity == null) {
			return -1;
		}

		final int sections = activity.getNumberOfDataSections();

		int previousOffset = 0;
		int resultRow = -1;

		for (int i = 0; (i < sections) && (resultRow == -1); i++) {
			final int offset = previousOffset + activity.getNumberOfRows(i);
			if (position < offset) {
				// The row is the position minus the rows of earlier sections; in the example
				// above, 4 - 3 = 1.
				resultRow = position - previousOffset;
			}
			else {
				previousOffset = offset;
			}
		}

		return resultRow;
	}

	/**
	 * Bound views read this field when clicked, so a listener set after binding still applies.
	 */
	protected void setOnItemClickListener(final PaginatedDataListActivity.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
}
