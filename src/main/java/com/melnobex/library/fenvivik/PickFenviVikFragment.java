/*
 * Shows one question's name, optional thumbnail and current dirtiness above a tappable image, and
 * turns a touch on its red or black pixels into a truth or dare choice. onCreateView picks the
 * image from app.gameMode and a forced selection derived from the question's recent choice
 * history, and loads the base bitmap and its highlights into fields that onTouch reads, so it must
 * run before any touch. onTouch swaps in a highlight on press and restores the base bitmap on
 * release; a release on a coloured pixel sends IS_TRUTH, DIRTINESS and NAME to the inherited
 * listener.
 */
package com.melnobex.library.fenvivik;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.tracking.AnalyticsTracker;
import app.fenvivik.OverlayManager;
import app.fenvivik.GameProgress;

import com.melnobex.library.utils.BitmapCache;
import com.melnobex.truthordarepg.R;
import com.utils.utils.AppUtils;
import com.utils.utils.helpers.ViewUtils;

public class PickFenviVikFragment extends BaseFragment implements OnTouchListener {

	private String questionName;
	private TextView nameView;
	private ImageView thumbnailView;
	private ImageView yinYangImageView;
	private Bitmap yinYangBitmap;
	private Bitmap blackHighlight;
	private Bitmap redHighlight;
	private boolean touchActive;
	private TextView dirtinessView;

	private void sendResult(Bundle bundle) {
		// With no listener the bundle is dropped, yet selectTruth and selectDare still log their
		// analytics event afterwards.
		if (listener == null) return;
		bundle.putInt("com.melnobex.library.fenvivik.DIRTINESS", app.currentPreset().current());
		bundle.putString("com.melnobex.library.fenvivik.NAME", questionName);
		listener.onResult(2, bundle);
	}

