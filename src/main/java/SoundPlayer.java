import javax.microedition.media.Manager;

/**
 * Plays the game's sounds. No sound files exist, so each sound is a short tone.
 */
public class SoundPlayer {
	public void play(final int which) {
		try {
			Manager.playTone(60 + which * 12, 80, 60);
		} catch (Exception e) {
		}
	}

	/**
	 * A tone ends by itself, so there is nothing to stop.
	 */
	public void pause() {
	}
}
