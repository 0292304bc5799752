/*
 * Lists either truth or dare challenges from app.database by switching between two prebuilt
 * SimpleCursorAdapters. currentChallengeType holds a marker instance whose class, DefaultChallenge
 * or DareChallenge, picks the adapter, the editor activity and the database lookups. Tapping a row
 * opens EditTruth or EditDare with request code 2. A long-press menu offers edit (id 4) and toggle
 * active (id 5). Edits and toggles requery the cursors, and some of them also notify the listener
 * with onResult(1, null). createAdapters must run before updateListAdapter or refreshCursors, and
 * onDestroyView closes both cursors.
 */
package com.melnobex.library.fenvivik;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.melnobex.truthordarepg.R;

import java.util.Date;

public class ViewChallengesListFragment extends BaseFragment {
	
	/**
	 * Only the class of this instance matters. It starts as a truth marker, so truths show first.
	 */
	private Challenge currentChallengeType = DefaultChallenge.createDefault();
	
	public ListView listView;
	private Cursor truthCursor;
	private Cursor dareCursor;
	private SimpleCursorAdapter truthAdapter;
	private SimpleCursorAdapter dareAdapter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-cancelled editor result refreshes both lists; a result code of 2 also notifies
		// the listener.
		if (requestCode == 2 && resultCode != Activity.RESULT_CANCELED) {
			refreshCursors();
			if (resultCode == 2) {
				if (listener != null) {
					listener.onResult(1, null);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the row id that the cursor adapter reports for the pressed row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		default:
			break;
		// Ids 4 and 5 match the items added in onCreateContextMenu.
		case 4:
			openEditor(info.id);
			break;
		case 5:
			// The lists are refreshed only when the save succeeded.
			if (toggleActive(info.id)) {
				refreshCursors();
			}
			break;
		}
		
		// Returns true even for unknown ids, marking every item as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() != R.id.lstChallenges)
			return;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu header is set to an empty string.
		menu.setHeaderTitle("");
		String[] items = getResources().getStringArray(R.array.viewChallengesContextMenu);
		menu.add(Menu.NONE, 4, 0, items[0]);
		// The toggle label follows the current state: items[1] when the challenge is active,
		// items[2] when it is not. This costs one database lookup per long-press.
		if (isChallengeActive(info.id)) {
			menu.add(Menu.NONE, 5, 0, items[1]);
		} else {
			menu.add(Menu.NONE, 5, 0, items[2]);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.viewchallengeslistfragment, container, false);
	    
	    this.listView = (ListView)view.findViewById(R.id.lstChallenges);
	    
	    // Hook up the challenge click
	    this.listView.setOnItemClickListener(this::onChallengeClicked);
	    
	    // Hook context menu to challenge
	    registerForContextMenu(this.listView);
	    
	    // The adapters must exist before updateListAdapter picks one.
	    createAdapters();
	    updateListAdapter();
	    
	    return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The next onCreateView calls createAdapters, which opens fresh cursors to replace these
		// closed ones.
		this.truthCursor.close();
		this.dareCursor.close();
		truthAdapter = null;
		dareAdapter = null;
	}
	
	private void openEditor(Long id) {
		Class<?> cls;
		if (currentChallengeType instanceof DefaultChallenge)
			cls = EditTruth.class;
		else
			cls = EditDare.class;
		Intent intent = new Intent(getActivity(), cls);
		intent.putExtra("id", id);
		// Request code 2 routes the editor's result to onActivityResult.
		startActivityForResult(intent, 2);
	}

	private boolean isChallengeActive(long id) {
		// The marker tells the lookup which kind of challenge to search.
		Challenge challenge = app.database.findChallengeById(currentChallengeType, id);
		return challenge.isActive;
	}
	
	public static ViewChallengesListFragment newInstance(Bundle bundle) {
		ViewChallengesListFragment f = new ViewChallengesListFragment();
		f.setScreenName("ViewChallengesListFragment");
		f.setArguments(bundle);
		return f;
	}
	
	private void updateListAdapter() {
        this.listView.setAdapter(currentChallengeType instanceof DefaultChallenge ? truthAdapter : dareAdapter);
	}
	
	public void onChallengeClicked(AdapterView<?> parent, View view, int position, long id) {
		openEditor(id);
	}
	
	public boolean toggleActive(long id) {
		Challenge challenge = app.database.findChallengeById(currentChallengeType, id);
		// The found record is rewrapped in the concrete subclass matching the current view before
		// it is saved.
		if (currentChallengeType instanceof DefaultChallenge) {
			challenge = new DefaultChallenge(challenge);
		} else {
			challenge = new DareChallenge(challenge);
		}
		challenge.isActive = !challenge.isActive;
		// lastModified is stamped with the time of the toggle.
		challenge.lastModified = new Date();
		if (!app.database.saveChallenge(challenge)) {
			return false;
        }

		// The listener hears only about toggles of custom challenges.
		if (challenge.isCustom && listener != null) {
			listener.onResult(1, null);
		}

		return true;
	}
	
	public void createAdapters() {
		// Create the truth adapter
        String[] from = new String[] { "description" };
        int[] to = new int[] { R.id.txtChallenge };
        // Both adapters share the column mapping: description goes into txtChallenge.
        truthCursor = app.database.getViewChallenges(DefaultChallenge.createDefault());
        truthAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.challenge_listitem,
                truthCursor, from, to);
        
        // Create the dare adapter
        dareCursor = app.database.getViewChallenges(DareChallenge.createDefault());
        dareAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.challenge_listitem,
                dareCursor, from, to);	
	}
	
	public void refreshCursors() {
		// When both cursors exist they are requeried in place. Otherwise new cursors are fetched
		// through reloadCursors, which still needs the adapters from createAdapters.
		if ((truthCursor != null) && (dareCursor != null)) {
			truthCursor.requery();
			truthAdapter.notifyDataSetChanged();
			dareCursor.requery();
			dareAdapter.notifyDataSetChanged();
		} else {
			reloadCursors();			
		}
	}

	public void reloadCursors() {
		truthCursor = app.database.getViewChallenges(DefaultChallenge.createDefault());
        // changeCursor swaps the adapter's cursor and closes the one it held before.
        truthAdapter.changeCursor(truthCursor);
        dareCursor = app.database.getViewChallenges(DareChallenge.createDefault());
        dareAdapter.changeCursor(dareCursor);
	}

	public void showDares() {
		// Switching type swaps adapters without requerying, since both cursors stay open.
		this.currentChallengeType = DareChallenge.createDefault();
		updateListAdapter();
	}

	public void showTruths() {
		this.currentChallengeType = DefaultChallenge.createDefault();
		updateListAdapter();
	}
	
}
