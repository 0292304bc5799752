package com.melnobex.library.fenvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.utils.goods.GoodsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/** The asset record format and the rules by which the game picks its next truth or dare */
@RunWith(RobolectricTestRunner.class)
public class ChallengeRulesTest {

	@Test
	public void keyValueRecords() {
		BufferedReader in = new BufferedReader(new StringReader(
				"\n{\n\"en\": \"Say \\\"hi\\\" to {A1}: now\",\n\"fr\": \"Dis bonjour\",\n  \"dirty\": \"3\",\n"
				+ "\"minPlayers\": \"4\",\n\"gender\": \"2\",\n\"challenge_id\": \"77\",\n\"orientation\": \"5\",\n"
				+ "\"pack\": \"p\",\n\"parse_id\": \"x1\",\n\"is_active\": \"false\"\n}\n\n"
				+ "{\n\"de\": \"Nur deutsch\",\nno colon here\n\"dirty\": \"two\",\n\"minPlayers\": \"3\"\n}\n"));
		StringBuilder log = new StringBuilder();
		Challenge c = DefaultChallenge.createDefault();

		assertEquals(0, ChallengeReader.readKeyValueChallenge(in, c, "es", log));
		assertEquals("Say \"hi\" to {A1}: now", c.description);
		assertEquals(Arrays.asList(3, 4, 2, 77L, 5, "p", "x1", false),
				Arrays.asList(c.dirtiness, c.minPeople, c.gender, c.challengeId, c.orientation, c.pack, c.parseId, c.isActive));
		assertEquals("", log.toString());

		// a bad line and a bad number are logged and the rest of the record loads; with neither the
		// language nor "en" given, the description (like the bad number's field) keeps its value
		assertEquals(0, ChallengeReader.readKeyValueChallenge(in, c, "fr", log));
		assertEquals("Say \"hi\" to {A1}: now", c.description);
		assertEquals(3, c.dirtiness);
		assertEquals(3, c.minPeople);
		assertTrue(log.toString().contains("Unable to parse line: no colon here"));
		assertTrue(log.toString().contains("Unable to parse dirtiness"));

		assertEquals(1, ChallengeReader.readKeyValueChallenge(in, c, "fr", log));
	}

	private FenviVikApplication app;
	private Question player;

	private void add(int id, int dirtiness, int minPeople, int gender, String pack, boolean active, int orientation, boolean mine) {
		assertTrue(app.database.insertChallenge(new DefaultChallenge(0, "t" + id, dirtiness, minPeople, gender, new Date(0),
				mine, active, id, pack, orientation, 1, "", new Date(0))));
	}

	/** The descriptions of what findTruth gives over many draws */
	private Set<String> truths(int dirtiness, int players, boolean mine, int gender) {
		Set<String> found = new HashSet<String>();
		for (int i = 0; i < 40; i++) {
			DefaultChallenge c = app.database.findTruth(player, dirtiness, players, mine, gender);
			found.add(c == null ? null : c.description);
		}
		return found;
	}

	private static Set<String> set(String... descriptions) {
		return new HashSet<String>(Arrays.asList(descriptions));
	}

	@Test
	public void findTruthFilters() throws Exception {
		app = (FenviVikApplication) CoreFixture.open().getApplication();
		// the weighted pick among the candidates, made repeatable
		CoreFixture.set(ChallengeDatabase.class, app.database, "random", new Random(3));
		player = new Question("Sam", Question.TYPE_TRUTH);
		add(1, 2, 2, 0, "", true, 0, false);
		add(2, 3, 2, 0, "", true, 0, false);
		add(3, 2, 3, 0, "", true, 0, false);
		add(4, 2, 2, 2, "", true, 0, false);
		add(5, 2, 2, 1, "", true, 0, false);
		add(6, 2, 2, 0, "com.melnobex.fenvivik.pack_truths_1", true, 0, false);
		add(7, 2, 2, 0, GoodsStore.VOID_PACK, true, 0, false);
		add(8, 2, 2, 0, "", false, 0, false);
		add(9, 2, 2, 0, "", true, 2, false);
		add(10, 2, 2, 0, "", true, 0, true);

		// level, players, gender, owned packs, active, orientation
		assertEquals(set("t1", "t5", "t10"), truths(2, 2, false, 1));
		assertEquals(set("t1", "t4", "t10"), truths(2, 2, false, 2));
		assertEquals(set("t1", "t3", "t5", "t10"), truths(2, 3, false, 1));
		assertEquals(set("t2"), truths(3, 2, false, 1));
		GoodsStore.instance.markPurchased("com.melnobex.fenvivik.pack_truths_1");
		assertEquals(set("t1", "t5", "t6", "t10"), truths(2, 2, false, 1));
		player.orientation = Question.Orientation.GAY;
		assertEquals(set("t1", "t5", "t6", "t9", "t10"), truths(2, 2, false, 1));
		player.orientation = Question.Orientation.STRAIGHT;

		// my challenges only: at the level, then at the preset's levels, then the built-in ones
		assertEquals(set("t10"), truths(2, 2, true, 1));
		assertEquals(set("t10"), truths(3, 2, true, 1));
		app.modeIndex = 1;
		assertEquals(set("t2"), truths(3, 2, true, 1));

		// what the player had is left out, unless that leaves nothing
		player.shownChallenges.addAll(Arrays.asList(1L, 5L, 6L));
		assertEquals(set("t10"), truths(2, 2, false, 1));
		player.shownChallenges.add(10L);
		assertEquals(set("t1", "t5", "t6", "t10"), truths(2, 2, false, 1));

		assertFalse(app.database.hasErrors());
		assertEquals(set((String) null), truths(5, 2, false, 1));
		assertTrue(app.database.getLog().contains("Unable to get next challenge."));
	}
}
