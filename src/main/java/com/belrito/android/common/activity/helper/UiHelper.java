package com.belrito.android.common.activity.helper;

/**
 * The calling module's UI helper, which the app holds one of.
 */
public class UiHelper {
}
