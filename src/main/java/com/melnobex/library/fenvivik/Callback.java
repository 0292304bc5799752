/*
 * A single no-argument callback, onCompleted, that code calls to signal completion.
 */
package com.melnobex.library.fenvivik;

public interface Callback {
	void onCompleted();
}
