/*
 * Plays a scripted dialogue: a binary script is parsed into a pre block and a post block of tagged
 * commands, which are then played one command at a time, typing text page by page, waiting on time
 * or key presses, highlighting a portrait and running a letter scramble. Parsing happens in update
 * (state 7 after load, or state 1 by file id) and ends with PRE_SCRIPT_DONE sent to the
 * EventHandler; runPreBlock or runPostBlock then starts a block, which ends with POST_SCRIPT_DONE.
 * update advances the state and runCommand, while paint draws from the same state and from the
 * page fields that runCommand and drawText share. A back press pushes an abandon prompt that
 * blocks all updates until it is answered.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scripted dialogue screen. State 0 is idle, 7 parses a loaded stream, 1 loads by id, 2 and 3 run
 * the active command block, 5 shows a scramble, and 6 reports its score.
 */
public final class DialogueScreen extends SoftKeyScreen {

	/**
	 * Marker objects passed as the first onEvent argument, so a handler tells these events apart
	 * by identity.
	 */
	public static final Object PRE_SCRIPT_DONE = new Object();
	public static final Object POST_SCRIPT_DONE = new Object();
	public static final Object SCRAMBLE_RESULT = new Object();
	
	/**
	 * Layout values in pixels; TEXT_X plus TEXT_WIDTH gives the right edge the arrows are aligned
	 * to.
	 */
	public static int PORTRAIT_MARGIN = 8;
	public static int TEXT_X = 19;
	public static int TEXT_Y = 117;
	public static int SCREEN_HEIGHT = 310;
	public static int TEXT_WIDTH = 200;
	public static int ARROW_Y = 297;
	
	public long lastFrameTime = 0;
	public ScrambleScreen scramble = null;
	
	public final void onChange(int evt) {
		if (evt == 5) {
			// refresh the stored time while it is less than ten seconds old
			if (lastFrameTime + 10000L > GameCanvas2.currentTimeOrZero()) {
			lastFrameTime = GameCanvas2.currentTimeOrZero();
			}
		}
	}
	
	public int loadedScriptId = -1;
	public int scriptIndex = -1;
	public int imageSetId = -1;
	public int callbackId = -1;
	/**
	 * With a 16 pixel line height this is 310 - 117 - 16 - 10 = 167, so a page holds 167 / 16 = 10
	 * lines after integer division.
	 */
	public int textAreaHeight = 0;
	public DataInputStream scriptStream = null;
	public SpriteImage[] sprites = null;
	public EventHandler scriptDirector = null;
	public int waitTicks = 0;
	
	private int state = 0;
	private TaggedValue[] preBlock = null;
	private TaggedValue[] postBlock = null;
	private TaggedValue[] activeBlock = null;
	private SpriteImage[] dialogueImages = null;
	private int textStyle = 0;
	private int textLineHeight = 0;
	public byte waitDotCount = 0;
	private int commandIndex = 0;
	private int frameCounter = 0;
	private String titleText = null;
	private String bodyText = null;
	private Vector bodyLines = null;
	private Vector pageBreaks = null;
	private int endCharIndex = 0;
	private int firstLineIndex = 0;
	private int lastLineIndex = 0;
	private int pageIndex = 0;
	private boolean pageAdvancing = false;
	private boolean finishedPaging = false;
	private boolean showNextArrow = false;
	private boolean showEndArrow = false;
	private int scrollDelay = 50;
	private int highlightIndex = -1;
	private int highlightTarget = -1;
	private boolean commandDone = false;
	private ConfirmDialog confirmDialog = null;
	
	public DialogueScreen(GameEngine host, int textStyle, EventHandler scriptDirector, int callbackId) {
		super.host = host;
		this.textStyle = textStyle;
		this.scriptDirector = scriptDirector;
		this.callbackId = callbackId;
		sprites = super.host.loadSprites(9216);
		SpriteCache.getColor(textStyle, super.host);
		this.textLineHeight = super.host.getLineHeight();
		this.textAreaHeight = (SCREEN_HEIGHT - TEXT_Y - this.textLineHeight) - 10;
		this.state = 0;
	}
	
