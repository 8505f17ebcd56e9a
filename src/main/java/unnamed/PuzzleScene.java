/*
 * Runs one scene of a tile-finding game as a state machine driven by update and paint: a loading
 * frame, a typed intro panel, a spark countdown, then play, where the player steers a cursor over
 * the scene picture and presses to find the tile groups listed on a board menu. load reads the
 * tile groups and board labels from a stream and calls startBoard, which sets START so the next
 * update begins the intro. During play, hits hide tiles and shrink the board, misses shake the
 * view, and a timer counts up or down. Finishing builds a score dialog and reports SCENE_FINISHED,
 * while running out of time offers a restart. Screens, dialogs and menus are pushed and popped on
 * the host's stack, and most methods check the state field or the current screen before acting.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Game screen for a single scene: the player finds the tile groups listed on the board.
 **/
public final class PuzzleScene extends SoftKeyScreen implements EventHandler
{
	/**
	 * Identity token sent to GameScreen.onEvent once the solved dialog finishes; receivers compare
	 * it by reference.
	 */
	public final static Object SCENE_FINISHED = new Object();
	/**
	 * Identity token sent with the scene type when the player declines a retry after running out
	 * of time.
	 */
	public final static Object SCENE_QUIT = new Object();

	// Actions in the board menu
	private final static int LIST = 0;
	private final static int HIDE = 1;
	private final static int MENU = 2;
	private final static int OK = 3;

	/**
	 * Upper bound on how many board entries pickRandomGroups returns for one round.
	 */
	private final static int MAX_SCENE_GROUPS = 8;

	/**
	 * Highlight flash times in ms: updateHintFlash shows the group for FLASH_ON ms, hides it for
	 * FLASH_OFF ms, and stops after FLASH_ON * FLASH_SPEED ms, which is 4000 ms with these values;
	 * spawnSparks also uses FLASH_OFF as its tween duration.
	 */
	private final static int FLASH_ON = 200;
	private final static int FLASH_OFF = 200;
	private static int FLASH_SPEED = 20;

	/**
	 * Score scale: computeScore maps the share of the time limit still left onto 0..WIN_TIME and
	 * raises anything lower to WIN_TIME_MIN.
	 */
	public final static int WIN_TIME = 200000;
	public final static int WIN_TIME_MIN = 20000;

	// Seconds to millis.
	private final static int TIME_UNIT = 1000;
	/**
	 * Bounds of the timer blink cycle in ms: timerFlash counts down from TIME_MAX_FLASH and wraps
	 * at TIME_MIN_FLASH, and paintTimer draws only while it is zero or more, so the text shows for
	 * about 600 ms and hides for about 400 ms.
	 */
	private final static int TIME_MIN_FLASH = -400;
	private final static int TIME_MAX_FLASH = 600;

	// Loading states
	private final static int LOADING_0 = 9;
	/**
	 * paint moves LOADING_0 to LOADING_1 after drawing the first loading frame; all three values
	 * draw the same loading screen.
	 */
	private final static int LOADING_1 = 10;
	private final static int LOADING_2 = 11;
	// Default state
	private final static int START = 1;
	// Scene text typed out
	private final static int INTRO = 2;
	// Countdown sparks
	private final static int ENTER = 3;
	// Idle state
	private final static int PLAYING = 4;
	// Scene completed state
	private final static int COMPLETE_0 = 5;
	private final static int COMPLETE_SHOW = 6;
	/**
	 * NEXT_SCENE releases the solved dialog and notifies the game screen; END only blacks out the
	 * screen while the retry dialog is up.
	 */
	private final static int NEXT_SCENE = 14;
	// Out of time states
	private final static int OUT_OF_TIME = 7;
	private final static int OUT_OF_TIME_SHOW = 8;
	private final static int END = 15;

	// Menu events
	private final static int MENU_NEXT = 0;
	/**
	 * Event ids carried by menu items; onEvent switches on them when ListScreen.itemEvent is the
	 * sender.
	 */
	private final static int MENU_PREV = 1;
	private final static int MENU_HINT = 3;
	private final static int MENU_BACK = 4;
	private final static int MENU_QUIT = 5;
	private final static int MENU_ABANDON = 7;
	private final static int MENU_CURSOR_SPEED = 9;
	private final static int MENU_LIST_POPUP = 10;
	private final static int MENU_LIST_MOVE = 14;
	// Custom events
	private final static int ON_HIDE = 16;
	/**
	 * Ids beyond the standard menu events, handled in the same onEvent switch.
	 */
	private final static int BOARD_OPTIONS = 17;
	private final static int BOARD_HELP = 18;

	// Position of the hint item in the hint menu.
	private final static int HINT_ITEM = 1;

	// Settings
	private final static int SETTING_CURSOR_SPEED = 2;
	/**
	 * Setting slots read through GameEngine.getSetting; for popup and move a stored 0 means
	 * enabled, and the cursor speed value indexes SPEEDS.
	 */
	private final static int SETTING_LIST_POPUP = 3;
	private final static int SETTING_LIST_MOVE = 4;

	// Dialog results
	private final static int ACTION_NONE = -1;
	/**
	 * Values a ConfirmDialog reports in result; handleDialogResult polls it on each update while a
	 * dialog exists, and ACTION_NONE means no choice yet.
	 */
	private final static int ACTION_ABANDON = 0;
	private final static int ACTION_CONTINUE = 1;
	private final static int ACTION_RESTART = 2;
	private final static int ACTION_MENU = 3;
	private final static int ACTION_CANCEL = 4;

	// Scene types

	// Timer counts down from the time limit
	protected final static int FORM_TIMED = 0;
	// Timer counts up
	protected final static int FORM_COUNTUP = 1;

	// Timer modes
	private final static int TIMER_OFF = 0;
	/**
	 * startIntro picks the mode from sceneType; any type other than the two above leaves the timer
	 * off and unpainted.
	 */
	private final static int TIMER_COUNTDOWN = 1;
	private final static int TIMER_COUNTUP = 2;


	// Buttons
	private GameCanvas2 listButton = null;
	/**
	 * Soft-key buttons placed in the bottom bar by setPanels and matched by reference in dispatch;
	 * okButton closes the controls screen through onEvent.
	 */
	private GameCanvas2 hideButton = null;
	private GameCanvas2 menuButton = null;
	private GameCanvas2 okButton = null;

	/** Velocity of the cursor. **/
	private int[] startPos = new int[2];
	/** Position of the cursor. **/
	private int[] cursorPos = new int[2];
	/** Velocity of the view. **/
	private int[] viewVelocity = new int[2];

	/**
	 * Half-screen rectangle that syncCamera centres on the cursor before centring viewRect on it.
	 */
	private Rect sceneBounds = null;
	/**
	 * Visible part of the scene in map coordinates; its x and y are subtracted when tiles are
	 * drawn, so moving it scrolls the picture.
	 */
	private Rect viewRect = null;
	/** Bounds of the scene. **/
	private Rect mapBounds = null;

	/**
	 * Random offsets in [-2, 2] added to every tile draw while shakeTimer, in ms, stays above zero
	 * after a miss.
	 */
	private int shakeX	= 0;
	private int shakeY = 0;
	private int shakeTimer = 0;
	/**
	 * Milliseconds left before another press is tested against the tiles; set to 1000 after each
	 * hit or miss.
	 */
	private int cooldown = 0;
	/**
	 * Screen offset that centres a map smaller than the view; load computes it, and paintTiles
	 * blacks out the margins it leaves.
	 */
	private int cameraX = 0;
	private int cameraY = 0;

	/**
	 * Right and bottom screen edges of the centred map; paintTiles fills black beyond them.
	 */
	private int clipRight = 239;
	private int clipBottom = 319;
	private int sceneType = FORM_COUNTUP;

	// Stores game state info.
	private int state = START;
	// Scene timer mode.
	private int timerMode	= TIMER_COUNTDOWN;
	private boolean firstTileHidden = false;
	private boolean otherTilesHidden = false;

	private int sceneNumber = -1;
	private String sceneTitle = null;
	private String sceneText = null;

	/**
	 * Milliseconds since the highlight flash began; startOutOfTime also resets it.
	 */
	private int animTime;
	/**
	 * Milliseconds the finished out-of-time screen has waited; a key press jumps it past the 3000
	 * ms limit.
	 */
	private int timeoutElapsed;

	private boolean popupEnabled = true;
	// Move/resize board.
	private boolean moveEnabled = true;

	/**
	 * Cursor speed percentages picked by the cursor speed setting; moveCursor scales each frame
	 * step by speed / 100.
	 */
	private static final int[] SPEEDS = { 80, 110, 130 };

	private int speed = 100;

	/**
	 * One flag per tile index, set for every tile of a found group so paintTiles skips it;
	 * startBoard allocates a fresh array each round.
	 */
	public boolean[] tileHidden = null;

	// Special dialogs.
	private ConfirmDialog confirmDialog = null;
	/**
	 * Score dialog built by finishScene; update polls it until isFinished, and solvedShown records
	 * that paint has drawn it at least once, so the board data can be dropped.
	 */
	private CountdownScreen solvedDialog = null;
	private boolean solvedShown = false;
	/**
	 * Whether the board was open when a pause menu or abandon dialog took over; resumeFromMenu
	 * reopens it and clears the flag.
	 */
	private boolean boardWasActive = false;

	/**
	 * Fixed sprites: index 0 is the cursor image and index 1 the bottom bar, whose height sets
	 * lineHeight in configure.
	 */
	public SpriteImage[] baseTiles = null;
	/**
	 * Scene sprites from load; index 0 is the full background, which sizes mapBounds, and the rest
	 * are the tiles referenced by tileGroups.
	 */
	public SpriteImage[] tiles = null;
	/**
	 * Slot indices still listed on the board, in board order; updatePlaying tests them last to
	 * first, and an empty array ends the round.
	 */
	private int[] activeIndices = null;

