// Stand-in for the maker's XSI client SDK: the directories a search can cover.
package com.belrito.android.xsilibrary.core;

public enum DirectoryType {
    ENTERPRISE
}
