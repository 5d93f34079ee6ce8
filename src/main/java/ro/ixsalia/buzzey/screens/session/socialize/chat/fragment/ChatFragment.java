/*
 * Declares an empty fragment with no members of its own, so it behaves as a plain Fragment.
 */
package ro.ixsalia.buzzey.screens.session.socialize.chat.fragment;

import androidx.fragment.app.Fragment;

public class ChatFragment extends Fragment {

}
