package com.melnobex.library.fenvivik;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melnobex.truthordarepg.R;

import app.fenvivik.OverlayManager;
import app.fenvivik.SoundManager;

import app.analytics.tracking.AnalyticsTracker;

public class ScorePerformanceFragment extends BaseFragment
{
	// Model for which we show stats and score
	public Question player;
	
	// View of the Ratings stars
	private HeartRating scoreView;
	
	
	private HeartRating.OnRatingChangedListener scoreListener = new HeartRating.OnRatingChangedListener()
	{	
		@Override
		public void onRatingChanged(int newRating)
		{
			// Add score if Pack B purchased
			if (app.isKeepingScore)
			{
				player.addScore(newRating);
			}
			
			// Play a coin sound effects
			SoundManager.instance.playSoundRepeat(SoundManager.instance.coinSoundId, newRating);
			
			// Record event
			AnalyticsTracker.getInstance().logEventLabelValue(screenName, "ScoreAwarded", String.valueOf(newRating), newRating);
			
			// Notify the listener that scoring is done
			listener.onResult(6, null);
		}
	};
	
	public static ScorePerformanceFragment newInstance(Bundle extras)
	{
		// Create a new instance
		ScorePerformanceFragment fragment = new ScorePerformanceFragment();
		fragment.setScreenName("ScorePerformance");
		
		// Set arguments
		fragment.setArguments(extras);

		// Return the fragment instance			
		return fragment;
	}	
	
	@Override
	public boolean onBackPressed() 
	{
		// Allow base class to handle this event first
		super.onBackPressed();
		
		// Submit the current rating
		scoreListener.onRatingChanged(scoreView.getRating());
		
		// record the event
		AnalyticsTracker.getInstance().logEvent(screenName, "BackPressed");
		
		// Event was handled here
		return true;		
	}			
	
    public void showComingSoon()
    {
    	// Create a Toast that displays a Coming Soon message
		app.showToastResource(getActivity(), R.string.errorComingSoon, Toast.LENGTH_SHORT).show();
    }	
	

	
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Call base class method
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.scoreperformance, container, false);
        
        // Create a link to the UI elements
        String name = this.getArguments().getString("com.melnobex.library.fenvivik.NAME");
        player = QuestionStore.INSTANCE.getQuestion(name);
        
        // Initialize display
        TextView txtAnotherPlayer = (TextView)view.findViewById(R.id.txtAnotherPlayer);
        String txtScore0 = getResources().getString(R.string.txtScore0);
        Question randomPlayer = QuestionStore.INSTANCE.getRandomOther(player);
        txtAnotherPlayer.setText(String.format(txtScore0, randomPlayer.name));

        TextView txtScoreMsg = (TextView)view.findViewById(R.id.txtScoreMsg);
        String txtScore2 = getResources().getString(R.string.txtScore2);
        txtScoreMsg.setText(String.format(txtScore2, player.name));
        
        TextView txtPerformance = (TextView)view.findViewById(R.id.performance);
        txtPerformance.setText(getResources().getString(R.string.txtScore3));
                
        // Create a score listener and attach to UI
        scoreView = new HeartRating(view, app.modeIndex, scoreListener);
        scoreView.setRating(3);
        
        // wire up the Store button
        View store = view.findViewById(R.id.layStore);
        store.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
    			showComingSoon();
			}
		});
        		
        // Allow the overlay manager to show any overlays that may be visible
        OverlayManager.getInstance().showOverlayIfNeeded(view, "ScorePerformance");        
        return view;
    }
        
    @Override
    public void onDestroy() {super.onDestroy();}
    @Override
    public void onPause() {super.onPause();}
    @Override
    public void onResume() {super.onResume();}	
}
