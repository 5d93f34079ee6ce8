/*
 * Shows the shared user's profile in a two-section RecyclerView and reports the user's edits and
 * taps back through two listener interfaces. Section 0 holds one top item with the picture, name
 * and status, and section 1 holds one row per entry of
 * ProfileDetailsActivity.IMAGE_GROUPS_FOR_FIELDS. Binding handles email, phone, birthday and
 * gender at relative positions 0 to 3. Each view holder wires its views to the listeners once, at
 * construction, and binding reads User.getSharedUser() again each time and switches which input a
 * row shows. Headers are bound hidden and footers bind nothing.
 */
package ro.ixsalia.buzzey.screens.side_menu.profile_details.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.ref.WeakReference;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.BitmapHelper;
import ro.ixsalia.buzzey.helpers.FirebaseHelper;
import ro.ixsalia.buzzey.helpers.GlideHelper;
import ro.ixsalia.buzzey.helpers.KeyboardHelper;
import ro.ixsalia.buzzey.helpers.TextHelper;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.side_menu.profile_details.activity.ProfileDetailsActivity;
import ro.ixsalia.buzzey.views.EditTextClearableLayout;
import ro.ixsalia.buzzey.views.phone_number_input.PhoneNumberInputView;

public class ProfileSectionsAdapter extends SectionedRecyclerViewAdapter<ProfileSectionsAdapter.ProfileSectionViewHolder> {
    /**
     * Receives the trimmed text when editing ends. Name, status and email arrive through the
     * keyboard Done action, and the phone number arrives from the phone input's validation
     * callback, only when that number is non-null.
     */
    public interface ItemDoneEditingListener {
        void userNameItemDoneEditing(final String userName);
        void userStatusItemDoneEditing(final String userStatus);
        void userEmailAddressItemDoneEditing(final String userEmailAddress);
        void userPhoneNumberItemDoneEditing(final String userPhoneNumber);
    }

    @SuppressWarnings("WeakerAccess")
    public interface ItemClickListener extends View.OnClickListener {
        void userPictureItemOnClick();
        void userEmailAddressItemOnClick(EditText emailAddressTextField);
        void userPhoneNumberItemOnClick(PhoneNumberInputView phoneNumberTextField);
        void userBirthdayItemOnClick();
        void userGenderItemOnClick();
        @Override
        default void onClick(View view) {
            // To override
        }
    }

    /**
     * Passed to every view holder the adapter creates.
     */
    private final ItemDoneEditingListener itemItemDoneEditingListener;
    private final ItemClickListener itemClickListener;

    public ProfileSectionsAdapter(final ItemClickListener itemClickListener, final ItemDoneEditingListener itemItemDoneEditingListener) {
        this.itemClickListener = itemClickListener;
        this.itemItemDoneEditingListener = itemItemDoneEditingListener;
    }

    @Override
    public int getSectionCount() {
        // One section for the top item and one for the information rows.
        return 2;
    }

    @Override
    public int getItemViewType(final int section, final int relativePosition, final int absolutePosition) {
        switch (section) {
            case 0:
                return 0;
            default:
                return 1;
        }
    }

    @Override
    public int getItemCount(final int section) {
        switch (section) {
            case 0:
                return 1;
            case 1:
                // The row count follows the array length. Binding sets content only for relative
                // positions 0 to 3, so any further row would keep just the default state: label
                // visible, no icon or text set.
                return ProfileDetailsActivity.IMAGE_GROUPS_FOR_FIELDS.length;
            default:
                return 0;
        }
    }

    @Override
    public ProfileSectionViewHolder onCreateViewHolder(final ViewGroup parent, final int itemViewType) {
        final int layoutRes;
        // Headers get the platform simple list layout and are hidden when bound. Type 0 gets the
        // top layout, and every other type gets the info row layout.
        switch (itemViewType) {
            case VIEW_TYPE_HEADER:
                layoutRes = android.R.layout.simple_list_item_1;
                break;
            case 0:
                layoutRes = R.layout.profile_details_top_item;
                break;
            default:
                layoutRes = R.layout.profile_details_info_item;
                break;
        }
        final View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        // The holder decides how to wire itself from which views the inflated layout contains.
        return new ProfileSectionViewHolder(view, itemClickListener, itemItemDoneEditingListener);
    }

