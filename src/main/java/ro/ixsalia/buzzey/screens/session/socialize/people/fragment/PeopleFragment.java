/*
 * Fragment whose only member is an empty preload hook, which the socialize tabs activity calls
 * before showing it.
 */
package ro.ixsalia.buzzey.screens.session.socialize.people.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class PeopleFragment extends Fragment {

    public void performPreloadOperations(FragmentActivity activity) {

    }

}
