// Stand-in for the maker's XSI client SDK: the user's anywhere locations.
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class AnywhereData {
    private ArrayList<AnywhereLocation> locations = new ArrayList<>();

    public ArrayList<AnywhereLocation> getLocations() {
        return locations;
    }
}
