/*
 * Keeps a working copy of an int array and a text label describing how many entries are left. The
 * constructor calls reset, which copies values into remaining and rebuilds the label. remove
 * replaces remaining with the array PuzzleScene.removeAt returns and takes count from its length.
 * With singular "clue", no plural and three values, the label reads "3 clues". With one value or
 * none left, it reads "clue".
 */
package unnamed;

public final class CountLabel {
	public String label = null;
	public String singular = null;
	public int[] values = null;
	public int[] remaining = null;
	public int count = 0;
	public String plural = null;

	public CountLabel(String singular, String plural, int[] values) {
		this.singular = singular;
		this.plural = plural;
		this.values = values;
		this.reset();
	}

	public final void reset() {
		remaining = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			System.arraycopy(values, 0, remaining, 0, remaining.length);
		}
		count = remaining.length;
		updateLabel();
	}

	public final void remove(int index) {
		this.remaining = PuzzleScene.removeAt(this.remaining, index);
		this.count = this.remaining.length;
		this.updateLabel();
	}

	/**
	 * Only the singular text appears once one entry or none remains. If plural is null, an 's' is
	 * appended to the singular instead.
	 */
	private void updateLabel() {
		StringBuffer buffer = new StringBuffer();
		if (this.remaining.length > 1) {
			buffer.append(this.count);
			buffer.append(' ');
			if (this.count != 1) {
				if (this.plural != null) {
					buffer.append(this.plural);
				} else {
					buffer.append(this.singular);
					buffer.append('s');
				}
			} else {
				buffer.append(this.singular);
			}
		} else {
			buffer.append(this.singular);
		}

		this.label = buffer.toString();
	}
}
