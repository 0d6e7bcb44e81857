package com.belrito.android.common.activity.helper;

/**
 * The calling module's activity helper, which the app holds one of.
 */
public class ActivityHelper {
}
