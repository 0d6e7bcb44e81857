/*
 * Callback for a list loaded elsewhere; the element type is left open as List<?>.
 */
package org.belrito.iris.listener;

import java.util.List;

/**
 * Receives data loaded on a worker thread.
 */
public interface DataLoadListener {

    void onDataLoaded(List<?> data);
}
