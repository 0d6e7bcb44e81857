package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Root;

/**
 * Entry of the UMS configuration (see {@link ConfigDetailsBean}); its content is not read yet.
 */
@Root(name = "request-parameter", strict = false)
public class CallSettingParameter {
}
