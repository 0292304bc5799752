/*
 * Reports a numeric message id plus an optional Bundle to a listener.
 */
package com.melnobex.library.fenvivik;

import android.os.Bundle;

public interface ResultListener {
	void onResult(int messageId, Bundle data);
}
