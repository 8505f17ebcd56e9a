/*
 * Phone-keypad text entry screen. Each frame, update reads the host GameEngine's keys and edits
 * text, and paint draws the background, title, input row, text, a blinking cursor and the hints.
 * mode indexes MODES for lower case, upper case and digits. lastKey and repeatIndex track the key
 * being multi-tapped and its shown letter, and clearing lastKey closes that letter so the next
 * press appends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextInputBox extends SoftKeyScreen {
	private static final String[] MODES = {
			"abc",
			"ABC",
			"123"
	};
	private SpriteImage background;

	public String text;
	private String label;
	private SpriteImage tile;
	private SpriteImage leftCap;
	private int rowHeight;
	public int maxLength;
	private int textLeft;
	private int labelAreaHeight;
	
	private int lastKey;
	private int repeatIndex;
	private int multiTapTimer;
	private int cursorBlinkTimer;
	
	private String[] keyLetters = null;
	private int mode;
	public GameCanvas2 submitTarget = null;
	
	
	public TextInputBox(GameEngine engine, SpriteImage background, String title,
						String label, SpriteImage tile, SpriteImage capLeft,
						int mode) {
		super.host = engine;
		this.background = background;
		// title becomes the label drawn above the row; label is the starting text, with null
		// giving an empty string.
		this.label = title;
		this.text = label == null ? "" : label;
		this.tile = tile;
		this.leftCap = capLeft;
		maxLength = -1;
		this.mode = mode;
		if (tile != null) {
			this.rowHeight = tile.height;
		} else {
			// Applies cache entry 0 to the host first so getLineHeight measures with that entry's
			// font or frames; the row then gets 6 extra pixels.
			SpriteCache.getColor(0, super.host);
			this.rowHeight = host.getLineHeight() + 6;
		}
		this.textLeft = 15;
		this.labelAreaHeight = screenHeight / 4;
		// multi-tap letters for the keys 0-9
		keyLetters = new String[10];
		keyLetters[0] = "0";
		keyLetters[1] = "1";
		keyLetters[2] = "abc2";
		keyLetters[3] = "def3";
		keyLetters[4] = "ghi4";
		keyLetters[5] = "jkl5";
		keyLetters[6] = "mno6";
		keyLetters[7] = "pqrs7";
		keyLetters[8] = "tuv8";
		keyLetters[9] = "wxyz9";
		lastKey = -1;
		repeatIndex = 0;
		multiTapTimer = 1000;
		cursorBlinkTimer = 400;
	}

	public final void paint(Graphics g) {
		g.setColor(0xFF000000);
		if (this.background != null) {
			int bgX = (screenWidth - this.background.width) / 2;
			int bgY = (screenHeight - this.background.height) / 2;
			this.background.draw(g, bgX, bgY, 0);
			// A background smaller than the screen leaves margins covered by black bars; a larger
			// one makes bgX or bgY negative and adds none.
			if (bgX > 0) {
				g.fillRect(0, 0, bgX, screenHeight);
				g.fillRect(screenWidth - bgX, 0, bgX, screenHeight);
			}
			if (bgY > 0) {
				g.fillRect(0, 0, screenWidth, bgY);
				g.fillRect(0, screenHeight - bgY, screenWidth, bgY);
			}
		}
		else
		{
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		SpriteCache.apply(0, super.host, g);
		int fH = super.host.getLineHeight();
		// The label sits just above labelAreaHeight: with screen height 320 and line height 16 it
		// is drawn at y 62 and the row starts at 80.
		int y = this.labelAreaHeight - fH - 2;
		if (this.label != null) {
			super.host.drawText(
				g, this.label, this.textLeft, y,
				20
			);
		}
		y += fH + 2;
		int rowY = y;
		int tileX = 0;
		if ((this.leftCap != null) && (this.tile != null)) {
			tileX = this.textLeft;
			this.leftCap.draw(g, tileX, rowY, 0);
			tileX += this.leftCap.width;
			for (; tileX < screenWidth; tileX += this.tile.width) {
				this.tile.draw(g, tileX, rowY, 0);
			}
		} else {
			g.setColor(0xFFDD0000);
			g.fillRect(
				this.textLeft, rowY,
				screenWidth - this.textLeft,
				this.rowHeight
			);
		}
		int stringX = this.textLeft + 8;
		int stringY = rowY + (this.rowHeight - fH) / 2;
		SpriteCache.apply(0, super.host, g);
		super.host.drawText(
			g, text, stringX, stringY,
			20
		);
		int textLength = text.length();
		// blinking cursor; while a key is being multi-tapped it sits under the last letter
		if (cursorBlinkTimer >= 0) {
			if (textLength > 0) {
				if (lastKey >= 0) {
					stringX += host.stringWidth(
						text.substring(
							0,
							textLength - 1
					));
				} else {
					stringX += host.stringWidth(text);
				}
			}
			super.host.drawText(
				g, "_",
				stringX, stringY + 2 + fH,
				36
			);
		}
		host.drawText(g, "*: Shift", 4, screenHeight - lineHeight - 2, 36);
		host.drawText(g, MODES[mode], screenWidth - 4, screenHeight - lineHeight - 2, 40);
		super.paint(g);
	}
	
	public final void update(int deltaTime) {
		int keyCode = -1;
		String oldText;
		int charHeld = 0;
		char ch = '\0';
		int renderedLength = text.length();
		// Keys are read only when the host reports flag 2, which is cleared at once.
		if (super.host.hasFlags((byte)2)) {
			super.host.clearFlags((byte)2);
			// Keys 2, 4 and 15 delete the last character and close any open letter; on an already
			// empty field keys 4 and 15, but not 2, also dispatch to submitTarget when one is set.
			if (super.host.isKeyDown((byte)2) || super.host.isKeyDown((byte)4) || super.host.isKeyDown((byte)15)) {
				if (renderedLength > 0) {
					text = text.substring(
						0,
						renderedLength - 1
					);
				}
				repeatIndex = 0;
				lastKey = -1;
				if (renderedLength == 0 && submitTarget != null &&
					(
						super.host.isKeyDown((byte)4)
						||
						super.host.isKeyDown((byte)15)
					)
				) {
					dispatch(submitTarget);
				}
			}
			// Key 5 closes the open letter so the next press appends.
			if (super.host.isKeyDown((byte)5)) {
				multiTapTimer = 1000;
				lastKey = -1;
			}
			// shift key cycles the input mode and re-cases a letter still being tapped
			if (super.host.isKeyDown((byte)10)) {
				mode++;
				if (mode >= MODES.length) {
					mode = 0;
				}
				if (lastKey >= 0 && renderedLength > 0 && (
						mode == 1 || mode == 0)) {
					oldText = text.substring(
						renderedLength - 1
					);
					if (mode == 1) {
						oldText = oldText.toUpperCase();
					} else {
						oldText = oldText.toLowerCase();
					}
					text = text.substring(
						0,
						renderedLength - 1
					)
					+ oldText;
				}
				multiTapTimer = 1000;
			}
			keyCode = super.host.pressedDigit();
			if (keyCode >= 0) {
				cursorBlinkTimer = 400;
				multiTapTimer = 1000;
				// Digit mode types the key's own digit, key 7 giving '7', and never multi-taps.
				if (mode == 2) {
					ch =
						(char) (
							48 +
							keyCode);
					lastKey = -1;
					repeatIndex = 0;
				} else {
					// Repeating a key steps through its string and wraps: key 2 pressed five times
					// shows a, b, c, 2, then a, each replacing the last because charHeld is set.
					if (keyCode != lastKey) {
						oldText = keyLetters[keyCode];
						if (mode == 1) {
							oldText = oldText.toUpperCase();
						}
						repeatIndex = 0;
						ch = oldText.charAt(
							repeatIndex
						);
						lastKey = keyCode;
					} else {
						oldText = keyLetters[
							lastKey
						];
						if (++repeatIndex >= oldText.length()) {
							repeatIndex = 0;
						}
						if (mode == 1) {
							oldText = oldText.toUpperCase();
						}
						ch = oldText.charAt(
							repeatIndex
						);
						charHeld = 1;
					}
				}
			}
			// ch stays 0 when no digit was read. With the default maxLength of -1 the field never
			// counts as full, so text grows without limit.
			if (ch != 0) {
				cursorBlinkTimer = 400;
				multiTapTimer = 1000;
				// a repeated tap, or a full field, replaces the last character
				if (renderedLength > 0 && (
					charHeld != 0
					||
					renderedLength == maxLength)
				) {
					text =
					(text.substring(
							0,
							renderedLength - 1
						)) +
					ch;
				} else {
					text += ch;
				}
			}
		}
		// Timers run only in frames without a digit. The blink counts from 400 down past -400 and
		// restarts, and the cursor is drawn only while the count is non-negative.
		if (
		keyCode < 0) {
			cursorBlinkTimer -= deltaTime;
			if (cursorBlinkTimer < -400) {
				cursorBlinkTimer = 400;
			}
			// The multi-tap timeout counts down only while maxLength is non-negative and the field
			// is not full; when it expires, the open letter closes.
			if (maxLength >= 0 && renderedLength < maxLength) {
				multiTapTimer -= deltaTime;
				if (multiTapTimer < 0) {
					multiTapTimer = 1000;
					lastKey = -1;
				}
			}
		}
		super.update(deltaTime);
	}
}
