/*
 * Drives five toggle heart buttons as a 1-to-5 rating. Tapping heart i checks it and every heart
 * before it, unchecks the ones after it, stores i+1 and reports it to the listener. setRating
 * reuses the same click path through performClick but sets a flag so that one click is not
 * reported. The rating stays 0 until a heart is clicked or setRating runs.
 */
package com.melnobex.library.fenvivik;

import android.view.View;

import com.melnobex.truthordarepg.R;

public class HeartRating {

	public interface OnRatingChangedListener {
		void onRatingChanged(int rating);
	}
	
	private ImageButtonToggle[] hearts;
	private OnRatingChangedListener listener;
	private int rating;
	/**
	 * Set by setRating so the click it triggers skips the listener. The handler clears it after
	 * that one click.
	 */
	private boolean ignoreNextClick;
	
	public HeartRating(View view, int rating, OnRatingChangedListener listener) {
		this.listener = listener;
		this.hearts = new ImageButtonToggle[5];
		hearts[0] = (ImageButtonToggle) view.findViewById(R.id.heart1);
		hearts[1] = (ImageButtonToggle) view.findViewById(R.id.heart2);
		hearts[2] = (ImageButtonToggle) view.findViewById(R.id.heart3);
		hearts[3] = (ImageButtonToggle) view.findViewById(R.id.heart4);
		hearts[4] = (ImageButtonToggle) view.findViewById(R.id.heart5);
		
		this.hearts[0].setImageOff(R.drawable.rate1);
		this.hearts[0].setImageOn(R.drawable.rate1_gl);
		this.hearts[1].setImageOff(R.drawable.rate2);
		this.hearts[1].setImageOn(R.drawable.rate2_gl);
		this.hearts[2].setImageOff(R.drawable.rate3);
		this.hearts[2].setImageOn(R.drawable.rate3_gl);
		this.hearts[3].setImageOff(R.drawable.rate4);
		this.hearts[3].setImageOn(R.drawable.rate4_gl);
		this.hearts[4].setImageOff(R.drawable.rate5);
		this.hearts[4].setImageOn(R.drawable.rate5_gl);
		
		// Each tag holds the heart's index, which the click handler reads back to know which heart
		// was hit.
		for (int i = 0; i < hearts.length; i++)
			hearts[i].setTag(new Integer(i));
		
		for (int i = 0; i < hearts.length; i++) {
			hearts[i].setOnClickListener(clickListener);
		}
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ImageButtonToggle b = (ImageButtonToggle)v;
			// The tapped heart is checked here because checkUpTo stops before index. For example,
			// tapping index 2 checks 0..2, unchecks 3..4 and sets rating 3.
			b.setChecked(true);
			int index = (Integer)b.getTag();
			checkUpTo(index);
			uncheckFrom(index);
			rating = index + 1;
			
			if (!ignoreNextClick){
				listener.onRatingChanged(rating);
			}else{
				ignoreNextClick = false;
			}
		}
	};
	
	private void uncheckFrom(int index) {
		for (int i = index + 1; i < hearts.length; i++)
			hearts[i].setChecked(false);
	}

	private void checkUpTo(int index) {
		for (int i = 0; i < index; i++)
			hearts[i].setChecked(true);
	}
	
	public int getRating() {
		return rating;
	}
	
	/**
	 * Programmatically changes the rating without notifying the listener
	 */
	public void setRating(int rating){
		// Values outside 1..5 are ignored. performClick runs the handler synchronously, so the
		// flag is consumed before this returns.
		if (rating >= 1 && rating <= hearts.length){
			ignoreNextClick = true;
			hearts[rating-1].performClick();
		}
	}
	
}
