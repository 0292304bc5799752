package com.melnobex.library.fenvivik;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnobex.truthordarepg.R;

import com.utils.utils.AppUtils;

import app.fenvivik.GameProgress;
import app.fenvivik.OverlayManager;
import app.fenvivik.SoundManager;

import app.analytics.tracking.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ScoreboardFragment extends BaseFragment
{
	private TextView leaderText;
	private TextView leaderText2;
	private LinearLayout leaderLayout;
	private Button startNewGameButton;
	private Button continueButton;	
	private TextView roundOverText;
	private TextView roundNumberText;
    private ArrayList<Question> sortedPlayers;
    private ImageView gameOverImage;
    private ListView scoresList;
    private ScoreAdapter scoreAdapter;
    private ImageView drawerIconButton;
    private boolean allowContinuing;
    private boolean gameOver;
    private boolean roundOver;
    
	// Pop up viral marketing dialog when Drawer Icon button is tapped
	private View.OnClickListener drawerClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
	        // Show the Viral Popup activity
	        Intent intent = new Intent(getActivity(), ViralPopup.class);
	        startActivity(intent);					
	        
			ViralPopup.clearPending();
			
			// Record even
			AnalyticsTracker.getInstance().logEvent(screenName, "DrawerIconPressed");
		}
	};
	
	
	private void setContinueListener()
	{
    	continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dialog can either be restarted from tombstone, (allow continuing = true)
				// or can be from completing a round (allow continuing = false)
				if (allowContinuing)
				{
					GameProgress.instance.roundsCompleted = 0;
					
					// Resume the ongoing game
					listener.onResult(8, null);
					
					// Record event
					AnalyticsTracker.getInstance().logEvent(screenName, "ContinueOngoingGame");
				}
				else if (gameOver)
				{
					// Reset progress for the next game
					GameProgress.instance.reset();

					listener.onResult(9, null);					
					
					// Record event
					AnalyticsTracker.getInstance().logEvent(screenName, "GameOver/OKPressed");
				}
				else if (roundOver)
				{
					listener.onResult(7, null);
					
					// Record event
					AnalyticsTracker.getInstance().logEvent(screenName, "RoundOver/OKPressed");					
				}
				else
				{
					// Intermediate state. We came from Paused state. Just go back
					listener.onResult(11, null);					
					// record event
					AnalyticsTracker.getInstance().logEvent(screenName, "BackToCaller/OKPressed");
				}
			}
		});    	
	}	
	
	class ScoreAdapter extends ArrayAdapter<String>
	{
		  Context context; 
		  
		  ScoreAdapter(Context context, ArrayList<String> playerNames)
		  {
		    super(context, R.layout.scoreboard_listitem, playerNames);
		    this.context = context;
		  }
		  
		  @Override
		  public View getView(final int position, View convertView, ViewGroup parent) 
		  {			  
			  RelativeLayout layout = (RelativeLayout)convertView;
			  
			  // Inflate a new row when none can be reused
			  if (layout == null)
			  {
				  LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  layout = (RelativeLayout)inflater.inflate(R.layout.scoreboard_listitem, scoresList, false);
			  }
				    
			  // Lookup field in output view
			  TextView name = (TextView)layout.findViewById(R.id.txtName);
			  TextView score = (TextView)layout.findViewById(R.id.txtScore);
			  ImageView thumbnail = (ImageView)layout.findViewById(R.id.imgThumbnail);
				 
			  // Set data when row is available
			  if (position < sortedPlayers.size())
			  {
				  Question player = sortedPlayers.get(position);
				  name.setText(player.name);
				  score.setText(String.valueOf(player.getScore()));
				  
				  // Highlight the leader if applicable
				  Question leader = GameProgress.instance.findLeader();
				  if (leader != null)
				  {
					  // Highlight player's score if it is the leader's
					  if (player == leader)
					  {
						  score.setBackgroundResource(R.drawable.win_score);
					  }
					  // set transparent background
					  else
					  {
						  score.setBackgroundResource(R.color.transparent);					  
					  }
				  }
				  
				  // set the thumnail
				  Bitmap bmp = player.image;
				  if (bmp != null)
				  {
					  thumbnail.setImageBitmap(bmp);
				  }
				  else
				  {
					  Drawable drawable = getResources().getDrawable(R.drawable.img_default_thumbail);
					  thumbnail.setImageDrawable(drawable);
				  }				  
				  
				  // Disable click for Item list for now
				  layout.setOnClickListener(null); 
			  }	  
			  
		    return layout;
		  }
	}	
	
	public static ScoreboardFragment newInstance(Bundle extras)
	{
		// Create new instance
		ScoreboardFragment fragment = new ScoreboardFragment();
		fragment.setScreenName("Scoreboard");
		
		// Set arguments
		fragment.setArguments(extras);

		// Return the fragment instance			
		return fragment;
	}

	private void maybeShowInterstitial(boolean roundOver, boolean gameOver)
	{
	     // Show the viral popup if one is pending, otherwise let the application handle ads
		if (gameOver)
		{
	        if (ViralPopup.isPending())
	        {
	            // Show the Viral Popup activity
	            Intent intent = new Intent(getActivity(), ViralPopup.class);
	            startActivity(intent);					
	            
				ViralPopup.clearPending();
	        }
	        else
	        {
	        	app.shouldShowAds();
	        }
		}
		else if (roundOver)
		{
        	app.shouldShowAds();
		}
	}
	
	private void sortPlayers()
	{
		// Create list of sorted player model objects
		sortedPlayers = new ArrayList<Question>(QuestionStore.INSTANCE.getQuestions());		
		
		// Sort the players by their score in descending order
		Collections.sort(sortedPlayers, new Comparator<Question>()
		{
		    @Override
		    public int compare(Question player1, Question player2)
		    {
				if (player1.getScore() < player2.getScore())
				{
					return 1;
				}
				else if (player1.getScore() > player2.getScore())
				{
					return -1;
				}
		    	
		    	// Both scores are equal
				return 0;
		    }
		});
	}

	@Override
	public boolean onBackPressed() 
	{
		// Allow base class to handle this event first
		super.onBackPressed();
		
		// Behave as if Continue was pressed
		continueButton.performClick();
		
		// record the event
		AnalyticsTracker.getInstance().logEvent(screenName, "BackPressed");				
		
		// Event was handled here
		return true;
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
        View view = inflater.inflate(R.layout.scoreboard, container, false);
                
        // Create a link to the UI elements
        roundOver = this.getArguments().getBoolean("com.mangobid.library.fenvivik.IS_ROUND_OVER", false);
        gameOver = GameProgress.instance.isGameOver();
        TextView title = (TextView)view.findViewById(R.id.txtScoreboardTitle);
        AppUtils.helper.applyFont(getActivity(), title, R.string.font);
        gameOverImage = (ImageView)view.findViewById(R.id.imgGameOver);
        roundOverText = (TextView)view.findViewById(R.id.txtIsRoundOver);
        
        // Initialize display
        String roundOverMessage = getResources().getString(R.string.txtIsRoundOver);
        roundOverMessage = roundOverMessage.replace("*", String.valueOf(GameProgress.instance.roundsCompleted));
        roundOverText.setText(roundOverMessage);        
        roundOverText.setVisibility(roundOver ? View.VISIBLE : View.GONE);        
        
        // Set the onClick listener
        startNewGameButton = (Button)view.findViewById(R.id.btnStartNewGame);
        setStartNewGameListener();
        startNewGameButton.setVisibility(!roundOver && !gameOver ? View.VISIBLE : View.INVISIBLE);
        
        continueButton = (Button)view.findViewById(R.id.btnContinue);
        setContinueListener();

        // Get dialog type from the arguments of this fragment
        allowContinuing = this.getArguments().getBoolean("com.mangobid.library.fenvivik.ALLOW_CONTINUING_ONGOING_GAME", false);
        
		// Prepare for showing/hiding the Side Drawer
		drawerIconButton = (ImageView)view.findViewById(R.id.btnDrawerIcon);
		drawerIconButton.setOnClickListener(drawerClickListener);        
        
        // Populate the scores list
		ArrayList<String> playerNames = new ArrayList<String>(QuestionStore.INSTANCE.getQuestionNames());
		scoresList = (ListView)view.findViewById(R.id.lstScores);
		scoreAdapter = new ScoreAdapter(getActivity(), playerNames); 
    	scoresList.setAdapter(scoreAdapter); 
    	
    	// Show round number
    	roundNumberText = (TextView)view.findViewById(R.id.txtRoundNumber);
    	String roundText = getResources().getString(R.string.txtRoundNumber);
    	roundText = roundText.replace("*0", String.valueOf(GameProgress.instance.roundsCompleted + 1));
    	roundText = roundText.replace("*1", String.valueOf(GameProgress.instance.getRoundsPerGame(QuestionStore.INSTANCE.size())));
    	roundNumberText.setText(roundText);
    	
		// Create list of sorted player model objects
    	sortPlayers();
    		
		// Show the current leader for the game
		leaderText = (TextView)view.findViewById(R.id.txtLeader);
		leaderText2 = (TextView)view.findViewById(R.id.txtLeader2);
		leaderText2.setVisibility(View.VISIBLE);
		leaderLayout = (LinearLayout)view.findViewById(R.id.leaderLayout);
		String message;

		Question leader = GameProgress.instance.findLeader();
		if (leader != null)
		{
			// Choose background depending on the leader
			if (leader.gender == Question.TYPE_TRUTH)
			{
				leaderLayout.setBackgroundResource(R.drawable.win_boy);				
			}
			else
			{
				leaderLayout.setBackgroundResource(R.drawable.win_girl);				
			}			
		}
		// For a tie, use the default design which is female
		else
		{
			leaderLayout.setBackgroundResource(R.drawable.win_girl);			
		}
		
		if (!gameOver)
		{
			// Show state of game as it is being played
			if (leader != null)
			{
				message = getResources().getString(R.string.txtLeaderLeading);
				leaderText.setText(leader.name);
				leaderText2.setText(message);
			}
			else
			{
				leaderText.setText(getResources().getString(R.string.txtLeaderTied));
				leaderText2.setVisibility(View.GONE);
				
			}
		}
		else
		{
			// Show state of game as it completed
			if (leader != null)
			{
				message = getResources().getString(R.string.txtLeaderWon);
				leaderText.setText(leader.name);
				leaderText2.setText(message);
				
				// Play Applause
				SoundManager.instance.playSound(SoundManager.instance.applauseSoundId);
				
				// Increment the number of times this player won,
				// then insert it into the won dialogue
				leader.gamesWon++;
				String dialog;
				if (leader.gamesWon == 1)
				{
					// For the first win
					dialog = getResources().getString(R.string.txtWonPass1);
			    	dialog = dialog.replace("*", leader.name);
				}
				else
				{
					// For more than one win
					dialog = getResources().getString(R.string.txtWonPass2);
			    	dialog = dialog.replace("*0", leader.name);
			    	dialog = dialog.replace("*1", String.valueOf(leader.gamesWon));
				}				
			}
			else
			{
				// Play tie applause
				SoundManager.instance.playSound(SoundManager.instance.smallApplauseSoundId);
				
				// Set game over graphic to Tie Over version
				gameOverImage.setImageResource(R.drawable.tie_hart);

				// Set state of game
				leaderText.setText(getResources().getString(R.string.txtLeaderTiedOver));
				leaderText.setBackgroundResource(R.drawable.scoreboard);
			}		

			// Add to tally of games completed
			GameProgress.instance.gamesCompleted++;

			// Show winning state
			gameOverImage.setVisibility(View.VISIBLE);
			title.setVisibility(View.GONE);
			
			RelativeLayout layRound = (RelativeLayout)view.findViewById(R.id.layRound);
			layRound.setVisibility(View.GONE);
			
			// Add game completed reward
			RewardNotifier.getInstance().showReward(getActivity(), "reward_game_completed", R.string.msgRewardFirstGameCompleted);

			// Record event
			AnalyticsTracker.getInstance().logEventValue(screenName, "GameCompleted", 1);
		}
		
		// Allow the overlay manager to show any overlays that may be visible
		if (!OverlayManager.getInstance().showOverlayIfNeeded(view, "Scoreboard"))
		{
			maybeShowInterstitial(roundOver, gameOver);
		}
				
        return view;
    }
    
    private void setStartNewGameListener() 
    {
    	// Attach onClick listener
    	startNewGameButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Dialog can either be restarted from tombstone, (allow continuing = true)
				// or can be from completing a round (allow continuing = false)
				if (allowContinuing)
				{
					// Drop the ongoing game
					GameProgress.instance.resetRounds();
					
					listener.onResult(10, null);
					
					// Record event
					AnalyticsTracker.getInstance().logEvent(screenName, "DontResumeOngoingGame");
				}
				else
				{
					listener.onResult(12, null);
					
					// Record event
					AnalyticsTracker.getInstance().logEvent(screenName, "ExitToMain");					
				}
			}
		});	
	}
    
    @Override
	public void onDestroy() {super.onDestroy();}
    @Override
    public void onPause() {super.onPause();}
    @Override
    public void onResume() {super.onResume();}
    @Override
	public void onStart() {super.onStart();}
    @Override
    public void onStop() {super.onStop();}
}
