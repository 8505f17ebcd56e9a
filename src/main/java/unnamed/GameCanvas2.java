/*
 * Serves two roles in one class. First, it is a menu item that measures and paints a label with
 * optional icons, tiled backgrounds, overlays, a sliding subtext and a marquee for long labels.
 * Second, it is a full-screen splash canvas that shows an image for a fixed time. The splash path
 * starts in the MIDlet-taking constructor, which decrypts keyData with an RC4 key derived through
 * SHA-1, fills stringTable with twenty numbers and builds the image; paint then decodes one
 * stringTable entry per frame while run advances the static elapsed counter. Once elapsed reaches
 * totalDuration, run bumps startedCount, which unlocks openResource and currentTimeOrZero, and
 * calls the MIDlet's resume and restoreScreen. Item layout depends on that shared static state,
 * because layout only fills in sizes when a hash of stringTable[3] minus elapsed equals a stored
 * constant.
 */
package unnamed;

import bfg.mcf.McfMIDlet;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends Canvas implements Runnable {

	/**
	 * Every measuring and text-drawing call casts this to GameCanvas, so an engine of any other
	 * type fails with ClassCastException at the first layout or paint.
	 */
	private GameEngine engine;
	/**
	 * Chooses how paintItem draws text: 0 is the label alone with alignment, 1 is the label plus
	 * the selected entry of a String[] value, 2 is a clipped scrolling label plus value.toString()
	 * on the right, 3 is the clipped scrolling label alone; any other value draws no text.
	 */
	public int valueMode;
	/**
	 * Index into value when it is a String[] in mode 1; an out-of-range index throws during paint.
	 */
	public int selectedIndex;
	public String label;
	public int itemId;
	public Object value;
	/**
	 * 0, 1 or 2 picks the background branch in paintItem; setState only adjusts subtext and shift
	 * for 0 and 1, while 2 selects the alternate sprites and rightColor.
	 */
	public int state;
	/**
	 * Used only in value mode 0 without tileIcon: 0 anchors the label left, 2 anchors it right at
	 * left + span, any other value centers it.
	 */
	public int alignment;
	/**
	 * Solid fill colors used when no sprites apply: leftColor in state 1, rightColor in state 2,
	 * each filling width by iconHeight.
	 */
	public int leftColor;
	public int rightColor;
	/**
	 * icon is drawn in state 0 and is the fallback in states 1 and 2; hoverIcon and iconAlt
	 * replace it in states 1 and 2; leftIcon and leftIconAlt sit 4 px left of the item, centered
	 * vertically.
	 */
	private SpriteImage icon;
	private SpriteImage iconAlt;
	private SpriteImage hoverIcon;
	private SpriteImage leftIcon;
	private SpriteImage leftIconAlt;
	/**
	 * A non-null tileIcon switches to the tiled layouts and places text at the left end of the
	 * strip; state 0 tiles tileIcon with endIcon, state 1 tiles tile with endCap, and state 2
	 * tiles tileAlt with endCapAlt whenever tileAlt is set.
	 */
	private SpriteImage tileIcon;
	private SpriteImage endIcon;
	private SpriteImage tile;
	private SpriteImage endCap;
	private SpriteImage tileAlt;
	private SpriteImage endCapAlt;
	/**
	 * Created on first addOverlay; paintItem lays the entries out right to left with a 2 px gap
	 * before each.
	 */
	private Vector overlays;
	private int styleId;
	/**
	 * textHeight and textOffsetY come from layout; iconHeight is also switched by setState between
	 * shownHeight and hiddenHeight.
	 */
	public int textHeight;
	public int textOffsetY;
	public int iconHeight;
	public int width;
	/**
	 * Second text line drawn only in states 1 and 2, one line height plus 2 px below the item top,
	 * sliding in horizontally via subtextX.
	 */
	private String subtext;
	public int subtextX;
	public int shownHeight;
	public int hiddenHeight;
	public int subtextWidth;
	/**
	 * Subtext slide speed in pixels per second, applied in update.
	 */
	public int animSpeed;
	/**
	 * Resting x offset of the subtext; update stops subtextX here and setState(0) snaps to it.
	 */
	public int maxOffset;
	/**
	 * Extra pixels by which tiled strips extend left; update moves shift 3 px per call toward
	 * shiftTarget.
	 */
	private int shift;
	private int shiftTarget;
	/**
	 * Horizontal offset added to the paint x; update pulls it back to 0, and isScrolling reports
	 * whether it is still nonzero.
	 */
	public int scrollX;
	public String hint;
	public boolean enabled;
	public boolean visible;
	/**
	 * Marquee state: waitTime is the pause in ms at each end, scrollPos the pixels the label is
	 * shifted left, scrollDir +1 or -1, and scrollRange the largest scrollPos, where 0 disables
	 * the marquee.
	 */
	private int waitTime;
	private int scrollPos;
	private int scrollDir;
	private int scrollRange;
	/**
	 * Label width and visible clip width; startScroll sets them only when the label is wider than
	 * the visible area, otherwise both keep the constructor's 240.
	 */
	private int textWidth;
	private int clipWidth;
	/**
	 * Milliseconds left before the marquee moves scrollPos by one more pixel.
	 */
	public int timer;

	/**
	 * Filled by loadAssets with 20 decimal integers taken from the decrypted blob, then rewritten
	 * in place by paint through decodeString; entries 1, 3 and 18 feed the hash checks.
	 */
	private static String[] stringTable = new String[20];
	/**
	 * Starts as the encrypted blob written by the static initializer, is replaced by the decrypted
	 * bytes in loadAssets, then set to null once the image is built.
	 */
	private static byte[] keyData = new byte[519];
	/**
	 * How many stringTable entries paint has decoded so far, capped at 20.
	 */
	private int paintCount = 0;
	/**
	 * The splash advances elapsed by frameDelay per shown frame until it reaches totalDuration:
	 * 2048 / 64 gives 32 frames.
	 */
	private int frameDelay;
	private long totalDuration;
	/**
	 * Static so the static checks can read it; after the splash it equals the first multiple of
	 * frameDelay at or above totalDuration, and every hash check subtracts it, so changing either
	 * timing value changes what the checks compare.
	 */
	private static long elapsed;
	private static MIDlet midlet;
	private Image splashImage;
	/**
	 * Required value of the blob's first byte in decryptBlob.
	 */
	private byte headerMagic = 2;
	/**
	 * RC4 permutation; rc4I and rc4J persist between rc4Crypt calls so consecutive calls continue
	 * one keystream.
	 */
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;
	/**
	 * SHA-1 chaining values, set by resetDigest and updated after each 64-byte block.
	 */
	private int hashA;
	private int hashB;
	private int hashC;
	private int hashD;
	private int hashE;
	/**
	 * Despite its name, grows by 512 per processed block, so it holds a bit count that
	 * finishDigest extends with the buffered bits.
	 */
	private long byteCount;
	/**
	 * Partial block of up to 63 bytes and the 80-word schedule; both are dropped by finishDigest,
	 * so resetDigest must run before the next digest.
	 */
	private int bufferLen;
	private byte[] buffer;
	private int[] words;
	/**
	 * Expected values for the hash checks: layout compares against magicD, verifyFirstCheck
	 * against magicB and verifySecondCheck against magicS, each after subtracting elapsed.
	 */
	private static int magicA = -531976851;
	private static long magicB = 333655046L;
	private static int magicC = -664336614;
	private static long magicD = -270746416L;
	private static int magicE = -136150828;
	private static long magicF = 162494330L;
	private static int magicG = -1249893607;
	private static long magicH = 337966546L;
	private static int magicI = -2125584492;
	private static long magicJ = 408513641L;
	private static int magicK = -1620181059;
	private static long magicL = 163930757L;
	private static int magicM = 162494330;
	private static long magicN = 163930757L;
	private static int magicO = 3170756;
	private static long magicP = 19526L;
	private static int magicQ = -779149751;
	private static long magicR = -1597112596L;
	private static int magicS = -282501177;
	private static long magicT = -108681091L;
	/**
	 * Counts completed splash runs; while it is 0, paint draws the splash, openResource returns
	 * null and currentTimeOrZero returns 0.
	 */
	private static int startedCount = 0;

	/**
	 * Prepares the marquee for a label wider than visibleWidth, which is first capped to the item
	 * width; a label that fits leaves scrollRange at 0, and update then never moves it.
	 */
	public final void startScroll(int visibleWidth) {
		if(visibleWidth > this.width) {
			visibleWidth = this.width;
		}

		SpriteCache.getColor(this.styleId, this.engine);
		int textWidth = ((GameCanvas)this.engine).stringWidth(this.label);
		this.scrollPos = 0;
		this.waitTime = 1000;
		this.scrollDir = 1;
		// Example: label 100 px, visible 80 px gives 20, raised to 21 below, so the marquee runs
		// scrollPos through 0..21.
		this.scrollRange = textWidth - visibleWidth;
		if(this.scrollRange <= 0) {
			this.scrollRange = 0;
		} else {
			this.textWidth = textWidth;
			this.clipWidth = visibleWidth;
			++this.scrollRange;
		}
	}

	/**
	 * Recomputes heights from the current font and sprites, but returns early, leaving all sizes
	 * untouched, unless the stringTable[3] hash check matches; it reads stringTable, so it depends
	 * on the splash having filled and decoded that entry.
	 */
	public final void layout(int style) {
		long hash = hashString(stringTable[3]);
		if(magicD != hash - elapsed) {
			return;
		}

		this.styleId = style;
		SpriteCache.getColor(this.styleId, this.engine);
		this.textHeight = ((GameCanvas)this.engine).getLineHeight();
		// Item height comes from icon, else tileIcon, else the text itself.
		if(this.icon != null) {
			this.iconHeight = this.icon.height;
		} else if(this.tileIcon != null) {
			this.iconHeight = this.tileIcon.height;
		} else {
			this.iconHeight = this.textHeight;
		}

		// Centers text vertically in the item: icon 24 px and text 16 px give an offset of 4; a
		// text-only item gives 0.
		this.textOffsetY = (this.iconHeight - this.textHeight) / 2;
		if(this.label != null) {
			((GameCanvas)this.engine).stringWidth(this.label);
		}

		// hiddenHeight adds room for the subtext line: 24 + 2 + 16 = 42 in the example above.
		this.shownHeight = this.iconHeight;
		this.hiddenHeight = this.iconHeight + 2 + this.textHeight;
	}

	/**
	 * Overlays are drawn in insertion order, each further left, so the first one added sits
	 * nearest the right edge.
	 */
	public final void addOverlay(SpriteImage overlay) {
		if(this.overlays == null) {
			this.overlays = new Vector();
		}

		this.overlays.addElement(overlay);
	}

	public final void clearOverlays() {
		if(this.overlays != null) {
			this.overlays.removeAllElements();
		}
	}

	/**
	 * The cached width lets setState(1) start the subtext fully left of the item, so set the
	 * subtext before changing state.
	 */
	public final void setSubtext(String text) {
		this.subtext = text;
		this.subtextWidth = ((GameCanvas)this.engine).stringWidth(this.subtext);
	}

	/**
	 * State 0 parks the subtext at maxOffset with the short height and retracts the strip; state 1
	 * grows the item, moves the subtext off to the left for update to slide in, and extends the
	 * strip by 15 px; any other value only changes state.
	 */
	public final void setState(int newState) {
		if(newState == 0) {
			if(this.subtext != null) {
				this.subtextX = this.maxOffset;
				this.iconHeight = this.shownHeight;
			}

			this.shiftTarget = 0;
		} else if(newState == 1) {
			if(this.subtext != null) {
				this.subtextX = -this.subtextWidth;
				this.iconHeight = this.hiddenHeight;
			}

			this.shiftTarget = 15;
		}

		this.state = newState;
	}

	/**
	 * Draws overlays, then the state background, then the text for valueMode, then overlays again
	 * at overlayRight and finally the subtext; the later drawings happen only when a label is set,
	 * and span changes only when a tiled branch runs.
	 */
	public final void paintItem(Graphics graphics, int x, int y) {
		int left = x + this.scrollX;
		int span = this.width;
		int offset = 0;
		// Right edge for overlays; tiled branches move it left of the strip for the second overlay
		// pass.
		int overlayRight = left + span;
		int count;
		int pos;
		// Example: two overlays 10 px wide on an item whose right edge is at 100 go to x 88 and
		// 76, each vertically centered in iconHeight.
		if(this.overlays != null && (count = this.overlays.size()) > 0) {
			pos = overlayRight;

			for(int n = 0; n < count; ++n) {
				SpriteImage overlay = (SpriteImage)this.overlays.elementAt(n);
				pos -= overlay.width + 2;
				overlay.draw(graphics, pos, y + (this.iconHeight - overlay.height) / 2, 0);
			}
		}

		switch(this.state) {
		case 0:
			if(this.icon != null) {
				this.icon.draw(graphics, left, y, 0);
			} else if(this.tileIcon != null) {
				// Tiled strips grow leftward from left by width + shift; when shift is still
				// animating, overlays use the full 15 px offset.
				span = this.width + this.shift;
				overlayRight = left - this.width - (this.shift == this.shiftTarget?this.shift:15);

				// Example: span 45 and tile width 16 draw tiles at offsets -45, -29 and -13, so
				// the last tile overlaps 3 px past left.
				for(offset = -span; offset < 0; offset += this.tileIcon.width) {
					this.tileIcon.draw(graphics, left + offset, y, 0);
				}

				if(this.endIcon != null) {
					// The end piece sits immediately left of the strip.
					this.endIcon.draw(graphics, left - span - this.endIcon.width, y, 0);
				}
			}
			break;
		case 1:
			if(this.leftIcon == null && this.hoverIcon == null) {
				// the tiled background is chosen by tileIcon but drawn with tile
				if(this.tileIcon != null) {
					span = this.width + this.shift;
					// Example: span 45 and tile width 16 give 2 full tiles at start and start +
					// 16, plus a remainder of 13.
					int tiles = span / this.tile.width;
					int rest = span % this.tile.width;
					int start = left - span;
					overlayRight = left - (this.width + this.shiftTarget);

					for(int n = 0; n < tiles; ++n) {
						this.tile.draw(graphics, start + n * this.tile.width, y, 0);
					}

					// The remainder tile is right-aligned to end exactly at left, overlapping the
					// previous tile, so the strip never extends past left.
					if(rest > 0) {
						this.tile.draw(graphics, start + (span - this.tile.width), y, 0);
					}

					if(this.endCap != null) {
						this.endCap.draw(graphics, start - this.endCap.width, y, 0);
					}
				} else {
					// With no sprites at all, state 1 is a plain leftColor block over the item
					// box.
					graphics.setColor(this.leftColor);
					graphics.fillRect(left, y, this.width, this.iconHeight);
				}
			} else {
				if(this.leftIcon != null) {
					// The side icon is placed 4 px left of the item and centered on iconHeight.
					this.leftIcon.draw(graphics, left - this.leftIcon.width - 4, y + (this.iconHeight - this.leftIcon.height) / 2, 0);
				}

				if(this.hoverIcon != null) {
					this.hoverIcon.draw(graphics, left, y, 0);
				} else if(this.icon != null) {
					this.icon.draw(graphics, left, y, 0);
				}
			}
			break;
		case 2:
			// Mirrors state 1 using the alternate sprites and rightColor, but chooses tiling by
			// tileAlt directly.
			if(this.leftIconAlt == null && this.iconAlt == null) {
				if(this.tileAlt != null) {
					span = this.width + this.shift;
					int tiles = span / this.tileAlt.width;
					int rest = span % this.tileAlt.width;
					int start = left - span;
					overlayRight = left - (this.width + this.shiftTarget);

					for(int n = 0; n < tiles; ++n) {
						this.tileAlt.draw(graphics, start + n * this.tileAlt.width, y, 0);
					}

					if(rest > 0) {
						this.tileAlt.draw(graphics, start + (span - this.tileAlt.width), y, 0);
					}

					if(this.endCapAlt != null) {
						this.endCapAlt.draw(graphics, start - this.endCapAlt.width, y, 0);
					}
				} else {
					graphics.setColor(this.rightColor);
					graphics.fillRect(left, y, this.width, this.iconHeight);
				}
			} else {
				if(this.leftIconAlt != null) {
					this.leftIconAlt.draw(graphics, left - this.leftIconAlt.width - 4, y + (this.iconHeight - this.leftIconAlt.height) / 2, 0);
				}

				if(this.iconAlt != null) {
					this.iconAlt.draw(graphics, left, y, 0);
				} else if(this.icon != null) {
					this.icon.draw(graphics, left, y, 0);
				}
			}
			break;
		}

		if(this.label != null) {
			// The style must be applied to the Graphics before any text is drawn, or the text
			// keeps whatever font and color the background drawing left.
			SpriteCache.apply(this.styleId, this.engine, graphics);
			switch(this.valueMode) {
			case 0:
				if(this.tileIcon == null) {
					// Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT; in the centered case, span 80 and
					// a 50 px label start the text at left + 15.
					if(this.alignment == 0) {
						((GameCanvas)this.engine).drawText(graphics, this.label, left, y + this.textOffsetY, 20);
					} else if(this.alignment == 2) {
						((GameCanvas)this.engine).drawText(graphics, this.label, left + span, y + this.textOffsetY, 24);
					} else {
						((GameCanvas)this.engine).drawText(graphics, this.label, left + (span - ((GameCanvas)this.engine).stringWidth(this.label)) / 2, y + this.textOffsetY, 20);
					}
				} else {
					((GameCanvas)this.engine).drawText(graphics, this.label, left - span, y + this.textOffsetY, 20);
				}
				break;
			case 1:
				// Draws nothing unless value is a String[]; the option is right-anchored at the
				// item edge, or 2 px left of left when tiled.
				if(this.value instanceof String[]) {
					String[] options = (String[])this.value;
					String option = options[this.selectedIndex];
					if(this.tileIcon == null) {
						((GameCanvas)this.engine).drawText(graphics, this.label, left, y + this.textOffsetY, 20);
						((GameCanvas)this.engine).drawText(graphics, option, left + span, y + this.textOffsetY, 24);
					} else {
						((GameCanvas)this.engine).drawText(graphics, this.label, left - span, y + this.textOffsetY, 20);
						((GameCanvas)this.engine).drawText(graphics, option, left - 2, y + this.textOffsetY, 24);
					}
				}
				break;
			case 2:
				// The label is clipped horizontally while the existing clip's y and height are
				// kept; value must be non-null because toString is called on it.
				if(this.tileIcon == null) {
					int clipX = graphics.getClipX();
					int clipY = graphics.getClipY();
					int clipW = graphics.getClipWidth();
					int clipH = graphics.getClipHeight();
					// Clip width is the label width plus scroll, capped at clipWidth: 100 + 10
					// against 80 gives 80.
					if((pos = this.textWidth + this.scrollPos) > this.clipWidth) {
						pos = this.clipWidth;
					}

					graphics.setClip(left, clipY, pos, clipH);
					((GameCanvas)this.engine).drawText(graphics, this.label, left - this.scrollPos, y + this.textOffsetY, 20);
					// Restoring the caller's clip before drawing the value keeps the
					// right-anchored value visible.
					graphics.setClip(clipX, clipY, clipW, clipH);
					((GameCanvas)this.engine).drawText(graphics, this.value.toString(), left + span, y + this.textOffsetY, 24);
				} else {
					((GameCanvas)this.engine).drawText(graphics, this.label, left - span, y + this.textOffsetY, 20);
					((GameCanvas)this.engine).drawText(graphics, this.value.toString(), left - 2, y + this.textOffsetY, 24);
				}
				break;
			// Label-only marquee clipped to clipWidth; no value is drawn.
			case 3:
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipW = graphics.getClipWidth();
				int clipH = graphics.getClipHeight();
				graphics.setClip(left, clipY, this.clipWidth, clipH);
				((GameCanvas)this.engine).drawText(graphics, this.label, left - this.scrollPos, y + this.textOffsetY, 20);
				graphics.setClip(clipX, clipY, clipW, clipH);
			}

			// Second overlay pass at overlayRight, above the text; without tiling this equals the
			// first pass's position.
			if(this.overlays != null && (count = this.overlays.size()) > 0) {
				pos = overlayRight;

				for(int n = 0; n < count; ++n) {
					SpriteImage overlay = (SpriteImage)this.overlays.elementAt(n);
					pos -= overlay.width + 2;
					overlay.draw(graphics, pos, y + (this.iconHeight - overlay.height) / 2, 0);
				}
			}

			// The subtext is clipped to the item box, so during setState(1) it slides in from
			// outside and stays hidden until it enters.
			if(this.subtext != null && (this.state == 1 || this.state == 2)) {
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipW = graphics.getClipWidth();
				int clipH = graphics.getClipHeight();
				graphics.setClip(left, y, span, this.iconHeight);
				((GameCanvas)this.engine).drawText(graphics, this.subtext, left + this.subtextX, y + ((GameCanvas)this.engine).getLineHeight() + 2, 20);
				graphics.setClip(clipX, clipY, clipW, clipH);
			}
		}

	}

	/**
	 * Advances every animation by deltaMs: the subtext slide, the strip shift, the decay of
	 * scrollX and the marquee; call it once per frame with the frame's elapsed milliseconds.
	 */
	public final void update(int deltaMs) {
		int step;
		if(this.subtextX < this.maxOffset) {
			// At 500 px/s a 40 ms frame moves 20 px; integer division means a delta below 2 ms
			// moves nothing.
			this.subtextX += this.animSpeed * deltaMs / 1000;
			if(this.subtextX > this.maxOffset) {
				this.subtextX = this.maxOffset;
			}
		}

		// The shift steps 3 px per call regardless of deltaMs, so 0 to 15 takes five calls.
		if(this.shift < this.shiftTarget) {
			this.shift += 3;
			if(this.shift > this.shiftTarget) {
				this.shift = this.shiftTarget;
			}
		} else if(this.shift > this.shiftTarget) {
			this.shift -= 3;
			if(this.shift < this.shiftTarget) {
				this.shift = this.shiftTarget;
			}
		}

		// scrollX decays by deltaMs / 5 px with a minimum of 1: a 40 ms frame moves it 8 px.
		if((step = deltaMs / 5) < 1) {
			step = 1;
		}

		if(this.scrollX > 0) {
			this.scrollX -= step;
			if(this.scrollX < 0) {
				this.scrollX = 0;
			}
		} else if(this.scrollX < 0) {
			this.scrollX += step;
			if(this.scrollX > 0) {
				this.scrollX = 0;
			}
		}

		// long labels scroll back and forth while the item is in state 1
		if(this.scrollRange > 0) {
			// The marquee runs only in state 1; any other state rewinds it so it restarts with the
			// initial pause.
			if(this.state == 1) {
				if(this.waitTime > 0) {
					this.waitTime -= deltaMs;
				}

				if(this.waitTime <= 0) {
					// After the 1 s pause, scrollPos advances one pixel per 100 ms, so a range of
					// 21 takes about 2.1 s each way.
					this.timer -= deltaMs;
					if(this.timer <= 0) {
						this.timer = 100;
						this.scrollPos += this.scrollDir;
					}

					// At either end the position is clamped, the direction flips and a new 1 s
					// pause starts.
					if(this.scrollDir > 0) {
						if(this.scrollPos >= this.scrollRange) {
							this.scrollPos = this.scrollRange;
							this.scrollDir *= -1;
							this.waitTime = 1000;
						}
					} else if(this.scrollPos <= 0) {
						this.scrollPos = 0;
						this.scrollDir *= -1;
						this.waitTime = 1000;
					}
				}
			} else {
				this.scrollPos = 0;
				this.waitTime = 1000;
				this.scrollDir = 1;
			}
		}

	}

	/**
	 * Snaps every animation to its end state, for example to show an item without easing.
	 */
	public final void reset() {
		this.subtextX = this.maxOffset;
		this.shift = this.shiftTarget;
		this.scrollX = 0;
	}

	public final boolean isScrolling() {
		return this.scrollX != 0;
	}

	public final boolean hasTileIcon() {
		return this.tileIcon != null;
	}

	private void tick() {
	}

	/**
	 * Runs on the splash thread after the timer expires; the MIDlet must be an McfMIDlet or the
	 * cast throws, which run swallows.
	 */
	public void finish() {
		((McfMIDlet) midlet).resume();
		((McfMIDlet) midlet).restoreScreen();
	}

	/**
	 * Reverses a simple per-character cipher: each char minus one, XORed with its index; for
	 * example "bc" becomes "ac", since 98-1^0 = 97 and 99-1^1 = 99.
	 */
	private String decodeString(String text) {
		char[] chars = new char[text.length()];
		text.getChars(0, text.length(), chars, 0);
		int mask = 0;

		for(int n = 0; n < chars.length; ++n) {
			chars[n] = (char)(chars[n] - 1 ^ mask++);
		}

		return new String(chars);
	}

	/**
	 * Standard RC4 keystream XOR from src into dst; the two buffers may be the same array at the
	 * same offset because each byte is read before it is written.
	 */
	private void rc4Crypt(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
		int j = this.rc4J;
		int i = this.rc4I;

		for(int n = 0; n < length; ++n) {
			i = i + 1 & 255;
			j = j + this.rc4State[i] & 255;
			byte swap = this.rc4State[i];
			this.rc4State[i] = this.rc4State[j];
			this.rc4State[j] = swap;
			// Masking with 255 turns the sum of two signed state bytes into a valid 0..255 index.
			dst[dstOffset + n] = (byte)(src[srcOffset + n] ^ this.rc4State[this.rc4State[i] + this.rc4State[j] & 255]);
		}

		this.rc4J = j;
		this.rc4I = i;
	}

	// RC4 key schedule
	private void initRc4Key(byte[] key) {
		// Starts from the identity permutation, then mixes in the key; an empty key throws
		// ArithmeticException from the modulo.
		for(int n = 0; n < 256; ++n) {
			this.rc4State[n] = (byte)n;
		}

		int j = 0;

		for(int n = 0; n < 256; ++n) {
			j = j + this.rc4State[n] + key[n % key.length] & 255;
			byte swap = this.rc4State[n];
			this.rc4State[n] = this.rc4State[j];
			this.rc4State[j] = swap;
		}

		// Indices restart at zero so the first rc4Crypt after keying begins the keystream fresh.
		this.rc4I = 0;
		this.rc4J = 0;
	}

	/**
	 * Loads the standard SHA-1 initial values and allocates fresh buffers; required before
	 * updateDigest, because finishDigest nulls them.
	 */
	private final void resetDigest() {
		this.hashA = 1732584193;
		this.hashB = -271733879;
		this.hashC = -1732584194;
		this.hashD = 271733878;
		this.hashE = -1009589776;
		this.byteCount = 0L;
		this.bufferLen = 0;
		this.buffer = new byte[64];
		this.words = new int[80];
	}

	/**
	 * Fills any partial block first, hashes whole 64-byte blocks straight from data, then buffers
	 * the tail; example: 10 buffered bytes plus 100 new ones gives one block from 54 bytes, then
	 * 46 buffered.
	 */
	private final void updateDigest(byte[] data, int offset, int length) {
		if(this.bufferLen > 0) {
			int free = 64 - this.bufferLen;
			if(length >= free) {
				System.arraycopy(data, offset, this.buffer, this.bufferLen, free);
				this.processBlock(this.buffer, 0);
				length -= free;
				this.bufferLen = 0;
				offset += free;
			}
		}

		while(length >= 64) {
			this.processBlock(data, offset);
			length -= 64;
			offset += 64;
		}

		System.arraycopy(data, offset, this.buffer, this.bufferLen, length);
		this.bufferLen += length;
	}

	/**
	 * Appends 0x80, zero-pads, stores the 64-bit big-endian bit length in bytes 56..63 and hashes;
	 * a second call skips padding and just writes the same 20-byte result.
	 */
	private final void finishDigest(byte[] out, int offset) {
		byte[] block = this.buffer;
		if(block != null) {
			int pos = this.bufferLen;
			long bitCount = this.byteCount + (pos << 3);
			block[pos++] = -128;
			// Example: 55 buffered bytes leave pos 56 after the 0x80 byte, so length fits; 56
			// bytes give 57, forcing an extra zero-filled block.
			if(pos > 56) {
				while(pos < 64) {
					block[pos++] = 0;
				}

				this.processBlock(block, 0);
				pos = 0;
			}

			while(pos < 56) {
				block[pos++] = 0;
			}

			// bitCount already includes the bits of every processed block plus the buffered bytes
			// times 8.
			writeInt(block, 56, (int)(bitCount >> 32));
			writeInt(block, 60, (int)bitCount);
			this.processBlock(block, 0);
			this.buffer = null;
			this.words = null;
		}

		writeInt(out, offset, this.hashA);
		writeInt(out, offset + 4, this.hashB);
		writeInt(out, offset + 8, this.hashC);
		writeInt(out, offset + 12, this.hashD);
		writeInt(out, offset + 16, this.hashE);
	}

	/**
	 * Finishes the current digest into a new 20-byte array.
	 */
	private final byte[] digestResult() {
		byte[] result = new byte[20];
		this.finishDigest(result, 0);
		return result;
	}

	// SHA-1 compression of one 64-byte block
	private void processBlock(byte[] data, int offset) {
		// Needs the 80-word array from resetDigest; after finishDigest it is null.
		int[] w = this.words;

		int n = 0;
		while(n < 16) {
			// Reads the block as sixteen big-endian words; only the top byte keeps its sign, which
			// the shift by 24 discards anyway.
			w[n] = data[offset] << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
			++n;
			offset += 4;
		}

		// Message schedule: each word is the XOR of four earlier words rotated left by one.
		for(int t = 16; t < 80; ++t) {
			int mixed = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			w[t] = mixed << 1 | mixed >>> 31;
		}

		int a = this.hashA;
		int b = this.hashB;
		int c = this.hashC;
		int d = this.hashD;
		int e = this.hashE;
		int round;
		for(round = 0; round < 20; ++round) {
			int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[round] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		for(; round < 40; ++round) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		for(; round < 60; ++round) {
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[round] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		for(; round < 80; ++round) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		// The round results are added to the chaining values, not stored in place of them.
		this.hashA += a;
		this.hashB += b;
		this.hashC += c;
		this.hashD += d;
		this.hashE += e;
		this.byteCount += 512L;
	}

	/**
	 * Big-endian store, the inverse of readInt.
	 */
	private static void writeInt(byte[] data, int offset, int value) {
		data[offset] = (byte)(value >>> 24);
		data[offset + 1] = (byte)(value >>> 16);
		data[offset + 2] = (byte)(value >>> 8);
		data[offset + 3] = (byte)value;
	}

	private void markStarted() {
		++startedCount;
	}

	private static int readInt(byte[] data, int offset) {
		return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
	}

	// blob layout: header byte, 7 salt bytes, RC4 payload ending in a 20-byte SHA-1 check
	private byte[] decryptBlob(byte[] key, byte[] blob) {
		// Blob layout: byte 0 equals headerMagic, bytes 1..7 are salt, the rest is RC4 ciphertext
		// whose last 20 plaintext bytes are a SHA-1 check; anything shorter than 36 bytes or with
		// a wrong header is rejected.
		int length = blob.length;
		if(length < 36 || blob[0] != this.headerMagic) {
			throw new IllegalArgumentException();
		}

		// The RC4 key is the 20-byte SHA-1 of the salt followed by the caller's key.
		this.resetDigest();
		this.updateDigest(blob, 1, 7);
		this.updateDigest(key, 0, key.length);
		this.initRc4Key(this.digestResult());
		byte[] plain = new byte[length - 8];
		this.rc4Crypt(blob, 8, plain, 0, length - 8);
		// The check hashes the 8 header bytes plus all plaintext except its final 20 bytes, which
		// must equal that digest.
		this.resetDigest();
		this.updateDigest(blob, 0, 8);
		this.updateDigest(plain, 0, length - 28);
		byte[] check = this.digestResult();

		for(int n = 0; n < 20; ++n) {
			if(check[n] != plain[length - 28 + n]) {
				throw new IllegalArgumentException();
			}
		}

		// The plaintext begins with a 4-byte result size and a 4-byte marker that must be -1; the
		// payload starts at offset 8.
		int size = readInt(plain, 0);
		int marker = readInt(plain, 4);
		byte[] result = new byte[size];
		if(marker == -1) {
			// Copies length - 36 payload bytes; a result size smaller than that throws, a larger
			// one leaves zeros at the end, so a 519-byte blob yields 483 payload bytes.
			System.arraycopy(plain, 8, result, 0, length - 36);
			return result;
		}

		throw new IllegalArgumentException();
	}

	private byte[] loadKey() {
		// Builds a 16-byte key from the first 8 bytes of each of two decoded strings; any
		// exception, including a rejected blob, yields null.
		try {
			byte[] key = new byte[16];
			System.arraycopy(this.decodeString("1ea58474").getBytes(), 0, key, 0, 8);
			System.arraycopy(this.decodeString("17<c71d8").getBytes(), 0, key, 8, 8);
			return this.decryptBlob(key, keyData);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Decrypts the blob, takes its first 80 bytes as twenty big-endian ints for stringTable and
	 * the rest as image data; any failure, including a null key result, destroys the MIDlet.
	 */
	private void loadAssets() {
		try {
			keyData = this.loadKey();
			int pos = 0;

			for(int n = 0; n < stringTable.length; ++n) {
				// Each entry is stored as the decimal text of the int, before paint runs
				// decodeString over it.
				stringTable[n] = "" + ((keyData[pos] & 255) << 24 | (keyData[pos + 1] & 255) << 16 | (keyData[pos + 2] & 255) << 8 | keyData[pos + 3] & 255);
				pos += 4;
			}

			// Image data starts right after the 20 x 4 = 80 bytes of numbers.
			this.splashImage = Image.createImage(keyData, 80, keyData.length - 80);
			keyData = null;
			if(this.splashImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			keyData = null;
			midlet.notifyDestroyed();
		}

	}

	/**
	 * Draws black copies one pixel up, left, right and down, then white on top, so the text reads
	 * on any background.
	 */
	private static final void drawOutlinedText(Graphics graphics, String text, int x, int y) {
		graphics.setColor(0);
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.setColor(16777215);
		graphics.drawString(text, x, y, 20);
	}

	/**
	 * Counts time in fixed frameDelay steps rather than by wall clock, and only while the canvas
	 * is shown, so the splash lasts a fixed number of visible frames however slow they are.
	 */
	public void run() {
		while(elapsed < this.totalDuration) {
			if(this.isShown()) {
				long frameStart = System.currentTimeMillis();
				this.tick();
				this.repaint();
				this.serviceRepaints();
				int frameTime;
				if((frameTime = (int)(System.currentTimeMillis() - frameStart)) < this.frameDelay) {
					try {
						Thread.sleep((long)(this.frameDelay - frameTime));
					} catch (Exception e) {
					}

					// Both branches add the same frameDelay, so a slow frame still counts as one
					// step of 64.
					elapsed += (long)this.frameDelay;
				} else {
					elapsed += (long)this.frameDelay;
				}
			}
		}

		// Must run before finish so that resources and the time source are unlocked when the
		// MIDlet resumes.
		this.markStarted();

		try {
			this.finish();
		} catch (Exception e) {
		}

	}

	/**
	 * Returns 0 until at least one splash run has completed.
	 */
	public static long currentTimeOrZero() {
		return startedCount >= 1?System.currentTimeMillis():0L;
	}

	/**
	 * Starts run on a new thread; call it after the MIDlet-taking constructor has made this canvas
	 * current.
	 */
	public void start2() {
		(new Thread(this)).start();
	}

	/**
	 * Draws only while the splash is running; each call decodes the next stringTable entry, so all
	 * twenty are decoded only after 20 paints.
	 */
	public void paint(Graphics graphics) {
		if(startedCount < 1) {
			if(this.paintCount < 20) {
				stringTable[this.paintCount] = this.decodeString(stringTable[this.paintCount]);
				++this.paintCount;
			}

			graphics.setColor(0);
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			graphics.setColor(16777215);
			if(this.splashImage != null) {
				// Anchor 3 is HCENTER|VCENTER, centering the image on the screen.
				graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
			}

			// The caption is rebuilt from labelBytes with the platform default encoding on every
			// paint.
			drawOutlinedText(graphics, new String(labelBytes), 2, 2);
		}
	}

	/**
	 * Returns null until the splash has finished; a null owner loads through String's class, with
	 * a leading slash added so a relative path resolves from the root.
	 */
	public static InputStream openResource(Class owner, String path) {
		if(startedCount < 1) {
			return null;
		} else {
			return owner != null?owner.getResourceAsStream(path):(path.startsWith("/")?"".getClass().getResourceAsStream(path):"".getClass().getResourceAsStream("/" + path));
		}
	}

	/**
	 * True when the stringTable[1] hash minus elapsed differs from magicB.
	 */
	public static boolean verifyFirstCheck() {
		int hash = hashString(stringTable[1]);
		return magicB != hash - elapsed;
	}

	/**
	 * True when the stringTable[18] hash minus elapsed differs from magicS.
	 */
	public static boolean verifySecondCheck() {
		int hash = hashString(stringTable[18]);
		return magicS != hash - elapsed;
	}

	/**
	 * Walks the bytes from last to first, multiplying by 147 and XORing in each signed byte,
	 * starting from 147.
	 */
	private static final int hashString(String text) {
		byte[] bytes = text.getBytes();
		int hash = 147;

		try {
			int pos = bytes.length;
			while(pos > 0) {
				--pos;
				// Example: the single byte 65 gives 147 * 147 = 21609, then 21609 ^ 65 = 21544.
				hash = hash * 147 ^ bytes[pos];
			}

			return hash;
		} catch (Exception e) {
			return hash;
		}
	}

	/**
	 * Text-only item; all three item constructors apply the same defaults and call layout last,
	 * because layout reads the icons and label set before it.
	 */
	public GameCanvas2(GameEngine engine, String label, int itemId, int style) {
		this.engine = null;
		this.valueMode = 0;
		this.selectedIndex = 0;
		this.label = null;
		this.itemId = -1;
		this.value = null;
		this.state = 0;
		this.alignment = 1;
		this.leftColor = 5592405;
		this.rightColor = 11184810;
		this.icon = null;
		this.iconAlt = null;
		this.hoverIcon = null;
		this.leftIcon = null;
		this.leftIconAlt = null;
		this.tileIcon = null;
		this.endIcon = null;
		this.tile = null;
		this.endCap = null;
		this.tileAlt = null;
		this.endCapAlt = null;
		this.overlays = null;
		this.styleId = 0;
		this.textHeight = 0;
		this.textOffsetY = 0;
		this.iconHeight = 0;
		this.width = 30;
		this.subtext = null;
		this.subtextX = 0;
		this.shownHeight = 0;
		this.hiddenHeight = 0;
		this.subtextWidth = 0;
		this.animSpeed = 500;
		this.maxOffset = 15;
		this.shift = 0;
		this.shiftTarget = 0;
		this.scrollX = 0;
		this.hint = null;
		this.enabled = true;
		this.visible = true;
		this.waitTime = 0;
		this.scrollPos = 0;
		this.scrollDir = 1;
		this.scrollRange = 0;
		this.textWidth = 240;
		this.clipWidth = 240;
		this.timer = 0;
		this.engine = engine;
		this.label = label;
		this.itemId = itemId;
		this.layout(style);
	}

	/**
	 * Tiled item; the width passed here sets both the strip length and where text and overlays go.
	 */
	public GameCanvas2(GameEngine engine, String label, int itemId, SpriteImage tileIcon, SpriteImage endIcon, SpriteImage tile, SpriteImage endCap, SpriteImage tileAlt, SpriteImage endCapAlt, int width, int style) {
		this.engine = null;
		this.valueMode = 0;
		this.selectedIndex = 0;
		this.label = null;
		this.itemId = -1;
		this.value = null;
		this.state = 0;
		this.alignment = 1;
		this.leftColor = 5592405;
		this.rightColor = 11184810;
		this.icon = null;
		this.iconAlt = null;
		this.hoverIcon = null;
		this.leftIcon = null;
		this.leftIconAlt = null;
		this.tileIcon = null;
		this.endIcon = null;
		this.tile = null;
		this.endCap = null;
		this.tileAlt = null;
		this.endCapAlt = null;
		this.overlays = null;
		this.styleId = 0;
		this.textHeight = 0;
		this.textOffsetY = 0;
		this.iconHeight = 0;
		this.width = 30;
		this.subtext = null;
		this.subtextX = 0;
		this.shownHeight = 0;
		this.hiddenHeight = 0;
		this.subtextWidth = 0;
		this.animSpeed = 500;
		this.maxOffset = 15;
		this.shift = 0;
		this.shiftTarget = 0;
		this.scrollX = 0;
		this.hint = null;
		this.enabled = true;
		this.visible = true;
		this.waitTime = 0;
		this.scrollPos = 0;
		this.scrollDir = 1;
		this.scrollRange = 0;
		this.textWidth = 240;
		this.clipWidth = 240;
		this.timer = 0;
		this.engine = engine;
		this.label = label;
		this.itemId = itemId;
		this.tileIcon = tileIcon;
		this.endIcon = endIcon;
		this.tile = tile;
		this.endCap = endCap;
		this.tileAlt = tileAlt;
		this.endCapAlt = endCapAlt;
		this.width = width;
		this.shift = 0;
		this.layout(style);
	}

	/**
	 * Solid-color item with explicit fill colors and label alignment.
	 */
	public GameCanvas2(GameEngine engine, String label, int itemId, int leftColor, int rightColor, int width, int style, int alignment) {
		this.engine = null;
		this.valueMode = 0;
		this.selectedIndex = 0;
		this.label = null;
		this.itemId = -1;
		this.value = null;
		this.state = 0;
		this.alignment = 1;
		this.leftColor = 5592405;
		this.rightColor = 11184810;
		this.icon = null;
		this.iconAlt = null;
		this.hoverIcon = null;
		this.leftIcon = null;
		this.leftIconAlt = null;
		this.tileIcon = null;
		this.endIcon = null;
		this.tile = null;
		this.endCap = null;
		this.tileAlt = null;
		this.endCapAlt = null;
		this.overlays = null;
		this.styleId = 0;
		this.textHeight = 0;
		this.textOffsetY = 0;
		this.iconHeight = 0;
		this.width = 30;
		this.subtext = null;
		this.subtextX = 0;
		this.shownHeight = 0;
		this.hiddenHeight = 0;
		this.subtextWidth = 0;
		this.animSpeed = 500;
		this.maxOffset = 15;
		this.shift = 0;
		this.shiftTarget = 0;
		this.scrollX = 0;
		this.hint = null;
		this.enabled = true;
		this.visible = true;
		this.waitTime = 0;
		this.scrollPos = 0;
		this.scrollDir = 1;
		this.scrollRange = 0;
		this.textWidth = 240;
		this.clipWidth = 240;
		this.timer = 0;
		this.engine = engine;
		this.label = label;
		this.itemId = itemId;
		this.leftColor = leftColor;
		this.rightColor = rightColor;
		this.width = width;
		this.alignment = alignment;
		this.layout(style);
	}

	/**
	 * Splash constructor: only owner is used; it resets the static elapsed counter and decrypts
	 * the assets, and it shows the canvas before start2 begins the timer.
	 */
	public GameCanvas2(MIDlet owner, int pad1, int pad2, int pad3, int pad4, int pad5, int pad6, int pad7, int pad8, int pad9, int pad10, int pad11) {
		this.frameDelay = 64;
		this.totalDuration = 2048L;
		elapsed = 0L;
		midlet = owner;
		this.loadAssets();
		// Full-screen mode must be set before setCurrent so getWidth and getHeight report the
		// whole screen for centering.
		this.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Caption bytes for the splash text, filled by the static initializer.
	 */
	private static byte[] labelBytes = new byte[14];

	static {
		// Writes the 519-byte encrypted blob into keyData; its first byte must match headerMagic
		// for decryptBlob to accept it.
		Object blobMarker = null;
		keyData[0] = 2;
		keyData[1] = 91;
		keyData[2] = -95;
		keyData[3] = 42;
		keyData[4] = -35;
		keyData[5] = 74;
		keyData[6] = -13;
		keyData[7] = -81;
		keyData[8] = 5;
		keyData[9] = 109;
		keyData[10] = 112;
		keyData[11] = -36;
		keyData[12] = -30;
		keyData[13] = 30;
		keyData[14] = -70;
		keyData[15] = -104;
		keyData[16] = 57;
		keyData[17] = 113;
		keyData[18] = 3;
		keyData[19] = -82;
		keyData[20] = -74;
		keyData[21] = 82;
		keyData[22] = 105;
		keyData[23] = -82;
		keyData[24] = 112;
		keyData[25] = -50;
		keyData[26] = -54;
		keyData[27] = 46;
		keyData[28] = 46;
		keyData[29] = -51;
		keyData[30] = 12;
		keyData[31] = 59;
		keyData[32] = -18;
		keyData[33] = -62;
		keyData[34] = -68;
		keyData[35] = -103;
		keyData[36] = -52;
		keyData[37] = 12;
		keyData[38] = 96;
		keyData[39] = -80;
		keyData[40] = 30;
		keyData[41] = -68;
		keyData[42] = 2;
		keyData[43] = -117;
		keyData[44] = 111;
		keyData[45] = -55;
		keyData[46] = 53;
		keyData[47] = -14;
		keyData[48] = 28;
		keyData[49] = 74;
		keyData[50] = 30;
		keyData[51] = -111;
		keyData[52] = -73;
		keyData[53] = -17;
		keyData[54] = -22;
		keyData[55] = 51;
		keyData[56] = -98;
		keyData[57] = -53;
		keyData[58] = -57;
		keyData[59] = -116;
		keyData[60] = -22;
		keyData[61] = 27;
		keyData[62] = -113;
		keyData[63] = 78;
		keyData[64] = -126;
		keyData[65] = -68;
		keyData[66] = 55;
		keyData[67] = 0;
		keyData[68] = 119;
		keyData[69] = 19;
		keyData[70] = -123;
		keyData[71] = -12;
		keyData[72] = 57;
		keyData[73] = -71;
		keyData[74] = -46;
		keyData[75] = 6;
		keyData[76] = 41;
		keyData[77] = 125;
		keyData[78] = -39;
		keyData[79] = -29;
		keyData[80] = 6;
		keyData[81] = -6;
		keyData[82] = -111;
		keyData[83] = 117;
		keyData[84] = -101;
		keyData[85] = -34;
		keyData[86] = -63;
		keyData[87] = -4;
		keyData[88] = -58;
		keyData[89] = 2;
		keyData[90] = 110;
		keyData[91] = 70;
		keyData[92] = 123;
		keyData[93] = 81;
		keyData[94] = 106;
		keyData[95] = 99;
		keyData[96] = 68;
		keyData[97] = -45;
		keyData[98] = 118;
		keyData[99] = 39;
		keyData[100] = -102;
		keyData[101] = -67;
		keyData[102] = -62;
		keyData[103] = -75;
		keyData[104] = 64;
		keyData[105] = 65;
		keyData[106] = -55;
		keyData[107] = -39;
		keyData[108] = 23;
		keyData[109] = -3;
		keyData[110] = 49;
		keyData[111] = 97;
		keyData[112] = 119;
		keyData[113] = -5;
		keyData[114] = -38;
		keyData[115] = 47;
		keyData[116] = -127;
		keyData[117] = 69;
		keyData[118] = -83;
		keyData[119] = 48;
		keyData[120] = 120;
		keyData[121] = 10;
		keyData[122] = 42;
		keyData[123] = 9;
		keyData[124] = -31;
		keyData[125] = 58;
		keyData[126] = 19;
		keyData[127] = -7;
		keyData[128] = 52;
		keyData[129] = 16;
		keyData[130] = 74;
		keyData[131] = 73;
		keyData[132] = 49;
		keyData[133] = -102;
		keyData[134] = 89;
		keyData[135] = 92;
		keyData[136] = -22;
		keyData[137] = -50;
		keyData[138] = -104;
		keyData[139] = 47;
		keyData[140] = -65;
		keyData[141] = -110;
		keyData[142] = -116;
		keyData[143] = 15;
		keyData[144] = 17;
		keyData[145] = 5;
		keyData[146] = 13;
		keyData[147] = 117;
		keyData[148] = 55;
		keyData[149] = -83;
		keyData[150] = 84;
		keyData[151] = 34;
		keyData[152] = 105;
		keyData[153] = -101;
		keyData[154] = 101;
		keyData[155] = -14;
		keyData[156] = 31;
		keyData[157] = -22;
		keyData[158] = 65;
		keyData[159] = -27;
		keyData[160] = -45;
		keyData[161] = 24;
		keyData[162] = -29;
		keyData[163] = -44;
		keyData[164] = -101;
		keyData[165] = -56;
		keyData[166] = -88;
		keyData[167] = 45;
		keyData[168] = -112;
		keyData[169] = 11;
		keyData[170] = -32;
		keyData[171] = -37;
		keyData[172] = 84;
		keyData[173] = 14;
		keyData[174] = -72;
		keyData[175] = 122;
		keyData[176] = -28;
		keyData[177] = 114;
		keyData[178] = 88;
		keyData[179] = 8;
		keyData[180] = -24;
		keyData[181] = -46;
		keyData[182] = -92;
		keyData[183] = -113;
		keyData[184] = 27;
		keyData[185] = -56;
		keyData[186] = 72;
		keyData[187] = -3;
		keyData[188] = -119;
		keyData[189] = -73;
		keyData[190] = 67;
		keyData[191] = 106;
		keyData[192] = -104;
		keyData[193] = -62;
		keyData[194] = 43;
		keyData[195] = 126;
		keyData[196] = 99;
		keyData[197] = 8;
		keyData[198] = 90;
		keyData[199] = 112;
		keyData[200] = 107;
		keyData[201] = 33;
		keyData[202] = -23;
		keyData[203] = 21;
		keyData[204] = 101;
		keyData[205] = 120;
		keyData[206] = 116;
		keyData[207] = -125;
		keyData[208] = 112;
		keyData[209] = 101;
		keyData[210] = 114;
		keyData[211] = -20;
		keyData[212] = -8;
		keyData[213] = -25;
		keyData[214] = 62;
		keyData[215] = -52;
		keyData[216] = -16;
		keyData[217] = -50;
		keyData[218] = -92;
		keyData[219] = 17;
		keyData[220] = -33;
		keyData[221] = 81;
		keyData[222] = -115;
		keyData[223] = 59;
		keyData[224] = 99;
		keyData[225] = 21;
		keyData[226] = 104;
		keyData[227] = 66;
		keyData[228] = 114;
		keyData[229] = 118;
		keyData[230] = 123;
		keyData[231] = -4;
		keyData[232] = -28;
		keyData[233] = -19;
		keyData[234] = -24;
		keyData[235] = -40;
		keyData[236] = 75;
		keyData[237] = -123;
		keyData[238] = -118;
		keyData[239] = -26;
		keyData[240] = -95;
		keyData[241] = 63;
		keyData[242] = 62;
		keyData[243] = -30;
		keyData[244] = -74;
		keyData[245] = -16;
		keyData[246] = -118;
		keyData[247] = 11;
		keyData[248] = -41;
		keyData[249] = 46;
		keyData[250] = -57;
		keyData[251] = 4;
		keyData[252] = -82;
		keyData[253] = -56;
		keyData[254] = 95;
		keyData[255] = -126;
		keyData[256] = -53;
		keyData[257] = 15;
		keyData[258] = -28;
		keyData[259] = -108;
		keyData[260] = -18;
		keyData[261] = -66;
		keyData[262] = -42;
		keyData[263] = -91;
		keyData[264] = 50;
		keyData[265] = -16;
		keyData[266] = 41;
		keyData[267] = -68;
		keyData[268] = 30;
		keyData[269] = 109;
		keyData[270] = 109;
		keyData[271] = -70;
		keyData[272] = -106;
		keyData[273] = -57;
		keyData[274] = -113;
		keyData[275] = -74;
		keyData[276] = -46;
		keyData[277] = -106;
		keyData[278] = 89;
		keyData[279] = -86;
		keyData[280] = 2;
		keyData[281] = -6;
		keyData[282] = 65;
		keyData[283] = -57;
		keyData[284] = 123;
		keyData[285] = 4;
		keyData[286] = -40;
		keyData[287] = -125;
		keyData[288] = 4;
		keyData[289] = 79;
		keyData[290] = 20;
		keyData[291] = -118;
		keyData[292] = 102;
		keyData[293] = 55;
		keyData[294] = 83;
		keyData[295] = 18;
		keyData[296] = -35;
		keyData[297] = -61;
		keyData[298] = -33;
		keyData[299] = 108;
		keyData[300] = 3;
		keyData[301] = 21;
		keyData[302] = -90;
		keyData[303] = -19;
		keyData[304] = -76;
		keyData[305] = 5;
		keyData[306] = -47;
		keyData[307] = -14;
		keyData[308] = 46;
		keyData[309] = 48;
		keyData[310] = -15;
		keyData[311] = 4;
		keyData[312] = -110;
		keyData[313] = 112;
		keyData[314] = -48;
		keyData[315] = 96;
		keyData[316] = 10;
		keyData[317] = 33;
		keyData[318] = 31;
		keyData[319] = -12;
		keyData[320] = -89;
		keyData[321] = 94;
		keyData[322] = 108;
		keyData[323] = -23;
		keyData[324] = -36;
		keyData[325] = -117;
		keyData[326] = -3;
		keyData[327] = -86;
		keyData[328] = 43;
		keyData[329] = 98;
		keyData[330] = 25;
		keyData[331] = 51;
		keyData[332] = -106;
		keyData[333] = -68;
		keyData[334] = -83;
		keyData[335] = -60;
		keyData[336] = -64;
		keyData[337] = -119;
		keyData[338] = -70;
		keyData[339] = -116;
		keyData[340] = -41;
		keyData[341] = -45;
		keyData[342] = -120;
		keyData[343] = -1;
		keyData[344] = -102;
		keyData[345] = -80;
		keyData[346] = 77;
		keyData[347] = -67;
		keyData[348] = -1;
		keyData[349] = -116;
		keyData[350] = 40;
		keyData[351] = -41;
		keyData[352] = -123;
		keyData[353] = -105;
		keyData[354] = -106;
		keyData[355] = -72;
		keyData[356] = -38;
		keyData[357] = 68;
		keyData[358] = -79;
		keyData[359] = -34;
		keyData[360] = 104;
		keyData[361] = -11;
		keyData[362] = -68;
		keyData[363] = 72;
		keyData[364] = -117;
		keyData[365] = 58;
		keyData[366] = 61;
		keyData[367] = -111;
		keyData[368] = 6;
		keyData[369] = -52;
		keyData[370] = 76;
		keyData[371] = 110;
		keyData[372] = 50;
		keyData[373] = -81;
		keyData[374] = -60;
		keyData[375] = 105;
		keyData[376] = -83;
		keyData[377] = 72;
		keyData[378] = 28;
		keyData[379] = 122;
		keyData[380] = -19;
		keyData[381] = -99;
		keyData[382] = -12;
		keyData[383] = 118;
		keyData[384] = 47;
		keyData[385] = -120;
		keyData[386] = 113;
		keyData[387] = 19;
		keyData[388] = -1;
		keyData[389] = -111;
		keyData[390] = 47;
		keyData[391] = -5;
		keyData[392] = -73;
		keyData[393] = 115;
		keyData[394] = 106;
		keyData[395] = 6;
		keyData[396] = -114;
		keyData[397] = -19;
		keyData[398] = 78;
		keyData[399] = -3;
		keyData[400] = -5;
		keyData[401] = 50;
		keyData[402] = -18;
		keyData[403] = -111;
		keyData[404] = 60;
		keyData[405] = 36;
		keyData[406] = -26;
		keyData[407] = -82;
		keyData[408] = -108;
		keyData[409] = 89;
		keyData[410] = -74;
		keyData[411] = -15;
		keyData[412] = -54;
		keyData[413] = 84;
		keyData[414] = 60;
		keyData[415] = 58;
		keyData[416] = -75;
		keyData[417] = -17;
		keyData[418] = -108;
		keyData[419] = 93;
		keyData[420] = 93;
		keyData[421] = -117;
		keyData[422] = -88;
		keyData[423] = 12;
		keyData[424] = -20;
		keyData[425] = 121;
		keyData[426] = 93;
		keyData[427] = 27;
		keyData[428] = 20;
		keyData[429] = -26;
		keyData[430] = 65;
		keyData[431] = -8;
		keyData[432] = -71;
		keyData[433] = 102;
		keyData[434] = 94;
		keyData[435] = -68;
		keyData[436] = -81;
		keyData[437] = 69;
		keyData[438] = 116;
		keyData[439] = -101;
		keyData[440] = -111;
		keyData[441] = 35;
		keyData[442] = 57;
		keyData[443] = 52;
		keyData[444] = -127;
		keyData[445] = -46;
		keyData[446] = -40;
		keyData[447] = 30;
		keyData[448] = 94;
		keyData[449] = -54;
		keyData[450] = -45;
		keyData[451] = -47;
		keyData[452] = -20;
		keyData[453] = 29;
		keyData[454] = 28;
		keyData[455] = -40;
		keyData[456] = -94;
		keyData[457] = -125;
		keyData[458] = 103;
		keyData[459] = -27;
		keyData[460] = -65;
		keyData[461] = -7;
		keyData[462] = -55;
		keyData[463] = 75;
		keyData[464] = -5;
		keyData[465] = -127;
		keyData[466] = -31;
		keyData[467] = -89;
		keyData[468] = -116;
		keyData[469] = 6;
		keyData[470] = 100;
		keyData[471] = -10;
		keyData[472] = -44;
		keyData[473] = -55;
		keyData[474] = 81;
		keyData[475] = -80;
		keyData[476] = -111;
		keyData[477] = 11;
		keyData[478] = -66;
		keyData[479] = 29;
		keyData[480] = 6;
		keyData[481] = -52;
		keyData[482] = 86;
		keyData[483] = -36;
		keyData[484] = 69;
		keyData[485] = 117;
		keyData[486] = 24;
		keyData[487] = 8;
		keyData[488] = 10;
		keyData[489] = 22;
		keyData[490] = -9;
		keyData[491] = 26;
		keyData[492] = 88;
		keyData[493] = -25;
		keyData[494] = -23;
		keyData[495] = -126;
		keyData[496] = 68;
		keyData[497] = -37;
		keyData[498] = -3;
		keyData[499] = -47;
		keyData[500] = -17;
		keyData[501] = -9;
		keyData[502] = 27;
		keyData[503] = 80;
		keyData[504] = 74;
		keyData[505] = 50;
		keyData[506] = -56;
		keyData[507] = 81;
		keyData[508] = -87;
		keyData[509] = 10;
		keyData[510] = 99;
		keyData[511] = -37;
		keyData[512] = -110;
		keyData[513] = 0;
		keyData[514] = 123;
		keyData[515] = -29;
		keyData[516] = -83;
		keyData[517] = -81;
		keyData[518] = -55;
		// Fills the 14 caption bytes drawn by paint.
		Object labelMarker = null;
		labelBytes[0] = 112;
		labelBytes[1] = 111;
		labelBytes[2] = 114;
		labelBytes[3] = 116;
		labelBytes[4] = 97;
		labelBytes[5] = 108;
		labelBytes[6] = 46;
		labelBytes[7] = 101;
		labelBytes[8] = 120;
		labelBytes[9] = 97;
		labelBytes[10] = 109;
		labelBytes[11] = 112;
		labelBytes[12] = 108;
		labelBytes[13] = 101;
	}
}
