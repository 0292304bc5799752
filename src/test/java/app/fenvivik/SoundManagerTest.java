/*
 * Checks that the shared SoundManager loads twelve distinct sound ids and plays them through its
 * SoundPool only while the application's sound flag is on. The Robolectric shadow of that pool
 * records each played resource with its loop count, which the asserts read.
 */
package app.fenvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melnobex.library.fenvivik.FenviVikApplication;
import com.melnobex.truthordarepg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

	@Test
	public void loadsTheSoundsAndPlaysOnlyWithSoundOn() {
		FenviVikApplication app = (FenviVikApplication) RuntimeEnvironment.getApplication();
		SoundManager sounds = SoundManager.instance;
		HashSet<Integer> ids = new HashSet<Integer>(Arrays.asList(sounds.drumrollSoundId, sounds.kissSoundId,
				sounds.surprisedSoundId, sounds.trumpetSoundId, sounds.clappingSoundId, sounds.applauseSoundId, sounds.coinSoundId,
				sounds.smallApplauseSoundId, sounds.themeSoundId, sounds.wompSoundId, sounds.bottleSpinSoundId, sounds.wooshSoundId));
		// Removing zero first means a sound still at zero, or two sounds sharing one id, leaves
		// fewer than twelve entries.
		ids.remove(0);
		assertEquals(12, ids.size());
		ShadowSoundPool pool = shadowOf(sounds.soundPool);

		// sound is on by default (settings' KEY_SOUND)
		assertTrue(app.isSoundEnabled);
		sounds.playSound(sounds.kissSoundId);
		sounds.playSoundRepeat(sounds.clappingSoundId, 3);
		assertEquals(0, pool.getResourcePlaybacks(R.raw.kiss).get(0).loop);
		// A repeat count of 3 reaches the pool as loop 2: one play plus two repeats, while a
		// single play has loop 0.
		assertEquals(2, pool.getResourcePlaybacks(R.raw.clapping).get(0).loop);

		// With the flag off, playSound must not reach the pool at all, so the coin resource never
		// shows up as played.
		app.isSoundEnabled = false;
		sounds.playSound(sounds.coinSoundId);
		assertFalse(pool.wasResourcePlayed(R.raw.coin));
	}
}
