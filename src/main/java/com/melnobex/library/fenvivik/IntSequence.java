/*
 * Steps a cursor, starting at 0, through a fixed int array. Past the end it wraps to 0 when
 * cycling with more than one value. Otherwise it jumps to the middle when bounce is on, or stays
 * on the last value when bounce is off. The static bounce switch is shared by every instance.
 */
package com.melnobex.library.fenvivik;

public class IntSequence {

	private static boolean bounceEnabled = true;
	
	private int[] values;
	private int index;
	
	public IntSequence(int[] values) {
		this.values = values;
		this.index = 0;
	}
	
	public static void setBounceEnabled(boolean value) {
		bounceEnabled = value;
	}
	
	public boolean next() {
		return advance(false);
	}
	
	/**
	 * Returns false only when the end is reached and the cursor is pinned, that is bounce is off
	 * or there is just one value. For example, with length 5 and bounce on, stepping past index 4
	 * moves to 2 and returns true.
	 */
	public boolean advance(boolean cycle) {
		index++;
		if (index >= values.length) {
			if (values.length > 1 && cycle) {
				index = 0;
			} else {
				if (!bounceEnabled) { 
					index = values.length - 1;
					return false;
				}
				
				if (values.length > 1) {
					index = values.length / 2;
					return true;
				} else {
					index = 0;
					return false;
				}
			}
			return true;
		} else {
			return true;
		}

	}
	
	public int current() {
		return values[index];
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(16);
		for (int i : values) {
			sb.append(i + ",");
		}
		// Drops the trailing comma. An empty array makes this throw.
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
}
