/*
 * Builds the screen where a custom truth or dare challenge is written or edited, then saves it,
 * deletes it, previews it or shares it. onCreate reads the challenge id from saved state or the
 * "id" extra, loads the challenge through the subclass hook, and builds a sectioned settings list
 * whose rows keep the current choices as display strings. Picker dialogs, selected by the dialog
 * ids stored in the rows, change those strings and refresh the list. Saving maps each string back
 * to its stored integer through the parallel label and value arrays, writes through app.database
 * and reports the outcome through the activity result code.
 */
package com.melnobex.library.fenvivik;

import app.analytics.tracking.AnalyticsTracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnobex.truthordarepg.R;

import java.util.Date;

/**
 * Allows entry of a new challenge or editing of an existing one.
 * When editing a challenge, its id must be supplied as the "id" intent extra.
 */
public abstract class EditChallenge extends BaseActivity
{
	/**
	 * Display labels for the active setting: index 0 means active and index 1 means inactive, both
	 * when reading a challenge and when saving one.
	 */
	protected String[] activeLabels;
	protected String[] genderLabels;
	protected String[] minPeopleLabels;
	protected String[] orientationLabels;
	/**
	 * Code strings that get inserted into the text, grouped into runs of codesPerPerson entries
	 * per person and indexed in parallel with codeValues.
	 */
	protected String[] personCodes;
	/**
	 * The int arrays run parallel to the matching label arrays, so the same index maps a shown
	 * label to the stored integer.
	 */
	protected int[] minPeopleValues;
	protected int[] genderValues;
	protected int[] orientationValues;
	protected EditText challengeText;
	/**
	 * -1 marks a new challenge and any other value marks an edit; the save, resume and restore
	 * paths all branch on it.
	 */
	protected long challengeId;
	/**
	 * Stays null for a new challenge and is filled by loadChallenge only when challengeId is not
	 * -1.
	 */
	protected Challenge challenge;
	public TextView titleView;
	protected ListView settingsList;

	protected String[] settingsHeaders;
	protected String[] sectionOneItems;
	protected String[] sectionTwoItems;
	protected String[] sectionThreeItems;
	protected String[] sectionFourItems;
	/**
	 * Labels for the code rows in the add-code dialog, indexed like personCodes.
	 */
	protected String[] codeValues;

	/**
	 * How many consecutive codeValues and personCodes entries belong to one person; it also sets
	 * the size of codeItems.
	 */
	protected int codesPerPerson;
	protected String[] addCodeHeaders;
	protected String[] addCodePersons;

	/**
	 * Background drawn behind the players view in every settings row; the gender dialog changes it
	 * and getView draws it before any gender-specific override.
	 */
	private int genderIcon = R.drawable.ic_bs;
	private Row[] sectionOneRows;
	private ChoiceItem activeSetting;
	private ChoiceItem genderSetting;
	private ChoiceItem minPeopleSetting;
	private ChoiceItem orientationSetting;
	private Row[] sectionTwoRows;
	private DirtinessItem dirtinessSetting;
	private Row[] sectionThreeRows;
	private Row[] sectionFourRows;
	private SectionAdapter settingsAdapter;
	private DirtinessDialog dirtinessPicker;
	private ListView codesList;
	private PersonItem[] personItems;
	/**
	 * One row per code; these objects are reused and rewritten whenever a different person is
	 * picked.
	 */
	private Row[] codeItems;
	private SectionAdapter codesAdapter;
	/**
	 * Kept in a field so a code click can dismiss the dialog after inserting text.
	 */
	private Dialog codeDialog;
	
	abstract protected int getTitleRes();
	abstract protected int getHintRes();
	abstract protected int getDeleteMessageRes();
	abstract protected boolean isTruth();
	abstract protected Challenge createChallenge();
	abstract protected Challenge loadChallenge();
	
