/*
 * Adapter wrapper that also answers SectionIndexer queries by forwarding all three calls unchanged
 * to the wrapped adapter, which must itself implement SectionIndexer.
 */
package ro.ixsalia.buzzey.views.stickylistheaders;

import android.content.Context;
import android.widget.SectionIndexer;

/**
 * @see AdapterWrapper
 * @see StickyListHeadersAdapter
 * @see SectionIndexer
 */
class SectionIndexerAdapterWrapper extends AdapterWrapper implements SectionIndexer {

    SectionIndexer mSectionIndexerDelegate;


    SectionIndexerAdapterWrapper(Context context, StickyListHeadersAdapter delegate) {
        super(context, delegate);
        // The cast throws ClassCastException at construction if the delegate is not a
        // SectionIndexer, instead of failing later on a section query.
        mSectionIndexerDelegate = (SectionIndexer) delegate;
    }

    @Override
    public int getPositionForSection(int section) {
        return mSectionIndexerDelegate.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mSectionIndexerDelegate.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return mSectionIndexerDelegate.getSections();
    }
}
