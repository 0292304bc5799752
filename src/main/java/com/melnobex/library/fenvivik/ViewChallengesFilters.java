/*
 * Filter screen that writes each change at once into the application's filter fields. onCreate
 * fills eleven checkboxes from parallel arrays and sets up two dirtiness spinners. Every checkbox
 * or spinner change calls store(), which rewrites all thirteen fields from the widgets. The OK
 * button only returns RESULT_OK, since the values are already written.
 */
package com.melnobex.library.fenvivik;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.melnobex.truthordarepg.R;

/**
 * Edits the list filters of ViewChallenges: built-in/mine/purchased, active/inactive, the
 * dirtiness range, gender and orientation. Every change goes straight into the application's
 * FILTERS_* fields (see SettingsStore.loadFilterSettings); ViewChallenges saves them on return.
 */
public class ViewChallengesFilters extends BaseActivity
{
	private CheckBox[] boxes;
	private Spinner minDirtiness;
	private Spinner maxDirtiness;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewchallengesfilters);
		setTitle(R.string.titleFilters);

		// The order of the fields in store()
		int[] ids = {R.id.chkBuiltIn, R.id.chkMine, R.id.chkPurchased, R.id.chkActive, R.id.chkInactive,
				R.id.chkAnyGender, R.id.chkMale, R.id.chkFemale, R.id.chkStraight, R.id.chkGay, R.id.chkBi};
		// Must stay in the same order as ids; index i pairs a checkbox with its field.
		boolean[] values = {app.filterBuiltIn, app.filterMine, app.filterPurchased, app.filterActive, app.filterInactive,
				app.filterAnyGender, app.filterMale, app.filterFemale, app.filterStraight, app.filterGay, app.filterBi};
		boxes = new CheckBox[ids.length];
		for (int i = 0; i < ids.length; i ++)
		{
			boxes[i] = (CheckBox)findViewById(ids[i]);
			// Set before the listener is attached, so filling the form does not call store().
			boxes[i].setChecked(values[i]);
			// Any single change rewrites every field, so store() needs all boxes and both spinners
			// in place.
			boxes[i].setOnCheckedChangeListener((CompoundButton b, boolean checked) -> store());
		}
		minDirtiness = setupSpinner(R.id.spnMinDirtiness, app.filterMinDirtiness);
		maxDirtiness = setupSpinner(R.id.spnMaxDirtiness, app.filterMaxDirtiness);

		findViewById(R.id.btnFiltersOK).setOnClickListener(v -> {
			setResult(RESULT_OK);
			finish();
		});
	}

	/** Dirtiness runs from 1 to 6; the item at position p is dirtiness p + 1. */
	private Spinner setupSpinner(int id, int dirtiness)
	{
		Spinner spinner = (Spinner)findViewById(id);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.filtersDirtinessValues, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Clamped into the adapter: dirtiness 3 selects position 2, 0 selects position 0, and 9
		// with six items selects position 5.
		spinner.setSelection(Math.max(0, Math.min(adapter.getCount() - 1, dirtiness - 1)));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { store(); }

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		return spinner;
	}

	private void store()
	{
		app.filterBuiltIn = boxes[0].isChecked();
		app.filterMine = boxes[1].isChecked();
		app.filterPurchased = boxes[2].isChecked();
		app.filterActive = boxes[3].isChecked();
		app.filterInactive = boxes[4].isChecked();
		app.filterAnyGender = boxes[5].isChecked();
		app.filterMale = boxes[6].isChecked();
		app.filterFemale = boxes[7].isChecked();
		app.filterStraight = boxes[8].isChecked();
		app.filterGay = boxes[9].isChecked();
		app.filterBi = boxes[10].isChecked();
		// Position p is stored back as dirtiness p + 1, the inverse of setSelection above.
		app.filterMinDirtiness = minDirtiness.getSelectedItemPosition() + 1;
		// Min and max are stored independently; no ordering between them is enforced here.
		app.filterMaxDirtiness = maxDirtiness.getSelectedItemPosition() + 1;
	}
}
