// Stand-in for the maker's XSI client SDK: told when the server ends the session (the password no
// longer matches).
package com.belrito.android.xsilibrary;

public interface SignOutListener {
    void onSignOut();
}
