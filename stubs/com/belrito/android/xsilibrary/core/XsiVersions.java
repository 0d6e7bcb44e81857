// Stand-in for the maker's XSI client SDK: the XSI versions the server offers.
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class XsiVersions {
    private ArrayList<String> versions;
}