	private void selectDare() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("com.melnobex.library.fenvivik.IS_TRUTH", false);
		sendResult(bundle);
		AnalyticsTracker.getInstance().logEvent(getActivity(), "DarePressed");
	}

	private Bitmap loadYinYangBitmap(int resId) {
		Bitmap bitmap;
		// Bitmaps are cached by resource id, so every fragment asking for the same drawable gets
		// the same Bitmap instance.
		bitmap = BitmapCache.getInstance().get(resId);
		if (bitmap != null) return bitmap;

		// A miss decodes a sampled bitmap sized by the yinYangWithHeight dimension for both width
		// and height.
		bitmap = ViewUtils
				.decodeSampledBitmap(getResources(), resId, (int) getResources().getDimension(R.dimen.yinYangWithHeight),
						(int) getResources().getDimension(R.dimen.yinYangWithHeight));

		BitmapCache.getInstance().put(resId, bitmap);
		return bitmap;
	}

	/**
	 * Returns 0 for no forced choice, 1 for truth and 2 for dare. With autoTruthThreshold = 3 and the
	 * last three recorded choices all TYPE_DARE, the result is 2. Fewer than autoTruthThreshold recorded
	 * choices gives null and no forcing.
	 */
	private int getForcedSelection() {
		// Force a choice when the recent choices for this name all match

		if (app.gameMode != 0) return 0;
		// A threshold of 0 turns forcing off; only gameMode 0 is ever forced.
		if (app.autoTruthThreshold == 0) return 0;
		else {
			Question question = QuestionStore.INSTANCE.getQuestion(questionName);
			// History entries come from Question.addFinishedChallenge, so only finished challenges
			// count; for example threshold 2 with history [1, 0, 0] yields [0, 0] and forces a
			// dare, while [0, 1] forces nothing.
			Integer[] recentChoices = question.getRecentChoices(app.autoTruthThreshold);
			if (recentChoices != null) {
				// Dare is tested before truth; since TYPE_DARE is 0 and TYPE_FORCED_TRUTH is 1, a
				// non-empty window can match at most one.
				if (allMatch(recentChoices, Question.TYPE_DARE)) {
					AnalyticsTracker.getInstance().logEvent(getActivity(), "ForcedDare");
					return 2;
				}
				if (allMatch(recentChoices, Question.TYPE_FORCED_TRUTH)) {
					AnalyticsTracker.getInstance().logEvent(getActivity(), "ForcedTruth");
					return 1;
				}
			}
		}

		return 0;
	}

	/**
	 * An empty array counts as a match. Here autoTruthThreshold is nonzero by the time this is reached.
	 */
	private boolean allMatch(Integer[] recentChoices, int type) {
		for (int choice : recentChoices) {
			if (choice != type) return false;
		}
		return true;
	}

	public static PickFenviVikFragment newInstance(Bundle args) {
		PickFenviVikFragment f = new PickFenviVikFragment();
		f.setScreenName("PickFenviVik");
		f.setArguments(args);
		return f;
	}

	private void selectTruth() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("com.melnobex.library.fenvivik.IS_TRUTH", true);
		sendResult(bundle);
		AnalyticsTracker.getInstance().logEvent(getActivity(), "TruthPressed");
	}

	@Override
	public boolean onBackPressed() {
		super.onBackPressed();
		return false;
	}

	/**
	 * Steps the current preset to its next dirtiness, wrapping to the first, and resets the
	 * level's challenge count to 0.
	 */
	public void onDirtinessClicked() {
		app.currentPreset().advance(true);
		// The label and the analytics value both re-read current() after advance, so they show the
		// new level.
		dirtinessView.setText(getString(R.string.dlgSetDirtinessTitle) + " " + app.currentPreset().current());
		GameProgress.instance.challengesInLevel = 0;
		AnalyticsTracker.getInstance().logEventValue(getActivity(), "DirtinessEdited", app.currentPreset().current());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.picktruthordare, container, false);

		// The name must be a key in QuestionStore, since the looked-up question is dereferenced
		// without a null check below.
		questionName = getArguments().getString("com.melnobex.library.fenvivik.NAME");

		nameView = (TextView) rootView.findViewById(R.id.txtName);
		nameView.setText(questionName);
		AppUtils.helper.setFont(app, nameView, R.string.font);

		Question question = QuestionStore.INSTANCE.getQuestion(questionName);
		thumbnailView = (ImageView) rootView.findViewById(R.id.imgThumbnail);
		// Without an image the thumbnail keeps whatever visibility the layout gives it.
		if (question.image != null) {
			thumbnailView.setImageBitmap(question.image);
			thumbnailView.setVisibility(View.VISIBLE);
		}

		dirtinessView = (TextView) rootView.findViewById(R.id.dirtiness);
		dirtinessView.setText(getString(R.string.dlgSetDirtinessTitle) + " " + app.currentPreset().current());
		dirtinessView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onDirtinessClicked();
			}
		});

		yinYangImageView = (ImageView) rootView.findViewById(R.id.yinYangImageView);

		// Computed once per view creation; each call that forces a choice logs a ForcedDare or
		// ForcedTruth event.
		int forcedSelection = getForcedSelection();

		// The dare branch is tested first, so gameMode == 2 or a forced dare shows only the
		// dare image. Only blackHighlight is loaded here.
		if (app.gameMode == 2 || forcedSelection == 2) {
			yinYangBitmap = loadYinYangBitmap(R.drawable.dare);
			yinYangImageView.setImageBitmap(yinYangBitmap);
			yinYangImageView.setOnTouchListener(this);

			blackHighlight = loadYinYangBitmap(R.drawable.dare_gl);
		}

		else if (app.gameMode == 1 || forcedSelection == 1) {
			yinYangBitmap = loadYinYangBitmap(R.drawable.truth);
			yinYangImageView.setImageBitmap(yinYangBitmap);
			yinYangImageView.setOnTouchListener(this);

			redHighlight = loadYinYangBitmap(R.drawable.truth_gl);
		}

		else {

			yinYangBitmap = loadYinYangBitmap(R.drawable.ic_yin_yang);
			yinYangImageView.setImageBitmap(yinYangBitmap);
			yinYangImageView.setOnTouchListener(this);

			// The split image needs both highlights: blackHighlight for a press on yin_yang_black
			// pixels, redHighlight for yin_yang_red.
			blackHighlight = loadYinYangBitmap(R.drawable.ic_yin_yang_truth);
			redHighlight = loadYinYangBitmap(R.drawable.ic_yin_yang_dare);
		}

		OverlayManager.getInstance().showOverlayIfNeeded(rootView, "PickFenviVik");
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Returning true for every action, including ACTION_DOWN, keeps the rest of the gesture
		// coming to this listener; actions other than down and up are consumed without effect.
		switch (event.getAction()) {
		default:
			break;

		case MotionEvent.ACTION_DOWN:
			// View-relative touch coordinates are used directly as bitmap pixel coordinates.
			int Ax = (int) event.getX();
			int Ay = (int) event.getY();

			boolean validX = Ax >= 0;
			boolean validY = Ay >= 0;
			boolean insideHeight = Ay < yinYangBitmap.getHeight();
			boolean insideWidth = Ax < yinYangBitmap.getWidth();

			// The bounds test guards getPixel, which throws for coordinates outside the bitmap;
			// with a 200 by 200 bitmap a touch at (200, 50) fails insideWidth and is ignored.
			if (validX & validY & insideHeight & insideWidth) {
				touchActive = true;
				// A pixel value of 0 is fully transparent, so taps on transparent areas change
				// nothing.
				if (yinYangBitmap.getPixel(Ax, Ay) != 0) {

					if (yinYangBitmap.getPixel(Ax, Ay) == getResources().getColor(R.color.yin_yang_red)) {
						yinYangImageView.setImageBitmap(redHighlight);
					}

					else if (yinYangBitmap.getPixel(Ax, Ay) == getResources().getColor(R.color.yin_yang_black)) {
						yinYangImageView.setImageBitmap(blackHighlight);
					}
				}
			}

			break;

		case MotionEvent.ACTION_UP:

			int[] offset = { 0, 0 };
			v.getLocationInWindow(offset);
			int x = (int) event.getX();
			int y = (int) event.getY();

			validX = x >= 0;
			validY = y >= 0;
			insideHeight = y < yinYangBitmap.getHeight();
			insideWidth = x < yinYangBitmap.getWidth();

			// On release inside the bitmap, a red pixel selects truth and a black one dare, each
			// after restoring the base image; a transparent pixel just restores it.
			if (validX & validY & insideHeight & insideWidth) {
				if (yinYangBitmap.getPixel(x, y) != 0) {

					if (yinYangBitmap.getPixel(x, y) == getResources().getColor(R.color.yin_yang_red)) {
						yinYangImageView.setImageBitmap(yinYangBitmap);
						selectTruth();
					}

					else if (yinYangBitmap.getPixel(x, y) == getResources().getColor(R.color.yin_yang_black)) {
						yinYangImageView.setImageBitmap(yinYangBitmap);
						selectDare();
					}
				}

				else yinYangImageView.setImageBitmap(yinYangBitmap);
			}

			else {
				// Outside the bitmap the base image comes back only if the press began inside it.
				if (touchActive) {
					yinYangImageView.setImageBitmap(yinYangBitmap);
					touchActive = false;
				}
			}
			break;
		}
		return true;
	}

}
