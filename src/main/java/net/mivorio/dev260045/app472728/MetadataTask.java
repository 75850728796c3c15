package net.mivorio.dev260045.app472728;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. Activities hold the running task in a raw MetadataTask field and
 * call execute and cancel(true) through it. A cancelled task never reaches onPostExecute, so it
 * does not call back.
 */
abstract class MetadataTask<P,R> extends AsyncTask<P,Void,R> {

    /**
     * Hands the first argument to fetch. Declared on P... so subclasses need no
     * doInBackground(String...) bridge: a raw execute("uri") passes an Object[], which that bridge
     * could not cast.
     */
    @Override
    protected final R doInBackground(P... params) {
        return fetch(params != null && params.length > 0 ? params[0] : null);
    }

    /** Runs on the worker thread; returns null on failure. */
    abstract R fetch(P param);
}