    @Override
    public void onBindViewHolder(final ProfileSectionViewHolder holder, final int section, final int relativePosition, final int absolutePosition) {
        // The user is read on every bind, so notifying the adapter shows the latest profile data.
        final User sharedUser = User.getSharedUser();
        // Marks the holder as not recyclable, so RecyclerView does not hand it out again for
        // another position.
        holder.setIsRecyclable(false);
        if (section == 0) {
            final Context context = holder.userPictureImageView.getContext();
            // The picture URL is the API icons base plus the user id plus ".jpg"; for an id of 42
            // that gives base + "42.jpg". The NO_CACHE signature comes from GlideHelper. While the
            // picture loads, a bitmap built from the acronym of the user name is shown. Loading is
            // done without animation and center-cropped.
            Glide.with(context)
                    .load(Constants.Api.API_CLIENT_ICONS_URL + sharedUser.getUserId()+ ".jpg")
                    .apply(new RequestOptions()
                            .dontAnimate()
                            .signature(GlideHelper.CacheExpirationPolicy.NO_CACHE.signature())
                            .placeholder(new BitmapDrawable(context.getResources(),
                                    BitmapHelper.createBitmapFromAcronymOfText(context, sharedUser.getUserName())))
                            .centerCrop())
                    .into(holder.userPictureImageView);
            holder.userNameTextField.setText(sharedUser.getUserName());
            holder.userStatusTextField.setText(sharedUser.getAbout());
        } else {
            // A row of icon resource ids. Positions 0 to 2 use index 0, and the gender row indexes
            // the row by gender.
            final int[] drawableIds =
                    ProfileDetailsActivity.IMAGE_GROUPS_FOR_FIELDS[relativePosition];
            // The cast needs the layout to nest the text field directly inside an
            // EditTextClearableLayout; any other parent throws ClassCastException.
            final EditTextClearableLayout textFieldLayout = (EditTextClearableLayout) holder.informationItemTextField.getParent();
            // Resets to the default: label visible, text field and phone input hidden. The cases
            // below then show the view they need, because one info layout serves every row.
            holder.informationItemTextView.setVisibility(View.VISIBLE);
            textFieldLayout.setVisibility(View.GONE);
            holder.informationItemPhoneNumberInputView.setVisibility(View.GONE);
            switch (relativePosition) {
                case 0: {
                    holder.informationItemTextView.setVisibility(View.GONE);
                    textFieldLayout.setVisibility(View.VISIBLE);
                    holder.informationItemLogoImageView.setImageResource(drawableIds[0]);
                    // Black when FirebaseHelper reports the email as confirmed, red otherwise.
                    holder.informationItemTextField.setTextColor(
                            FirebaseHelper.isCurrentUserEmailAddressConfirmed() ?
                                Color.BLACK :
                                Color.RED);
                    holder.informationItemTextField.setHint(R.string.profile_details_hint_email_address);
                    holder.informationItemTextField.setText(sharedUser.getEmailAddress());
                    break;
                }
                case 1: {
                    holder.informationItemTextView.setVisibility(View.GONE);
                    holder.informationItemPhoneNumberInputView.setVisibility(View.VISIBLE);
                    holder.informationItemLogoImageView.setImageResource(drawableIds[0]);
                    holder.informationItemPhoneNumberInputView.setHint(R.string.profile_details_hint_phone_number);
                    final String phoneNumber = sharedUser.getPhoneNumber();
                    holder.informationItemPhoneNumberInputView.setPhoneNumber(phoneNumber);
                    break;
                }
                case 2: {
                    final LocalDate dateOfBirth = sharedUser.getDateOfBirth();
                    holder.informationItemLogoImageView.setImageResource(drawableIds[0]);
                    // With no birthday set, the hint string is shown in light gray. Otherwise the
                    // date is printed in Joda's long date style.
                    if (dateOfBirth != null) {
                        holder.informationItemTextView.setTextColor(Color.BLACK);
                        final DateTimeFormatter dateTimeFormatter = DateTimeFormat.longDate();
                        holder.informationItemTextView.setText(dateTimeFormatter.print(dateOfBirth));
                    } else {
                        holder.informationItemTextView.setTextColor(Color.LTGRAY);
                        holder.informationItemTextView.setText(R.string.profile_details_hint_date_of_birth);
                    }
                    break;
                }
                case 3: {
                    final User.Gender gender = sharedUser.getGender();
                    // The gender's ordinal indexes the icon row, so that row needs at least as
                    // many entries as there are Gender constants. The label comes from
                    // TextHelper.findStringResourceValue, given the gender name and the
                    // "profile_details_gender_" prefix, and is then capitalized. A null gender
                    // would throw here.
                    holder.informationItemLogoImageView.setImageResource(drawableIds[gender.ordinal()]);
                    holder.informationItemTextView.setText(TextHelper.capitalized(TextHelper.findStringResourceValue(gender.name(), "profile_details_gender_", holder.informationItemTextView.getContext())));
                    break;
                }
            }
        }
    }

