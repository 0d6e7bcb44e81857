/*
 * Runs a contact search when the user submits the search field, and lists the results. The editor
 * action clears the list, then starts a search in ContactsManager with this fragment as the
 * listener. The result callbacks all pass to show, which appends results on the UI thread only
 * while their query still equals the field's text. found and rows grow together, one entry each,
 * so a tapped position maps to its contact, whose number is then cleaned and dialled.
 */
package org.belrito.iris.dialer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.directory.ContactInfo;
import com.belrito.tconnect.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.contacts.CallManager;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.listener.ContactSearchListener;
import org.belrito.iris.util.AppUtils;

/**
 * The contact search of the dialpad: the local contacts and then the directory entries that match
 * the text typed and sent from the keyboard, a row each (name and number); a tap calls the number.
 */
public class DialpadSearchFragment extends Fragment implements ContactSearchListener {

    public static final String TAG = "DialpadSearchFragment";

    /**
     * Runs parallel to rows: list position i is found.get(i), and show changes both lists
     * together.
     */
    private final List<ContactInfo> found = new ArrayList<>();
    private EditText searchText;
    private ArrayAdapter<String> rows;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialpad_search, container, false);
        searchText = view.findViewById(R.id.search_text);
        ListView list = view.findViewById(R.id.search_results);
        rows = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(rows);
        list.setOnItemClickListener((parent, row, position, id) -> {
            // A row whose contact has no number does nothing when tapped.
            String number = found.get(position).getNumber();
            if (!TextUtils.isEmpty(number)) {
                CallManager.getInstance().makeCall(getActivity(), AppUtils.cleanNumber(number), 1);
            }
        });
        searchText.setOnEditorActionListener((field, action, event) -> {
            // A null query means clear. It runs before each new search, so the new results don't
            // join the old ones.
            show(new ArrayList<>(), null);
            if (field.length() > 0) {
                ContactsManager.getInstance().startSearch(field.getText().toString(), this);
            }
            // Returning true consumes every editor action, whichever key triggered it.
            return true;
        });
        return view;
    }

    /** Shows the results of the query when it is still the typed text; null results add none. */
    private void show(List<ContactInfo> results, String query) {
        // Callbacks can arrive after the fragment is detached; their results are then dropped.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            if (query == null) {
                found.clear();
                rows.clear();
            } else if (results != null && query.equals(searchText.getText().toString())) {
                for (ContactInfo contact : results) {
                    found.add(contact);
                    // The row text is the display name, plus two spaces and the number when there
                    // is one, for example "Ann Lee  1234".
                    rows.add(AppUtils.buildDisplayName(contact)
                            + (TextUtils.isEmpty(contact.getNumber()) ? "" : "  " + contact.getNumber()));
                }
            }
        });
    }

    @Override
    public void onLocalResults(ArrayList<ContactInfo> results, String query) {
        show(results, query);
    }

    @Override
    public void onSearchCompleted(ArrayList<ContactInfo> results, String query) {
        show(results, query);
    }

    @Override
    public void onDirectoryResults(ArrayList<ContactInfo> results, String query, DirectoryType type, int total) {
        show(results, query);
    }

    /**
     * Left empty, so this callback adds nothing to the list.
     */
    @Override
    public void onSearchComplete(ArrayList<ContactInfo> results, String query) {
    }
}
