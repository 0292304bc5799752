/*
 * Callback told of each ParseSynchronizer state change during a run.
 */
package com.melnobex.library.fenvivik.sync;

public interface SyncListener {

    void onStateChanged(ParseSynchronizer parseSynchronizer, int state);
}