    @Override
    public void onBindHeaderViewHolder(final ProfileSectionViewHolder holder, final int section, final boolean expanded) {
        // Hiding every header leaves only the items visible.
        holder.itemView.setVisibility(View.GONE);
    }

    @Override
    public void onBindFooterViewHolder(final ProfileSectionViewHolder holder, final int section) {
    }

    /**
     * One holder class serves the header, top item and info row layouts. Fields for views that are
     * not in the inflated layout stay null.
     */
    static class ProfileSectionViewHolder extends SectionedViewHolder implements TextView.OnEditorActionListener {
        /**
         * Raw WeakReferences, so each get() is cast. The adapter keeps strong references to both
         * listeners, so they stay reachable as long as the adapter does; callbacks are skipped
         * once get() returns null.
         */
        private final WeakReference itemClickListenerWeakReference;
        private final WeakReference itemDoneEditingListenerWeakReference;
        private final RoundedImageView userPictureImageView;
        private final EditText userNameTextField;
        private final EditText userStatusTextField;
        private final ImageButton informationItemLogoImageView;
        private final TextView informationItemTextView;
        private final EditText informationItemTextField;
        private final PhoneNumberInputView informationItemPhoneNumberInputView;

        ProfileSectionViewHolder(final View itemView, final ItemClickListener itemClickListener, final ItemDoneEditingListener itemDoneEditingListener) {
            super(itemView);
            this.itemClickListenerWeakReference = new WeakReference(itemClickListener);
            this.itemDoneEditingListenerWeakReference = new WeakReference(itemDoneEditingListener);
            this.userPictureImageView = itemView.findViewById(R.id.profilePicture);
            this.userNameTextField = itemView.findViewById(R.id.username);
            this.userStatusTextField = itemView.findViewById(R.id.userStatus);
            this.informationItemLogoImageView = itemView.findViewById(R.id.informationItemLogo);
            this.informationItemTextView = itemView.findViewById(R.id.informationItemLabel);
            this.informationItemTextField = itemView.findViewById(R.id.informationItemField);
            this.informationItemPhoneNumberInputView = itemView.findViewById(R.id.informationItemPhoneNumberField);
            // The picture view exists only in the top layout and the logo only in the info layout.
            // The header layout has neither, so it gets no listeners.
            if (userPictureImageView != null) {
                configureProfilePictureViewHolder();
            } else if (informationItemLogoImageView != null) {
                configureProfileTextViewHolder();
            }

        }

