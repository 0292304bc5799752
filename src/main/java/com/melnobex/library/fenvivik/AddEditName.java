/*
 * Screen for creating, editing or deleting a player held in QuestionStore and the database.
 * onCreate loads the player named in the intent, fills the form and checks partner rows. save()
 * validates the name, builds a new Question, and writes it to the database first. Only on success
 * does it update QuestionStore, mirror partner links onto every other player and save them all.
 * takePhoto() and onActivityResult share photoFile across the camera round trip.
 */
package com.melnobex.library.fenvivik;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.melnobex.truthordarepg.R;

import app.fenvivik.ImageStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Adds, edits or deletes a player: name, gender, photo and partners. FenviVik starts it with the
 * extras "name" (the player to edit) and "delButton" (show Delete), or with none to add a player.
 * A change goes to QuestionStore and to the database before the screen closes; partners are kept
 * both ways.
 */
public class AddEditName extends BaseActivity {
	private Question oldPlayer;
	private ArrayList<String> others;
	private String imagePath = "";
	private Bitmap image;
	private File photoFile;

	private EditText nameEdit;
	private RadioButton femaleRadio;
	private ImageView photoView;
	private ListView partnersList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addeditname);
		nameEdit = (EditText) findViewById(R.id.editName);
		femaleRadio = (RadioButton) findViewById(R.id.radioFemale);
		photoView = (ImageView) findViewById(R.id.imgPhoto);
		partnersList = (ListView) findViewById(R.id.lstPartners);

		// With no "name" extra the lookup is given null; a null oldPlayer means adding a player.
		oldPlayer = QuestionStore.INSTANCE.getQuestion(getIntent().getStringExtra("name"));
		others = new ArrayList<String>(QuestionStore.INSTANCE.getQuestionNames());
		if (oldPlayer != null) {
			// Removing the edited player keeps it out of its own partner list and stops its
			// current name counting as a clash in save().
			others.remove(oldPlayer.name);
			nameEdit.setText(oldPlayer.name);
			femaleRadio.setChecked(oldPlayer.gender == Question.TYPE_BOTH.intValue());
			imagePath = oldPlayer.imagePath;
			image = oldPlayer.image;
		}
		// Without a photo the thumbnail follows the gender radio as set above.
		if (image != null) photoView.setImageBitmap(image);
		else photoView.setImageResource(femaleRadio.isChecked() ? R.drawable.ic_thumb_f : R.drawable.ic_thumb_m);

		// Row i of the list is others.get(i); save() relies on that to map checked rows back to
		// players.
		partnersList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, others));
		partnersList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// A new player is everyone's partner, as players are on a first run
		for (int i = 0; i < others.size(); i++)
			partnersList.setItemChecked(i, oldPlayer == null || oldPlayer.partners.contains(QuestionStore.INSTANCE.getQuestion(others.get(i))));

		findViewById(R.id.btnPhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		View deleteButton = findViewById(R.id.btnDelete);
		// Delete is made visible only when editing and the caller asked for it.
		if (oldPlayer != null && getIntent().hasExtra("delButton")) deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row is deactivated, the player dropped from the store, then the remaining
				// players are saved.
				app.database.deactivatePlayer(oldPlayer);
				QuestionStore.INSTANCE.removeQuestion(oldPlayer);
				app.database.savePlayers(QuestionStore.INSTANCE.getQuestions());
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	private void save() {
		// Trimmed, so "  Ann " is stored as "Ann" and an all-space name is refused.
		String name = nameEdit.getText().toString().trim();
		if (name.length() == 0) {
			app.showToastResource(this, R.string.errorEmptyName, Toast.LENGTH_SHORT).show();
			return;
		}
		// A player is the same player whatever the case of the name (Question.equals)
		for (String other : others)
			if (other.equalsIgnoreCase(name)) {
				app.showToastResource(this, R.string.errorNameExists, Toast.LENGTH_SHORT).show();
				return;
			}

		// Edits go into a new Question, so oldPlayer keeps its state and can still be matched by
		// replaceQuestion below.
		Question player = (oldPlayer == null) ? new Question(name, Question.TYPE_TRUTH) : new Question(oldPlayer);
		player.name = name;
		player.gender = femaleRadio.isChecked() ? Question.TYPE_BOTH : Question.TYPE_TRUTH;
		player.imagePath = imagePath;
		player.image = image;
		// Partners are rebuilt only from checked rows, replacing any list copied from oldPlayer.
		player.partners = new ArrayList<Question>();
		for (int i = 0; i < others.size(); i++)
			if (partnersList.isItemChecked(i)) player.partners.add(QuestionStore.INSTANCE.getQuestion(others.get(i)));

		boolean saved;
		if (oldPlayer != null) saved = app.database.updatePlayer(player);
		else {
			// A deleted player's row is kept inactive; the name brings it back
			Question deleted = app.database.findPlayerByName(name);
			if (deleted != null) player.questionId = deleted.questionId;
			saved = (deleted != null) ? app.database.updatePlayer(player) : app.database.insertPlayer(player);
		}
		// On a failed write the store and other players are left untouched and the screen stays
		// open.
		if (!saved) {
			app.showToastResource(this, R.string.errorUnableToSave, Toast.LENGTH_SHORT).show();
			return;
		}

		if (oldPlayer == null) QuestionStore.INSTANCE.addQuestion(player);
		else QuestionStore.INSTANCE.replaceQuestion(oldPlayer, player);
		// Keeps partners mutual: each other player first drops the player, then gets it back only
		// if the player chose them, so no duplicate is added.
		for (Question q : QuestionStore.INSTANCE.getQuestions()) {
			if (q == player) continue;
			q.partners.remove(player);
			if (player.partners.contains(q)) q.partners.add(player);
		}
		// All players are saved because other players' partner lists may have changed.
		app.database.savePlayers(QuestionStore.INSTANCE.getQuestions());
		setResult(RESULT_OK);
		finish();
	}

	private void takePhoto() {
		// Cleared so a file from an earlier attempt is not used if this one fails.
		photoFile = null;
		try {
			if (ImageStorage.getInstance().hasActivityFor(this, MediaStore.ACTION_IMAGE_CAPTURE) && ImageStorage.getInstance().isExternalStorageMounted())
				photoFile = ImageStorage.getInstance().createImageFile(getString(R.string.app_name));
		} catch (IOException e) {
			// No file: refused below
		}
		if (photoFile == null) {
			app.showToastResource(this, R.string.errorCantStartCamera, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full picture to photoFile; onActivityResult ignores the returned
		// intent and reads the file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture keeps the previous imagePath and image; nothing is stored until
		// save().
		if (requestCode == 1 && resultCode == RESULT_OK && photoFile != null) {
			imagePath = photoFile.getAbsolutePath();
			image = ImageStorage.getInstance().decodeThumbnail(this, imagePath);
			photoView.setImageBitmap(image);
		}
	}
}