	/**
	 * Only stores the stream and switches to state 7; the parse runs on the next update, and
	 * waitTicks restarts so the wait text depends only on this load.
	 */
	public final void load(DataInputStream inStream, SpriteImage[] images, int scriptId) {
		this.dialogueImages = images;
		this.scriptStream = inStream;
		this.scriptIndex = scriptId;
		this.waitTicks = 0;
		this.state = 7;
	}

	/**
	 * If the block is null or empty, POST_SCRIPT_DONE is sent at once and no command runs.
	 */
	public final void runPreBlock() {
		startBlock(this.preBlock);
	}
	
	public final void runPostBlock() {
		startBlock(this.postBlock);
	}
	
	/**
	 * Does nothing while GameCanvas2.verifyFirstCheck() is true; otherwise drops every script and
	 * image reference, then releases pack files and SpriteCache slot 1 before the superclass
	 * detach.
	 */
	public final void detach() {
		if (GameCanvas2.verifyFirstCheck()) {
			return;
		}
		this.state = 0;
		this.scriptStream = null;
		this.preBlock = null;
		this.postBlock = null;
		this.activeBlock = null;
		this.dialogueImages = null;
		this.sprites = null;
		this.host.releasePackFiles();
		SpriteCache.unload(1, super.host);
		super.detach();
	}
	
	public final void redraw() {
		super.redraw();
	}
	
	/**
	 * Checks run in a fixed order: an open confirm dialog takes every update, then a back press,
	 * and only then the state.
	 */
	public final void update(int elapsed) {
		if (GameCanvas2.verifyFirstCheck()) {
			return;
		}
		if (this.confirmDialog != null) {
			this.handleConfirm();
			return;
		}
		if (super.host.isBackPressed()) {
			this.showAbandonPrompt();
			return;
		}
		switch (this.state) {
		case 0:
			return;
		case 1:
			this.waitTicks += elapsed;
			this.dialogueImages = this.host.loadSprites(this.imageSetId);
			this.host.setLevel(this.scriptIndex);
			this.loadScript(this.loadedScriptId);
			this.state = 0;
			this.scriptDirector.onEvent(DialogueScreen.PRE_SCRIPT_DONE, this.callbackId, this);
			return;
		case 2:
			this.state = 3;
			return;
		case 3:
			runCommand(elapsed);
			return;
		case 5:
			// Finishing moves to state 6 and returns, so the score is reported on the following
			// update, where state 6 falls through the default case to finishScramble.
			this.scramble.update(elapsed);
			if (this.scramble.isFinished()) {
				this.state = 6;
				return;
			}
			break;
		case 7:
			this.waitTicks += elapsed;
			this.parseScript(this.scriptStream);
			this.scriptStream = null;
			this.state = 0;
			this.scriptDirector.onEvent(DialogueScreen.PRE_SCRIPT_DONE, this.callbackId, this);
			return;
		default:
			break;
		}
		// State 6 has no case of its own and is handled only here.
		if (this.state == 6) {
			this.finishScramble();
		}
	}
	
