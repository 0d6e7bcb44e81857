package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Root;

/**
 * Entry of the UMS configuration (see {@link ConfigDetailsBean}); its content is not read yet.
 */
@Root(name = "service-settings", strict = false)
public class ServiceSettings {
}
