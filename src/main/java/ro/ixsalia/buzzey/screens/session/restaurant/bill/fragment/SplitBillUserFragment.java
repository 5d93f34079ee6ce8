/*
 * Shows one table user as a page in a user carousel on the split-bill screen, with a photo, a name
 * and a border that marks the signed-in user. newInstance stores the TableUser in the fragment
 * arguments, and onCreateView reads it back to build the view. The photo is loaded with Glide from
 * the client icon URL for the user's id, with an acronym bitmap of the name as the placeholder.
 * The EVERY_MINUTE signature is part of the Glide cache key, so the image is fetched again when
 * that signature changes. The carousel calls setFactor to shrink and fade pages that are away from
 * the center.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.fragment;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.BitmapHelper;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.GlideHelper;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.TableUser;
import ro.ixsalia.buzzey.views.carousel.CarouselView;

public class SplitBillUserFragment extends Fragment {

    /**
     * String.valueOf on a Class gives "class " plus the full class name, so the key is tied to
     * this class.
     */
    private static final String TABLE_USER = String.valueOf(SplitBillUserFragment.class) + ".TABLE_USER";

    private LinearLayout mContentView;


    public static SplitBillUserFragment newInstance(TableUser tableUser) {
        Bundle args = new Bundle();
        // TableUser is Serializable, so it can be kept in the arguments Bundle and survive
        // re-creation of the fragment.
        args.putSerializable(TABLE_USER, tableUser);

        SplitBillUserFragment fragment = new SplitBillUserFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.bill_fragment_split_bill_user, container, false);

        Bundle bundle = getArguments();
        FragmentActivity activity = getActivity();
        // If the arguments or the activity are missing, the inflated view is returned as it is,
        // with no content and no scaling.
        if (bundle != null && activity != null) {

            TableUser tableUser;
            // The typed getSerializable overload exists from API 33; older versions need the
            // untyped call and a cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                tableUser = bundle.getSerializable(TABLE_USER, TableUser.class);
            } else {
                tableUser = (TableUser) bundle.getSerializable(TABLE_USER);
            }
            // The signed-in user's id decides which photo gets the highlighted border below.
            int currentUser = User.getSharedUser().getUserId();
            if (tableUser != null) {

                // set the content width
                FrameLayout.LayoutParams paramsContent = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                // Side margins of a third of the screen each leave the middle third for the
                // content. For example, a 1080 px screen gives 360 px left, 360 px right and 360
                // px of content.
                paramsContent.leftMargin = DisplayHelper.getScreenWidth()/3;
                paramsContent.rightMargin = DisplayHelper.getScreenWidth()/3;

                mContentView = fragmentView.findViewById(R.id.content);
                mContentView.setLayoutParams(paramsContent);
                // Tapping the page selects this user in the carousel. This needs the host activity
                // to contain a CarouselView with the id carousel_users.
                mContentView.setOnClickListener(v -> ((CarouselView) activity.findViewById(R.id.carousel_users)).selectItem(tableUser));


                // Set photo
                RoundedImageView photoView = fragmentView.findViewById(R.id.photo);
                // The current user gets a 5 dp green border and everyone else a 1 dp white one.
                photoView.setBorderWidth((float) DisplayHelper.dpToPx(activity, tableUser.getId() == currentUser ? 5 : 1));
                photoView.setBorderColor(tableUser.getId() == currentUser ? Color.GREEN : Color.WHITE);

                // Resize photo img
                float width = DisplayHelper.getScreenWidth();
                // Both sides come from the screen width, so the photo is square. For example, 1080
                // / 4.6 = 234.78, which the int cast truncates to 234 px.
                float height = DisplayHelper.getScreenWidth();
                LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(
                        (int) (width/4.6), (int) (height/4.6)
                );
                photoView.setLayoutParams(photoParams);

                // Load photo
                Glide.with(activity)
                        .load(Constants.Api.API_CLIENT_ICONS_URL + tableUser.getId() + ".jpg")
                        .apply(new RequestOptions()
                                .centerCrop()
                                .dontAnimate()
                                .placeholder(new BitmapDrawable(activity.getResources(), BitmapHelper.createBitmapFromAcronymOfText(activity, tableUser.getName())))
                                .signature(GlideHelper.CacheExpirationPolicy.EVERY_MINUTE.signature())
                        )
                        .into(photoView);


                // Set name
                TextView labelName = fragmentView.findViewById(R.id.name);
                labelName.setText(tableUser.getName());
            }

            // The page starts at factor 0, which gives the smallest, most faded state (0.6).
            this.setFactor(0);

        }

        return fragmentView;
    }

    /**
     * This needs mContentView to have been set in onCreateView. The factor maps linearly to 0.6 +
     * 0.4 × factor, so 0 gives 0.6, 0.5 gives 0.8 and 1 gives full size and opacity. The same
     * value sets the alpha and both scale axes.
     */
    public void setFactor(float factor) {
        // Set fragment size and opacity
        float scaleAmount = 0.60f + factor * 0.40f;
        this.mContentView.setAlpha(scaleAmount);
        this.mContentView.setScaleY(scaleAmount);
        this.mContentView.setScaleX(scaleAmount);
    }


}
