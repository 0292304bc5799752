/*
 * Robolectric tests of the turn cycle on the game screen, run through GameFixture: the name
 * roulette, the Go button that opens the pick screen, the order of turns with random or fixed
 * turns, the leader line when scores are kept, and the spinning bottle. Each test builds a
 * three-player fixture and may set a flag on f.app before start(), since the screen reads it when
 * it is built. It then moves the main looper on with GameFixture.idle, in milliseconds, and checks
 * views by id. The turns helper plays whole truth turns and returns who played, so rounds can be
 * compared.
 */
package com.melnobex.library.fenvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.melnobex.truthordarepg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameTurnTest {

	@Test
	public void theRouletteNamesThePlayerAndGoOpensThePickScreen() throws Exception {
		// Straight after start the roulette is running: Go is INVISIBLE, so it keeps its place in
		// the layout, and with scores not switched on here the leader line is GONE.
		GameFixture f = GameFixture.threePlayers().start();
		assertTrue(f.screen() instanceof SelectRandomNameFragment);
		assertEquals(View.INVISIBLE, f.view(R.id.btnGo).getVisibility());
		assertEquals(View.GONE, f.view(R.id.txtCurrentLeader).getVisibility());
		// At 1100 ms the switcher already shows one of the fixture's names, but Go stays hidden
		// until the draw is announced.
		GameFixture.idle(1100);
		assertTrue(GameFixture.names().contains(f.shownName()));
		assertEquals(View.INVISIBLE, f.view(R.id.btnGo).getVisibility());

		// At 3500 ms in all, past the 3400 ms point noted in the next test, the your-turn line is
		// up.
		GameFixture.idle(2400);
		assertEquals(View.VISIBLE, f.view(R.id.txtItsYourTurn).getVisibility());
		// go returns the drawn player, and the pick screen must carry that same name.
		String player = f.go();
		assertTrue(f.screen() instanceof PickFenviVikFragment);
		assertEquals(player, f.text(R.id.txtName));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void theRouletteNameFitsADenseScreenAndATurnAtItsLastTickIsSafe() throws Exception {
		GameFixture f = GameFixture.threePlayers().start();
		// The text size of the roulette's next view must match the switcherName dimension resolved
		// for xhdpi, within half a pixel.
		TextView name = (TextView) ((TextSwitcher) f.view(R.id.txtPlayerName)).getNextView();
		assertEquals(f.app.getResources().getDimension(R.dimen.switcherName), name.getTextSize(), 0.5f);
		GameFixture.idle(3100); // the last tick is past; the player was due at 3400
		// Recreating the activity at 3100 ms, after the last tick but before the player is
		// announced, must still leave a turn that go can take for the drawn player.
		f.game.recreate();
		String player = f.go();
		assertEquals(player, f.text(R.id.txtName));
	}

	/** Plays n turns (a truth each, done; no scores) and gives the players in their order */
	private static List<String> turns(GameFixture f, int n) {
		// Each turn: go, pick truth, check that the score line is GONE, press done, and land back
		// on the roulette.
		List<String> players = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			players.add(f.go());
			f.pick(true);
			assertEquals(View.GONE, f.view(R.id.txtScore).getVisibility());
			f.click(R.id.doneLayout);
			assertTrue(f.screen() instanceof SelectRandomNameFragment);
		}
		return players;
	}

	@Test
	public void everyoneHasATurnEachRoundInRandomOrFixedOrder() throws Exception {
		// scores are off: turns go round without the scoring screen or the scoreboard
		GameFixture f = GameFixture.threePlayers().start();
		// Six random turns make two rounds. Each group of three must hold three different names,
		// so nobody plays twice in a round.
		List<String> random = turns(f, 6);
		assertEquals(3, new HashSet<String>(random.subList(0, 3)).size());
		assertEquals(3, new HashSet<String>(random.subList(3, 6)).size());

		// random turns off (the name shown now was drawn before): three ticks of the roulette, then
		// the two left in this round, then the same order every round
		f.app.isRandomTurns = false;
		// One more turn uses the name that was already drawn, so the fixed order starts only after
		// it.
		turns(f, 1);
		// With random turns off, Go comes up between 2100 and 2300 ms, well before the 3500 ms of
		// a random draw.
		GameFixture.idle(2100);
		assertEquals(View.INVISIBLE, f.view(R.id.btnGo).getVisibility());
		GameFixture.idle(200);
		assertEquals(View.VISIBLE, f.view(R.id.btnGo).getVisibility());
		// The first two of the eight turns finish the current round. The six after them are two
		// full rounds, which must match name for name and hold all three players.
		List<String> fixed = turns(f, 8).subList(2, 8);
		assertEquals(fixed.subList(0, 3), fixed.subList(3, 6));
		assertEquals(3, new HashSet<String>(fixed).size());

		// back on the name screen leaves the game
		f.back();
		// isFinishing is true once the back press has closed the game activity.
		assertTrue(f.game.get().isFinishing());
	}

	@Test
	public void theLeaderLineOpensTheScoreboardWhenScoresAreKept() throws Exception {
		GameFixture f = GameFixture.threePlayers();
		// Scores must be switched on before start so that the screen builds with the leader line.
		f.app.isKeepingScore = true;
		f.start();
		// No one has scored yet, so the line shows the tied text.
		assertEquals(f.app.getString(R.string.txtCurrentLeaderTied), f.text(R.id.txtCurrentLeader));
		f.click(R.id.txtCurrentLeader);
		assertTrue(f.screen() instanceof ScoreboardFragment);
		// A scoreboard opened during a round hides the round-over line, and Continue returns to
		// the roulette, where a turn still works.
		assertEquals(View.GONE, f.view(R.id.txtIsRoundOver).getVisibility());
		f.click(R.id.btnContinue);
		assertTrue(f.screen() instanceof SelectRandomNameFragment);
		String player = f.go();
		assertEquals(player, f.text(R.id.txtName));
	}

	@Test
	public void theBottleSpinsToThePlayer() throws Exception {
		GameFixture f = GameFixture.threePlayers();
		// The bottle replaces the name roulette only if the flag is set before start.
		f.app.isSpinBottle = true;
		f.start();
		ViewGroup layout = (ViewGroup) f.view(R.id.bottle_layout);
		BottleSurfaceView bottle = (BottleSurfaceView) layout.getChildAt(0);
		SelectRandomNameFragment screen = (SelectRandomNameFragment) f.screen();
		// the surface comes up as on a phone
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(bottle).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 300, 300);
		}
		// The drawing thread starts once the surface exists.
		assertTrue(bottle.getThread().isAlive());
		// the surface goes and comes back mid-spin: the bottle spins on
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// The bottle thread runs in real time. Each pass sleeps 100 ms, then idles the looper 100
		// ms, for up to 100 passes, about ten seconds, until Go shows.
		for (int i = 0; i < 100 && f.view(R.id.btnGo).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(100);
			GameFixture.idle(100);
		}
		assertEquals(View.VISIBLE, f.view(R.id.btnGo).getVisibility());
		// When the spin ends, the bottle view is removed from its layout.
		assertEquals(0, layout.getChildCount());
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
		// A spin count of one shows that losing and regaining the surface mid-spin did not start a
		// second spin.
		assertEquals(1, screen.spinCount);
		String player = f.shownName();
		assertEquals(player, f.go());
		assertEquals(player, f.text(R.id.txtName));
	}
}
