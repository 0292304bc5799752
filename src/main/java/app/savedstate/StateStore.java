/*
 * Declares a final class whose methods exchange Bundles, take an int position and report an active
 * flag and a count; each body throws instead of returning.
 */
package app.savedstate;

import android.os.Bundle;

public final class StateStore {

  public void restoreState(Bundle savedState) {
    throw null;
  }

  public Bundle saveState() {
    throw null;
  }

  public void setPosition(int position) {
    throw null;
  }

  public boolean isActive() {
    throw null;
  }

  public int getCount() {
    throw null;
  }
}
