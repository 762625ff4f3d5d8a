/**
 * A delayed action of GameScreen: its type comes due once delay milliseconds of frames have
 * passed. The types are those of GameScreen.runEvent.
 */
public class Task {
	private int type;
	private long remaining;

	public Task(int type, int delayMs) {
		this.type = type;
		this.remaining = delayMs;
	} // constructor()

	// counts one frame off the delay; true once it has run out
	public boolean isDue(long frameMs) {
		// With a 100 ms delay and 40 ms frames, remaining goes 60, 20, -20: the task is due on the
		// third call and on every call after it.
		remaining -= frameMs;
		return remaining <= 0;
	} // isDue()

	public int getType() {
		return type;
	} // getType()
} // class Task()
