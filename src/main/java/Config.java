/*
 * Keeps the sound switch and plays short tones through the media API, which is probed once in
 * init; playCue does nothing when the API is missing or sound is off.
 */
import javax.microedition.media.Manager;

/**
 * The sound switch and the tone cues of the game.
 */
public final class Config {

	/** whether the phone has the media API */
	private static boolean available;

	/** the saved sound switch */
	private static boolean soundOn = true;

	public static void init() {
		try {
			// Loading the class by name shows whether the media API is present without touching
			// it, and any failure counts as absent.
			Class.forName("javax.microedition.media.Manager");
			available = true;
		} catch (Throwable t) {
			available = false;
		}
		// The switch is on after every init.
		soundOn = true;
	}

	public static boolean isSoundAvailable() {
		return available;
	}

	public static boolean isSoundOn() {
		return soundOn;
	}

	public static void setSoundOn(boolean on) {
		soundOn = on;
	}

	/**
	 * Plays the short tone of a cue: 2 rows cleared, 3 four rows, 4 four rows twice in a row, 5 goal
	 * reached (a higher note for each). Silent when sound is off or missing; never blocks.
	 */
	public static void playCue(int cue, int arg) {
		if (!available || !soundOn) {
			return;
		}
		try {
			// The note rises 3 per cue (cue 2 is note 70, cue 5 is note 79), played for 150 ms at
			// volume 80; arg is not used.
			Manager.playTone(64 + cue * 3, 150, 80);
		} catch (Exception e) {
		}
	}
}
