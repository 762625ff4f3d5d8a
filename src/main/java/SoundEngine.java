/*
 * Plays numbered tone sequences through Manager.playTone at volume 80. A one-note sound plays at
 * once on the caller's thread, and a longer one plays on a new thread that runs run(). Every start
 * and stop raises the shared sequence counter, and a running thread quits before its next note
 * once the counter has moved or sound is switched off.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

/**
 * Game sounds as short tone sequences, and the sound and vibration switches. A handset without
 * audio only loses the sound.
 */
public class SoundEngine implements Runnable {
	/**
	 * Pairs of note and length in ms, by sound id: 0 dot, 1 energizer, 2 ghost eaten, 3 fruit
	 * eaten, 4 start tune, 5 death.
	 */
	private static final int[][] SOUNDS = {
		{ 72, 40 },
		{ 60, 80, 67, 80 },
		{ 67, 60, 72, 60, 79, 90 },
		{ 76, 70, 84, 110 },
		{ 60, 180, 72, 180, 67, 180, 64, 180, 72, 90, 67, 180, 64, 270, 62, 180 },
		{ 71, 120, 69, 120, 67, 120, 65, 120, 64, 120, 62, 120, 60, 240 },
	};

	private int[] playing;
	// raised by every start and stop, so a running sequence sees that it is no longer wanted
	private int sequence;

	public SoundEngine() {
	} // constructor()

	public void setSoundEnabled(boolean on) {
		SystemData.soundEnabled = on;
		if (!on)
			stopSound();
	} // setSoundEnabled()

	public void setVibrationEnabled(boolean on) {
		SystemData.vibrationEnabled = on;
		if (!on)
			stopVibration();
	} // setVibrationEnabled()

	public void playSound(int id) {
		try {
			if (!SystemData.soundEnabled || id < 0 || id >= SOUNDS.length)
				return;
			int[] notes = SOUNDS[id];
			synchronized (this) {
				sequence++;
				playing = notes;
			}
			if (notes.length == 2) {
				Manager.playTone(notes[0], notes[1], 80);
			} else {
				new Thread(this).start();
			}
		} catch (Exception e) {
		} catch (Error e) {
		}
	} // playSound()

	public void run() {
		int[] notes;
		int mine;
		synchronized (this) {
			notes = playing;
			mine = sequence;
		}
		try {
			// Sleeping for each note's length makes the next tone start as this one ends, so the
			// 8-note start tune lasts 1440 ms. A stop therefore takes effect only between notes.
			for (int i = 0; i < notes.length; i += 2) {
				if (mine != sequence || !SystemData.soundEnabled)
					return;
				Manager.playTone(notes[i], notes[i + 1], 80);
				Thread.sleep(notes[i + 1]);
			}
		} catch (Exception e) {
		} catch (Error e) {
		}
	} // run()

	public void stopSound() {
		synchronized (this) {
			sequence++;
		}
	} // stopSound()

	public void stopVibration() {
		try {
			// vibrate(0) turns off any vibration that is running.
			Display.getDisplay(SystemData.combineDemo).vibrate(0);
		} catch (Exception e) {
		} catch (Error e) {
		}
	} // stopVibration()
} // class SoundEngine()
