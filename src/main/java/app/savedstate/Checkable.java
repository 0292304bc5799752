/*
 * Declares one query reporting whether an implementing object is in a checked state.
 */
package app.savedstate;

public interface Checkable {

	boolean isChecked();
}
