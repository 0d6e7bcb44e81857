/*
 * Supplies the colour, as an int, painted behind the call screen.
 */
package com.belrito.android.common.calls.controller;

/**
 * The app's branding colours for the call screen.
 */
public interface ColorProvider {

    int getCallBackgroundColor();
}
