package com.melnobex.library.fenvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.analytics.tracking.AnalyticsTracker;
import com.melnobex.truthordarepg.R;

/**
 * Settings list. Toggle rows write straight into fields on the application, value rows open a
 * single-choice dialog, and link rows open a URL.
 */
public class Settings extends ListActivity {
	private String[] headers;
	
	private String[] section1Names;
	private String[] section2Names;
	private String[] section3Names;
	private String[] section4Names;

	private String[] section1Descs;
	private String[] section2Descs;
	private String[] section3Descs;
	private String[] section4Descs;

	private String[] section4Links;

	private String[] dirtinessSpeedValues;
	private String[] mode1Values;
	private String[] autoTruthValues;
	
	private FenviVikApplication app;

	private Button okButton;
	
	private Item[] section1Items;
	private Item[] section2Items;
	private Item[] section3Items;
	private Item[] section4Items;

	private SectionAdapter adapter;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.getWindow().setBackgroundDrawable(new ColorDrawable(0)); //set transparent background
        setContentView(R.layout.settings);

	    app = (FenviVikApplication)getApplication();    
        if (!app.initializeServices(this)){
        	String msg = getResources().getString(R.string.errorCantConnect);
        	EmailError.reportError(new Exception(msg), this);
        	return;
        }
        Intent intent = getIntent();
        boolean settingsConfirmation = intent.getBooleanExtra("com.melnobex.library.fenvivik.IS_CONFIRM_SETTINGS", false);
        int titleRes = (settingsConfirmation) ? R.string.dlgConfirmSettings : R.string.btnSettings;
        this.setTitle(titleRes);    	

        headers = getResources().getStringArray(R.array.settingsHeaders);
        section1Names = getResources().getStringArray(R.array.settingsSection1);
        section2Names = getResources().getStringArray(R.array.settingsSectionDirtyPlay);
        section3Names = getResources().getStringArray(R.array.settingsSection3);
        section4Names = getResources().getStringArray(R.array.settingsSection4);
        
        section1Descs = getResources().getStringArray(R.array.settingsSection1Desc);
        section2Descs = getResources().getStringArray(R.array.settingsSectionDirtyPlayDesc);
        section3Descs = getResources().getStringArray(R.array.settingsSection3Desc);
        section4Descs = getResources().getStringArray(R.array.settingsSection4Desc);
        section4Links = getResources().getStringArray(R.array.settingsSection4Links);
        
        View dialogExit = findViewById(R.id.dialog_exit);
        dialogExit.setOnClickListener(exitClickListener);
        
        // Section 1
		boolean[] toggleSettings1 = {app.isSoundEnabled, app.isSpeakingEnabled, !app.isRandomTurns, app.isMyChallengesOnly, 
				app.allowDareChanges, app.isKeepingScore, app.isSpinBottle, app.isPushEnabled}; 
		// The order here must match the settingsSection1 strings and cases 0–7 in onListItemClick.
		// The array must hold at least as many entries as there are names. Entry 2 is inverted:
		// the box is checked when isRandomTurns is false.
		section1Items = new ToggleItem[section1Names.length];
		for (int i = 0; i < section1Names.length; i++) 
			section1Items[i] = new ToggleItem(section1Names[i], toggleSettings1[i], section1Descs[i], i);

		// Section 2: Dirty Play
		boolean[] toggleSettings2 = {app.enableClean, app.enableDirty, app.enableSuperDirty};
		// Ids continue after section 1. With 8 section 1 names, these get 8, 9 and 10, which match
		// the last cases in onListItemClick.
		section2Items = new ToggleItem[section2Names.length];
		for (int i = 0; i < section2Names.length; i++) 
			section2Items[i] = new ToggleItem(section2Names[i], toggleSettings2[i], section2Descs[i], i+section1Names.length);

		// Section 3
    	dirtinessSpeedValues = getResources().getStringArray(R.array.dirtinessSpeedValues);
    	mode1Values = getResources().getStringArray(R.array.mode1Values);
    	autoTruthValues = getResources().getStringArray(R.array.autoTruthValues);
		// The stored indexes must lie within their value arrays. Item i's settingIndex is also the
		// dialog id i used in onCreateDialog.
		String[] valueSettings3 = {mode1Values[app.gameMode], dirtinessSpeedValues[app.numDaresPerLevel], autoTruthValues[app.autoTruthThreshold]};
		section3Items = new ValueItem[section3Names.length];
		for (int i = 0; i < section3Names.length; i++) 
			section3Items[i] = new ValueItem(section3Names[i], valueSettings3[i], section3Descs[i], i);