	public final void paint(Graphics g) {
		switch (this.state) {
		case 0:
		case 2:
			this.sprites[0].draw(g, 0, 0, 0);
			return;
		case 1:
			
		// States 1 and 7 share this branch.
		case 7:
			g.setColor(0);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);
			// The wait text shows only once more than 2500 ms have accumulated in waitTicks.
			if (this.waitTicks > 2500) {
				g.setColor(16776960);
				this.host.setFont(0);
				StringBuffer pleaseWait = new StringBuffer("Please wait");
				for (int i = 0; i <= this.waitDotCount; ++i) {
					pleaseWait.append('.');
				}
				this.host.drawText(g, pleaseWait, 1, 319, 48);
				// The count goes 0 to 4 and then back to 0, so between one and five dots are
				// drawn.
				if (this.waitDotCount++ > 3) {
					this.waitDotCount = 0;
				}
				return;
			}
			break;
		case 3:
			this.sprites[0].draw(g, 0, 0, 0);
			if (this.highlightIndex != -1) {
				this.host.drawSprites(g, this.dialogueImages, this.highlightIndex, 120, PORTRAIT_MARGIN, 0);
			}
			SpriteCache.apply(0, super.host, g);
			if (this.titleText != null) {
				this.host.drawText(g, this.titleText, TEXT_X, TEXT_Y, 20);
			}
			this.drawText(g);
			// The next-page arrow takes priority; the end arrow is drawn only when it is hidden.
			if (this.showNextArrow) {
				this.sprites[1].draw(g, TEXT_X + TEXT_WIDTH - this.sprites[1].width, ARROW_Y, 0);
				return;
			}
			if (this.showEndArrow) {
				this.sprites[2].draw(g, TEXT_X + TEXT_WIDTH - this.sprites[2].width, ARROW_Y, 0);
			}
			return;
		case 5:
			if (this.scramble != null) {
				this.scramble.paint(g);
			}
			return;
		}
	}
	
	/**
	 * Each bodyLines entry holds the inclusive first and last character index of a wrapped line.
	 * Line i is drawn one line height plus 5 below TEXT_Y, leaving room for the title; with a 16
	 * pixel height, the third visible line sits at 117 + 16 + 5 + 32 = 170.
	 */
	private void drawText(Graphics g) {
		if (this.bodyText != null) {
			SpriteCache.apply(this.textStyle, super.host, g);
			for (int i = this.firstLineIndex; i <= this.lastLineIndex; ++i) {
				final int[] lineData = (int[])this.bodyLines.elementAt(i);
				int lineCharCount = lineData[1] - lineData[0] + 1;
				// the last visible line is only revealed up to the current character
				if (i == this.lastLineIndex) {
					lineCharCount = this.endCharIndex - lineData[0] + 1;
				}
				this.host.drawSubstring(g, this.bodyText, lineData[0], 
						lineCharCount, TEXT_X, TEXT_Y + this.textLineHeight + 5 + this.textLineHeight * (i - this.firstLineIndex), 20);
			}
		}
	}
	
	private void startBlock(TaggedValue[] block) {
		if (block == null || block.length <= 0) {
			this.scriptDirector.onEvent(DialogueScreen.POST_SCRIPT_DONE, this.callbackId, this);
			return;
		}
		this.activeBlock = block;
		this.commandIndex = 0;
		// Setting commandDone makes a first text or wait command run its setup on its first frame.
		this.commandDone = true;
		this.state = 2;
	}
	
	private void runCommand(int elapsed) {
		this.frameCounter += elapsed;
		final TaggedValue cmd = this.activeBlock[this.commandIndex];
		// The press flag is read and cleared every frame, so one press is used by at most one
		// command step.
		final boolean pressed = super.host.hasFlags((byte)2);
		super.host.clearFlags((byte)2);
		switch (cmd.type) {
		case 0: {
			// A highlight completes on the same frame, so the next command starts on the following
			// update.
			this.commandDone = true;
			this.highlightIndex = (Integer)cmd.value;
			this.highlightTarget = this.highlightIndex;
			this.host.highlightOption(this.highlightTarget, this.scriptIndex, this.highlightIndex);
			break;
		}
		case 1: {
			// Setup for a new text: wraps the body to TEXT_WIDTH and groups the lines into pages
			// of textAreaHeight / textLineHeight lines.
			if (this.commandDone) {
				this.frameCounter = 0;
				this.commandDone = false;
				this.pageAdvancing = false;
				this.finishedPaging = false;
				final String[] cmdParts = (String[])cmd.value;
				this.titleText = cmdParts[0];
				this.bodyText = cmdParts[1];
				SpriteCache.getColor(this.textStyle, super.host);
				this.bodyLines = GameUtil.wrapLines(super.host, this.bodyText, TEXT_WIDTH);
				this.pageBreaks = GameUtil.groupLines(this.bodyLines, this.textAreaHeight / this.textLineHeight);
				this.endCharIndex = 0;
				this.lastLineIndex = 0;
				this.pageIndex = 0;
				this.firstLineIndex = 0;
			}
			if (this.finishedPaging) {
				// Both the press and host.checkEnabled with this mask must hold for the text to be
				// dismissed; until then the end arrow blinks every 500 ms.
				if (pressed && super.host.checkEnabled(671088640, false)) {
					this.commandDone = true;
					this.showEndArrow = false;
					this.finishedPaging = false;
					this.bodyLines = null;
					this.pageBreaks = null;
					this.bodyText = null;
					break;
				}
				if (this.frameCounter > 500) {
					this.frameCounter = 0;
					this.showEndArrow = !this.showEndArrow;
				}
				break;
			}
			else if (this.pageAdvancing) {
				// Moves to the next page: the new first line follows the old last line, and
				// endCharIndex steps onto that line's first character.
				if (pressed && super.host.checkEnabled(671088640, false)) {
					++this.lastLineIndex;
					++this.pageIndex;
					this.firstLineIndex = this.lastLineIndex;
					++this.endCharIndex;
					this.showNextArrow = false;
					this.pageAdvancing = false;
					break;
				}
				if (this.frameCounter > 500) {
					this.frameCounter = 0;
					this.showNextArrow = !this.showNextArrow;
				}
				break;
			}
			else if (pressed && super.host.checkEnabled(671088640, false)) {
				// skip the typing effect and show the whole page at once
				if (this.pageIndex + 1 < this.pageBreaks.size()) {
					this.pageAdvancing = true;
				} else {
					this.finishedPaging = true;
				}
				for (this.endCharIndex = ((int[])this.pageBreaks.elementAt(this.pageIndex))[1]; this.endCharIndex > ((int[])this.bodyLines.elementAt(this.lastLineIndex))[1];++this.lastLineIndex) {}
				break;
			}
			// Reveals one character every scrollDelay ms; once it passes the end of the current
			// line, the next line becomes visible.
			if (this.frameCounter >= this.scrollDelay) {
				this.frameCounter = 0;
				if (this.endCharIndex < ((int[])this.pageBreaks.elementAt(this.pageIndex))[1]) {
					++this.endCharIndex;
					if (this.endCharIndex > ((int[])this.bodyLines.elementAt(this.lastLineIndex))[1]) {
						++this.lastLineIndex;
					}
					break;
				}
				if (this.pageIndex + 1 < this.pageBreaks.size()) {
					this.pageAdvancing = true;
					break;
				}
				this.finishedPaging = true;
				break;
			}
			break;
		}
		case 2: {
			if (this.commandDone) {
				this.frameCounter = 0;
				this.commandDone = false;
				break;
			}
			// The wait length is compared with the summed elapsed values, in the same units,
			// starting from the frame after setup.
			if (this.frameCounter >= ((Integer)cmd.value).intValue()) {
				this.commandDone = true;
				break;
			}
			break;
		}
		case 3: {
			this.commandDone = false;
			// Needs a fresh press with key 8 held down; any other frame leaves the command
			// running.
			if (pressed && this.host.isKeyDown((byte)8)) {
				this.commandDone = true;
				break;
			}
			break;
		}
		case 4: {
			this.commandDone = false;
			final String[] cmdParts = (String[])cmd.value;
			// This command is completed by finishScramble, not by the commandDone check below.
			this.showScramble(cmdParts[0], cmdParts[1], cmdParts[2]);
			break;
		}
		}
		// commandDone stays true after advancing, which is what triggers setup in the next text or
		// wait command.
		if (this.commandDone) {
			this.advanceCommand();
		}
	}
	
	private void advanceCommand() {
		if (GameCanvas2.verifyFirstCheck()) {
			return;
		}
		++this.commandIndex;
		// POST_SCRIPT_DONE ends whichever block was running, pre or post.
		if (this.commandIndex >= this.activeBlock.length) {
			this.highlightIndex = -1;
			this.highlightTarget = -1;
			this.state = 0;
			this.scriptDirector.onEvent(DialogueScreen.POST_SCRIPT_DONE, this.callbackId, this);
		}
	}
	
	private void showScramble(String letters, String answer, String message) {
		// State 5 gives update and paint to the scramble screen, and both panels are cleared while
		// it runs.
		this.scramble = new ScrambleScreen(super.host, answer, letters, message);
		setPanels(null, null);
		this.state = 5;
	}
	
	/**
	 * Reports the score pair as the event data rather than this screen, then returns to state 3
	 * and moves past the scramble command.
	 */
	private void finishScramble() {
		final int[] data = new int[2];
		data[0] = this.scramble.getCurrentScore();
		data[1] = this.scramble.getMaxScore();
		this.scriptDirector.onEvent(DialogueScreen.SCRAMBLE_RESULT, this.callbackId, data);
		this.scramble = null;
		this.state = 3;
		this.commandDone = true;
		this.advanceCommand();
	}
	
	private void handleConfirm() {
		// Result 0 sets the host's loadState to 5 and keeps the dialog; result 1 removes it and
		// pops it; any other value leaves updates blocked.
		switch (this.confirmDialog.result) {
		case 0: {
			super.host.loadState = 5;
			return;
		}
		case 1: {
			this.confirmDialog = null;
			super.host.popScreen();
			break;
		}
		}
	}
	
	private void showAbandonPrompt() {
		this.confirmDialog = new ConfirmDialog(super.host, null, "Abandon the current game?", "Yes", 0, "No", 1);
		this.confirmDialog.setSelected(1);
		this.confirmDialog.forcedResult = 1;
		setPanels(null, null);
		super.host.pushScreen(this.confirmDialog);
	}
	
	private void loadScript(int fileId) {
		// A null stream leaves both blocks as they were.
		final DataInputStream dataIn = this.host.openStream(fileId);
		if (dataIn != null) {
			this.parseScript(dataIn);
		}
	}
	
	// script layout: header 3069, pre block marker 0 with commands, post block marker 1 with commands
	private void parseScript(DataInputStream dataIn) {
		// An IOException is swallowed and keeps whatever blocks were already read; a bad header or
		// marker throws a RuntimeException after the finally clause has closed the stream.
		try {
			final short header = dataIn.readShort();
			if (header != 3069) {
				throw new RuntimeException("Invalid dialogue script. Missing format header: should be: " + 3069 + " is really: " + header);
			}
			final int type = dataIn.readUnsignedByte();
			if (type != 0) {
				throw new RuntimeException("Invalid dialogue script. Missing pre block.");
			}
			this.preBlock = readCommands(dataIn);
			final int postType = dataIn.readUnsignedByte();
			if (postType != 1) {
				throw new RuntimeException("Invalid dialogue script. Missing post block.");
			}
			this.postBlock = readCommands(dataIn);
			dataIn.close();
			// Clearing the reference stops the finally clause from closing the stream a second
			// time.
			dataIn = null;
		} catch (IOException ex) {
		} finally {
			try {
				if (dataIn != null) {
					dataIn.close();
				}
			} catch (Exception ex2) {}
		}
	}
	
	private static TaggedValue[] readCommands(DataInputStream dataIn) throws IOException {
		// The count is a signed short, so a negative value makes the array allocation throw.
		final short cmdCount = dataIn.readShort();
		final TaggedValue[] commands = new TaggedValue[cmdCount];
		for (int i = 0; i < cmdCount; ++i) {
			// Opcodes in the file map to internal types: 2 to 0 (highlight, short), 4 to 2 (wait,
			// int), 5 to 3 (button wait), 3 to 1 (title and body text), 6 to 4 (scramble, three
			// strings).
			switch (dataIn.readUnsignedByte()) {
			case 2: {
				final int cid = dataIn.readShort();
				commands[i] = new TaggedValue((byte)0, new Integer(cid));
				break;
			}
			case 4: {
				final int waitTime = dataIn.readInt();
				commands[i] = new TaggedValue((byte)2, new Integer(waitTime));
				break;
			}
			case 5: {
				commands[i] = new TaggedValue((byte)3, null);
				break;
			}
			case 3: {
				final String title = GameCanvas.readString(dataIn);
				final String body = GameCanvas.readString(dataIn);
				final String[] parts = new String[2];
				parts[0] = title;
				parts[1] = body;
				commands[i] = new TaggedValue((byte)1, parts);
				break;
			}
			case 6: {
				final String letters = GameCanvas.readString(dataIn);
				final String answer = GameCanvas.readString(dataIn);
				final String message = GameCanvas.readString(dataIn);
				final String[] scrambleParts = new String[3];
				scrambleParts[0] = letters;
				scrambleParts[1] = answer;
				scrambleParts[2] = message;
				commands[i] = new TaggedValue((byte)4, scrambleParts);
				break;
			}
			}
		}
		return commands;
	}

}
