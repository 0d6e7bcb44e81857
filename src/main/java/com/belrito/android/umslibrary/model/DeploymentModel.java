/*
 * Parsed leniently from the configuration XML; its enum names the landing screens that
 * HomeScreenActivity.getTargetType reports.
 */
package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Root;

/**
 * The deployment model of the UMS configuration: which screen the client lands on.
 */
@Root(name = "deployment-model", strict = false)
public class DeploymentModel {

    public enum TargetType {
        RECENT_CALLS, MESSAGING
    }
}
