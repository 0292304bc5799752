/*
 * Builds an AlertDialog for choosing a dirtiness level with a RatingBar, decrease and increase
 * buttons, and six coloured star images, and reads and writes the level through a DirtinessHost.
 * createDialog inflates the layout, collects the views and calls refreshView to copy the host's
 * values into them. The buttons then change only the RatingBar and stars, clamped between the
 * host's min and max. The chosen value goes back to the host through setRating only when the
 * dialog is cancelled. refreshView uses views that createDialog sets, so createDialog must run
 * first.
 */
package com.melnobex.library.fenvivik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melnobex.truthordarepg.R;

public class DirtinessDialog {

	public interface DirtinessHost {
		int getMaxRating();
		int getRating();
		void setRating(int value);
		int getStarCount();
		int getMinRating();
		void raiseMaxRating();
	}
	
	/**
	 * 0-based index of the highest lit star, one less than the rating. The buttons keep it in step
	 * with the RatingBar and it stays within 0..5.
	 */
	private int currentStars = 0;
	private RatingBar ratingBar;
	private TextView dirtinessText;
	private ImageView[] starViews;
	private int[] starImages;

	private Resources resources;
	private Context context;
	private String title;
	private DirtinessHost host;
	
	public DirtinessDialog(Context context, Resources resources, DirtinessHost host, String title) {
		this.context = context;
		this.resources = resources;
		this.title = title;
		this.host = host;
	}

	public void refreshView() {
		ratingBar.setNumStars(host.getStarCount());
		ratingBar.setRating(host.getRating());
		currentStars = host.getRating() - 1; //Rating value starts with one star
		// Lights stars 0..currentStars; for example, rating 3 gives currentStars 2 and colours the
		// first three. Stars above that are not cleared here.
		for (int i = 0; i <= currentStars; i++) {
			starViews[i].setImageResource(starImages[i]);
		}
		dirtinessText.setText(EditChallenge.dirtinessLabel(host.getRating(), resources));
	}
	
	public AlertDialog createDialog() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.editdirtiness, null);
		ratingBar = (RatingBar) view.findViewById(R.id.dirtiness);
		dirtinessText = (TextView) view.findViewById(R.id.txtDirtiness);
		ImageView btnDecreaseDirtiness = (ImageView) view.findViewById(R.id.btnDecreaseDirtiness);
		ImageView btnIncreaseDirtiness = (ImageView) view.findViewById(R.id.btnIncreaseDirtiness);
		
		//Stars
		starViews = new ImageView[6];
		starViews[0] = (ImageView) view.findViewById(R.id.rating_0);
		starViews[1] = (ImageView) view.findViewById(R.id.rating_1);
		starViews[2] = (ImageView) view.findViewById(R.id.rating_2);
		starViews[3] = (ImageView) view.findViewById(R.id.rating_3);
		starViews[4] = (ImageView) view.findViewById(R.id.rating_4);
		starViews[5] = (ImageView) view.findViewById(R.id.rating_5);
		
		// Image for each star position, index-matched to starViews, so a lit star i shows
		// starImages[i].
		starImages = new int[6];
		starImages[0] = R.drawable.sc_blue;
		starImages[1] = R.drawable.sc_reb;
		starImages[2] = R.drawable.sc_green;
		starImages[3] = R.drawable.sc_yellow;
		starImages[4] = R.drawable.sc_orange;
		starImages[5] = R.drawable.sc_red;
		
		
		// Runs after both arrays are filled, because refreshView indexes into them.
		refreshView();
		
		btnDecreaseDirtiness.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float rating = ratingBar.getRating();
				rating -= 1;
				// Clears the top star unless only the first is lit, then lowers the rating by one
				// but not below the host's minimum; for example, rating 1 with min 1 stays 1.
				if (currentStars > 0){
					starViews[currentStars].setImageResource(R.color.transparent);
					currentStars--;
				}
				rating = Math.max(host.getMinRating(), rating);
				ratingBar.setRating(rating);
				dirtinessText.setText(EditChallenge.dirtinessLabel((int)rating, resources));
			}
		});
		
		btnIncreaseDirtiness.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float rating = ratingBar.getRating();
				rating += 1;
				// Stepping past the host's max asks the host to raise it. The star and rating
				// advance only if the max now admits the new value; otherwise the rating stays
				// clamped at the old max.
				if (rating > host.getMaxRating()) {
					host.raiseMaxRating();
				}
				// The currentStars != 5 check keeps the index inside the six-element arrays.
				if(currentStars != 5 && rating <= host.getMaxRating()){
					currentStars++;
					starViews[currentStars].setImageResource(starImages[currentStars]);
				}
				rating = Math.min(host.getMaxRating(), rating);
				ratingBar.setRating(rating);
				dirtinessText.setText(EditChallenge.dirtinessLabel(rating, resources));
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setTitle(title);
		builder.setCancelable(true);
		// Cancelling is the only path that hands the rating back to the host, with the float
		// truncated to int.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				float rating = ratingBar.getRating();
				host.setRating((int)rating);
			}
		});
		return builder.create();
	}
	
}
