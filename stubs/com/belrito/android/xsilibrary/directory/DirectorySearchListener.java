// Stand-in for the maker's XSI client SDK: receives the results of a directory search.
package com.belrito.android.xsilibrary.directory;

import java.util.ArrayList;

public interface DirectorySearchListener {
    // results is null when the search failed
    void onSearchCompleted(ArrayList<ContactInfo> results, String query);
}
