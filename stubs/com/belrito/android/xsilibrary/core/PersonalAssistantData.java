// Stand-in for the maker's XSI client SDK: the user's personal assistant (presence) setting.
package com.belrito.android.xsilibrary.core;

public class PersonalAssistantData {
    private String presence;
}