	/**
	 * Board menu listing the slots to find; it is pushed onto the host stack when shown, and its
	 * active2 flag tells whether it is open.
	 */
	private ListMenu board = null;
	// Menu shown when player pauses the game.
	public ListScreen pauseMenu = null;
	// Options menu.
	public ListScreen optionsMenu = null;

	public Renderer effects = null;

	/**
	 * One tween per cell of the countdown layouts; spawnSparks sizes the array from the first
	 * layout.
	 */
	private Tween[] sparks;

	// Level intros: x, y cell pairs.
	private final static byte[][] LEVEL_LAYOUTS = new byte[][] {
		{
			0x00, 0x00,
			0x01, 0x00,
			0x02, 0x00,
			0x03, 0x00,
			0x04, 0x01,
			0x04, 0x02,
			0x03, 0x03,
			0x02, 0x03,
			0x04, 0x04,
			0x04, 0x05,
			0x04, 0x06,
			0x03, 0x07,
			0x02, 0x07,
			0x01, 0x07,
			0x00, 0x07
		},
		{
			0x01, 0x00,
			0x02, 0x00,
			0x03, 0x00,
			0x00, 0x01,
			0x04, 0x01,
			0x04, 0x02,
			0x03, 0x03,
			0x02, 0x04,
			0x01, 0x05,
			0x00, 0x06,
			0x00, 0x07,
			0x01, 0x07,
			0x02, 0x07,
			0x03, 0x07,
			0x04, 0x07
		},
		{
			0x02, 0x00,
			0x01, 0x01,
			0x00, 0x02,
			0x02, 0x01,
			0x02, 0x02,
			0x02, 0x03,
			0x02, 0x04,
			0x02, 0x05,
			0x02, 0x06,
			0x02, 0x07,
			0x00, 0x08,
			0x01, 0x08,
			0x02, 0x08,
			0x03, 0x08,
			0x04, 0x08
		}
	};
	/**
	 * Countdown progress: the layout shown, ms to hold it once every tween has arrived, the pixel
	 * offset that centres it, and the colour level that fades from 255.
	 */
	private int layoutIndex = 0;
	private int layoutTimer = 0;
	private int layoutOffsetX = 0;
	private int layoutOffsetY = 0;
	private int sparkAlpha = 0;

	/**
	 * Intro panel state: phase 0 types the text and phase 1 shrinks the panel; introLine and
	 * introChar mark the typing position and cursorBlinkTimer drives the trailing underscore.
	 */
	private int introPhase;
	private int panelWidth;
	private int panelHeight;
	private int introLine;
	private int introChar;
	private int cursorBlinkTimer;
	private String[] introLines;
	private int hintsUsed	= 0;

	/**
	 * Hint allowance: negative means unlimited, and zero disables the hint menu item.
	 */
	private int hintLimit = -1;
	/**
	 * Per-round statistics reset by startIntro; missCount and hintsUsed feed the penalties in
	 * computeScore.
	 */
	private int hitCount = 0;
	private int missCount	= 0;
	/**
	 * Limit in ms for countdown scenes; readLevel substitutes 300000 when it is zero or below.
	 */
	public int timeLimit = 0;
	// Puzzle info.
	public int remainingScore	= 0;
	/**
	 * Parts of the score from computeScore; finishScene passes timeScore and the negated penalties
	 * to the solved dialog.
	 */
	private int timeScore = 0;
	private int missPenalty = 0;
	private int hintPenalty = 0;
	public int baseScore = 0;

	// Time lapse.
	private int timerValue = 0;
	/**
	 * Milliseconds of play, counted only while slots remain and used for the score and the solved
	 * dialog; timerValue beside it is the displayed clock value in ms.
	 */
	private long elapsedMs = 0;
	/**
	 * Formatted clock text, rebuilt only when timerValue crosses a whole second.
	 */
	public String timerText = "0:00";
	private int timerFlash = 0;

	private String loadingText = null;

	public boolean dragging = false;

	/**
	 * Scene order and the position in it; nextScene and prevScene wrap sceneCursor within
	 * 0..(sceneOrder.length - 1) / 2, so a length of 7 allows 0 to 3.
	 */
	public int[] sceneOrder = new int[0];
	public int sceneCursor = 0;

	/**
	 * idleTicks counts ms since the board popped open by itself; autoHint marks such an opening so
	 * it closes after 3000 ms, and hintSuppressed marks a board that a hit closed and that should
	 * reopen without closing again.
	 */
	private transient int idleTicks = 0;
	private transient boolean autoHint = false;
	private transient boolean hintSuppressed = false;
	/**
	 * hintText is the label of the last found group; currentHint is what paintTiles draws,
	 * following the flash and null while hidden.
	 */
	private transient String hintText = null;
	private transient String currentHint = null;
	/**
	 * Group flashing after a hit, or -1; showTile is the on or off phase of that flash.
	 */
	private transient int activeGroup = -1;
	private transient boolean showTile = true;
	// Tile groups, containing indices for member tiles.
	public int[][] tileGroups = null;
	// Holds the contents of the board.
	public CountLabel[] slots = null;

	/**
	 * Out-of-time wipe: outTimeStep is the current square size and outTimeCell the grid pitch it
	 * grows to.
	 */
	private int outTimeStep;
	private int outTimeCell;

	/**
	 * Help text screen built on demand by showControls; it is static, so all scenes share it.
	 */
	private static TextPanel controlsScreen = null;
	private SpriteImage[] overlayTiles = null;


