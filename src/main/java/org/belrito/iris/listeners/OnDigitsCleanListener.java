/*
 * Callback with no data, used to ask that the dialled text be cleaned.
 */
package org.belrito.iris.listeners;

/** Hears that the dialled text needs cleaning, as after a paste. */
public interface OnDigitsCleanListener {
    void onCleanRequested();
}
