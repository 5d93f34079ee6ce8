/*
 * RecyclerView adapter that shows a list of UltraVisualObject entries as full-width image tiles,
 * followed by one trailing footer row. View type 0 marks item rows and 1 marks the footer, which
 * always sits at the index equal to the list size; onCreateViewHolder and onBindViewHolder branch
 * on that split. Item rows load a remote image sized to the fixed width and expanded height. They
 * report clicks through the supplied listener, using the object stored in the row's tag.
 */
package ro.ixsalia.buzzey.views.ultravisual;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.GlideHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;

public class UltraVisualAdapter extends RecyclerView.Adapter {

    private final Context context;

    /**
     * Pixel sizes fixed at construction: expandedItemHeight is each item row's height and the
     * image load height, itemHeight is the title strip's height, footerHeight is the footer's
     * height, and viewWidth is the image load width.
     */
    private final int expandedItemHeight,
            itemHeight,
            footerHeight,
            viewWidth;

    /**
     * Raw list whose elements are cast to UltraVisualObject when bound, so an element of another
     * type throws ClassCastException at that point.
     */
    private final List itemsList;

    private final UltraVisualView.OnItemClickListener onItemClickListener;

    public UltraVisualAdapter(Context context,
                              int expandedItemHeight,
                              int itemHeight,
                              int footerHeight,
                              int viewWidth,
                              List itemsList,
                              UltraVisualView.OnItemClickListener onItemClickListener) {
        this.context = context;
        this.expandedItemHeight = expandedItemHeight;
        this.itemHeight = itemHeight;
        this.footerHeight = footerHeight;
        this.viewWidth = viewWidth;
        this.itemsList = itemsList;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item_ultra_visual_content, parent, false);

            return new ItemHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item_ultra_visual_footer, parent, false);

            return new FooterHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterHolder) {
            FooterHolder footerHolder = (FooterHolder) holder;

            footerHolder.root.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    footerHeight
            ));

        } else {
            // Only reached for item rows, so position is always below the list size.
            UltraVisualObject object = (UltraVisualObject) itemsList.get(position);
            RestaurantTableSession session = RestaurantTableSession.getSharedSession();

            ItemHolder itemHolder = (ItemHolder) holder;
            itemHolder.root.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    expandedItemHeight
            ));
            // Storing the bound object in the tag lets the click listener, set once in ItemHolder,
            // report whichever object the recycled row currently shows.
            itemHolder.root.setTag(object);

            itemHolder.title.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    itemHeight
            ));
            itemHolder.title.setText(object.getName());

            // Every '%' in the URL template is replaced by the session's restaurant id and every
            // '#' by the object's image id. The placeholder drawable shows until the load
            // completes, and the EVERY_DAY signature keys the cache entry, so a different
            // signature forces a fresh load.
            Glide.with(context)
                    .load(
                            Constants.Api.GET_CATEGORY_IMAGE_URL
                                    .replace("%", String.valueOf(session.getRestaurantId()))
                                    .replace("#", String.valueOf(object.getImageId()))
                    )
                    .apply(
                            new RequestOptions()
                                    .override(viewWidth, expandedItemHeight)
                                    .dontAnimate()
                                    .placeholder(object.getDefaultDrawableResource())
                                    .signature(GlideHelper.CacheExpirationPolicy.EVERY_DAY.signature())
                    )
                    .into(itemHolder.image);
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot is added for the footer, so three items give a count of 4.
        return itemsList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With three items, positions 0 to 2 return 0 and position 3 returns 1, the footer.
        return position == itemsList.size() ? 1 : 0;
    }

    private class ItemHolder extends RecyclerView.ViewHolder {

        private final FrameLayout root;
        private final ImageView image;
        private final TextView title;

        ItemHolder(View view) {
            super(view);

            root = view.findViewById(R.id.root);
            title = view.findViewById(R.id.title);
            image = view.findViewById(R.id.image);

            // New rows start with the normal, non-pressed title color.
            toggleTitleColor(false);

            root.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        toggleTitleColor(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        toggleTitleColor(false);
                }

                // Returning false leaves the event unconsumed, so the click listener below still
                // fires after the color change.
                return false;
            });
            root.setOnClickListener((v) -> onItemClickListener.onItemClick((UltraVisualObject) root.getTag()));
        }

        /**
         * true shows the disabled color while the row is pressed; false restores the primary text
         * color.
         */
        private void toggleTitleColor(boolean disabled) {
            int colorId = disabled ? R.color.disabledColor : R.color.textPrimary;

            title.setTextColor(ContextCompat.getColor(context, colorId));
        }
    }

    private static class FooterHolder extends RecyclerView.ViewHolder {

        private final FrameLayout root;

        FooterHolder(View view) {
            super(view);

            // Only the root is kept, so that onBindViewHolder can set the footer height on it.
            root = view.findViewById(R.id.root);
        }
    }
}
