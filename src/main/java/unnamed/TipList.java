/*
 * Fourteen fixed hint strings held as a constant on an interface, so implementing classes can name
 * TIPS directly; valid indices are 0 to 13.
 */
package unnamed;

public interface TipList {
	/**
	 * final fixes only the array reference; any code can still replace single strings in it.
	 */
	public static final String TIPS[] = new String[]{
		"Play a new scene every day in Daily Puzzle.",
		"Post and compare your Daily Puzzle scores.",
		"Check the Episode Guide for episode info.",
		"Episode dates can be found in the Episode Guide.",
		"Adjust the cursor speed in the Options menu.",
		"Adjust the sound settings in the Options menu.",
		"Play the Daily Puzzle scene as many times as you want.",
		"You can press 0 to activate a hint!",
		"Check out Mystery Case Files on your PC!",
		"The game uses the Internet. Check your data plan!",
		"Check the News section for the latest news.",
		"Find exclusive scenes in Daily Puzzle!",
		"Incorrect clicks impact your score.",
		"Earn a star for each episode by playing well."
	};
}
