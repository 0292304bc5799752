/*
 * Plays short sound effects through one shared SoundPool. setApplication and then loadSounds must
 * run before playback: loadSounds fetches the AudioManager, builds a pool for at most two streams
 * at once and stores the id returned for each sound. Play calls check the application's sound flag
 * and use the current music-stream volume. release frees the pool and clears it, so loadSounds
 * must run again before sounds can play.
 */
package app.fenvivik;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.melnobex.library.fenvivik.FenviVikApplication;
import com.melnobex.truthordarepg.R;

public class SoundManager {

  public static SoundManager instance = new SoundManager();

  private FenviVikApplication application;
  private AudioManager audioManager;

  /**
   * Public ids are the values returned by SoundPool.load and are meant to be passed to playSound.
   */
  public SoundPool soundPool;
  public int drumrollSoundId;
  public int kissSoundId;
  public int surprisedSoundId;
  public int trumpetSoundId;
  public int clappingSoundId;
  public int applauseSoundId;
  public int coinSoundId;
  public int smallApplauseSoundId;
  public int themeSoundId;
  public int wompSoundId;
  public int bottleSpinSoundId;
  public int wooshSoundId;

  public void setApplication(FenviVikApplication application) {
    this.application = application;
  }

  public void loadSounds() {
    audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);

    // At most two sounds play at once on the music stream.
    soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);

    // SoundPool decodes in the background, so an id comes back at once and playing it before
    // loading ends can give no sound.
    drumrollSoundId = soundPool.load(application, R.raw.drumroll, 1);
    kissSoundId = soundPool.load(application, R.raw.kiss, 1);
    surprisedSoundId = soundPool.load(application, R.raw.surprised, 1);
    trumpetSoundId = soundPool.load(application, R.raw.trumpet, 1);
    clappingSoundId = soundPool.load(application, R.raw.clapping, 1);
    applauseSoundId = soundPool.load(application, R.raw.applause, 1);
    coinSoundId = soundPool.load(application, R.raw.coin, 1);
    smallApplauseSoundId = soundPool.load(application, R.raw.small_applause, 1);
    themeSoundId = soundPool.load(application, R.raw.theme, 1);
    wompSoundId = soundPool.load(application, R.raw.womp, 1);
    bottleSpinSoundId = soundPool.load(application, R.raw.bottle_spin, 1);
    wooshSoundId = soundPool.load(application, R.raw.woosh, 1);
  }

  public void release() {
    // After this, playSoundRepeat hits a null pool inside its try block, prints the stack trace
    // and plays nothing until loadSounds runs again.
    soundPool.release();
    soundPool = null;
  }

  public void playSound(int soundId) {
    // One play, no loop.
    playSoundRepeat(soundId, 1);
  }

  /**
   * Plays only when isSoundEnabled is set. SoundPool's loop counts extra plays, so repeats 1 plays
   * once and repeats 3 loops twice.
   */
  public void playSoundRepeat(int soundId, int repeats) {
    // The flag is read on every call, so turning sound off takes effect at the next play.
    if (!application.isSoundEnabled) {
      return;
    }

    // SoundPool takes 0.0 to 1.0: the stream's step as a share of its highest step.
    float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    // Casting before dividing keeps the fraction: step 7 of 15 gives about 0.47, where integer
    // division would give 0.
    try {
      // Priority 1 and rate 1f play at normal speed; the loop count is repeats - 1, so repeats 0
      // gives -1, which SoundPool plays in an endless loop.
      soundPool.play(soundId, volume, volume, 1, repeats - 1, 1f);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void useMediaVolume(Activity activity) {
    // While this activity is in front, the hardware volume keys adjust the music stream that these
    // sounds use.
    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }
}