		// Section 4
		section4Items = new LinkItem[section4Names.length];
		for (int i = 0; i < section4Names.length; i++) 
			section4Items[i] = new LinkItem(section4Names[i], section4Links[i], section4Descs[i]);

		adapter = new SectionAdapter();
		// Sections are added out of header order, so each header index has to stay paired with its
		// own item array.
		adapter.addSection(headers[1], new SettingsAdapter(this, section2Items, section2Names));
	 	adapter.addSection(headers[0], new SettingsAdapter(this, section1Items, section1Names));
		adapter.addSection(headers[2], new SettingsAdapter(this, section3Items, section3Names));
		this.setListAdapter(adapter);

		okButton = (Button)findViewById(R.id.btnOK);
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }

    private View.OnClickListener exitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

    @Override
    public Dialog onCreateDialog(int id) {
    	LayoutInflater factory = LayoutInflater.from(this);
    	switch (id) {
    	case 0:
			AlertDialog.Builder builder0 = new AlertDialog.Builder(this);
			builder0.setTitle(section3Names[0]);
			builder0.setCancelable(true);
			builder0.setSingleChoiceItems(mode1Values, app.gameMode, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					((ValueItem)section3Items[0]).value = mode1Values[i];
					adapter.notifyDataSetChanged();
					app.gameMode = i;
				}
			});
			builder0.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialogInterface) {
					AlertDialog dialog = (AlertDialog) dialogInterface;
					@SuppressWarnings("unused")
					ListView list = dialog.getListView();
				}					
			});
			return builder0.create(); 
    	case 1:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle(section3Names[1]);
			builder1.setCancelable(true);
			int checked = app.numDaresPerLevel;
			builder1.setSingleChoiceItems(dirtinessSpeedValues, checked, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					((ValueItem)section3Items[1]).value = dirtinessSpeedValues[i];
					adapter.notifyDataSetChanged();
					app.numDaresPerLevel = i;	
				}
			});
			return builder1.create();  	 
    	case 2:
    		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
    		builder2.setTitle(section3Names[2]);
    		builder2.setCancelable(true);
    		builder2.setSingleChoiceItems(autoTruthValues, app.autoTruthThreshold, new DialogInterface.OnClickListener() {
    			@Override
				public void onClick(DialogInterface dialogInterface, int i) {
    				dialogInterface.dismiss();
    				((ValueItem)section3Items[2]).value = autoTruthValues[i];
    				adapter.notifyDataSetChanged();
    				app.autoTruthThreshold = i;
    			}
    		});
    		return builder2.create();
    	}
    	return null;    	
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// The tag is the Item that SettingsAdapter.getView stored on the row.
    	Item item = (Item)v.getTag();
    	ToggleItem toggleItem = null;
    	ValueItem valueItem = null;
    	LinkItem linkItem = null;
    	if (item instanceof ToggleItem) toggleItem = (ToggleItem)item;
    	else if (item instanceof ValueItem) valueItem = (ValueItem)item;
    	else if (item instanceof LinkItem) linkItem = (LinkItem)item;
    	
    	if (toggleItem != null){
    		// The flag is flipped first, and the new state is then copied to the application field
    		// named by settingId.
    		toggleItem.checked = !toggleItem.checked;
    		adapter.notifyDataSetChanged();
    		switch (toggleItem.settingId) {
    		case 0: app.isSoundEnabled = toggleItem.checked;
    			break;
    		case 1: app.isSpeakingEnabled = toggleItem.checked;
    			break;
    		// Inverted to match the negated value used when building section 1.
    		case 2: app.isRandomTurns = !toggleItem.checked;
    			break;
    		case 3: app.isMyChallengesOnly = toggleItem.checked;
    			break;
    		case 4: app.allowDareChanges = toggleItem.checked;
    			break;
    		case 5: app.isKeepingScore = toggleItem.checked;
    			break;
    		case 6: app.isSpinBottle = toggleItem.checked;
    			break;
    		case 7: app.isPushEnabled = toggleItem.checked;
    			break;
    		case 8: app.enableClean = toggleItem.checked;
    			break;
    		case 9: 
    			// Without the dirty app, the flip is undone so the setting stays as it was, and
    			// the prompt is shown instead.
    			if (app.isAppDirty) app.enableDirty = toggleItem.checked;
    			else {
    	    		toggleItem.checked = !toggleItem.checked;
    	    		adapter.notifyDataSetChanged();    				
    				Intent intent = new Intent(this, ShowPromptToGetDirty.class);
    				startActivity(intent);    			
    			}
    			break;
    		case 10: 
    			if (app.isAppDirty) app.enableSuperDirty = toggleItem.checked;
    			else {
    	    		toggleItem.checked = !toggleItem.checked;
    	    		adapter.notifyDataSetChanged();    				
    				Intent intent = new Intent(this, ShowPromptToGetDirty.class);
    				startActivity(intent);    				
    			}
    			break; 		
    		}
    	}
    	else if (valueItem != null){
    		// The settingIndex doubles as the dialog id.
    		showDialog(valueItem.settingIndex); //calls onCreateDialog
    	}    
    	else if (linkItem != null){
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkItem.url));
	  	   	// The opened page is dropped from this task when the task is reset from the launcher.
	  	   	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	  	   	startActivity(intent);
    	}
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();      
        AnalyticsTracker.getInstance().activityResumed(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    private abstract class Item {
    	protected String title;
    	protected String description;
    	protected Item(String title, String description){
    		this.title = title;
    		this.description = description;
    	}
    }
    
    /**
     * settingId numbers toggles across sections 1 and 2 together: 0–7, then 8 onward.
     */
    private class ToggleItem extends Item {
    	protected boolean checked;
    	protected int settingId;
    	public ToggleItem (String title, boolean checked, String description, int settingId) {
    		super(title, description);
    		this.checked= checked;
    		this.settingId = settingId;
    	}
    }
    
    /**
     * settingIndex is the position in section 3 and the dialog id passed to showDialog.
     */
    private class ValueItem extends Item {
    	protected String value;
    	protected int settingIndex;
    	public ValueItem (String title, String value, String description, int settingIndex) {
    		super(title, description);
    		this.value = value;    		
    		this.settingIndex = settingIndex;
    	}
    }
    
    private class LinkItem extends Item {
    	protected String url;
    	public LinkItem (String title, String url, String description) {
    		super(title, description);
    		this.url = url;
    	}
    }
    
    private class SectionAdapter extends CompositeAdapter {
   		@Override
		protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
   			if (convertView == null) {
   				LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
   				convertView = factory.inflate(R.layout.main_listsectionitem, parent, false);
   			}
   			((TextView)convertView.findViewById(R.id.txtMainItem)).setText(caption);

   			return convertView;
   		}
   	}

	/**
	 * The strings array only sets the row count. Rows are drawn from items, so both arrays must
	 * have the same length.
	 */
	private class SettingsAdapter extends ArrayAdapter<String> {
		Activity activity;
		Item[] items;
		SettingsAdapter(Activity activity, Item[] items, String[] strings){
			super(activity, R.layout.main_listitem, strings);
			this.activity = activity;    			
			this.items = items;    			
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			if (convertView == null){
				LayoutInflater factory = (LayoutInflater)activity.getSystemService(LAYOUT_INFLATER_SERVICE);
				convertView = factory.inflate(R.layout.setting_listitem, parent, false);
			}
			Item item = items[position];

			ToggleItem toggleItem = null;
	    	ValueItem valueItem = null;
	    	LinkItem linkItem = null;
	    	if (item instanceof ToggleItem) toggleItem = (ToggleItem)item;
	    	else if (item instanceof ValueItem) valueItem = (ValueItem)item;
	    	else if (item instanceof LinkItem) linkItem = (LinkItem)item;

	    	TextView txtKey = (TextView)convertView.findViewById(R.id.txtKey);
			txtKey.setText(item.title);
			TextView txtValue = (TextView)convertView.findViewById(R.id.txtDesc);
			txtValue.setText(item.description);
			CheckBox chkValue = (CheckBox)convertView.findViewById(R.id.chkValue);
			TextView txtValue1 = (TextView)convertView.findViewById(R.id.txtValue);
			if (toggleItem != null) chkValue.setChecked(toggleItem.checked);
			else if (valueItem != null) {
				txtValue1.setText(valueItem.value);
				txtValue1.setVisibility(View.VISIBLE);
				chkValue.setVisibility(View.GONE);
			}
			else if (linkItem != null) {
				chkValue.setVisibility(View.INVISIBLE);
				txtValue1.setVisibility(View.INVISIBLE);						
			}    			
			// The tag lets onListItemClick recover the Item behind a tapped row.
			convertView.setTag(item);
			return convertView;
		}
	}
}
