/*
 * Background loader that fetches the conversation list for a LoaderManager. Each start forces a
 * new load on a worker thread, and the result goes back to the loader's callbacks.
 */
package org.belrito.iris.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import org.belrito.iris.contacts.MessageCountManager;
import org.belrito.iris.datamodel.db.MessageBean;

/**
 * Loads the conversation rows (MessageCountManager.getConversations) off the main thread, each time
 * the loader starts and each time it is forced.
 */
public class MessageLoader extends AsyncTaskLoader<List<MessageBean>> {

    public MessageLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // forceLoad is called on every start, whether or not a result is already held, so
        // returning to the screen always reloads the list.
        forceLoad();
    }

    @Override
    public List<MessageBean> loadInBackground() {
        // Runs on the loader's worker thread, so this call never blocks the UI.
        return MessageCountManager.getInstance().getConversations();
    }
}
