package ro.ixsalia.buzzey.views.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A list adapter that also supplies section headers and their IDs.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

	/**
	 * @return the header View for the item at <code>position</code>.
	 */
	View getHeaderView(int position, View convertView, ViewGroup parent);

	/**
	 * @return the header ID for the item at <code>position</code>.
	 */
	long getHeaderId(int position);

}