        @Override
        public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
            // Only the Done action is handled, and returning true consumes it. Other actions
            // return false and get the default handling. The keyboard is hidden even when the
            // listener is gone.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                KeyboardHelper.hideKeyboard(view);
                final ItemDoneEditingListener listener = (ItemDoneEditingListener) this.itemDoneEditingListenerWeakReference.get();
                if (listener != null) {
                    final String text = view.getText().toString().trim();
                    // Identity comparison picks the callback. The text is trimmed first, so "
                    // hello " is reported as "hello".
                    if (view == this.userNameTextField) {
                        listener.userNameItemDoneEditing(text);
                    } else if (view == this.userStatusTextField) {
                        listener.userStatusItemDoneEditing(text);
                    } else if (view == this.informationItemTextField) {
                        listener.userEmailAddressItemDoneEditing(text);
                    }
                }
                return true;
            }
            return false;
        }

        private void configureProfilePictureViewHolder() {
            // The weak reference is read again on each click.
            this.userPictureImageView.setOnClickListener(v -> {
                ProfileSectionsAdapter.ItemClickListener listener = (ProfileSectionsAdapter.ItemClickListener) ProfileSectionViewHolder.this.itemClickListenerWeakReference.get();
                if (listener != null) {
                    listener.userPictureItemOnClick();
                }
            });
            this.userNameTextField.setOnEditorActionListener(this);
            this.userStatusTextField.setOnEditorActionListener(this);
        }

        private void configureProfileTextViewHolder() {
            // Read once here and captured by the lambdas below, which therefore hold it strongly
            // for the holder's lifetime. If it is already null now, none of these callbacks ever
            // fire.
            final ItemClickListener listener = (ItemClickListener) this.itemClickListenerWeakReference.get();
            // Any focus listener already on the field is kept and called first, so the wrapper
            // adds behavior without replacing it.
            final View.OnFocusChangeListener onFocusChangeListener = informationItemTextField.getOnFocusChangeListener();
            informationItemTextField.setOnFocusChangeListener(
                    (v, hasFocus) -> {
                        if (onFocusChangeListener != null) {
                            onFocusChangeListener.onFocusChange(v, hasFocus);
                        }
                        // Gaining focus reports an email click, the same callback a tap on the row
                        // triggers.
                        if (hasFocus && listener != null) {
                            listener.userEmailAddressItemOnClick(informationItemTextField);
                        }
                    });
            informationItemTextField.setOnEditorActionListener(this);

            // The library gives the relative position at click time, and the dispatch matches the
            // cases used in onBindViewHolder. Other positions do nothing.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    final int relativePosition = getRelativePosition().relativePos();
                    if (relativePosition == 0) {
                        listener.userEmailAddressItemOnClick(informationItemTextField);
                    } else if (relativePosition == 1) {
                        listener.userPhoneNumberItemOnClick(informationItemPhoneNumberInputView);
                    } else if (relativePosition == 2) {
                        listener.userBirthdayItemOnClick();
                    } else if (relativePosition == 3) {
                        listener.userGenderItemOnClick();
                    }
                }
            });

            // A country change is reported as a phone click, handing the listener the input view.
            informationItemPhoneNumberInputView.setCountryChangedRunnable((country) -> {
                if (listener != null) {
                    listener.userPhoneNumberItemOnClick(informationItemPhoneNumberInputView);
                }
            });

            // The listener is read from the weak reference on each validation. Null numbers are
            // dropped.
            informationItemPhoneNumberInputView.setPhoneNumberValidatedRunnable((number) -> {
                final ItemDoneEditingListener itemDoneEditingListener =
                        (ItemDoneEditingListener) itemDoneEditingListenerWeakReference.get();
                if (itemDoneEditingListener != null && number != null) {
                    itemDoneEditingListener.userPhoneNumberItemDoneEditing(number);
                }
            });
        }
    }
}
