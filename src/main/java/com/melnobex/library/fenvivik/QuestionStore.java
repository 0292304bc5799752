/*
 * Keeps the app's questions in a singleton as a HashMap keyed by exact name plus a name list, kept
 * in step by add, remove, replace and load, which also patch each question's partners list so
 * links follow the change. load needs setApplication first, since it reads the database through
 * the application. The getters return the live list, key set and values, so changes through them
 * reach the store.
 */
package com.melnobex.library.fenvivik;

import android.text.TextUtils;

import app.fenvivik.ImageStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class QuestionStore {

	public static QuestionStore INSTANCE = new QuestionStore();

	private ArrayList<String> questionNames = new ArrayList<String>();
	private HashMap<String, Question> questionsByName = new HashMap<String, Question>();
	private FenviVikApplication application;

	private QuestionStore() {
	}

	public void setApplication(FenviVikApplication application) {
		this.application = application;
	}

	public ArrayList<String> getQuestionNames() {
		return questionNames;
	}

	public void addQuestion(Question toAdd) {
		// Adding an existing name appends it to the list again while the map entry is replaced.
		questionNames.add(toAdd.name);
		questionsByName.put(toAdd.name, toAdd);
		for (Question q : questionsByName.values()) {
			// contains uses Question.equals, so partners match by name ignoring case; each stored
			// question that toAdd lists gets toAdd added to its own partners.
			if (toAdd.partners.contains(q)) {
				q.partners.add(toAdd);
			}
		}
	}

	public Question getQuestion(String name) {
		return questionsByName.get(name);
	}

	public boolean isEmpty() {
		return questionsByName.isEmpty();
	}

	public Set<String> getNames() {
		return questionsByName.keySet();
	}

	/**
	 * Replaces the whole map from the database. Thumbnails are decoded only when imagePath names an
	 * existing, readable file. The names list is then rebuilt from the keys and sorted.
	 */
	public void load() {
		questionsByName = application.database.loadPlayers();

		Set<String> keys = questionsByName.keySet();
		Iterator<String> it = keys.iterator();
		for (Question q : questionsByName.values()) {
			if (!TextUtils.isEmpty(q.imagePath)) {
				File storedFile = new File(q.imagePath);
				if (storedFile.exists() && storedFile.canRead()) {
					q.image = ImageStorage.getInstance().decodeThumbnail(application, q.imagePath);
				}
			}
		}

		questionNames.clear();
		while (it.hasNext())
			questionNames.add(it.next());

		// Natural String order is case-sensitive, so "Zed" sorts before "amy".
		Collections.sort(questionNames);
	}

	public Question getRandomOther(Question otherThanThis) {
		ArrayList<String> others = (ArrayList<String>) questionNames.clone();
		others.remove(otherThanThis.name);

		// With no name other than otherThanThis's, others is empty and nextInt(0) throws
		// IllegalArgumentException.
		return getQuestion(others.get(new Random().nextInt(others.size())));
	}

	public void removeQuestion(Question toRemove) {

		questionNames.remove(toRemove.name);
		questionsByName.remove(toRemove.name);

		for (Question q : questionsByName.values()) {
			if (q.partners.contains(toRemove)) {
				q.partners.remove(toRemove);
			}
		}
	}

	public int size() {
		return questionsByName.size();
	}

	public void replaceQuestion(Question oldQuestion, Question newQuestion) {

		// replace text
		if (!oldQuestion.name.equals(newQuestion.name)) {
			int index = questionNames.indexOf(oldQuestion.name);
			// The new name takes the old one's position and the list is not re-sorted; an old name
			// missing from the list gives index -1 and set throws.
			questionNames.set(index, newQuestion.name);
			questionsByName.put(newQuestion.name, newQuestion);
			questionsByName.remove(oldQuestion.name);
		}

		else {
			questionsByName.put(newQuestion.name, newQuestion);
		}

		// replace in linked question lists
		for (Question q : questionsByName.values()) {
			if (q.partners.remove(oldQuestion)) {
				q.partners.add(newQuestion);
			}
		}
	}

	public Collection<Question> getQuestions() {
		return questionsByName.values();
	}
}
