/*
 * Extends the directory listener with separate callbacks for local results and for directory
 * results, which come tagged with their directory type and total count, plus a final callback for
 * the completed search.
 */
package org.belrito.iris.listener;

import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.directory.ContactInfo;
import com.belrito.android.xsilibrary.directory.DirectorySearchListener;

import java.util.ArrayList;

/**
 * Results of a contact search: the local contacts first, then the directory, which reports through
 * {@link DirectorySearchListener#onSearchCompleted} or, offline, through the two calls below.
 */
public interface ContactSearchListener extends DirectorySearchListener {

    void onLocalResults(ArrayList<ContactInfo> results, String query);

    void onDirectoryResults(ArrayList<ContactInfo> results, String query, DirectoryType type, int total);

    void onSearchComplete(ArrayList<ContactInfo> results, String query);
}