	/**
	 * Chooses between the new and edit paths by challengeId. A new challenge always finishes the
	 * activity, while an edit finishes only when saveEdits allows it.
	 */
	private View.OnClickListener saveListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (challengeId == -1)
			{
				saveNewChallenge();
				finish();
			}
			else
				if (saveEdits())
					finish();
		}	
	};
	
	/**
	 * Opens the preview screen with the current unsaved text, gender value, dirtiness and truth
	 * flag, packed into a Bundle under a single extra.
	 */
	private View.OnClickListener previewListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{				
			// Preview needs at least two entries in QuestionStore, so with fewer it only shows a
			// toast.
			if (QuestionStore.INSTANCE.size() < 2)
			{
				app.showToast(EditChallenge.this, getResources()
						.getString(R.string.toastAtLeast2Names), Toast.LENGTH_LONG).show();
				return;
			}

			Bundle b = new Bundle();
			b.putString("com.mangobid.library.fenvivik.PREVIEW_DESC", challengeText.getText().toString().trim());
			b.putInt("com.mangobid.library.fenvivik.PREVIEW_GENDER", genderValues[genderSetting.selectedIndex()]);
			b.putInt("com.melnobex.library.fenvivik.DIRTINESS", dirtinessSetting.rating);
			b.putBoolean("com.melnobex.library.fenvivik.IS_TRUTH", isTruth());
			Intent i = new Intent(EditChallenge.this, ActivityPreviewChallenge.class);
			i.putExtra("com.mangobid.library.fenvivik.BUNDLE", b);
			startActivity(i);
		}	
	};
	
	private View.OnClickListener shareListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String text = challengeText.getText().toString().trim();
			String appName  = getString(R.string.app_name);

			String[] emails = new String[1];
			emails[0] = getString(R.string.emailTo);

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_EMAIL, emails);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT,
					getResources().getString(R.string.shareAppSubject).replace("*", appName));

			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			sendIntent.setType("text/plain");
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			startActivity(Intent.createChooser(sendIntent, getString(R.string.chooserTitle)));
		}	
	};
	
	private View.OnClickListener deleteListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{				
			// Dialog id 4 is the delete confirmation built in onCreateDialog.
			showDialog(4);
		}	
	};
	
	private View.OnClickListener addCodeListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{				
			// Dialog id 5 is the add-code picker built in onCreateDialog.
			showDialog(5);
		}	
	};
	 
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editchallenge);
		
		app = (FenviVikApplication)getApplication();
		challenge = null;
		challengeId = -1;
		// A saved id wins over the intent extra, so after recreation the same challenge is loaded
		// again.
		if ( (savedInstanceState!=null) && (savedInstanceState.containsKey("LOADED_CHALLENGE_ID")) )
			challengeId = savedInstanceState.getLong("LOADED_CHALLENGE_ID");
		else
			challengeId = this.getIntent().getLongExtra("id", -1);
		
		// The challenge has to be loaded before fillFields runs at the end of onCreate.
		if (challengeId != -1)
			challenge = this.loadChallenge();
		
		challengeText = (EditText)findViewById(R.id.editTxtChallenge);
		settingsList = (ListView)findViewById(R.id.lstSettings);
		settingsList.setOnItemClickListener(this::onSettingClick);
		titleView = (TextView)findViewById(R.id.topBlack);
		
		activeLabels = getResources().getStringArray(R.array.isActive);
		genderLabels = getResources().getStringArray(R.array.gender);
		minPeopleLabels = getResources().getStringArray(R.array.minPeople);
		orientationLabels = getResources().getStringArray(R.array.orientationUserValues);
		personCodes = getResources().getStringArray(R.array.personCodes);

		minPeopleValues = getResources().getIntArray(R.array.minPeopleValues);
		genderValues = getResources().getIntArray(R.array.genderValues);
		orientationValues = getResources().getIntArray(R.array.orientationValues);
				
		settingsHeaders = getResources().getStringArray(R.array.editChallengeSettingsHeaders);
		sectionOneItems = getResources().getStringArray(R.array.editChallengeSection1);
		sectionTwoItems = getResources().getStringArray(R.array.editChallengeSection2);
		sectionThreeItems = getResources().getStringArray(R.array.editChallengeSection3);
		sectionFourItems = getResources().getStringArray(R.array.editChallengeSection4);
		codeValues = getResources().getStringArray(R.array.codesItems);
		addCodeHeaders = getResources().getStringArray(R.array.addCodeCodesHeaders);
		addCodePersons = getResources().getStringArray(R.array.addCodePersonsItems);
		codesPerPerson = getResources().getInteger(R.integer.numCodesPerPerson);
		
		titleView.setText(this.getTitleRes());
		this.challengeText.setHint(this.getHintRes());
		
		// The listeners array has two entries, so the section one resource array may hold at most
		// two items; a third would index past the array.
		sectionOneRows = new ButtonItem[sectionOneItems.length];
		View.OnClickListener[] listeners = new View.OnClickListener[] {previewListener, addCodeListener};
		for (int i = 0; i < sectionOneItems.length; i ++)
			sectionOneRows[i] = new ButtonItem(sectionOneItems[i], listeners[i]);
		
		// The third ChoiceItem argument is the dialog id that onSettingClick passes to showDialog.
		// Orientation uses 6 because 3, 4 and 5 are taken by dirtiness, delete and the code
		// picker.
		activeSetting = new ChoiceItem(sectionTwoItems[0], activeLabels[0], 0, activeLabels);
		genderSetting = new ChoiceItem(sectionTwoItems[1], genderLabels[0], 1, genderLabels);
		minPeopleSetting = new ChoiceItem(sectionTwoItems[2], minPeopleLabels[0], 2, minPeopleLabels);
		orientationSetting = new ChoiceItem(sectionTwoItems[3], orientationLabels[0], 6, orientationLabels);
		dirtinessSetting = new DirtinessItem(sectionTwoItems[4], 3);
		// Dirtiness starts at 1, the minimum the dirtiness callback reports.
		dirtinessSetting.rating = 1; 
		sectionTwoRows = new Row[] {activeSetting, genderSetting, minPeopleSetting, orientationSetting, dirtinessSetting};
		
		// Section three pairs share with delete in order, and section four has only the save
		// listener, so the resource arrays must not be longer than these listener arrays.
		listeners = new View.OnClickListener[] {shareListener, deleteListener};
		sectionThreeRows = new ButtonItem[sectionThreeItems.length];
		for (int i = 0; i < sectionThreeItems.length; i ++)
			sectionThreeRows[i] = new ButtonItem(sectionThreeItems[i], listeners[i]);
		
		listeners = new View.OnClickListener[] {saveListener};
		sectionFourRows = new ButtonItem[sectionFourItems.length];
		for (int i = 0; i < sectionFourItems.length; i ++)
			sectionFourRows[i] = new ButtonItem(sectionFourItems[i], listeners[i]);
	
		//create sections adapter and add the settings sections to it
		settingsAdapter = new SectionAdapter(settingsList, settingsHeaders, R.drawable.blackwhitegradient);
		// The last SettingsAdapter argument is the mode that getView uses to pick which icons and
		// widgets each section shows: 0 actions, 1 settings, 2 share and delete, 3 save.
		settingsAdapter.addSection(settingsHeaders[0], new SettingsAdapter(this, sectionOneRows, sectionOneItems, 0));	
		settingsAdapter.addSection(settingsHeaders[1], new SettingsAdapter(this, sectionTwoRows, sectionTwoItems, 1));
		settingsAdapter.addSection(settingsHeaders[2], new SettingsAdapter(this, sectionThreeRows, sectionThreeItems, 2));
		settingsAdapter.addSection(settingsHeaders[3], new SettingsAdapter(this, sectionFourRows, sectionFourItems, 3));
		settingsList.setAdapter(settingsAdapter);
		
		//create the rows for the add code dialog
		personItems = new PersonItem[addCodePersons.length];
		for (int i = 0; i < addCodePersons.length; i ++) //initialize the person rows
			personItems[i] = new PersonItem(addCodePersons[i], i);
		
		// The code rows start with person 0's codes, which are the first codesPerPerson entries of
		// codeValues and personCodes.
		codeItems = new Row[codesPerPerson];
		for (int i = 0; i < codesPerPerson; i ++) //initialize the code rows with the first person's codes
			codeItems[i] = new Row(codeValues[i], personCodes[i]);
		
		codesAdapter = new SectionAdapter(codesList, addCodeHeaders, R.drawable.black_white_gradient);
		codesAdapter.addSection(addCodeHeaders[0], new CodeItemAdapter(this, personItems, addCodePersons));	
		// The string array passed here is only sized to give the adapter codesPerPerson positions;
		// getView reads text from codeItems.
		codesAdapter.addSection(addCodeHeaders[1], new CodeItemAdapter(this, codeItems, new String[codesPerPerson]));
		
		// Fields are filled last because they write into the setting rows created above.
		if (challengeId != -1)
			this.fillFields();
	}
	
	/**
	 * Turns the loaded challenge's stored values back into labels. indexOf falls back to index 0
	 * for an unknown value, so an unmatched gender, for example, shows genderLabels[0].
	 */
	private void fillFields()
	{
		challengeText.setText(challenge.description);
		// Places the cursor at the end of the loaded text.
		challengeText.setSelection(challenge.description.length());

		activeSetting.value = activeLabels[(challenge.isActive ? 0 : 1)];
		genderSetting.value = genderLabels[indexOf(genderValues, challenge.gender)];
		minPeopleSetting.value = minPeopleLabels[indexOf(minPeopleValues, challenge.minPeople)];
		orientationSetting.value = orientationLabels[indexOf(orientationValues, challenge.orientation)];
		dirtinessSetting.rating = challenge.dirtiness;
	}	
	
	/**
	 * Builds a challenge from the current widgets through the subclass factory and inserts it. The
	 * result is RESULT_CANCELED when the description is empty or the insert fails, and
	 * RESULT_FIRST_USER when the insert succeeds.
	 */
	private void saveNewChallenge()
	{
		Challenge c = this.createChallenge();

		c.description = challengeText.getText().toString().trim();
		c.dirtiness = dirtinessSetting.rating;
		c.minPeople = minPeopleValues[minPeopleSetting.selectedIndex()];
		c.orientation = orientationValues[orientationSetting.selectedIndex()];
		c.gender = genderValues[genderSetting.selectedIndex()];
		// Index 0 of the active labels means active, matching fillFields.
		c.isActive = activeSetting.selectedIndex() == 0;
		c.isCustom = true;
		// The new id is one past the last id the database reports for this kind of challenge.
		c.challengeId = app.database.getMaxChallengeId(c) + 1;
		
		//nothing to save without a description
		if (c.description.length()==0)
		{
			// An empty or whitespace-only description saves nothing, and the caller still finishes
			// the activity.
			setResult(RESULT_CANCELED, new Intent());
			return;
		}
		
		if (app.database.insertChallenge(c))
		{
			setResult(RESULT_FIRST_USER, new Intent());
			AnalyticsTracker.getInstance().trackEvent(this, "ChallengeAdded");
		}
		else
		{
			setResult(RESULT_CANCELED, new Intent());
			// A failed insert is reported through EmailError, and the result stays canceled.
			EmailError.reportError(new Exception("Unable to create challenge"), this);
		}
			
	}
	
	//returns true when the activity may be finished
	private boolean saveEdits()
	{
		String desc = challengeText.getText().toString().trim();
		int dirty = this.dirtinessSetting.rating;
		boolean active = this.activeSetting.selectedIndex() == 0;

		int minPeople = this.minPeopleValues[minPeopleSetting.selectedIndex()];
		int orientation = orientationValues[orientationSetting.selectedIndex()];
		int gender = genderValues[genderSetting.selectedIndex()];
		
		//nothing to save without a description
		if (desc.length() == 0)
		{
			setResult(RESULT_CANCELED, new Intent());
			// An empty description discards the edit rather than blanking the stored challenge.
			return true;
		}
		
		//if edit didn't change anything, return completed
		if ( (challenge.description.equals(desc)) && 
			 (challenge.dirtiness == dirty) &&  
			 (challenge.isActive == active) &&
			 (challenge.minPeople == minPeople) && 
			 (challenge.gender == gender) &&
			 (challenge.orientation == orientation) )
		{
			// An unchanged edit is reported as canceled so the caller does not treat it as an
			// update.
			setResult(RESULT_CANCELED, new Intent());
			return true;
		}
		
		// The refusal applies only to non-custom challenges that carry a parseId; non-custom ones
		// with an empty parseId are saved.
		if (!challenge.isCustom && challenge.parseId.length() > 0)
		{
			app.showToastResource(this, R.string.errorUnableToSave, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		challenge.description = desc;
		challenge.dirtiness = dirty;
		challenge.minPeople = minPeople;
		challenge.orientation = orientation;
		challenge.gender = gender;
		challenge.isActive = active;
		// lastUsed is reset to the epoch, Date(0), whenever an edit is saved.
		challenge.lastUsed = new Date(0);
		challenge.lastModified = new Date();
		
		if (app.database.saveChallenge(this.challenge))
		{
			// The result code tells the caller what was saved: RESULT_FIRST_USER+1 for a custom
			// challenge and +2 for a built-in one. Deletion uses +3 and a new challenge uses
			// RESULT_FIRST_USER.
			setResult(challenge.isCustom ? RESULT_FIRST_USER+1 : RESULT_FIRST_USER+2, new Intent());
			AnalyticsTracker.getInstance().trackEvent(this, "ChallengeUpdated");
		}
		else
		{
			setResult(RESULT_CANCELED, new Intent());
			EmailError.reportError(new Exception("Unable to update challenge"), this);
		}
		return true;
	}
	
	/**
	 * Maps a dirtiness rating to one of three names: at most 3 gives the first, above 3 up to 5
	 * the second, above 5 the third. For example 4 gives labels[1]. A NaN rating fails every
	 * comparison and reaches the final return of labels[0].
	 */
	public static String dirtinessLabel(float rating, Resources res)
	{
		String[] labels = res.getStringArray(R.array.dirtinessLevelsNames);
		
		if (rating <= 3)
			return labels[0];
		if ( (rating > 3) && (rating <= 5) )
			return labels[1];
		if ( rating > 5)
			return labels[2];
		
		return labels[0];
	}
	
	/**
	 * Linear search that returns the first matching position. It returns 0 when nothing matches,
	 * so a missing value looks like the first option.
	 */
	private int indexOf(int[] arr, int what)
	{
		for (int i = 0; i < arr.length; i ++)
			if (what == arr[i])
				return i;
		return 0;
	}
	
	/**
	 * Row whose click runs a listener; onSettingClick calls that listener with a null View, which
	 * the listeners in this class ignore.
	 */
	private class ButtonItem extends Row
	{
		public View.OnClickListener clickListener;

		public ButtonItem(String key, View.OnClickListener listener)
		{
			super(key, "");
			clickListener = listener;
		}
	}
	
	/**
	 * Base list row that holds a key and a value string. The view fields are reassigned on every
	 * getView, so they point at the views last bound to this row.
	 */
	private class Row
	{
		String key;
		String value;
		TextView keyView;
		TextView valueView;
		RatingBar ratingBar;
		ImageView[] ratingIcons;
		LinearLayout ratingContainer;
		ImageView selectIcon;
		ImageView shareIcon;
		ImageView saveIcon;
		TextView playersView;
		MGSwitch toggleSwitch;
		
		public Row(String k, String v)
		{
			key = k;
			value = v;
		}
	}
	
	/**
	 * The rating is a plain int that the dirtiness callback keeps between 1 and 6; dialogId
	 * selects the dirtiness picker.
	 */
	private class DirtinessItem extends Row
	{
		public int rating;
		public int dialogId;
		
		public DirtinessItem(String key, int id)
		{
			super(key, "");
			dialogId = id;
		}
	}
	
	private class ChoiceItem extends Row
	{
		public int dialogId;
		public String[] options;
		
		public ChoiceItem(String key, String value, int id, String[] opts)
		{
			super(key, value);
			dialogId = id;
			options = opts;
		}
		
		/**
		 * Recovers the chosen index by comparing the value string with each option. It returns 0
		 * when nothing matches, so duplicate labels resolve to the first one.
		 */
		public int selectedIndex()
		{
			for (int i = 0; i < options.length; i ++)
				if (value.equals(options[i]))
					return i;
			return 0;
		}		
	}
	
    /**
     * Binds one settings section. mode identifies the section, and each row's visible widgets are
     * chosen from mode and position.
     */
    private class SettingsAdapter extends ArrayAdapter<String>
    {
      Activity activity;
      Row[] items;
      int mode;
     
      SettingsAdapter (Activity activity, Row[] items, String[] strings, int mode)
      {
    	  super(activity, R.layout.main_listitem, strings);
          this.activity = activity;
          this.items = items;
          this.mode = mode;
      }
     
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        View view = convertView;
        if (view == null)
        {
          LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          view = inflater.inflate(R.layout.editchallenge_listitem, parent, false);
        }

        // Rows are looked up by position and their view references are rebound each time, so a
        // recycled view always belongs to the row that draws it last.
        Row row = items[position];
        row.keyView = (TextView)view.findViewById(R.id.txtKey);
        row.keyView.setText(row.key);
        
          row.valueView = (TextView)view.findViewById(R.id.txtValue);
          row.ratingBar = (RatingBar)view.findViewById(R.id.dirtiness);
          row.ratingContainer = (LinearLayout)view.findViewById(R.id.rating_container);
          row.selectIcon = (ImageView)view.findViewById(R.id.viw_challange_select);
          row.shareIcon = (ImageView)view.findViewById(R.id.share);
          row.saveIcon = (ImageView)view.findViewById(R.id.save);
          row.playersView = (TextView)view.findViewById(R.id.numberOfPlayersNeeded);
          row.playersView.setBackgroundResource(genderIcon);
          
          // Only the first two action rows in section zero show the select icon.
          if (mode == 0 && (position == 0 || position == 1)) {
        	  row.selectIcon.setVisibility(View.VISIBLE);
          }else{
        	  row.selectIcon.setVisibility(View.GONE);
          }

          // Only mode 1, position 0 (the active setting) shows the on/off switch; every other row
          // hides it and is not clickable.
          if (mode != 1 || position != 0)
          {
	        view.setClickable(false);
	        row.toggleSwitch = (MGSwitch)view.findViewById(R.id.switchToggle);
	        row.toggleSwitch.setVisibility(View.GONE);
          }
          else
          {
        	  view.setClickable(true);
				row.toggleSwitch = (MGSwitch)view.findViewById(R.id.switchToggle);
				row.toggleSwitch.setTextLeft("");
				row.toggleSwitch.setTextRight("");
				// The switch state comes from the row's label. A case-insensitive match with
				// activeLabels[0] means checked.
				if(activeLabels[0].equalsIgnoreCase(row.value))
				{
					row.toggleSwitch.setChecked(true);
					row.toggleSwitch.setDrawableSwitch(getResources().getDrawable(R.drawable.yes));
				}
				else
				{
					row.toggleSwitch.setChecked(false);
					row.toggleSwitch.setDrawableSwitch(getResources().getDrawable(R.drawable.no));
				}
				
				row.toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						if(isChecked)
						{
							// Changing the switch writes the label straight into activeSetting,
							// which is the same row object, so saving sees the new state.
							activeSetting.value = activeLabels[0];
							row.toggleSwitch.setDrawableSwitch(getResources().getDrawable(R.drawable.yes));
						}
						else
						{
							activeSetting.value = activeLabels[1];
							row.toggleSwitch.setDrawableSwitch(getResources().getDrawable(R.drawable.no));
						}
					}   
				});
				
				row.toggleSwitch.setVisibility(View.VISIBLE);
          }
          
          // The gender row shows its label over a gender-specific background, picked by comparing
          // the value with labels 0, 2 and 1; when none match, the genderIcon background set above
          // stays.
          if(mode == 1 && (position ==1))
          {
        	  if(genderLabels[0].equalsIgnoreCase(row.value))
        	  {
        		  row.playersView.setBackgroundResource(R.drawable.ic_bs);
        	  }
        	  else if(genderLabels[2].equalsIgnoreCase(row.value))
        	  {
        		  row.playersView.setBackgroundResource(R.drawable.ic_fo);
        	  }
        	  else if(genderLabels[1].equalsIgnoreCase(row.value))
        	  {
        		  row.playersView.setBackgroundResource(R.drawable.ic_mo);
        	  }
        	  
        	  row.playersView.setText(row.value);
        	  row.playersView.setVisibility(View.VISIBLE);
          }else{
        	  row.playersView.setVisibility(View.GONE);
          }
          
          // The value box shows for the min-people row in section one and for position 3 in every
          // section.
          if((mode == 1 && (position ==2)) || position ==3)
          {
        	  row.valueView.setBackgroundResource(R.drawable.players_number);
        	  row.valueView.setVisibility(View.VISIBLE);
          }else{
        	  row.valueView.setVisibility(View.GONE);
          }
          
          if (!(row instanceof DirtinessItem))
          {
        	  row.valueView.setText(row.value);
              row.ratingBar.setVisibility(View.GONE);
              row.ratingContainer.setVisibility(View.GONE);
          }
          else
          {
        	  DirtinessItem dirty = (DirtinessItem)row;
        	  row.ratingBar.setRating(dirty.rating);
        	  // Icons up to rating-1 are coloured and the rest transparent. For example a rating
        	  // of 3 colours icons 0 to 2 and clears 3 to 5.
        	  int rating = dirty.rating - 1;
        	  row.ratingIcons = new ImageView[6];
        	  int[] values = { R.drawable.sc_blue, R.drawable.sc_reb, R.drawable.sc_green,
        			  R.drawable.sc_yellow, R.drawable.sc_orange, R.drawable.sc_red };
        	  row.ratingIcons[0] = (ImageView)view.findViewById(R.id.rating_0);
        	  row.ratingIcons[1] = (ImageView)view.findViewById(R.id.rating_1);
        	  row.ratingIcons[2] = (ImageView)view.findViewById(R.id.rating_2);
        	  row.ratingIcons[3] = (ImageView)view.findViewById(R.id.rating_3);
        	  row.ratingIcons[4] = (ImageView)view.findViewById(R.id.rating_4);
        	  row.ratingIcons[5] = (ImageView)view.findViewById(R.id.rating_5);
        	  for(int i=0;i<=5;i++)
        	  {
        		  if(i<=rating)
        		  {
        			  row.ratingIcons[i].setImageResource(values[i]);
        		  }else{
        			  row.ratingIcons[i].setImageResource(R.color.transparent);
        		  }
        	  }
        	  row.ratingContainer.setVisibility(View.VISIBLE);
        	  row.selectIcon.setVisibility(View.GONE);
          }
          
          if (mode == 2)
        	  row.shareIcon.setVisibility(View.VISIBLE);
          else
        	  row.shareIcon.setVisibility(View.GONE);
          
          if (mode == 3)
        	  row.saveIcon.setVisibility(View.VISIBLE);
          else
        	  row.saveIcon.setVisibility(View.GONE);
          
    	  // The tag is the row itself, which onSettingClick reads to decide what a click does.
    	  view.setTag(row);
    	  return view;
      }
    }
    
    /**
     * Dispatches a settings click by row type: buttons run their listener, and choice and
     * dirtiness rows open the dialog with the id they hold.
     */
    public void onSettingClick(AdapterView<?> a, View v, int position, long id)
    {
    	Row row = (Row)v.getTag();
    	if (row instanceof ButtonItem)
    		((ButtonItem)row).clickListener.onClick(null);
    	else
		if (row instanceof ChoiceItem)
    		showDialog(((ChoiceItem)row).dialogId);
    	else
    	if (row instanceof DirtinessItem)
    		showDialog(((DirtinessItem)row).dialogId);
    }
    
	@Override
	public Dialog onCreateDialog(int id)
	{
		// With managed dialogs, each id is built here once and then reused. Per-showing refresh
		// happens in onPrepareDialog.
		AlertDialog.Builder builder;
		
		switch (id)
		{
			case 0:  //active
				builder = new AlertDialog.Builder(this);
				builder.setTitle(sectionTwoItems[0]);
				builder.setCancelable(true);
				builder.setSingleChoiceItems(activeLabels, activeSetting.selectedIndex(), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						// The chosen index maps straight to a label, and notifyDataSetChanged
						// redraws the list so the switch and text reflect it.
						activeSetting.value = activeLabels[which];
						settingsAdapter.notifyDataSetChanged();
					}
				});
				return builder.create();
		
			case 1:  //gender
				builder = new AlertDialog.Builder(this);
				builder.setTitle(sectionTwoItems[1]);
				builder.setCancelable(true);
				builder.setSingleChoiceItems(genderLabels, genderSetting.selectedIndex(), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						genderSetting.value = genderLabels[which];
						// Gender index 0, 1 and anything else choose the ic_bs, ic_mo and ic_fo
						// backgrounds, in the order that getView matches labels.
						if (which == 0) {
							 genderIcon = R.drawable.ic_bs;
						}else if (which == 1) {
							genderIcon = R.drawable.ic_mo;
						}else{
							genderIcon = R.drawable.ic_fo;
						}
						settingsAdapter.notifyDataSetChanged();
					}
				});
				return builder.create();
				
			case 2: //min people
				builder = new AlertDialog.Builder(this);
				builder.setTitle(sectionTwoItems[2]);
				builder.setCancelable(true);
				builder.setSingleChoiceItems(minPeopleLabels, minPeopleSetting.selectedIndex(), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						minPeopleSetting.value = minPeopleLabels[which];
						settingsAdapter.notifyDataSetChanged();
					}
				});
				return builder.create();
				
			case 3: //dirtiness
				// The picker is kept in a field so onPrepareDialog can refresh it; it reads and
				// writes the rating through dirtinessCallback.
				dirtinessPicker = new DirtinessDialog(EditChallenge.this, getResources(), dirtinessCallback, sectionTwoItems[4]);
				return dirtinessPicker.createDialog();
				
			case 4: // delete
				builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.dlgConfirmDeleteTitle));
				builder.setCancelable(true);
				builder.setMessage(this.getDeleteMessageRes());
				builder.setPositiveButton(R.string.dlgConfirmDeleteOK, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						int result;
						// A successful delete returns RESULT_FIRST_USER+3. Either way the activity
						// finishes, with a failure reported through EmailError.
						if (app.database.deleteChallenge(challenge))
							result = RESULT_FIRST_USER+3;
						else
						{
							result = RESULT_CANCELED;
							EmailError.reportError(new Exception("Unable to remove challenge"), EditChallenge.this);
						}
						setResult(result, new Intent());
						finish();
					}
				});
				
				builder.setNegativeButton(R.string.dlgConfirmDeleteCancel, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) { /* nothing */ }
				});
					
				return builder.create();
				
			case 5:  //a code property list
				codeDialog = new Dialog(this);
				codeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //remove title bar altogether
				codeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //make background transparent
				codeDialog.setContentView(R.layout.addpersoncode);
				codeDialog.setTitle(getResources().getString(R.string.addPersonCode));
				codeDialog.setCancelable(true);
				codesList = (ListView)codeDialog.findViewById(R.id.lstCodes);
				codesList.setAdapter(codesAdapter);
				codesList.setOnItemClickListener(codeClickListener);
				// The list tag holds the selected person's index. It is reset to 0 here and
				// updated when a person is clicked.
				codesList.setTag(0);  //the first person is selected by default
				ImageView btn_cancel = (ImageView) codeDialog.findViewById(R.id.dialog_exit);
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						codeDialog.dismiss();
					}
				});
				ImageButton addCodeHelp = (ImageButton) codeDialog.findViewById(R.id.addCodeHelp);
				addCodeHelp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The help button opens the URI from resources in whatever app handles
						// ACTION_VIEW.
						Uri uri = Uri.parse(getResources().getString(R.string.uriAddCodeHelp));
						Intent intent = new Intent (Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
				return codeDialog;
				
			case 6:  //orientation
				builder = new AlertDialog.Builder(this);
				builder.setTitle(sectionTwoItems[3]);
				builder.setCancelable(true);
				builder.setSingleChoiceItems(orientationLabels, orientationSetting.selectedIndex(), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						orientationSetting.value = orientationLabels[which];
						settingsAdapter.notifyDataSetChanged();
					}
				});
				return builder.create();
				
			default:
				return null;
		}
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog)
	{
		// The dirtiness picker is refreshed before each showing because the cached dialog would
		// otherwise show the rating it was built with.
		if (id == 3)
			dirtinessPicker.refreshView();
	}
	
	/**
	 * Gives the dirtiness picker a fixed 1 to 6 range over six stars. setRating redraws the list
	 * so the colour icons update.
	 */
	private DirtinessDialog.DirtinessHost dirtinessCallback = new DirtinessDialog.DirtinessHost()
	{
		@Override public int getRating() { return dirtinessSetting.rating; }
		@Override public int getMaxRating() { return 6; }
		@Override public int getStarCount() { return 6; }
		@Override public void setRating(int rating) { dirtinessSetting.rating = rating; settingsAdapter.notifyDataSetChanged(); }
		@Override public void raiseMaxRating() { }
		@Override public int getMinRating() { return 1; }
	};
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Menu item id 1 is the cancel entry handled in onOptionsItemSelected.
		menu.add(0,1,0, getResources().getString(R.string.menuCancel)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		// Cancel leaves without saving and returns RESULT_CANCELED.
		if (item.getItemId() == 1) 
		{
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
		return true;
	}
	
    @Override
    public void onResume()
    {
        super.onResume();
        // The screen is tracked under an "/Add" or "/Edit" suffix depending on whether a challenge
        // id was given.
        if (challengeId == -1) {
            AnalyticsTracker.getInstance().trackScreen(getLocalClassName() + "/Add");
        } else {
            AnalyticsTracker.getInstance().trackScreen(getLocalClassName() + "/Edit");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	// Stores the id that onCreate reads back after recreation.
    	outState.putLong("LOADED_CHALLENGE_ID", challengeId);
    	super.onSaveInstanceState(outState);
    }
    
    private AdapterView.OnItemClickListener codeClickListener = new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> a, View view, int position, long id)
		{
			Object tag = view.getTag();

			// The tag type tells the two sections apart: person rows are tagged with the row
			// object, and code rows with the code string.
			if (tag instanceof PersonItem) //a person was clicked - repopulate the codes list with that person's codes
			{
				int currSelection = ((PersonItem)tag).index;
				codesList.setTag(currSelection);
				for (int i = 0; i < codeItems.length; i ++)
				{
					// Each person's codes start at codesPerPerson times the person index. With 4
					// codes per person, person 2, code row 1 reads entry 9.
					codeItems[i].key = codeValues[codesPerPerson * currSelection + i];
					codeItems[i].value = personCodes[codesPerPerson * currSelection + i];
					codesAdapter.notifyDataSetChanged();
				}
			}
			else //a code was clicked, so insert it at the cursor position and hide the dialog
			{
				// The code is inserted at the cursor with a leading space, and the cursor then
				// moves past it. For example, inserting "ab" at position 5 adds 3 characters and
				// leaves the cursor at 8.
				String text = " " + ((String)tag); //prefix the text with a space
				int pos = challengeText.getSelectionStart();
				challengeText.setText(challengeText.getText().insert(pos, text));
				challengeText.setSelection(pos + text.length());
				codeDialog.dismiss();
			}
		}
	};
	
	 /**
	  * Binds the add-code dialog's rows, showing each row's key. The tag is the row for person
	  * entries and the value string for code entries, which is what codeClickListener relies on.
	  */
	 private class CodeItemAdapter extends ArrayAdapter<String>
	    {
	      Activity activity;
	      Row[] items;
	     
	      CodeItemAdapter(Activity act, Row[] items, String[] strings)
	      {
	    	  super(act, R.layout.main_listitem, strings);
	          this.activity = act;
	          this.items = items;
	      }
	     
	      @Override
	      public View getView(int position, View convertView, ViewGroup parent)
	      {
	        View view = convertView;
	        if (view == null)
	        {
	          LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	          view = inflater.inflate(R.layout.main_listitem, codesList, false);
	        }

	        Row row = items[position];
	        PersonItem pi = (row instanceof PersonItem) ? (PersonItem)row : null;  

	        TextView textView = (TextView)view.findViewById(R.id.txtMainItem);
	        textView.setText(row.key);
	        view.setTag(((pi==null) ? row.value : row));
	
	        return view;
	      }
	    }
	
	/**
	 * Person row whose index selects the block of codes that belongs to that person.
	 */
	private class PersonItem extends Row
	{
		public int index;
		
		public PersonItem(String name, int item)
		{
			super(name, "");
			index = item;
		}
	}
	
    //a composite of multiple lists with headers for the sections
    private class SectionAdapter extends CompositeAdapter
    {
        private String[] headers;
        private ListView list;

        public SectionAdapter(ListView list, String[] headers, int header_bkg)
        {
            this.list = list;
            this.headers = headers;
        }

        @Override
        protected View getHeaderView(String section, int index, View view, ViewGroup parent) {
            if (view == null) 
            {
      		  view = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
    		  inflate(R.layout.main_listsectionitem, list, false);
            }
            String item = headers[index];
            TextView labelView = (TextView)view.findViewById(R.id.txtMainItem);
            labelView.setText(item);
            return view;
        }
    }
}
