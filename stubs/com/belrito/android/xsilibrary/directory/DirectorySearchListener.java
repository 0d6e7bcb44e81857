// Stand-in for the XSI client SDK's directory search callback: only the member the compiled code
// calls.
package com.belrito.android.xsilibrary.directory;

import java.util.ArrayList;

public interface DirectorySearchListener {

    /**
     * One page of directory results for the query; results may be null.
     */
    void onSearchCompleted(ArrayList<ContactInfo> results, String query);
}