	/**
	 * Loads the fixed sprites, sets the title, reads three settings and builds the buttons and
	 * menus; the scene data arrives later through load. A null title becomes "Scene " plus the
	 * number, or empty for a negative number.
	 */
	public PuzzleScene (GameEngine host, int sceneType, String text,
	                    String title, int number, int baseScore)
	{
		super.host = host;
		baseTiles = super.host.loadSprites(5120);
		super.host.releasePackFiles();

		this.sceneType = sceneType;
		this.sceneText = text;
		this.sceneNumber = number;
		this.sceneTitle = title;
		if (sceneTitle == null) {
			if (sceneNumber >= 0) {
				sceneTitle = "Scene " + sceneNumber;
			}
			else {
				sceneTitle = "";
			}
		}
		this.baseScore = baseScore;

		sceneBounds = new Rect(0, 0, screenWidth / 2, (screenHeight - lineHeight) / 2);

		// A stored 0 enables the feature; the speed setting must be 0 to 2 to index SPEEDS.
		popupEnabled = GameEngine.getSetting(SETTING_LIST_POPUP) == 0;
		moveEnabled = GameEngine.getSetting(SETTING_LIST_MOVE) == 0;
		speed = SPEEDS[GameEngine.getSetting(SETTING_CURSOR_SPEED)];

		listButton = new GameCanvas2(super.host, "List", LIST, 0);
		hideButton = new GameCanvas2(super.host, "Hide", HIDE, 0);
		menuButton = new GameCanvas2(super.host, "Menu", MENU, 0);
		okButton = new GameCanvas2(super.host, "Ok", OK, 0);
		// configure takes lineHeight from the bar sprite loaded above, so it must run after
		// loadSprites; clipBottom and viewRect below depend on it.
		configure(true, 0);
		setPanels(null, null);
		clipBottom = 320 - lineHeight - 1;
		viewRect = new Rect(0, 0, 240, 320 - lineHeight);
		sceneCursor = 0;
		createMenus();
		// Draws the loading screen until load supplies the scene.
		state = LOADING_0;
	}


public final void redraw ()
{
	if (GameCanvas2.verifySecondCheck()) { return; }

	super.redraw();

	GameUtil.requestGc();

	// The renderer is fetched again because detach drops it, and createMenus rebuilds only the
	// menus that detach set to null.
	effects = super.host.renderer;
	if (effects != null) {
		effects.redraw();
	}
	callback = this;
	createMenus();
}


// Convenience function for reinitializing game menus when application resumes.
private void createMenus()
{
	// Each menu is built only while its field is null, so a later call keeps existing menus and
	// their selections. On a 240 wide screen the margin is 16 and every item is 208 wide.
	int margin = screenWidth / 15;

	if (optionsMenu == null) {
		GameCanvas2[] items = new GameCanvas2[4];
		// host, text, type, shadowColor, color, width, height, align
		items[0] = new GameCanvas2(super.host, "Back", MENU_BACK, 0x00555555, 0x00aaaaaa, screenWidth - (margin * 2), 0, 1);
		items[1] = new GameCanvas2(super.host, "Cursor Speed", MENU_CURSOR_SPEED, 0x00555555, 0x00aaaaaa, screenWidth - (margin * 2), 0, 1);
		items[1].valueMode = 1;
		// Items with valueMode 1 carry a value list and a selected index; onEvent reads that index
		// back as the new setting.
		items[1].value = GameEngine.UPPER_SPEED;
		items[1].selectedIndex = GameEngine.getSetting(SETTING_CURSOR_SPEED);
		items[2] = new GameCanvas2(super.host, "List Popup", MENU_LIST_POPUP, 0x00555555, 0x00aaaaaa, screenWidth - (margin * 2), 0, 1);
		items[2].valueMode = 1;
		items[2].value = GameEngine.UPPER_AUTO_NORMAL;
		items[2].selectedIndex = GameEngine.getSetting(SETTING_LIST_POPUP);
		items[3] = new GameCanvas2(super.host, "List Move", MENU_LIST_MOVE, 0x00555555, 0x00aaaaaa, screenWidth - (margin * 2), 0, 1);
		items[3].valueMode = 1;
		items[3].value = GameEngine.UPPER_ON_OFF;
		items[3].selectedIndex = GameEngine.getSetting(SETTING_LIST_MOVE);
		optionsMenu = new ListScreen(super.host, this, items, null, null, null, null, 1);
		optionsMenu.actionMask = 32784;
		optionsMenu.noBackground = true;
		optionsMenu.setPanel(0xff000000, optionsMenu.screenWidth / 15, lineHeight + 2);
		optionsMenu.setTitleWithY("Game paused", 3, lineHeight + 5);
		optionsMenu.setTopPadding(40);
	}

	if (pauseMenu == null) {
		GameCanvas2[] items = new GameCanvas2[5];
		// host, text, type, shadowColor, color, width, height, align
		items[0] = new GameCanvas2(super.host, "Back to game", MENU_BACK, 0x00555555, 0x00aaaaaa, screenWidth - (margin * 2), 0, 1);
		items[1] = new GameCanvas2(super.host, "Hint", MENU_HINT, 0x00555555, 0x00aaaaaa, screenWidth - (margin * 2), 0, 1);
		// Options swaps the pause menu for optionsMenu; Help opens the controls screen.
		items[2] = new GameCanvas2(super.host, "Options", BOARD_OPTIONS, 0x00555555, 0x00aaaaaa, screenWidth - (margin * 2), 0, 1);
		items[3] = new GameCanvas2(super.host, "Help", BOARD_HELP, 0x00555555, 0x00aaaaaa, screenWidth - (margin * 2), 0, 1);
		items[4] = new GameCanvas2(super.host, "Abandon Game", MENU_ABANDON, 0x00555555, 0x00aaaaaa, screenWidth - (margin * 2), 0, 1);
		pauseMenu = new ListScreen(super.host, this, items, null, null, null, null, 1);
		pauseMenu.actionMask = 32784;
		pauseMenu.noBackground = true;
		pauseMenu.setPanel(0xff000000, pauseMenu.screenWidth / 15, lineHeight + 2);
		pauseMenu.setTitleWithY("Game paused", 3, lineHeight + 5);
		pauseMenu.setTopPadding(40);
	}
}


public final void detach ()
{
	// Detaches the owned dialogs and menus and drops the sprite and renderer references; redraw
	// recreates the menus afterwards.
	if (solvedDialog != null) {
		solvedDialog.detach();
	}
	solvedDialog = null;

	if (confirmDialog != null) {
		confirmDialog.detach();
	}
	confirmDialog = null;

	baseTiles = null;
	tiles = null;

	if (pauseMenu != null) {
		pauseMenu.detach();
		pauseMenu = null;
	}

	if (optionsMenu != null) {
		optionsMenu.detach();
		optionsMenu = null;
	}

	effects = null;
	callback = null;
	super.detach();
}


public final void onChange(int config)
{
	if (GameCanvas2.verifyFirstCheck()) { return; }

	// Only during the countdown or play, with this scene or its board on top and no dialog open,
	// does a config value of 1 push the pause menu.
	if (config == 1 && (state == ENTER || state == PLAYING)) {
		SoftKeyScreen current = super.host.currentScreen();
		if (confirmDialog == null && (current == this || current == board)) {
			// Force paused state.
			showPauseMenu();
		}
	}
}


public final void update(int delta)
{
	// playing holds only when this scene or the board is the top screen, so the intro, countdown
	// and play freeze while a menu or dialog covers them.
	SoftKeyScreen current = super.host.currentScreen();
	boolean playing = (current == this || current == board);

	// An open confirm dialog takes all input until it resolves.
	if (confirmDialog != null) {
		handleDialogResult();
	}
	else if (super.host.isBackPressed()) {
		// hasGame decides whether No returns to the pause menu or only closes the dialog.
		if (super.host.hasFlags((byte) 2)) {
			// Clear all keys for good measure.
			super.host.clearKeys();

			// Abandon game confirmation.
			boolean hasGame = !(board == null || state == INTRO || state == START ||
			  state == OUT_OF_TIME || state == OUT_OF_TIME_SHOW ||
			  state == COMPLETE_0 || state == COMPLETE_SHOW || state == NEXT_SCENE);
			showAbandonDialog(hasGame);
		}
	}
	else if (state == START) {
		// Prepare for new game.
		if (playing) {
			startIntro();
		}
	}
	else if (state == INTRO) {
		if (playing) {
			updateIntro(delta);
		}
	}
	else if (state == ENTER) {
		if (playing) {
			updateSparks(delta);
		}
	}
	else if (state == PLAYING) {
		if (playing) {
			updatePlaying(delta);
			// The clock stops once the last slot is found, while the flash of the final group
			// still runs.
			if (activeIndices.length > 0) {
				updateTimer(delta);
			}
			updateHintFlash(delta);
		}
	}
	else if (state == COMPLETE_0) {
		finishScene();
	}
	else if (state == COMPLETE_SHOW) {
		// Once the dialog has been painted the scene data is released; tiles becomes null, so this
		// runs once.
		solvedDialog.update(delta);
		if (solvedShown && tiles != null) {
			clearBoard();
		}
		if (solvedDialog.isFinished()) {
			state = NEXT_SCENE;
		}
	}
	else if (state == NEXT_SCENE) {
		solvedDialog.detach();
		solvedDialog = null;

		// Notify the Engine (outside of game).
		GameScreen screen = super.host.ensureGameScreen();
		screen.onEvent(SCENE_FINISHED, sceneType, this);
	}
	else if (state == OUT_OF_TIME) {
		// Closes the board, starts the wipe and clears both soft keys in a single frame.
		setBoardActive(false, true);

		startOutOfTime();
		setPanels(null, null);
		state = OUT_OF_TIME_SHOW;
	}
	else if (state == OUT_OF_TIME_SHOW) {
		updateOutOfTime(delta);
	}

	// Camera, base screen and effect updates are skipped while the solved dialog or the
	// out-of-time screen is showing.
	if (state != COMPLETE_SHOW && state != COMPLETE_0 &&
	  state != OUT_OF_TIME_SHOW && state != OUT_OF_TIME) {
		// Run main movements.
		syncCamera();
		super.update(delta);

		if (playing && effects != null) {
			effects.update(delta);
		}
	}
}


private void handleDialogResult()
{
	// Polled on every update. ACTION_ABANDON and ACTION_MENU leave confirmDialog set, so they run
	// again on each later update, while the other choices clear it.
	int dialogResult = confirmDialog.result;
	if (dialogResult != ACTION_NONE) {
		// Clear all keys for good measure.
		super.host.clearKeys();
	}
	switch (dialogResult) {
		case ACTION_ABANDON: {
			super.host.loadState = 5;
			return;
		}
		case ACTION_CONTINUE: {
			// No on the in-game abandon dialog removes the dialog and returns to the pause menu.
			confirmDialog = null;
			super.host.popScreen();
			showPauseMenu();
			return;
		}
		case ACTION_RESTART: {
			// Restart rebuilds the stack with only this scene; startBoard then picks new groups
			// and sets START, which replays the intro.
			hideMenus();
			// Start over.
			confirmDialog = null;
			startBoard();
			return;
		}
		case ACTION_MENU: {
			// Back to main.
			super.host.ensureGameScreen().onEvent(SCENE_QUIT, sceneType, null);
			break;
		}
		case ACTION_CANCEL: {
			confirmDialog = null;
			super.host.popScreen();
			return;
		}
		default:
			break;
	}
}


private void startIntro()
{
	// Clear accelerations.
	if (effects != null) {
		effects.setAccelY(0);
		effects.setAccelX(0);
	}

	// Each intro resets the timer: a timed scene counts down from timeLimit and a count-up scene
	// starts from 0.
	if (sceneType == FORM_TIMED) {
		timerMode = TIMER_COUNTDOWN;
		timerValue = timeLimit;
	}
	else if (sceneType == FORM_COUNTUP) {
		timerMode = TIMER_COUNTUP;
		timerValue = 0;
	}
	else {
		timerMode = TIMER_OFF;
	}

	setPanels(null, null);

	// The panel starts 8 px inside each screen edge; updateIntro shrinks it later.
	int bW = screenWidth - 16;
	int bH = screenHeight - 16;
	panelWidth = bW;
	panelHeight = bH;

	String hNum = "unlimited";
	if (hintLimit >= 0) {
		hNum = "" + hintLimit;
	}
	// Seven fixed rows: two rows of wrapped scene text, the title, a blank, the hint count, a
	// blank and the prompt. Text that wraps to more than two rows shows only the first two; if
	// splitText returns no rows, rows 0 and 1 stay null and paint skips them.
	introLines = new String[7];
	if (sceneText != null) {
		String[] texts = GameUtil.splitText(super.host, 0, sceneText, panelWidth);
		if (texts != null && texts.length > 0) {
			introLines[0] = texts[0];
			if (texts.length > 1) {
				introLines[1] = texts[1];
			}
			else {
				introLines[1] = "";
			}
		}
	}
	else {
		introLines[0] = "";
		introLines[1] = "";
	}
	// The title row is blank for negative scene numbers.
	if (sceneNumber >= 0) {
		introLines[2] = sceneTitle;
	}
	else {
		introLines[2] = "";
	}
	introLines[3] = "";
	introLines[4] = "Hints: " + hNum;
	introLines[5] = "";
	introLines[6] = "Press OK when ready";
	introLine = 0;
	introChar = 0;
	cursorBlinkTimer = -500;

	introPhase = 0;
	timerText = GameUtil.formatDuration(timerValue);
	elapsedMs = 0;
	hintsUsed = 0;
	missCount = 0;
	hitCount = 0;
	timerFlash = 0;
	state = INTRO;
}


private void updateIntro(int delta)
{
	// Phase 0 types one character per update, whatever delta is, and passes over a null row in one
	// step. Key 8 or 21 while typing jumps to the end; pressed again once typing is done, it
	// starts phase 1.
	if (introPhase == 0) {
		if (introLine < introLines.length) {
			// Type out the text one character at a time.
			introChar++;
			if (introLines[introLine] == null || introChar >= introLines[introLine].length()) {
				introChar = 0;
				introLine++;
			}

			if (super.host.isKeyDown((byte) 8) ||
			  super.host.isKeyDown((byte) 21)) {
				introLine = introLines.length;
				return;
			}
		}
		else {
			// This keeps cursorBlinkTimer cycling through (-500, 500], so the trailing "_" in paint
			// (shown while > 0) blinks with a 1000 ms period.
			cursorBlinkTimer += delta;
			if (cursorBlinkTimer > 500) {
				cursorBlinkTimer -= 1000;
			}

			if (super.host.isKeyDown((byte) 8) ||
			  super.host.isKeyDown((byte) 21)) {
				introPhase = 1;
				return;
			}
		}
	}
	else if (introPhase == 1) {
		// Shrink the panel away.
		panelWidth *= 2;
		panelWidth /= 3;
		panelHeight *= 2;
		panelHeight /= 3;
		if (panelWidth == 0 && panelHeight == 0) {
			spawnSparks();
			state = ENTER;
		}
	}
}


private void finishScene()
{
	try {
		// SOLVED
		computeScore();

		// Builds three dialog rows, each with a raw value and its share of the score; the time row
		// adds milliseconds padded to three digits, so 65007 ms ends in ".007".
		String[] labels = new String[3];
		labels[0] = "Time";
		labels[1] = "Hints";
		labels[2] = "Misses";

		String t = GameUtil.formatDuration((int) elapsedMs);
		// Use 3 digits for milliseconds.
		String m = "" + (elapsedMs % 1000L);
		while (m.length() < 3) {
			m = "" + 0 + m;
		}
		t += "." + m;
		String s = "" + hintsUsed;
		String d = "" + missCount;
		String[] values = new String[3];
		values[0] = t;
		values[1] = s;
		values[2] = d;
		int[] scores = new int[3];
		scores[0] = timeScore;
		scores[1] = -hintPenalty;
		scores[2] = -missPenalty;
		solvedDialog = new CountdownScreen(super.host, "Scene Solved!", sceneText, sceneTitle, labels, values, scores, baseScore, remainingScore);
		solvedShown = false;
		currentHint = null;
		state = COMPLETE_SHOW;
		setBoardActive(false, true);
		autoHint = false;
		hintSuppressed = false;
	}
	catch (Exception e) {
		// An exception while building the dialog leaves state at COMPLETE_0, so the next update
		// tries again.
		return;
	}
}


public final void onEvent(Object sender, int eventType, Object data)
{
	if (sender == ListScreen.itemEvent) {
		// Selection.
		switch (eventType) {
			case MENU_NEXT: {
				nextScene();
				return;
			}
			case MENU_PREV: {
				prevScene();
				return;
			}
			case MENU_HINT: {
				showHint(false);
				return;
			}
			case MENU_BACK: {
				resumeFromMenu();
				return;
			}
			case MENU_QUIT: {
				super.host.loadState = 6;
				return;
			}
			case MENU_ABANDON: {
				showAbandonDialog(true);
				return;
			}
			case MENU_CURSOR_SPEED: {
				// The new speed takes effect at once, since the same index also selects from
				// SPEEDS.
				super.host.setSetting(SETTING_CURSOR_SPEED, ((GameCanvas2) data).selectedIndex);
				speed = SPEEDS[((GameCanvas2) data).selectedIndex];
				savePreferences();
				break;
			}
			case MENU_LIST_POPUP: {
				super.host.setSetting(SETTING_LIST_POPUP, ((GameCanvas2) data).selectedIndex);
				popupEnabled = GameEngine.getSetting(SETTING_LIST_POPUP) == 0;
				savePreferences();
				return;
			}
			case MENU_LIST_MOVE: {
				super.host.setSetting(SETTING_LIST_MOVE, ((GameCanvas2) data).selectedIndex);
				moveEnabled = GameEngine.getSetting(SETTING_LIST_MOVE) == 0;
				savePreferences();
				// Turning move off parks the board with anchor 3, which is bottom and right in
				// placeBoard's anchor bits.
				if (!moveEnabled) {
					// Move board down.
					board.setPosition(240, 320 - lineHeight, 3);
				}
				return;
			}
			case ON_HIDE: {
				return;
			}
			case BOARD_OPTIONS: {
				// Swaps the pause menu for the options menu; resumeFromMenu reverses this when
				// Back is chosen there.
				super.host.popScreen(false);
				optionsMenu.selectFirst(true);
				super.host.pushScreen(optionsMenu, false);
				return;
			}
			case BOARD_HELP: {
				showControls();
				return;
			}
			default:
				break;
		}
		return;
	}
	if (sender == ListScreen.menuEvent) {
		// Back to game
		resumeFromMenu();
		return;
	}
	// OK on the controls screen restores the bar, rebuilds the stack with this scene and reopens
	// the pause menu.
	if (sender == SoftKeyScreen.token && data != null && data == okButton) {
		configure(true, 0);
		super.host.clearStack(false);
		super.host.pushScreen(this, false);
		showPauseMenu();
	}
}

private boolean savePreferences ()
{
	if (GameCanvas2.verifySecondCheck()) { return false; }

	// Returns whatever flushPreferences reports; the callers ignore it.
	return GameEngine.flushPreferences();
}


private void showAbandonDialog(boolean hasGame)
{
	// In a game, No maps to ACTION_CONTINUE, which reopens the pause menu; otherwise No maps to
	// ACTION_CANCEL, which only pops the dialog. forcedResult is set to the same action as No.
	if (hasGame) {
		confirmDialog = new ConfirmDialog(super.host, null, "Abandon the current game?", "Yes", ACTION_ABANDON, "No", ACTION_CONTINUE);
		confirmDialog.setFixedSize(super.screenWidth - 16, screenHeight - 16);
		confirmDialog.setSelected(1);
		confirmDialog.forcedResult = ACTION_CONTINUE;

		if (board != null) {
			// The board state is kept so resumeFromMenu can reopen it; a menu already hid it.
			boardWasActive |= board.active2;
			hideMenus();
			setBoardActive(false, true);
			setPanels(null, null);
		}
	}
	else {
		confirmDialog = new ConfirmDialog(super.host, null, "Abandon the current game?", "Yes", ACTION_ABANDON, "No", ACTION_CANCEL);
		confirmDialog.setFixedSize(super.screenWidth - 16, screenHeight - 16);
		confirmDialog.setSelected(1);
		confirmDialog.forcedResult = ACTION_CANCEL;
	}
	super.host.pushScreen(confirmDialog);
}


private void updateTimer(int delta)
{
	// Update elapsed time and play time.
	elapsedMs += delta;

	// timerValue moves by delta on each frame, and prev is compared in whole seconds: counting up
	// from 10999 to 11020 ms rebuilds the text, 11020 to 11040 does not. A countdown stops at 0
	// and sets OUT_OF_TIME.
	if (timerMode != TIMER_OFF) {
		long prev = timerValue;

		if (timerMode == TIMER_COUNTUP) {
			timerValue += delta;
		}
		else if (timerMode == TIMER_COUNTDOWN) {
			timerValue -= delta;
			if (timerValue < 0) {
				timerValue = 0;
			}
		}

		if (timerValue / TIME_UNIT != prev / TIME_UNIT) {
			timerText = GameUtil.formatDuration(timerValue);
		}
		if (timerMode == TIMER_COUNTDOWN) {
			if (timerValue == 0) {
				state = OUT_OF_TIME;
				return;
			}
			// Under the last 10000 ms, timerFlash cycles from 600 down to -400; it starts at 0, so
			// the text hides first.
			if (timerValue <= TIME_UNIT * 10) {
				// Blink the timer during the last seconds.
				timerFlash -= delta;
				if (timerFlash <= TIME_MIN_FLASH) {
					timerFlash = TIME_MAX_FLASH;
				}
			}
		}
	}
}


public final void paint(Graphics g)
{
	// The intro draws the tiles and the bar under the panel; the clip keeps the text inside the
	// shrinking box.
	if (state == INTRO) {
		paintTiles(g);

		super.paint(g);

		g.setColor(0xff222222);
		int panelX = (screenWidth - panelWidth) / 2;
		int panelY = (screenHeight - panelHeight) / 2;
		g.fillRect(panelX, panelY, panelWidth, panelHeight);

		if (introPhase == 0) {
			g.setColor(0xffaaaaaa);
			g.drawRect(panelX - 1, panelY - 1, panelWidth + 1, panelHeight + 1);
			g.setColor(0xff444455);
			g.fillRect(panelX + 2, panelY + panelHeight + 1, panelWidth + 1, 2);
			g.fillRect(panelX + panelWidth + 1, panelY + 2, 2, panelHeight - 1);
		}

		g.setClip(panelX, panelY, panelWidth, panelHeight);

		SpriteCache.apply(0, super.host, g);
		int textY = super.host.getLineHeight();
		// Rows are centred as one block, lineHeight + 2 apart. Rows 0 and 1 use style 0, rows 2 to
		// 5 style 4, and the prompt style 0 again.
		int y = (screenHeight - (textY + 2) * introLines.length) / 2;
		boolean hitFlag = false;
		for (int i = 0; i < introLines.length; i++) {
			if (introLines[i] == null) {
				continue;
			}
			if (i == introLines.length - 1) {
				SpriteCache.apply(0, super.host, g);
			}
			else if (i > 1) {
				SpriteCache.apply(4, super.host, g);
			}
			String t = null;
			// introChar is always below the line length here, because updateIntro resets it as
			// soon as it reaches the length.
			if (introLine < introLines.length && i == introLine) {
				String s = introLines[i].substring(0, introChar);
				t = s + "_";
				hitFlag = true;
			}
			else {
				t = introLines[i];
			}
			// The width of the full row, not the typed part, positions it, so the text does not
			// shift while it is typed.
			int w = super.host.stringWidth(introLines[i]);
			int x = (screenWidth - w) / 2;
			super.host.drawText(g, t, x, y, Graphics.TOP | Graphics.LEFT);
			// Blinking cursor after the last line.
			if (cursorBlinkTimer > 0 && introLine >= introLines.length && i == introLines.length - 1) {
				super.host.drawText(g, "_", x + w + 2, y, Graphics.TOP | Graphics.LEFT);
			}
			y += textY + 2;
			// Rows after the one being typed are not drawn yet.
			if (hitFlag) {
				break;
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}
	else if (state == ENTER || state == PLAYING || state == OUT_OF_TIME_SHOW) {
		paintTiles(g);

		super.paint(g);

		paintTimer(g);

		// Effects are painted in map coordinates: the camera offset and the view position are
		// applied, then undone in reverse order.
		if (effects != null && state != COMPLETE_0) {
			g.translate(cameraX, cameraY);
			g.translate(-viewRect.x, -viewRect.y);

			effects.paint(g);

			g.translate(viewRect.x, viewRect.y);
			g.translate(-cameraX, -cameraY);
		}
		if (state == ENTER) {
			paintSparks(g);
		}

		if (state == OUT_OF_TIME_SHOW) {
			paintOutOfTime(g);
		}
	}
	else if (state == COMPLETE_0) {
		paintTiles(g);
		super.paint(g);
	}
	else if (state == COMPLETE_SHOW) {
		solvedDialog.paint(g);
		solvedShown = true;
	}
	else if (state == LOADING_0) {
		paintLoading(g);
		state = LOADING_1;
	}
	else if (state == LOADING_1 || state == LOADING_2) {
		paintLoading(g);
	}
	else if (state == END) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}
}


private void paintLoading(Graphics g)
{
	// Coordinates are fixed for a 240 by 320 screen, with the title centred at 120, 160 and
	// loadingText on the bottom row.
	g.setColor(0x00000000);
	g.fillRect(0, 0, 240, 320);

	SpriteCache.apply(3, super.host, g);
	super.host.drawText(g, "Loading...", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
	if (loadingText != null) {
		SpriteCache.apply(0, super.host, g);
		super.host.drawText(g, loadingText, 120, 319, Graphics.HCENTER | Graphics.BOTTOM);
	}
}


private void paintTiles(Graphics g)
{
	// Tile 0 is the background and ignores tileHidden; any other tile is skipped once found. The
	// flashing group is then drawn again during the on phase, even though tileHidden hides it, so
	// found tiles blink before they vanish.
	g.translate(cameraX, cameraY);

	for (int c = 0; c < tiles.length; c++) {
		if (c == 0 && !firstTileHidden) {
			tiles[c].draw(g, -viewRect.x + shakeX, -viewRect.y + shakeY, 0);
		}
		if (c != 0 && !otherTilesHidden && !tileHidden[c]) {
			tiles[c].draw(g, -viewRect.x + shakeX, -viewRect.y + shakeY, 0);
		}
	}

	// Highlighter.
	if (activeGroup != -1 && showTile) {
		int[] tileIndices = tileGroups[activeGroup];
		for (int i = 0; i < tileIndices.length; i++) {
			tiles[tileIndices[i]].draw(g, -viewRect.x + shakeX, -viewRect.y + shakeY, 0);
		}
	}

	if (state == PLAYING && activeIndices.length > 0) {
		// Draw selector.
		paintSelector(g, cursorPos[0] - viewRect.x, cursorPos[1] - viewRect.y);
	}

	g.translate(-cameraX, -cameraY);

	if (currentHint != null) {
		SpriteCache.apply(3, super.host, g);
		super.host.drawText(g, currentHint, 120, 160, Graphics.HCENTER | Graphics.BASELINE);
	}

	// Black out the area outside the scene.
	g.setColor(0x00000000);
	// With cameraX 20, a 20 px strip on the left is cleared; clipRight and clipBottom clear the
	// opposite margins.
	if (cameraX > 0) {
		g.fillRect(0, 0, cameraX, 320 - lineHeight);
	}
	if (cameraY > 0) {
		g.fillRect(0, 0, 240, cameraY);
	}
	if (clipRight < 239) {
		g.fillRect(clipRight, 0, 240 - clipRight, 320 - lineHeight);
	}
	if (clipBottom < 320 - lineHeight - 1) {
		g.fillRect(0, clipBottom, 240, (320 - lineHeight) - clipBottom);
	}
}

private static boolean containsValue(int[] arr, int n, int value)
{
	// Checks only the first n entries, the part of picker filled so far.
	for (int i = 0; i < n; i++) {
		if (arr[i] == value) {
			return true;
		}
	}
	return false;
}


private void moveCursor (int elapsed)
{
	// Long frames are capped, so anything over 60 ms counts as 40 ms. The step is elapsed * speed
	// / 100 and at least 1: 40 ms at speed 110 gives 44.
	if (elapsed > 60) {
		elapsed = 40;
	}
	int delta = elapsed * speed / 100;
	if (delta < 1) {
		delta = 1;
	}

	moveCursorBy(delta, startPos, cursorPos);
	// Only the four diagonal codes are passed for the view, with -1 for the straight directions.
	// While the view moves, the cursor is pinned to its centre.
	if (moveWithin(delta, viewVelocity, viewRect, 500, 20, 500, 5000,
	  (byte) -1, (byte) -1, (byte) -1, (byte) -1,
	  (byte) 17, (byte) 19, (byte) 23, (byte) 25)) {
		cursorPos[0] = viewRect.x + (viewRect.width / 2);
		cursorPos[1] = viewRect.y + (viewRect.height / 2);
		if (moveEnabled) {
			dragging = true;
			int align = 0;
			// The align bits are read in placeBoard: 8 selects the bottom edge and 4 the right
			// edge. So 12 means bottom right and 3 means top left.
			if (super.host.isHeld((byte) 17)) {
				// Each code puts the board in the corner opposite its scroll direction: 17 pushes
				// the view up and left in applyInput and gives bottom right.
				align = 12;
			}
			else if (super.host.isHeld((byte) 19)) {
				align = 10;
			}
			else if (super.host.isHeld((byte) 23)) {
				align = 5;
			}
			else if (super.host.isHeld((byte) 25)) {
				align = 3;
			}
			if (align != 0) {
				placeBoard(align);
			}
		}
	}
	if (moveEnabled) {
		// Move the board out of the cursor's way.
		if (Rect.contains(board.menuX, board.menuY, board.menuWidth, board.menuHeight,
		  cursorPos[0] - viewRect.x + cameraX, cursorPos[1] - viewRect.y + cameraY, 1, 1)) {
			if (!dragging) {
				dragging = true;
				placeBoard(board.align);
				return;
			}
		}
		else {
			dragging = false;
		}
	}
}


private void updatePlaying(int elapsed)
{
	// The press is read before clearFlags clears it for the rest of this frame.
	boolean pressed = super.host.hasFlags((byte) 2);

	super.host.clearFlags((byte) 2);
	// The round ends only after the last group's flash is over, since activeGroup must also be -1.
	if (activeIndices.length == 0 && activeGroup == -1) {
		state = COMPLETE_0;

		hideMenus();
		setBoardActive(false, true);

		setPanels(null, null);
	}
	else if (pressed && activeIndices.length > 0) {
		moveCursor(elapsed);

		if (cooldown > 0) {
			cooldown -= elapsed;
		}
		else if (super.host.isKeyDown((byte) 8) ||
		  super.host.isKeyDown((byte) 21)) {
			// Check from the bottom, which is where new tiles are fed into the loop.
			for (int a = activeIndices.length - 1; a >= 0; a--) {
				// slots[g].remaining lists the group indices still to find in that slot; the first
				// group with a tile under the 1 by 1 cursor point counts as the hit.
				int g = activeIndices[a];
				int[] values = slots[g].remaining;
				for (int x = 0; x < values.length; x++) {
					int s = values[x];
					int[] group = tileGroups[s];
					for (int c = 0; c < group.length; c++) {
						if (tiles[group[c]].collidesWith(0, 0, 0, cursorPos[0], cursorPos[1], 1, 1)) {
							// Hit.
							hitGroup(x, g, a);
							showGroupHint(s, g, true);
							if (activeIndices.length <= 0) {
								setBoardActive(false, true);
								setPanels(null, null);
							}
							// Pause a short time.
							cooldown = 1000;
							hitCount++;
							return;
						}
					}
				}
			}

			// Failure.
			missCount++;
			shakeTimer = 500;
			cooldown = 1000;
		}

		// Key 16 requests a hint that counts against the limit.
		if (super.host.isKeyDown((byte) 16)) {
			showHint(false);
		}
	}

	// Hide the board again after a while.
	if (autoHint && popupEnabled) {
		// Only a board that popped open by itself closes after 3000 ms; updateHintFlash resets
		// idleTicks each time it pops up.
		idleTicks += elapsed;
		if (idleTicks > TIME_UNIT * 3) {
			idleTicks = 0;
			autoHint = false;
			setBoardActive(false, false);
		}
	}

	// The early return ends the method while shaking; the offsets return to zero once the timer
	// runs out.
	if (shakeTimer > 0) {
		shakeTimer -= elapsed;
		if (shakeTimer > 0) {
			shakeX = GameUtil.randomRange(-2, 2);
			shakeY = GameUtil.randomRange(-2, 2);
			return;
		}
		shakeX = 0;
		shakeY = 0;
	}
}


private void placeBoard(int align)
{
	int anchor;
	int y;
	// Anchor bits set here are 1 bottom, 8 top, 2 right and 4 left, so startBoard's anchor 5 is
	// bottom left. The board moves with moveTo while it is the current screen and with setPosition
	// otherwise.
	if ((align & 8) != 0) {
		anchor = 1;
		y = 320 - lineHeight;
	}
	else {
		anchor = 8;
		y = 0;
	}
	int x;
	if ((align & 4) != 0) {
		anchor |= 2;
		x = 240;
	}
	else {
		anchor |= 4;
		x = 0;
	}
	if (super.host.currentScreen() == board) {
		board.moveTo(x, y, anchor);
		return;
	}
	board.setPosition(x, y, anchor);
}


// Bounds covering all tiles of a group.
private Rect getGroupBounds(int groupIndex)
{
	// Unions the map rectangles of the group's tiles. Returns null for an index outside tileGroups
	// or for a group with no tiles.
	Rect bounds = null;
	if (tileGroups.length > groupIndex && groupIndex >= 0) {
		int[] group = tileGroups[groupIndex];
		for (int i = 0; i < group.length; i++) {
			SpriteImage tile = tiles[group[i]];
			Rect tileBounds = new Rect(tile.originX, tile.originY, tile.width, tile.height);
			if (bounds == null) {
				bounds = tileBounds;
			}
			else {
				bounds.union(tileBounds);
			}
		}
		return bounds;
	}
	return bounds;
}


private void showHint(boolean free)
{
	// Does nothing outside play, or when a limit applies and is used up, unless free is true.
	if (state == PLAYING && activeIndices.length > 0) {
		if (!free && hintLimit >= 0 && hintsUsed >= hintLimit) {
			return;
		}
		hideMenus();
		setBoardActive(false, true);
		setPanels(menuButton, listButton);
		// Picks a random active slot, then a random group still to find in it, and centres the
		// view on that group, clamped to the map.
		int g = activeIndices[GameUtil.randomRange(0, activeIndices.length - 1)];
		int[] values = slots[g].remaining;
		Rect bounds = getGroupBounds(values[GameUtil.randomRange(0, values.length - 1)]);
		viewRect.centerAt(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
		viewRect.fitInside(mapBounds);
		cursorPos[0] = viewRect.x + (viewRect.width / 2);
		cursorPos[1] = viewRect.y + (viewRect.height / 2);
		// Sparkle emitter around the group, with a radius of half its larger side plus 20.
		effects.setEmitter(new SparkleEmitter(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2,
		  Math.max(bounds.width, bounds.height) / 2 + 20, 1, 200, 200, 2800));
		hintsUsed++;
		// The menu text tracks the count only for a positive limit: a limit of 3 after one hint
		// shows "Hint x2".
		if (hintLimit > 0) {
			int left = hintLimit - hintsUsed;
			if (left < 0) {
				left = 0;
			}
			pauseMenu.setItemText(HINT_ITEM, "Hint x" + left);
		}
	}
}


private void clearBoard()
{
	// Drops the scene data once the solved dialog has been painted; board becomes null, which
	// update treats as no game when back is pressed.
	tiles = null;
	mapBounds = null;
	activeIndices = null;
	board = null;
	currentHint = null;
}


private int[] pickRandomGroups(CountLabel[] slots, int max) {
	int[] picker = null;
	// Indices are drawn from 1 to slots.length - 1, so slot 0 is left out. With no more than max
	// such slots, all are returned in order; otherwise max distinct slots are drawn, retrying
	// duplicates: 12 slots and max 8 give 8 distinct values from 1 to 11.
	if (slots.length - 1 <= max) {
		picker = new int[slots.length - 1];
		for (int c = 1; c < slots.length; c++) {
			picker[c - 1] = c;
		}
		return picker;
	}
	if (max > slots.length - 1) {
		max = slots.length - 1;
	}
	picker = new int[max];
	int m = 0;
	if (slots != null && tiles != null) {
		while (m < max) {
			int g = GameUtil.randomRange(1, slots.length - 1);
			if (!containsValue(picker, m, g)) {
				picker[m] = g;
				m++;
			}
		}
		return picker;
	}
	return picker;
}


private void closeOverlays()
{
	// Pops a menu on top, then the board if it is next, and puts the List button back.
	if (super.host.currentScreen() instanceof ListScreen) {
		super.host.popScreen();
	}
	if (super.host.currentScreen() instanceof ListMenu) {
		super.host.popScreen();
		setPanels(menuButton, listButton);
	}
}

private void nextScene()
{
	closeOverlays();
	// Wraps to 0 past (sceneOrder.length - 1) / 2, while prevScene wraps the other way; LOADING_0
	// brings back the loading screen.
	sceneCursor++;
	if (sceneCursor > (sceneOrder.length - 1) / 2) {
		sceneCursor = 0;
	}
	state = LOADING_0;
}

private void prevScene()
{
	closeOverlays();
	sceneCursor--;
	if (sceneCursor < 0) {
		sceneCursor = (sceneOrder.length - 1) / 2;
	}
	state = LOADING_0;
}


// Load scene graphics and data. Scenes are independent of the main tiles.
public final boolean load(SpriteImage[] background, DataInputStream dis)
{
	// The background tile sets the map size. Margins are centred: a map 200 wide gives diff 40,
	// cameraX 20 and clipRight 220, and the same is done vertically against the area above the
	// bar.
	this.tiles = background;
	SpriteImage sprite = this.tiles[0];
	int mapWidth = sprite.width;
	int mapHeight = sprite.height;
	mapBounds = new Rect(0, 0, mapWidth, mapHeight);

	// Center the offset.
	int diff = 240 - mapWidth;
	if (diff > 0) {
		cameraX = (diff / 2);
		clipRight = 240 - (diff - cameraX);
	}
	else {
		cameraX = 0;
		clipRight = 240 - 1;
	}

	diff = (320 - lineHeight) - mapHeight;
	if (diff > 0) {
		cameraY = (diff / 2);
		clipBottom = 320 - lineHeight - (diff - cameraY);
	}
	else {
		cameraY = 0;
		clipBottom = 319;
	}

	// readLevel must run before startBoard, which needs slots and tileGroups.
	readLevel(dis);
	super.host.releasePackFiles();
	startBoard();

	return true;
}


private void startBoard()
{
	currentHint = null;
	// Pick some tilegroups to start.
	activeIndices = pickRandomGroups(slots, MAX_SCENE_GROUPS);
	// Wipe the board clean.
	for (int i = 0; i < slots.length; i++) {
		slots[i].reset();
	}
	// The board lists the picked slots in activeIndices order, anchored bottom left.
	this.board = new ListMenu(super.host, 0, slots, activeIndices, true);
	this.board.setPosition(0, 320 - lineHeight, 5);

	tileHidden = new boolean[tiles.length];
	activeGroup = -1;

	// The view and cursor return to the top left of the map.
	viewRect.setPosition(0, 0);
	cursorPos[0] = viewRect.x + (viewRect.width / 2);
	cursorPos[1] = viewRect.y + (viewRect.height / 2);

	setHintCount(hintLimit);

	super.host.releasePackFiles();
	// START makes the next update run startIntro.
	state = START;
}


public final void setHintCount(int count)
{
	// A count of zero leaves the item showing "Hint x0" but disabled and unselectable, and a
	// negative count switches to unlimited. Every call resets hintsUsed.
	hintLimit = count;
	if (hintLimit < 0) {
		clearHintCount();
	}
	else {
		String hNum = "Hint x" + hintLimit;
		if (hintLimit > 0) {
			pauseMenu.setItemEnabled(HINT_ITEM, true);
			pauseMenu.setItemSelectable(HINT_ITEM, true);
		}
		else {
			pauseMenu.setItemEnabled(HINT_ITEM, false);
			pauseMenu.setItemSelectable(HINT_ITEM, false);
		}
		pauseMenu.setItemText(HINT_ITEM, hNum);
	}
	hintsUsed = 0;
}

private void clearHintCount()
{
	hintLimit = -1;
	// Unlimited.
	pauseMenu.setItemText(HINT_ITEM, "Hint");
	pauseMenu.setItemEnabled(HINT_ITEM, true);
	pauseMenu.setItemSelectable(HINT_ITEM, true);
	hintsUsed = 0;
}


private void showGroupHint(int group, int slot, boolean showText)
{
	// An open board is closed, and hintSuppressed makes updateHintFlash reopen it later without
	// the 3000 ms auto close.
	if (popupEnabled && board.active2) {
		hintSuppressed = true;
		setBoardActive(false, false);
	}
	activeGroup = group;
	if (showText) {
		// The slot parameter picks the label, which is the slot's singular form.
		hintText = slots[slot].singular;
		currentHint = hintText;
	}
	else {
		hintText = null;
		currentHint = null;
	}
	// Restarts the flash, which updateHintFlash runs while activeGroup is set.
	animTime = 0;
	Rect bounds = getGroupBounds(group);
	int radius = Math.max(bounds.width, bounds.height) / 2 + 10;
	int centerX = bounds.x + bounds.width / 2;
	int centerY = bounds.y + bounds.height / 2;
	effects.setEmitter(new SparkleEmitter(centerX, centerY, 0, radius, 15, 3, 90, 20, 1600, 3000));
}


private void updateHintFlash(int delta)
{
	if (activeGroup != -1) {
		animTime += delta;
		// In each 400 ms cycle the group and label show for the first 200 ms: animTime 650 leaves
		// 250, so they are hidden.
		if (animTime % (FLASH_ON + FLASH_OFF) >= FLASH_ON) {
			showTile = false;
			currentHint = null;
		}
		else {
			showTile = true;
			currentHint = hintText;
		}
		// After 4000 ms the flash ends. With popups on, a closed board opens; it closes itself
		// later only if it was not open before the hit.
		if (animTime > FLASH_ON * FLASH_SPEED) {
			activeGroup = -1;
			animTime = 0;
			currentHint = null;
			if (popupEnabled) {
				if (!board.active2) {
					setPanels(menuButton, hideButton);
					super.host.pushScreen(board);
					board.setActive(true);
					if (!hintSuppressed) {
						autoHint = true;
					}
					else {
						hintSuppressed = false;
					}
				}
				idleTicks = 0;
			}
		}
	}
}


private void hitGroup(int valueIndex, int slotIndex, int activeIndex)
{
	// valueIndex indexes slot.remaining. Every tile of the group is hidden and the value removed;
	// an emptied slot leaves activeIndices and the board order, otherwise its label is refreshed.
	CountLabel slot = slots[slotIndex];
	int[] group = tileGroups[slot.remaining[valueIndex]];
	for (int i = 0; i < group.length; i++) {
		tileHidden[group[i]] = true;
	}
	slot.remove(valueIndex);
	if (slot.count <= 0) {
		activeIndices = removeAt(activeIndices, activeIndex);
		board.setOrder(activeIndices);
		if (slot.values.length > 1) {
			return;
		}
		return;
	}
	board.setItemText(slotIndex, slot.label);
}


private void moveCursorBy(int step, int[] velocity, int[] pos)
{
	// Only the straight codes 1, 6, 2, 5 and 18, 24, 20, 22 move the cursor, with -1 for
	// diagonals. Velocity is fixed point over 10000: at the cap of 2500 and a step of 44 the
	// cursor moves 11 px per frame.
	applyInput(step, velocity, 5, 20, 5, 2500, (byte) 1, (byte) 6, (byte) 2, (byte) 5,
	  (byte) 18, (byte) 24, (byte) 20, (byte) 22, (byte) -1, (byte) -1, (byte) -1, (byte) -1);
	pos[0] += velocity[0] * step / 10000;
	pos[1] += velocity[1] * step / 10000;
	// Keep the cursor inside the scene.
	if (pos[0] < 0) {
		// Reaching an edge also zeroes that velocity part, so the cursor does not keep pushing
		// against it.
		pos[0] = 0;
		velocity[0] = 0;
	}
	if (pos[0] > mapBounds.width - 1) {
		pos[0] = mapBounds.width - 1;
		velocity[0] = 0;
	}
	if (pos[1] < 0) {
		pos[1] = 0;
		velocity[1] = 0;
	}
	if (pos[1] > mapBounds.height - 1) {
		pos[1] = mapBounds.height - 1;
		velocity[1] = 0;
	}
}


// Moves the rect by its velocity; returns true while it is moving or hit an edge.
private boolean moveWithin(int step, int[] velocity, Rect rect, int accel, int friction, int fastAccel, int maxSpeed,
  byte up, byte down, byte left, byte right, byte upLeft, byte upRight, byte downLeft, byte downRight)
{
	// The straight codes fill both key sets of applyInput; moveCursor passes -1 for them, so only
	// the diagonal codes act.
	boolean moved = false;
	applyInput(step, velocity, accel, friction, fastAccel, maxSpeed, up, down, left, right, up, down, left, right,
	  upLeft, upRight, downLeft, downRight);
	// Same fixed-point scale as moveCursorBy. The fitInside result has bit 1 set for a clamp in x
	// and bit 2 for a clamp in y.
	rect.x += velocity[0] * step / 10000;
	rect.y += velocity[1] * step / 10000;
	// fitInside runs only when the rect has left the map, and a clamped axis loses its velocity.
	if (!mapBounds.contains(rect)) {
		short edges = rect.fitInside(mapBounds);
		if ((edges & 1) == 1) {
			velocity[0] = 0;
			moved = true;
		}
		if ((edges & 2) == 2) {
			velocity[1] = 0;
			moved = true;
		}
	}
	if (velocity[0] != 0 || velocity[1] != 0) {
		moved = true;
	}
	return moved;
}


// Accelerates the velocity along the held keys, or slows it down when none is held.
private void applyInput(int step, int[] velocity, int accel, int friction, int fastAccel, int maxSpeed,
  byte up, byte down, byte left, byte right, byte up2, byte down2, byte left2, byte right2,
  byte upLeft, byte upRight, byte downLeft, byte downRight)
{
	// Each axis takes one input in priority order: straight key, diagonal key, the opposite
	// straight key, the opposite diagonal, else friction, so holding down and up together moves
	// down. Acceleration is step times accel: 44 ms at accel 5 adds 220.
	if (GameCanvas2.verifyFirstCheck()) { return; }

	GameCanvas canvas = (GameCanvas) super.host;
	if (canvas.isHeld(down) || canvas.isHeld(down2)) {
		velocity[1] += step * accel;
	}
	else if (canvas.isHeld(downLeft) || canvas.isHeld(downRight)) {
		velocity[1] += step * fastAccel;
	}
	else if (canvas.isHeld(up) || canvas.isHeld(up2)) {
		velocity[1] -= step * accel;
	}
	else if (canvas.isHeld(upLeft) || canvas.isHeld(upRight)) {
		velocity[1] -= step * fastAccel;
	}
	else if (velocity[1] != 0) {
		velocity[1] = decay(velocity[1], friction * step);
	}

	if (canvas.isHeld(right) || canvas.isHeld(right2)) {
		velocity[0] += step * accel;
	}
	else if (canvas.isHeld(upRight) || canvas.isHeld(downRight)) {
		velocity[0] += step * fastAccel;
	}
	else if (canvas.isHeld(left) || canvas.isHeld(left2)) {
		velocity[0] -= step * accel;
	}
	else if (canvas.isHeld(upLeft) || canvas.isHeld(downLeft)) {
		velocity[0] -= step * fastAccel;
	}
	else if (velocity[0] != 0) {
		velocity[0] = decay(velocity[0], friction * step);
	}
	// Both parts are limited to plus or minus maxSpeed after the update.
	velocity[1] = clamp(velocity[1], maxSpeed);
	velocity[0] = clamp(velocity[0], maxSpeed);
}


private void syncCamera()
{
	// Only during play. Centring sceneBounds on the cursor and viewRect on its centre puts the
	// cursor at the view centre, then fitInside clamps the view at the map edges.
	switch (state) {
		case PLAYING: {
			// Keep the view centered on the cursor.
			sceneBounds.centerAt(cursorPos[0], cursorPos[1]);
			viewRect.centerAt(sceneBounds.x + sceneBounds.width / 2, sceneBounds.y + sceneBounds.height / 2);
			viewRect.fitInside(mapBounds);
			break;
		}
		default:
			break;
	}
}


// Moves the value towards zero without crossing it.
private static int decay(int value, int amount)
{
	// 300 with amount 400 gives 0 rather than -100, and -300 gives 0 likewise.
	if (value > 0) {
		value -= amount;
		if (value < 0) {
			value = 0;
		}
	}
	else if (value < 0) {
		value += amount;
		if (value > 0) {
			value = 0;
		}
	}
	return value;
}

private static int clamp(int value, int limit)
{
	// With limit 2500, 3000 gives 2500 and -3000 gives -2500; the limit must not be negative.
	return Math.max(Math.min(value, limit), -limit);
}


private void paintSelector(Graphics g, int x, int y)
{
	baseTiles[0].draw(g, x, y, 0);
}


public final void dispatch(GameCanvas2 button)
{
	// Called with the pressed soft-key button, which is matched by identity; Hide also cancels the
	// auto close.
	if (button != null) {
		if (button == listButton) {
			// Show hint board.
			setBoardActive(true, false);
			return;
		}
		if (button == hideButton) {
			// Dismiss the hint board.
			setBoardActive(false, false);
			autoHint = false;
			return;
		}
		if (button == menuButton) {
			showPauseMenu();
		}
	}
}


private void hideMenus()
{
	// The top screen is recorded before clearing, so an open board on top is pushed again over
	// this scene.
	SoftKeyScreen current = super.host.currentScreen();
	super.host.clearStack(false);

	super.host.pushScreen(this, false);
	if (current == board && board.active2) {
		super.host.pushScreen(board);
	}
}

private void showPauseMenu()
{
	// Closes the board first and remembers that it was open; both soft keys are cleared while the
	// menu shows.
	boardWasActive |= board.active2;
	setBoardActive(false, true);

	pauseMenu.selectFirst(true);
	super.host.pushScreen(pauseMenu);
	setPanels(null, null);
}


private void setBoardActive(boolean show, boolean async)
{
	// Showing pushes the board and swaps in hideButton; hiding swaps in listButton and calls
	// setOpen. Either way nothing happens if the board is already in the requested state.
	if (show) {
		if (board.active2) {
			return;
		}
		setPanels(menuButton, hideButton);
		super.host.pushScreen(board);
		board.setActive(async);
		return;
	}
	if (!board.active2) {
		return;
	}
	setPanels(menuButton, listButton);
	board.setOpen(async);
}

private void resumeFromMenu()
{
	// popScreen returns the screen it removed, so leaving the options menu goes back to the pause
	// menu. Otherwise, during play, the board reopens if it was open before; if not, the List
	// button is restored.
	if (super.host.popScreen(false) == optionsMenu) {
		super.host.pushScreen(pauseMenu, false);
		return;
	}
	if (state == PLAYING) {
		if (boardWasActive) {
			boardWasActive = false;
			setBoardActive(true, true);
			return;
		}
		setPanels(menuButton, listButton);
	}
}


public final void paintBody (Graphics g)
{
	// Draws the bar sprite along the bottom, then panel 1 on the left and panel 0 on the right
	// with their pressed states.
	baseTiles[1].draw(g, 0, screenHeight - lineHeight, 0);

	GameCanvas2 leftIcon = getPanel((short) 1);
	GameCanvas2 rightIcon = getPanel((short) 0);
	if (leftIcon != null) {
		paintButton(g, leftIcon.label, (short) 1, this.leftHeld);
	}
	if (rightIcon != null) {
		paintButton(g, rightIcon.label, (short) 0, this.rightHeld);
	}
}


public final void configure(boolean barVisible, int theme)
{
	// lineHeight comes from the bar sprite's height; baseY, one pixel below the screen, is the
	// bottom anchor paintTimer uses for the clock.
	this.active = barVisible;
	this.theme = theme;
	SpriteCache.getColor(theme, super.host);
	lineHeight = baseTiles[1].height;
	baseY = screenHeight + 1;
}


private void paintTimer(Graphics g)
{
	if (GameCanvas2.verifyFirstCheck()) { return; }

	// Hidden when the timer is off and during the negative half of the blink.
	if (timerMode != TIMER_OFF && timerFlash >= 0) {
		SpriteCache.apply(theme, super.host, g);
		super.host.drawText(g, timerText, screenWidth / 2, baseY, Graphics.HCENTER | Graphics.BOTTOM);
	}
}


private void readLevel(DataInputStream dis)
{
	// Stream layout: an int that is skipped, a group count, then per group an unsigned byte count
	// and that many tile ints; then a slot count, and per slot two strings, a skipped byte, a
	// count and that many group ints. An empty plural becomes null.
	if (timeLimit <= 0) {
		timeLimit = 300000;
	}

	try {
		dis.readInt();
		int groupLength = dis.readInt();
		tileGroups = new int[groupLength][];
		for (int c = 0; c < groupLength; c++) {
			int s = dis.readUnsignedByte();
			int[] group = new int[s];
			for (int n = 0; n < s; n++) {
				group[n] = dis.readInt();
			}
			tileGroups[c] = group;
		}

		int slotLength	= dis.readInt();
		slots	= new CountLabel[slotLength];

		for (int c = 0; c < slotLength; c++) {
			String singular = GameCanvas.readString(dis);
			String plural = GameCanvas.readString(dis);
			if (plural.equals("")) {
				plural = null;
			}
			dis.readByte();

			int groupAmount = dis.readInt();
			int[] groups = new int[groupAmount];
			for (int n = 0; n < groupAmount; n++) {
				groups[n] = dis.readInt();
			}

			slots[c] = new CountLabel(singular, plural, groups);
		}
		dis.close();
		dis = null;
	}
	catch (IOException k) {
	}
	finally {
		// An IOException stops reading and keeps whatever was read so far; the finally closes the
		// stream only if it was not closed above.
		try {
			if (dis != null) {
				dis.close();
			}
		}
		catch (Exception e) { }
	}
}


public static int[] removeAt(int[] values, int index)
{
	// Returns a new array without the entry at index: [4, 7, 9] with index 1 gives [4, 9]. A null
	// array, or an index at or past the end, returns the input unchanged.
	int[] result = values;
	if (values != null && index < values.length && values.length > 0) {
		result = new int[values.length - 1];
		if (index > 0) {
			System.arraycopy(values, 0, result, 0, index);
		}
		if (values.length - 1 > index) {
			System.arraycopy(values, index + 1, result, index, values.length - 1 - index);
		}
	}
	return result;
}


public final static int maxScore()
{
	// Equals the highest timeScore computeScore can give, reached when no time has elapsed.
	return WIN_TIME;
}


private void computeScore ()
{
	if (GameCanvas2.verifySecondCheck()) { return; }

	// Time score falls with the time used, but never below WIN_TIME_MIN.
	timeScore = (int) ((timeLimit - elapsedMs) * WIN_TIME / timeLimit);
	if (timeScore < WIN_TIME_MIN) {
		timeScore = WIN_TIME_MIN;
	}

	// Misses cost 3% each, at most 51%.
	int mods = missCount * 3;
	if (mods > 51) {
		mods = 51;
	}
	missPenalty = mods * timeScore / 100;

	// Hints cost 12% each, at most 25%.
	int mod = hintsUsed * 12;
	if (mod > 25) {
		mod = 25;
	}
	hintPenalty = mod * timeScore / 100;

	// remainingScore keeps at least 24% of timeScore, since the two penalties take at most 76%
	// together.
	remainingScore = timeScore - missPenalty - hintPenalty;
}

private void spawnSparks()
{
	// Every tween starts at the screen centre and moves in FLASH_OFF ms to its cell, scaled by 8
	// px and offset to centre the layout. Each later layout must hold at least as many pairs as
	// the first, since updateSparks reuses this count.
	int count = LEVEL_LAYOUTS[0].length / 2;
	sparks = new Tween[count];

	// Iterate the first list to start things off.
	centerLayout(0);
	int p = 0;
	int y;
	int x;
	for (int c = 0; c < count; c++) {
		sparks[c] = new Tween(screenWidth / 2, screenHeight / 2);
		x = LEVEL_LAYOUTS[0][p++] * 8;
		y = LEVEL_LAYOUTS[0][p++] * 8;

		sparks[c].start(layoutOffsetX + x, layoutOffsetY + y, FLASH_OFF);
	}

	layoutTimer = 1000;
	layoutIndex = 0;
	sparkAlpha = 255;
}


private void centerLayout(int layoutIndex)
{
	// Centres a layout from its largest x and y cell: offset = (screen size - largest cell * 8) /
	// 2.
	byte[] grid = LEVEL_LAYOUTS[layoutIndex];
	// Find the bounds first.
	int p = 0;
	byte gridW = 0;
	byte gridH = 0;
	int n = grid.length / 2;
	for (int c = 0; c < n; c++) {
		byte x = grid[p++];
		byte y = grid[p++];
		if (x > gridW) {
			gridW = x;
		}
		if (y > gridH) {
			gridH = y;
		}
	}
	layoutOffsetX = (screenWidth - gridW * 8) / 2;
	layoutOffsetY = (screenHeight - gridH * 8) / 2;
}


private void updateSparks(int elapsed)
{
	if (sparks == null) {
		return;
	}

	// The colour level drops by 4 per update until it is at most 128. Once every tween has
	// arrived, the layout is held for 1000 ms before the next; after the last, play starts and the
	// board opens.
	boolean ended = true;
	int max = sparks.length;
	for (int i = 0; i < max; i++) {
		Tween spark = sparks[i];
		spark.advance(elapsed);
		if (!spark.finished) {
			ended = false;
		}
	}
	if (sparkAlpha > 128) {
		sparkAlpha -= 4;
	}
	if (!ended) {
		return;
	}
	layoutTimer -= elapsed;
	if (layoutTimer <= 0) {
		layoutIndex++;
		if (layoutIndex < LEVEL_LAYOUTS.length) {
			centerLayout(layoutIndex);
			int p = 0;
			int x;
			int y;
			for (int i = 0; i < max; i++) {
				x = LEVEL_LAYOUTS[layoutIndex][p++] * 8;
				y = LEVEL_LAYOUTS[layoutIndex][p++] * 8;
				sparks[i].start(layoutOffsetX + x, layoutOffsetY + y, FLASH_OFF);
			}

			layoutTimer = 1000;
			sparkAlpha = 255;
			return;
		}
		state = PLAYING;
		setPanels(menuButton, hideButton);
		super.host.pushScreen(board);
		board.setActive(false);
	}
}


private void paintSparks(Graphics g)
{
	if (GameCanvas2.verifySecondCheck()) { return; }

	if (sparks == null) {
		return;
	}
	int max = sparks.length;
	// Shadows.
	g.setColor(0xff555555);
	for (int i = 0; i < max; i++) {
		Tween spark = sparks[i];
		g.fillRect(spark.x, spark.y + 8, 8, 2);
	}
	g.setColor(0xffff0000 | sparkAlpha << 8);
	for (int i = 0; i < max; i++) {
		Tween spark = sparks[i];
		g.fillRect(spark.x, spark.y, 8, 8);
	}
}


private void startOutOfTime()
{
	// Sets the effect acceleration for the timeout, which startIntro resets to zero. The wipe cell
	// is an eighth of the larger screen side, so 320 gives 40.
	if (effects != null) {
		effects.setAccelY(30);
		effects.setAccelX(10);
	}
	animTime = 0;
	timeoutElapsed = 0;
	showTile = true;
	outTimeStep = 0;
	outTimeCell = screenHeight > screenWidth ? screenHeight / 8 : screenWidth / 8;
}


private void updateOutOfTime(int elapsed)
{
	// Grow the blackout squares first.
	if (outTimeStep < outTimeCell) {
		outTimeStep += 2;
		if (outTimeStep > outTimeCell) {
			outTimeStep = outTimeCell;
			return;
		}
	}
	else {
		timeoutElapsed += elapsed;
		// Key 8 or 21 skips the rest of the 3000 ms wait; the dialog then offers a restart, and
		// declining sends the quit event.
		if (super.host.isKeyDown((byte) 8) ||
		  super.host.isKeyDown((byte) 21)) {
			timeoutElapsed = TIME_UNIT * 3 + 1;
		}
		if (timeoutElapsed > TIME_UNIT * 3) {
			hideMenus();
			state = END;
			confirmDialog = new ConfirmDialog(super.host, null, "You ran out of time! Try again?", "Yes", ACTION_RESTART, "No", ACTION_MENU);
			confirmDialog.forcedResult = ACTION_MENU;
			super.host.pushScreen(confirmDialog);
		}
	}
}


private void paintOutOfTime(Graphics g)
{
	// Squares are centred on a grid with outTimeCell pitch and tile the whole screen at full size:
	// with a cell of 40 the centres are 20, 60, 100 and each square spans 40 px.
	int half = outTimeStep / 2;
	g.setColor(0xff000000);
	for (int y = outTimeCell / 2; y - half < screenHeight; y += outTimeCell) {
		for (int x = outTimeCell / 2; x - half < screenWidth; x += outTimeCell) {
			g.fillRect(x - half, y - half, outTimeStep, outTimeStep);
		}
	}
	SpriteCache.apply(3, super.host, g);
	super.host.drawText(g, "Out Of Time", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
}


private void showControls()
{
	// Only load the help graphics on demand.
	if (overlayTiles == null) {
		overlayTiles = super.host.loadSprites(3072);
	}
	// The bar is hidden and the stack reduced to the controls screen; its OK button sends the
	// token event that onEvent uses to return to the pause menu.
	super.host.allocate(6144);

	configure(false, 0);

	controlsScreen = new TextPanel(super.host, super.host.getString(0), 0, overlayTiles[3],
	                               overlayTiles[4]);
	controlsScreen.textAlign = 4;
	controlsScreen.configure(true, 0);
	controlsScreen.callback = this;
	controlsScreen.setPanels(null, okButton);
	String[] labels = {
		"Controls"
	};
	int[] flags = {
		3
	};
	controlsScreen.setLabels(labels, flags);

	controlsScreen.secondaryAction = okButton;

	super.host.clearStack(false);
	super.host.pushScreen(controlsScreen);
}

}
