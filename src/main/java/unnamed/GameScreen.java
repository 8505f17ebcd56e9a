package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Extends SoftKeyScreen so it can draw its own soft-key panels, and implements EventHandler so
 * lists, dialogs, scenes and the host can report back through onEvent.
 */
public final class GameScreen extends SoftKeyScreen implements EventHandler {

    /**
     * Selects the reply parser in handleDataReply: 1 episode list, 2 episode list for the
     * refresh-then-play flow, 3 scene list for one episode, 4 score submission. It must be set
     * before each host.handleRequest call.
     */
    private int pendingRequest = -1;
    /**
     * Codes used by update() and paint(): 0 and 1 intro frames, 16 then 8 then 9 title slide, 2 a
     * child screen is active, 3 and 5 and 6 loading or connecting, 4 start the current scene, 11
     * and 12 case summary, 13 pack ready, 14 server reply, 15 black screen, 17 to 22 saving after
     * a scene, 26 and 27 saving settings. Code 7 has no branch in update() or paint(), so nothing
     * advances until startLoading sets 0.
     */
    private int state = 7;
    /**
     * Intro images, loaded once by startLoading from sprite set 1024 and shown in order; released
     * after the last one.
     */
    private SpriteImage[] frames = null;
    /**
     * Sprite set 3072: index 0 is the loading background, 1 and 2 go to the score screen, and 3
     * and 4 are passed to every list and text panel.
     */
    private SpriteImage[] menuSprites = null;
    private SpriteImage background = null;
    private SpriteImage slideImage = null;
    /**
     * Milliseconds left before the selected item's hint pops up by itself in state 2; showScreen
     * and any input reset it to 8500.
     */
    private int dialogTimer = 0;
    /**
     * Inline hint panel drawn over activeScreen. While it is set the active screen is disabled;
     * update() clears it when host.isEnabled(true) reports true and then re-enables the active
     * screen.
     */
    private TextPanel messageScreen = null;
    /**
     * The child screen drawn and updated in state 2: a list, text panel, text input box or score
     * screen.
     */
    private SoftKeyScreen activeScreen = null;
    private TextInputBox textInput = null;
    /**
     * Last name typed, kept even when rejected as too short so action 6 can reopen the box with
     * it.
     */
    private String playerName = null;
    /**
     * Where name entry was started from: 0 the options list, 1 the score submission flow.
     * onNameEntered and action 13 use it to pick the next screen.
     */
    private int nameContext = 0;
    /**
     * Confirm dialog whose result update() polls each tick; while it is set, update() runs no
     * state branch.
     */
    private ConfirmDialog pendingDialog = null;
    private CountdownScreen caseClosed = null;
    /**
     * Daily-puzzle score waiting to be submitted; -1 until a daily scene finishes.
     */
    private int leaderboardScore = -1;
    /**
     * Set by startLoading so the first showMainMenu call after it runs layoutItems once.
     */
    private boolean needsReload = false;
    /**
     * Set by startLoading; the first action 1 afterwards shows any unread news before the story
     * menu.
     */
    private boolean firstLoad = false;
    /**
     * Sprite set 2048 used for tile menus: 0 and 1 list frames, 2 to 7 item art, 11 the top-rank
     * icon on the summary, 12 the marker overlay for new items.
     */
    private SpriteImage[] menuArt = null;
    /**
     * Aliases into menuArt set by buildMenus; the text input box needs all three, so buildMenus
     * must run before openTextInput.
     */
    private SpriteImage dialogIcon = null;
    private SpriteImage itemIcon = null;
    private SpriteImage accentIcon = null;
    /**
     * Lists created lazily by buildMenus and reused until releaseMenus detaches them; showScreen
     * does not detach a ListScreen when it is replaced.
     */
    private ListScreen mainMenu = null;
    private ListScreen storyMenu = null;
    private ListScreen optionsMenu = null;
    private ListScreen extraMenu = null;
    private ListScreen dailyMenu = null;
    private ListScreen helpMenu = null;
    /**
     * Time of last activity, refreshed by onChange, dialogue script events and on entering states
     * 9 and 12.
     */
    private long lastInputTime = 0;
    /**
     * Milliseconds accumulated in state 9; every 500 of them flips blinkOn, which shows or hides
     * the press-any-key prompt.
     */
    private int animCounter = 0;
    private boolean blinkOn = false;
    /**
     * Finished puzzle saved by onEvent until state 17 reads its scores and detaches it;
     * pendingSceneType is its type (0 episode, 1 daily).
     */
    private PuzzleScene pendingScene = null;
    private int pendingSceneType = 0;
    /**
     * Reply status and body from EVENT_RESPONSE, consumed by state 14; status 200 means success in
     * handleDataReply.
     */
    public int pendingCode = -1;
    public Object pendingData = null;
    /**
     * Dots drawn after the saving label are dotCount plus one; paintSaving cycles it 0 to 4 every
     * 500 ms.
     */
    private int dotCount = 0;
    private long lastDotTime = 0;
    /**
     * URL and pack type stored by requestDownload; paint() in state 3 hands them to
     * host.activatePack.
     */
    private String downloadUrl = null;
    private int downloadType = -1;
    /**
     * Most recent TextPanel built by showPopupFull.
     */
    private static TextPanel popupScreen = null;
    public ScoreScreen scoreScreen = null;
    /**
     * Level, stream and sprite ids passed to the host when startSceneLoad opens a dialogue scene
     * (types 4 and 5).
     */
    public int levelIndex = 0;
    public int streamIndex = 1;
    public int resourceId = 2;
    /**
     * Index into frames; -1 before the first intro frame.
     */
    private int frameIndex = -1;
    /**
     * Time at which the current intro frame advances by itself, two seconds after it appears.
     */
    private long introDeadline = 0;
    /**
     * Top-left corner that centres the intro frame on a 240 by 320 screen.
     */
    private int introX = 0;
    private int introY = 0;
    /**
     * Pack type from EVENT_PACK_LOADED, consumed by state 13.
     */
    public int pendingAction = -1;

    /**
     * Shared soft-key buttons rebuilt by redraw(). handleButton compares by identity, so buttons
     * with the same label (the two Backs, three OKs) trigger different actions.
     */
    public static GameCanvas2 playButton = null;
    public static GameCanvas2 playButtonAlt = null;
    public static GameCanvas2 backButton = null;
    public static GameCanvas2 backButtonAlt = null;
    public static GameCanvas2 okButton = null;
    public static GameCanvas2 okButtonAlt = null;
    public static GameCanvas2 okButtonNav = null;
    public static GameCanvas2 cancelButton = null;
    public static GameCanvas2 cancelButtonAlt = null;
    public static GameCanvas2 skipButton = null;
    public static GameCanvas2 quitButton = null;
    public static GameCanvas2 quitButtonAlt = null;
    public static GameCanvas2 helpButton = null;
    public static GameCanvas2 skipButtonAlt = null;
    public static GameCanvas2 nextButton = null;
    public static GameCanvas2 doneButton = null;

    /**
     * Action code run by Back on the current screen.
     */
    private int returnAction = 0;
    /**
     * Action code run when a request is cancelled or a retry is declined.
     */
    private int errorAction = 0;
    /**
     * 1 when slot 2 has any curEpCompleted entry, else -1; decides whether the connecting screen
     * offers Skip and is the action Skip runs.
     */
    private int completionState = -1;
    /**
     * Action code run by OK on an error or information popup.
     */
    private int failAction = 0;
    /**
     * Action code run once the episode list is current, either from cache in requestEpisodeList or
     * after handleEpisodeReply.
     */
    private int nextAction = 1;
    private Integer pendingEpisodeId = null;
    /**
     * Host download counters polled in state 5; connectProgress of zero or less counts toward the
     * 30-second timeout.
     */
    private int loadedCount = 0;
    private int connectProgress = 0;
    /**
     * Step 0 to 7 of the bar colour cycle: steps 0 to 3 light segments 0 to 3, steps 4 to 7 dim
     * them again.
     */
    private int barIndex = 0;
    /**
     * Step 0 to 9 of the bar movement: five steps outward then five back, so offsets return to
     * zero every ten steps.
     */
    private int barCycle = 0;
    /**
     * Milliseconds until the next bar step; each step lasts 100 ms.
     */
    private int frameTimer = 0;
    /**
     * Milliseconds spent connecting without progress; above 30000 the retry dialog opens.
     */
    private int connectTimer = 0;
    private int dotsPhase = 0;
    /**
     * The chosen loading tip split into lines that fit the screen; null when no tip is shown.
     */
    private String[] tipLines = null;
    /**
     * ARGB colours of the four bar segments; paintLoading drops the alpha byte, so -1 draws white.
     */
    private int[] barColors = new int[]{
            0xFF33EE33,
            0xFF33EE33,
            0xFF33EE33,
            0xFF33EE33
    };
    /**
     * Horizontal shift of each bar segment, subtracted from its x position in paintLoading.
     */
    private int[] barOffsets = new int[4];
    /**
     * Index of the last tip shown, so setupLoading can avoid repeating it.
     */
    private int lastTipIndex = -1;
    /**
     * Record of the case being played. caseProgress keys: "a" flag bits (1 set when a new record
     * starts, 2 when a score is recorded, 4 for the top rank), "b" best score, "c" rank of that
     * score, "d" a Vector of score, maximum and title triples, one per scene.
     */
    public static String currentCaseTitle = null;
    public static int currentCaseId = -1;
    public static Hashtable caseProgress = null;
    /**
     * Percentages of the maximum score, highest first; rankForScore returns the first index whose
     * share the score exceeds.
     */
    public static final int[] rankThresholds = new int[]{85, 70, 50, 30, 0};
    /**
     * Rank titles, indexed like rankThresholds.
     */
    public static final String[] rankNames = new String[]{
            "Master Detective",
            "Super Sleuth",
            "Private Eye",
            "Gumshoe",
            "Flatfoot"
    };

    private GameScreen() {
    }

    /**
     * Stores the host in the base-class field that every method here uses for screens, sprites,
     * settings and requests.
     */
    public GameScreen(GameEngine host) {
        super.host = host;
    }

    /**
     * Rebuilds every shared soft-key button against the host, applies the sound setting and
     * returns to the idle code 7 before the base class redraws.
     */
    public final void redraw() {
        playButton = new GameCanvas2(super.host, "Play", 0, 0);
        playButtonAlt = new GameCanvas2(super.host, "Play", 0, 0);
        backButton = new GameCanvas2(super.host, "Back", 1, 0);
        backButtonAlt = new GameCanvas2(super.host, "Back", 1, 0);
        okButton = new GameCanvas2(super.host, "OK", 0, 0);
        okButtonAlt = new GameCanvas2(super.host, "OK", 0, 0);
        okButtonNav = new GameCanvas2(super.host, "OK", 0, 0);
        new GameCanvas2(super.host, "Cancel", 0, 0);
        cancelButton = new GameCanvas2(super.host, "Cancel", 0, 0);
        cancelButtonAlt = new GameCanvas2(super.host, "Cancel", 0, 0);
        skipButton = new GameCanvas2(super.host, "Skip", 0, 0);
        new GameCanvas2(super.host, "Back", 0, 0);
        quitButton = new GameCanvas2(super.host, "Quit", 0, 0);
        quitButtonAlt = new GameCanvas2(super.host, "Quit", 0, 0);
        helpButton = new GameCanvas2(super.host, "? ", 0, 0);
        new GameCanvas2(super.host, "Cheat", 0, 0);
        skipButtonAlt = new GameCanvas2(super.host, "Skip", 0, 0);
        nextButton = new GameCanvas2(super.host, "Next", 0, 0);
        doneButton = new GameCanvas2(super.host, "Done", 0, 0);
        new GameCanvas2(super.host, "Upgrade", 0, 0);
        new GameCanvas2(super.host, "Play", 0, 0);
        // Setting 1 holds the sound choice: 0 turns sound on, any other value turns it off.
        if (GameEngine.getSetting(1) == 0) {
            super.host.setSoundOn(true);
        } else {
            super.host.setSoundOn(false);
        }
        state = 7;
        super.redraw();
    }

    /**
     * Code 15 makes paint() draw a black screen; child screens and menus are detached before the
     * sprite references are dropped.
     */
    public final void detach() {
        state = 15;
        pendingDialog = null;
        if (caseClosed != null) {
            caseClosed.detach();
            caseClosed = null;
        }
        if (activeScreen != null) {
            activeScreen.detach();
            activeScreen = null;
        }
        releaseMenus();
        frames = null;
        background = null;
        slideImage = null;
        messageScreen = null;
        popupScreen = null;
        super.detach();
    }

    /**
     * Each resume restarts the intro sequence from the first frame.
     */
    public final void onResume() {
        startLoading();
    }

    /**
     * Creates any list that is null. menuArt and menuSprites load only along with mainMenu, and
     * the other lists read them, so releaseMenus must drop mainMenu whenever it drops the art.
     */
    private void buildMenus() {
        SpriteCache.load(2, super.host);
        if (mainMenu == null) {
            menuArt = super.host.loadSprites(2048);
            menuSprites = super.host.loadSprites(3072);
            // Releases the pack files right after both sprite sets are read.
            super.host.releasePackFiles();
            dialogIcon = menuArt[0];
            itemIcon = menuArt[2];
            accentIcon = menuArt[7];
            SpriteCache.getColor(2, super.host);
            // Items in one tile list share one width: the widest label plus 5 pixels.
            int separatorWidth = super.host.stringWidth("Options") + 5;
            GameCanvas2[] items = new GameCanvas2[3];
            items[0] = createMenuItem("Play", 1, separatorWidth, "Start a game");
            items[1] = createMenuItem("Options", 2, separatorWidth, "Set game options");
            items[2] = createMenuItem("Help", 21, separatorWidth, "View instructions for play");
            mainMenu = createMenu(items);
        }
        if (storyMenu == null) {
            int separatorWidth = super.host.stringWidth("Daily Puzzle") + 5;
            GameCanvas2[] items = new GameCanvas2[3];
            items[0] = createMenuItem("Story", 8, separatorWidth, "Play an episode of the weekly episodic series");
            items[1] = createMenuItem("Daily Puzzle", 13, separatorWidth, "Play a single scene, competing for a high score with players around the world");
            items[2] = createMenuItem("News", 23, separatorWidth, "View system news");
            storyMenu = createMenu(items);
        }
        if (optionsMenu == null) {
            GameCanvas2[] items = new GameCanvas2[5];
            // Option rows take four fifths of the screen width, e.g. 192 pixels on a 240-pixel
            // screen.
            int itemWidth = (super.screenWidth * 4) / 5;
            items[0] = new GameCanvas2(super.host, "Cursor Speed", 26, 0x555555, 0x888888, itemWidth, 0, 1);
            // Value mode 1 shows the label at selectedIndex; handleCommand saves that index to
            // settings 2, 3 and 4 for ids 26, 27 and 28.
            items[0].valueMode = 1;
            items[0].value = GameEngine.SPEED_LABELS;
            items[0].hint = "Set the speed of the cursor while playing the game";
            items[0].selectedIndex = GameEngine.getSetting(2);
            items[1] = new GameCanvas2(super.host, "List Popup", 27, 0x555555, 0x888888, itemWidth, 0, 1);
            items[1].valueMode = 1;
            items[1].value = GameEngine.AUTO_NORMAL_LABELS;
            items[1].hint = "Set whether or not the object list window pops up automatically during the game";
            items[1].selectedIndex = GameEngine.getSetting(3);
            items[2] = new GameCanvas2(super.host, "List Move", 28, 0x555555, 0x888888, itemWidth, 0, 1);
            items[2].valueMode = 1;
            items[2].value = GameEngine.ON_OFF_LABELS;
            items[2].hint = "Set whether the object list window moves away from the cursor during the game";
            items[2].selectedIndex = GameEngine.getSetting(4);
            items[3] = new GameCanvas2(super.host, "Edit Name", 16, 0x555555, 0x888888, itemWidth, 0, 0);
            items[3].hint = "Set your name for the leaderboards";
            items[4] = new GameCanvas2(super.host, "Reset Game", 43, 0x555555, 0x888888, itemWidth, 0, 0);
            items[4].hint = "Reset the game to the beginning";
            // Unlike the tile menus, the options list has no menuArt frames.
            optionsMenu = new ListScreen(super.host, this, items, null, null, menuSprites[3], menuSprites[4], 1);
            optionsMenu.setTitle("Options", 3);
            optionsMenu.setGradientEnabled(true);
        }
        // The helpMenu check also builds dailyMenu, so the two lists exist together.
        if (helpMenu == null) {
            GameCanvas2[] items = new GameCanvas2[2];
            SpriteCache.getColor(2, super.host);
            int separatorWidth = super.host.stringWidth("Leaders") + 5;
            items[0] = createMenuItem("Play", 30, separatorWidth, "Play today's scene");
            items[1] = createMenuItem("Leaders", 31, separatorWidth, "Show the leaderboard for today's scene");
            dailyMenu = createMenu(items);
            items = new GameCanvas2[3];
            separatorWidth = super.host.stringWidth("How to Play") + 5;
            items[0] = createMenuItem("How to Play", 33, separatorWidth, "Instructions on how to play the game");
            items[1] = createMenuItem("About", 32, separatorWidth, "About this game");
            items[2] = createMenuItem("Credits", 34, separatorWidth, "Game credits");
            helpMenu = createMenu(items);
        }
    }

    /**
     * Detaches every list and drops the sprite references, then unloads SpriteCache entry 2 loaded
     * by buildMenus.
     */
    private void releaseMenus() {
        if (mainMenu != null) {
            mainMenu.detach();
            mainMenu = null;
        }
        if (storyMenu != null) {
            storyMenu.detach();
            storyMenu = null;
        }
        if (optionsMenu != null) {
            optionsMenu.detach();
            optionsMenu = null;
        }
        if (extraMenu != null) {
            extraMenu.detach();
            extraMenu = null;
        }
        if (helpMenu != null) {
            helpMenu.detach();
            helpMenu = null;
        }
        if (dailyMenu != null) {
            dailyMenu.detach();
            dailyMenu = null;
        }
        menuSprites = null;
        background = null;
        menuArt = null;
        dialogIcon = null;
        itemIcon = null;
        accentIcon = null;
        // Unloading here pairs with SpriteCache.load(2) at the start of buildMenus.
        SpriteCache.unload(2, super.host);
    }

    /**
     * Shared look for tile menus: menuArt 0 and 1 as frames, menuSprites 3 and 4, style 2, no
     * background and action mask 0x8010.
     */
    private ListScreen createMenu(GameCanvas2[] items) {
        ListScreen menu = new ListScreen(super.host, this, items, menuArt[0], menuArt[1],
                menuSprites[3], menuSprites[4], 2);
        menu.noBackground = true;
        menu.actionMask = 0x8010;
        return menu;
    }

    /**
     * Builds one tile item from menuArt 2 to 7; the id is what handleCommand receives when the
     * item is chosen.
     */
    private GameCanvas2 createMenuItem(String label, int itemId, int itemWidth, String hint) {
        SpriteCache.getColor(2, super.host);
        GameCanvas2 item = new GameCanvas2(super.host, label, itemId,
                menuArt[2], menuArt[7], menuArt[4], menuArt[6],
                menuArt[3], menuArt[5], itemWidth, 2);
        if (hint != null) {
            item.hint = hint;
        }
        return item;
    }

    /**
     * Keeps lastInputTime fresh for event type 5, but only when the previous activity is less than
     * 15 seconds old.
     */
    public final void onChange(int eventType) {
        if (eventType == 5) {
            // E.g. last activity at 100000 ms gives a threshold of 115000; an event at 110000
            // refreshes the time, one at 120000 does not.
            long threshold = lastInputTime + 15000L;
            if (threshold > GameCanvas2.currentTimeOrZero()) {
                // In menu, loading and title states the refresh applies only while this screen,
                // the pending dialog or a text panel is on top.
                if ((super.host.currentScreen() == this
                        || super.host.currentScreen() == pendingDialog
                        || super.host.currentScreen() instanceof TextPanel)
                        && (state == 2 || state == 8 || state == 9 || state == 4 || state == 3 || state == 5)) {
                    lastInputTime = GameCanvas2.currentTimeOrZero();
                    return;
                }
                // In the case summary (state 12) the refresh applies whatever screen is on top.
                if (state == 12) {
                    lastInputTime = GameCanvas2.currentTimeOrZero();
                }
            }
        }
    }

    /**
     * Per-tick driver. The inline hint and the pending dialog are handled first; the state
     * branches run only when no dialog is pending, so a dialog freezes the state machine until it
     * returns a result.
     */
    public final void update(int elapsed) {
        // Set when the inline hint closes, so the active screen is re-enabled at the end of the
        // tick.
        int refreshed = 0;
        if (messageScreen != null) {
            if (super.host.isEnabled(true)) {
                messageScreen = null;
                refreshed = 1;
            }
            int keys = super.host.getKeysDown();
            if ((keys & 0x28010042) == 0) {
                super.host.repaintNow();
            }
        }
        // A result of -1 or below means the dialog is still open. Each code was chosen where the
        // dialog was built: 0 and 1 exit, 2 and 3 submit score, 4 and 5 enter a name, 17 and 18
        // reload leaderboard, 19 and 20 reset, 22 and 23 retry, 24 and 25 leave the summary.
        if (pendingDialog != null) {
            pendingDialog.update(elapsed);
            int result = pendingDialog.result;
            if (result >= 0) {
                // Pops only when the dialog is still on top, so a screen pushed above it is not
                // removed by mistake.
                if (super.host.currentScreen() == pendingDialog) {
                    super.host.popScreen();
                }
                pendingDialog = null;
                activeScreen = null;
                // Yes to the exit question: tear everything down and let the host switch to screen
                // 3.
                if (result == 0) {
                    detach();
                    super.host.switchTo(3);
                } else if (result == 1) {
                    showMainMenu();
                } else if (result == 2) {
                    // Submits with the saved leaderboard name; without one it returns to the story
                    // menu.
                    Hashtable slot = GameEngine.loadSlot(2);
                    String name = (String) slot.get("lbName");
                    if (name == null) {
                        showStoryMenu();
                    } else {
                        Integer episodeId = (Integer) slot.get("dpId");
                        submitScore(name, new Integer(leaderboardScore), episodeId);
                    }
                } else if (result == 3) {
                    showStoryMenu();
                } else if (result == 4) {
                    // The text input box needs dialogIcon, itemIcon and accentIcon, so the menus
                    // are built first; context 1 sends a valid name on to score submission.
                    buildMenus();
                    openTextEntry("Edit Name", "", 1, 0);
                } else if (result == 5) {
                    showStoryMenu();
                } else if (result == 6) {
                    // Dropping the reference without detaching makes buildMenus recreate the
                    // options list with fresh selected indexes; state 8 reloads the title slide.
                    optionsMenu = null;
                    saveSettings();
                    state = 8;
                } else if (result == 7) {
                    optionsMenu = null;
                    saveSettings();
                    state = 8;
                } else if (result == 8) {
                    requestEpisodeList(false, true, false);
                } else if (result == 9) {
                    nextAction = 3;
                    errorAction = 1;
                    requestEpisodeList(false, false, false);
                } else if (result == 24) {
                    requestEpisodeList(false, false, false);
                } else if (result == 25) {
                    if (super.host.currentScreen() == pendingDialog) {
                        super.host.popScreen();
                    }
                    pendingDialog = null;
                } else if (result == 10) {
                    // Resumes the current episode: mid-episode it restarts the current scene; at
                    // the end of a scene it downloads that scene's closing dialogue as pack type
                    // 5.
                    Hashtable slot = GameEngine.loadSlot(2);
                    Boolean atEnd = (Boolean) slot.get("curSceneAtEnd");
                    computeEpisodeScore(slot, atEnd.booleanValue());
                    if (atEnd == null || !atEnd.booleanValue()) {
                        startEpisode(2, 0);
                    } else {
                        Hashtable scene = currentScene(2);
                        String url = (String) scene.get("dialogueUrl");
                        if (url != null) {
                            requestDownload(url, 5, 10, true);
                        }
                    }
                } else if (result == 11) {
                    // Restarts the episode from scene 0 with a zero score and no scene details;
                    // state 4 starts it on the next tick.
                    Hashtable slot = GameEngine.loadSlot(2);
                    slot.put("curEpScore", new Integer(0));
                    slot.put("curSceneAtEnd", new Boolean(false));
                    slot.put("curSceneIndex", new Integer(0));
                    clearCaseDetails();
                    state = 4;
                } else if (result == 22) {
                    // Yes to retry: show the connecting screen again and ask the host to reload
                    // for this handler.
                    beginConnecting(true);
                    super.host.requestLoad(this);
                } else if (result == 14) {
                    requestScene(pendingEpisodeId);
                } else if (result == 16 || result == 15 || result == 23) {
                    handleMenuAction(errorAction);
                } else if (result == 17) {
                    nextAction = 12;
                    errorAction = 8;
                    requestEpisodeList(true, false, false);
                } else if (result == 18) {
                    Hashtable slot = GameEngine.loadSlot(2);
                    String title = (String) slot.get("dpTitle");
                    Hashtable leaders = (Hashtable) slot.get("dpDlLeaders");
                    showLeaderboard(title, leaders);
                } else if (result == 19) {
                    // Reset clears the case state and the saved progress (tables 2 and 4) and goes
                    // back to the options list, with a "Done." popup on top.
                    caseProgress = null;
                    // Case id 0 rather than -1 lets saveCaseProgress store under key "0" if a
                    // record is started before a new id is set.
                    currentCaseId = 0;
                    currentCaseTitle = null;
                    GameEngine.loadSlot(2).clear();
                    GameEngine.loadSlot(4).clear();
                    GameEngine.flushRecords();
                    showOptionsMenu();
                    // The options list stays visible but disabled under the popup; okButtonAlt
                    // re-enables it when the popup closes.
                    activeScreen.configure(false, 0);
                    showPopup("Done.", 0, null, okButtonAlt, 1, null, true, null);
                } else if (result == 20) {
                    showOptionsMenu();
                }
            }
        } else if (state == 0) {
            // Moves to the next intro frame and shows it for two seconds in state 1; after the
            // last frame the intro ends.
            frameIndex++;
            if (frameIndex < frames.length) {
                introDeadline = GameCanvas2.currentTimeOrZero() + 2000L;
                // E.g. a 100 by 40 frame is drawn at x 70, y 140.
                introX = 120 - frames[frameIndex].width / 2;
                introY = 160 - frames[frameIndex].height / 2;
                state = 1;
            } else {
                // Setting 5 of 0 marks a first run: it is set to 1, cursor speed (setting 2) and
                // list popup (setting 3) get their default of 1, and sound is turned on.
                if (GameEngine.getSetting(5) == 0) {
                    super.host.setSetting(5, 1);
                    super.host.setSetting(2, 1);
                    super.host.setSetting(3, 1);
                    super.host.setSoundOn(true);
                }
                // Frames are no longer needed; state 16 paints black for one tick before state 8.
                state = 16;
                frames = null;
            }
            // Back during the intro leaves for host screen 3.
            if (super.host.isBackPressed()) {
                super.host.switchTo(3);
            }
        } else if (state == 1) {
            // Key 8 skips the current frame; otherwise it advances after introDeadline.
            if (super.host.isKeyDown((byte) 8)) {
                state = 0;
            } else {
                if (GameCanvas2.currentTimeOrZero() >= introDeadline) {
                    state = 0;
                }
            }
            if (super.host.isBackPressed()) {
                super.host.switchTo(3);
            }
        } else if (state == 16) {
            // One tick of black screen between the intro and the title slide.
            state = 8;
        } else if (state == 8) {
            if (super.host.isBackPressed()) {
                super.host.switchTo(3);
            }
            // Loads the title slide from sprite set 1025 and starts the blink timer for state 9.
            animCounter = 0;
            state = 9;
            slideImage = super.host.loadSprites(1025)[0];
            super.host.releasePackFiles();
            lastInputTime = GameCanvas2.currentTimeOrZero();
        } else if (state == 9) {
            if (super.host.isBackPressed()) {
                super.host.switchTo(3);
            }
            // elapsed is added every tick, e.g. 50 ms ticks flip the prompt every 11th tick once
            // the sum passes 500.
            animCounter += elapsed;
            if (super.host.isEnabled(false)) {
                slideImage = null;
                showMainMenu();
            }
            if (animCounter > 500) {
                animCounter = 0;
                blinkOn = !blinkOn;
            }
        } else if (state == 2) {
            if (activeScreen != null) {
                // Auto-hint: a list with no hint showing counts dialogTimer down, and
                // host.isEnabled(false) resets it; after 8.5 seconds the selected item's hint
                // appears and the timer restarts.
                if (activeScreen instanceof ListScreen && messageScreen == null) {
                    if (super.host.isEnabled(false)) {
                        dialogTimer = 8500;
                    } else {
                        dialogTimer -= elapsed;
                        if (dialogTimer <= 0) {
                            ListScreen menu = (ListScreen) activeScreen;
                            dialogTimer = 8500;
                            String text = menu.getSelectedHint();
                            if (text != null) {
                                if (menu.hasTileIcons()) {
                                    // Tile lists show the hint just below the selected item, 4
                                    // pixels past its offset.
                                    showInlinePopup(text, menu.getSelectedOffset() + 4, true);
                                } else {
                                    // Other lists show it near the bottom, e.g. 320 − 16 − 15 =
                                    // 289 for a 16-pixel line on a 320-pixel screen.
                                    showInlinePopup(text, super.screenHeight - super.lineHeight - 15, false);
                                }
                            }
                        }
                    }
                }
                activeScreen.update(elapsed);
            }
        } else if (state == 4) {
            // Starts or continues the current episode; startEpisode moves to a loading, connecting
            // or summary state.
            startEpisode(2, 0);
        } else if (state == 3) {
            tickLoadBar(elapsed);
        } else if (state == 6) {
            // Enables this screen's own soft keys (Cancel and maybe Skip set by setupLoading) and
            // takes callbacks for them, then waits in state 5.
            configure(true, 0);
            callback = this;
            tickLoadBar(elapsed);
            state = 5;
        } else if (state == 5) {
            // Counters are polled from the host; the timeout counts only while no connection
            // progress is reported, and it is not reset when progress appears.
            loadedCount = super.host.getLoadedCount();
            connectProgress = super.host.getConnectProgress();
            if (connectProgress <= 0) {
                connectTimer += elapsed;
                if (connectTimer > 30000) {
                    super.host.clearListener();
                    showNetworkRetry("Took too long to connect", errorAction);
                }
            }
            // Back cancels the request and returns to errorAction.
            if (super.host.isBackPressed()) {
                super.host.clearListener();
                handleMenuAction(errorAction);
            }
            tickLoadBar(elapsed);
        } else if (state == 11) {
            // Builds the end-of-episode summary from the triples in caseProgress "d", records and
            // saves the result, then shows it in state 12.
            clearScreen();
            Vector entries = (Vector) caseProgress.get("d");
            int rawScore = 0;
            int maxScore = 0;
            // Whole triples only, at least one: 7 entries give 2 scenes and the seventh is
            // ignored; an empty list gives one row.
            int sceneCount = entries.size() / 3;
            if (sceneCount < 1) {
                sceneCount = 1;
            }
            String[] labels = new String[sceneCount];
            int[] scores = new int[sceneCount];
            int[] indices = new int[sceneCount];
            for (int i = 0; i < sceneCount; i++) {
                indices[i] = i;
                // Indices passed to the summary stop at 9 for scene 10 and later.
                if (indices[i] >= 9) {
                    indices[i] = 9;
                }
                int offset = i * 3;
                // True only when the list holds fewer than three entries, since sceneCount counts
                // whole triples; that row reads "Scene 1" with score 0.
                if (entries.size() < offset + 3) {
                    scores[i] = 0;
                    StringBuffer label = new StringBuffer();
                    label.append("Scene ");
                    label.append(i + 1);
                    labels[i] = label.toString();
                } else {
                    // Each triple is score, maximum score and scene title; both sums feed the
                    // rank.
                    Integer score = (Integer) entries.elementAt(offset);
                    scores[i] = score.intValue();
                    rawScore += score.intValue();
                    maxScore += ((Integer) entries.elementAt(offset + 1)).intValue();
                    labels[i] = (String) entries.elementAt(offset + 2);
                }
            }
            // E.g. 180 of 200 beats 85 % (170) and gets rank 0; 100 of 200 first beats 30 % (60)
            // and gets rank 3.
            int rankIndex = rankForScore(rawScore, maxScore);
            // The summary score is recorded in the case record, stored in slot 4 and flushed
            // before the summary appears.
            recordCaseScore(rawScore, rankIndex);
            saveCaseProgress();
            GameEngine.flushRecords();
            buildMenus();
            // Only the top rank gets the extra icon menuArt[11].
            if (rankIndex == 0) {
                caseClosed = new CountdownScreen(super.host, "Case Closed!", currentCaseTitle,
                        labels, indices, scores, rawScore, rankNames[rankIndex], menuArt[11],
                        menuSprites[3], menuSprites[4]);
            } else {
                caseClosed = new CountdownScreen(super.host, "Case Closed!", currentCaseTitle,
                        labels, indices, scores, rawScore, rankNames[rankIndex], null,
                        menuSprites[3], menuSprites[4]);
            }
            // This screen's soft keys are disabled while the summary handles input.
            configure(false, 0);
            caseClosed.configure(false, 0);
            lastInputTime = GameCanvas2.currentTimeOrZero();
            state = 12;
        } else if (state == 12) {
            // Back asks for confirmation: Yes (24) refreshes the episode list, No (25) stays here.
            if (super.host.isBackPressed()) {
                pendingDialog = new ConfirmDialog(super.host, null,
                        "Exit back to the menu?  Your progress has been saved.",
                        "Yes", 24, "No", 25);
                // forcedResult is the code the dialog returns when dismissed without a choice,
                // here the same as No.
                pendingDialog.forcedResult = 25;
                super.host.pushScreen(pendingDialog);
            } else {
                caseClosed.update(elapsed);
                // Once the summary finishes, the end message opens through showScreen, which sets
                // state 2 so it is not opened again; failAction 1 sends OK on to the story flow.
                if (caseClosed.isFinished()) {
                    showPopup("\nThanks for playing! Buy the full game from your mobile carrier today!",
                            0, okButton, null, 1, null, false, null);
                    failAction = 1;
                }
            }
        } else if (state == 13) {
            // Pack is downloaded; startSceneLoad opens the scene for its type.
            startSceneLoad(pendingAction);
            pendingAction = -1;
        } else if (state == 14) {
            handleDataReply(pendingCode, pendingData);
            pendingCode = -1;
            pendingData = null;
        } else if (state == 18) {
            // One extra tick so paint draws the saving screen before the scene results are
            // processed.
            state = 17;
        } else if (state == 17) {
            // Scores are read before detaching the scene; state 19 keeps the saving screen up
            // while handleResultAction moves on.
            int score = pendingScene.remainingScore;
            int baseScore = pendingScene.baseScore;
            int maxScore = PuzzleScene.maxScore();
            pendingScene.detach();
            pendingScene = null;
            state = 19;
            handleResultAction(pendingSceneType, score, baseScore, maxScore);
        } else if (state != 19) {
            // After a quit, states 21 and 20 each show the saving screen for one tick, then 22
            // waits while the episode list is requested.
            if (state == 21) {
                state = 20;
            } else if (state == 20) {
                state = 22;
                requestEpisodeList(false, false, false);
            } else if (state != 22) {
                // State 27 is reached after paint has shown "Saving..." once in state 26, so the
                // message is on screen during the save.
                if (state == 27) {
                    saveSettings();
                    handleMenuAction(returnAction);
                }
            }
        }
        // Once the inline hint closes, the active screen gets its input and callbacks back.
        if (refreshed != 0 && activeScreen != null) {
            activeScreen.configure(true, 0);
            activeScreen.callback = this;
        }
        super.update(elapsed);
    }

    /**
     * Routes each event by the identity of its source object; several sources only store data and
     * set a state so the work happens in update().
     */
    public final void onEvent(Object source, int param, Object payload) {
        // While this check returns true, every event is ignored.
        if (GameCanvas2.verifySecondCheck()) {
            return;
        }
        // Soft-key presses carry the pressed button.
        if (source == SoftKeyScreen.token) {
            handleButton(payload);
            return;
        }
        // For the main list the menu event opens the exit question with No preselected; for any
        // other list it runs returnAction.
        if (source == ListScreen.menuEvent) {
            if (payload == mainMenu) {
                pendingDialog = new ConfirmDialog(super.host, dialogIcon, "Exit the game?", "Yes", 0, "No", 1);
                pendingDialog.forcedResult = 1;
                pendingDialog.setSelected(1);
                mainMenu.configure(false, 0);
                super.host.pushScreen(pendingDialog);
                return;
            }
            if (payload == optionsMenu) {
                handleMenuAction(returnAction);
                return;
            }
            handleMenuAction(returnAction);
            return;
        }
        // Item selection: param is the item id given when the item was built.
        if (source == ListScreen.itemEvent) {
            handleCommand(param, payload);
            return;
        }
        // Script events from a dialogue pack; param is its pack type, 4 running the block before a
        // scene and 5 the block after it.
        if (source == DialogueScreen.PRE_SCRIPT_DONE) {
            int action = param;
            if (param == 4) {
                lastInputTime = GameCanvas2.currentTimeOrZero();
                ((DialogueScreen) payload).runPreBlock();
            } else if (action == 5) {
                lastInputTime = GameCanvas2.currentTimeOrZero();
                ((DialogueScreen) payload).runPostBlock();
            }
            // Pack files are released once the block has run.
            super.host.releasePackFiles();
            return;
        }
        // A finished dialogue before a scene (4) downloads the scene as pack type 0; one after a
        // scene (5) advances to the next scene. Both reset the stack to this screen first so the
        // loading screen is visible.
        if (source == DialogueScreen.POST_SCRIPT_DONE) {
            int selection = param;
            // Without a current scene the save data is inconsistent, so the player is sent to the
            // episode guide with a warning.
            if (selection == 4) {
                super.host.clearStack();
                super.host.pushScreen(this);
                Hashtable scene;
                if ((scene = currentScene(2)) != null) {
                    requestDownload((String) scene.get("sceneUrl"), 0, 11, true);
                    return;
                }
                showErrorAndReturn("Your save file was damaged, please restart the episode.", 3);
                return;
            }
            if (selection == 5) {
                super.host.clearStack();
                super.host.pushScreen(this);
                advanceSceneIndex(2);
                startEpisode(2, 0);
                return;
            }
        } else if (source == DialogueScreen.SCRAMBLE_RESULT) {
            if (payload instanceof int[]) {
                int[] values = (int[]) payload;
                addCaseDetail(values[0], values[1], "Scramble");
                saveCaseProgress();
                return;
            }
        } else if (source == PuzzleScene.SCENE_FINISHED) {
            pendingScene = (PuzzleScene) payload;
            pendingSceneType = param;
            state = 18;
        } else if (source == PuzzleScene.SCENE_QUIT) {
            state = 21;
        } else if (source == GameEngine.EVENT_RESPONSE) {
            pendingCode = param;
            pendingData = payload;
            state = 14;
        } else if (source == GameEngine.EVENT_PACK_LOADED) {
            pendingAction = param;
            state = 13;
        } else if (source == GameEngine.EVENT_REQUEST_FAILED) {
            showNetworkRetry("couldn't download content", errorAction);
        } else if (source == GameEngine.EVENT_PACK_FAILED) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("FILE ERROR: ");
            buffer.append((String) payload);
            showRetryDialog(buffer.toString(), errorAction, false);
        }
    }

    /**
     * Handles a chosen list item by its id; settings ids write the item's selectedIndex into the
     * matching setting and save.
     */
    private void handleCommand(int action, Object source) {
        Hashtable slot = GameEngine.loadSlot(2);
        switch (action) {
            // Play checks the episode list, offering Skip when the current episode already has a
            // completed entry.
            case 1:
                requestEpisodeList(false, false, completionState != -1);
                break;
            case 2:
                showOptionsMenu();
                break;
            case 6:
                showMainMenu();
                break;
            case 8:
                showEpisodeGuide(2);
                break;
            // Daily puzzle is not playable here; failAction 0 makes a later OK go to the main
            // menu.
            case 13:
                showPopup("Sorry, the daily puzzle isn't available in the demo version of Mystery Case Files.",
                        0, null, okButtonAlt, 1, null, true, null);
                failAction = 0;
                break;
            case 15:
                lastInputTime = GameCanvas2.currentTimeOrZero();
                super.host.setSetting(0, ((GameCanvas2) source).selectedIndex);
                saveSettings();
                break;
            // Opens name entry from options (context 0) with the saved name.
            case 16:
                openTextEntry("Edit Name", (String) slot.get("lbName"), 0, 0);
                break;
            // Episode guide items carry the episode id, or -1, -2 or -3 for the three unavailable
            // cases.
            case 20:
                GameCanvas2 item = (GameCanvas2) source;
                Integer episodeId = (Integer) item.value;
                // Negative values only show a popup; a real id resets scene progress and starts
                // playing in state 4.
                if (episodeId.intValue() == -1) {
                    showPopup("That episode is not available until its air date.", 0, null, okButtonAlt, 1, null, true, null);
                } else if (episodeId.intValue() == -2) {
                    showPopup("That episode is not available until you've completed the ones before it.", 0, null, okButtonAlt, 1, null, true, null);
                } else if (episodeId.intValue() == -3) {
                    showPopup("Sorry, only the first episode is available for play in the demo version.", 0, null, okButtonAlt, 1, null, true, null);
                } else {
                    slot.put("curEpScore", new Integer(0));
                    slot.put("curSceneAtEnd", new Boolean(false));
                    slot.put("curSceneIndex", new Integer(0));
                    clearCaseDetails();
                    state = 4;
                }
                // The item is reset whichever branch ran.
                item.reset();
                break;
            case 21:
                showHelpMenu();
                break;
            case 23:
                showNewsMenu();
                break;
            // News items carry their Hashtable, which opens as a single news page with Back.
            case 24:
                Hashtable newsItem = (Hashtable) ((GameCanvas2) source).value;
                showNewsItem(newsItem, false, false);
                break;
            // Sound setting; when host.isVibrationEnabled() reports true a 500 ms fade starts.
            case 25:
                super.host.setSetting(1, ((GameCanvas2) source).selectedIndex);
                if (super.host.isVibrationEnabled()) {
                    super.host.startFade(500);
                }
                saveSettings();
                break;
            case 26:
                super.host.setSetting(2, ((GameCanvas2) source).selectedIndex);
                saveSettings();
                break;
            case 27:
                super.host.setSetting(3, ((GameCanvas2) source).selectedIndex);
                saveSettings();
                break;
            case 28:
                super.host.setSetting(4, ((GameCanvas2) source).selectedIndex);
                saveSettings();
                break;
            // Play on the daily menu; its Back and errors return to the daily menu (8).
            case 30:
                startDaily(8);
                break;
            // Leaderboard asks whether to reload; No (18) shows the stored leaderboard.
            case 31:
                pendingDialog = new ConfirmDialog(super.host, dialogIcon, "Reload the leaderboard?", "Yes", 17, "No", 18);
                pendingDialog.forcedResult = 18;
                super.host.pushScreen(pendingDialog);
                break;
            // About text is the host's string 1 followed by fixed version and build lines; Back
            // returns to the help menu (9).
            case 32:
                StringBuffer aboutText = new StringBuffer(super.host.getString(1));
                aboutText.append('\n');
                aboutText.append("Version: ");
                aboutText.append("1.0");
                aboutText.append('\n');
                aboutText.append("Build: ");
                aboutText.append("0.8.7");
                aboutText.append(" (");
                aboutText.append(7808);
                aboutText.append(' ');
                aboutText.append("large");
                aboutText.append(')');
                showPopup(aboutText.toString(), 0, backButton, null, 1, null, false, "About");
                returnAction = 9;
                break;
            // Text pages show host strings 0 and 3; Back returns to the help menu.
            case 33:
                showPopup(super.host.getString(0), 0, backButton, null, 4, null, false, "How to Play");
                returnAction = 9;
                break;
            case 34:
                showPopup(super.host.getString(3), 0, backButton, null, 1, null, false, "Credits");
                returnAction = 9;
                break;
            // Reset asks first with No preselected; Yes (19) wipes progress in update().
            case 43:
                clearScreen();
                pendingDialog = new ConfirmDialog(super.host, dialogIcon, "Reset the game?  You will lose all progress.",
                        "Yes", 19, "No", 20);
                pendingDialog.forcedResult = 20;
                pendingDialog.setSelected(1);
                super.host.pushScreen(pendingDialog);
                break;
            default:
                break;
        }
    }

    /**
     * Writes preferences and reports a full store with a popup; returns whether the write worked.
     */
    private boolean saveSettings() {
        boolean saved = GameEngine.flushPreferences();
        if (!saved) {
            showPopup("Failed to store your preferences.  Your file system may be full.",
                    0, null, okButtonAlt, 1, null, true, null);
        }
        return saved;
    }

    /**
     * Acts on a soft-key press by button identity.
     */
    private void handleButton(Object button) {
        // Either Back button runs returnAction of the current screen.
        if (button == backButton) {
            handleMenuAction(returnAction);
        } else if (button == backButtonAlt) {
            handleMenuAction(returnAction);
        } else if (button == skipButtonAlt || button == doneButton) {
            markAllNewsRead();
            handleMenuAction(1);
        } else if (button == nextButton) {
            if (!allNewsRead()) {
                handleMenuAction(1);
            }
        } else if (button == okButtonNav) {
            if (textInput != null) {
                String text = textInput.text;
                // Contexts 0 and 1 both go through onNameEntered, which reads nameContext again.
                switch (nameContext) {
                    case 0:
                    case 1:
                        onNameEntered(text);
                        break;
                }
            } else {
                handleMenuAction(failAction);
            }
        } else if (button == okButton) {
            handleMenuAction(failAction);
        } else if (button == okButtonAlt) {
            super.host.popScreen(false);
            if (activeScreen != null) {
                activeScreen.configure(true, 0);
            }
            super.host.repaintNow();
        } else if (button == quitButton) {
            pendingDialog = new ConfirmDialog(super.host, dialogIcon, "Exit the game?", "Yes", 0, "No", 1);
            pendingDialog.forcedResult = 1;
            pendingDialog.setSelected(1);
            activeScreen.configure(false, 0);
            super.host.pushScreen(pendingDialog);
        } else if (button == quitButtonAlt) {
            super.host.switchTo(3);
        } else if (button == helpButton) {
            if (activeScreen instanceof ListScreen && messageScreen == null) {
                ListScreen menu = (ListScreen) activeScreen;
                String text = menu.getSelectedHint();
                if (text != null) {
                    if (menu.hasTileIcons()) {
                        showInlinePopup(text, menu.getSelectedOffset() + 4, true);
                    } else {
                        showInlinePopup(text, super.screenHeight - super.lineHeight - 15, false);
                    }
                }
            }
        } else if (button == cancelButtonAlt) {
            super.host.clearListener();
            handleMenuAction(errorAction);
        } else if (button == skipButton) {
            super.host.clearListener();
            handleMenuAction(completionState);
        } else if (button == cancelButton) {
            handleMenuAction(errorAction);
        } else if (button == playButton) {
            startEpisode(2, 0);
        } else if (button == playButtonAlt) {
            startDaily(12);
        }
    }

    /**
     * Integer arithmetic: with maxScore 200, rank 1 needs more than 70 × 200 / 100 = 140.
     */
    private static int rankForScore(int score, int maxScore) {
        for (int rank = 0; rank < rankThresholds.length; rank++) {
            // Strictly greater, so a score exactly on a threshold falls to the next rank.
            if (score > (rankThresholds[rank] * maxScore) / 100) {
                return rank;
            }
        }
        // Reached only when the score is 0 or lower, since the last threshold is 0; with maxScore
        // 0 any positive score gets rank 0.
        return 4;
    }

    /**
     * Turns an action code into a screen; codes not listed, including 0, open the main menu.
     */
    private void handleMenuAction(int action) {
        // The first story visit after startLoading shows unread news first; later visits go
        // straight to the story menu.
        if (action == 1) {
            if (!firstLoad) {
                showStoryMenu();
            } else {
                firstLoad = false;
                if (!allNewsRead()) {
                    showStoryMenu();
                }
            }
        } else if (action == 2) {
            showOptionsMenu();
        } else if (action == 3) {
            showEpisodeGuide(2);
        } else if (action == 11) {
            showEpisodeGuide(2);
            showPopup("Thanks for playing. Check back later for another fantastic adventure!",
                    0, null, okButtonAlt, 1, null, true, null);
        } else if (action == 4) {
            showNewsMenu();
        } else if (action == 6) {
            // Reopens name entry with the rejected name so it can be corrected.
            openTextEntry("Edit Name", playerName != null ? playerName : "", nameContext, 0);
        } else if (action == 13) {
            if (nameContext == 0) {
                showOptionsMenu();
            } else {
                if (super.host.currentScreen() instanceof TextPanel) {
                    super.host.popScreen();
                }
                Hashtable slot = GameEngine.loadSlot(2);
                Integer episodeId = (Integer) slot.get("dpId");
                submitScore(playerName, new Integer(leaderboardScore), episodeId);
            }
        } else if (action == 8) {
            showDailyMenu();
        } else if (action == 9) {
            showHelpMenu();
        } else if (action == 12) {
            Hashtable slot = GameEngine.loadSlot(2);
            String title = (String) slot.get("dpTitle");
            Hashtable leaders = (Hashtable) slot.get("dpDlLeaders");
            showLeaderboard(title, leaders);
        } else if (action == 14) {
            handleMenuAction(returnAction);
        } else {
            showMainMenu();
        }
    }

    /**
     * Starts the daily scene download; initialAction becomes both returnAction and errorAction so
     * Back and failures return to the caller's screen.
     */
    private void startDaily(int initialAction) {
        // While this check returns true, nothing starts.
        if (GameCanvas2.verifyFirstCheck()) {
            return;
        }
        Hashtable slot = GameEngine.loadSlot(2);
        // Slot 2 missing means no daily data to play.
        if (slot == null) {
            failAction = 0;
            showPopup("Bad data detected!  Please try again.", 0, null, okButton, 1, null, true, null);
            return;
        }
        returnAction = initialAction;
        errorAction = initialAction;
        String url = (String) slot.get("dpUrl");
        // Marking the puzzle started removes its new-item marker in showStoryMenu.
        slot.put("dpStarted", new Boolean(true));
        requestDownload(url, 1, 12, true);
    }

    /**
     * Opens a downloaded pack: types 4 and 5 are dialogue scenes, 0 (episode) and 1 (daily) are
     * puzzle scenes.
     */
    private void startSceneLoad(int type) {
        Hashtable slot = GameEngine.loadSlot(2);
        // Dialogue scenes read the ids in levelIndex, streamIndex and resourceId and replace the
        // whole screen stack.
        if (type == 4 || type == 5) {
            SpriteImage[] sprites = super.host.loadSprites(resourceId);
            super.host.setLevel(levelIndex);
            DataInputStream stream = super.host.openStream(streamIndex);
            DialogueScreen dialogue = new DialogueScreen(super.host, 1, this, type);
            super.host.clearStack();
            clearScreen();
            super.host.pushScreen(dialogue);
            dialogue.load(stream, sprites, levelIndex);
        } else if (type == 0 || type == 1) {
            SpriteImage[] sprites = null;
            DataInputStream stream = null;
            boolean err = false;
            try {
                sprites = super.host.loadSprites(1);
                stream = super.host.openStream(0);
            } catch (Throwable thrown) {
                err = true;
            }
            // Pack files are released whether or not reading worked.
            super.host.releasePackFiles();
            if (err) {
                showPopup("Invalid scene data was detected while downloading.",
                        0, null, okButton, 1, null, true, null);
                failAction = 1;
                return;
            }
            String title = null;
            String episodeTitle = null;
            int sceneNumber = -1;
            int timeLimit = -1;
            int hintCount = -1;
            int baseScore = 0;
            // Values left at -1 keep the scene's own defaults, since only positive limits and
            // non-negative hint counts are applied below.
            switch (type) {
                case 0:
                    title = (String) slot.get("curEpTitle");
                    Vector scenes = (Vector) slot.get("curSceneList");
                    if (scenes != null) {
                        // With hasNext true the base is curEpScore from slot 2, the points earned
                        // in earlier scenes.
                        baseScore = computeEpisodeScore(slot, true);
                        Integer sceneIndex;
                        if ((sceneIndex = (Integer) slot.get("curSceneIndex")) != null) {
                            sceneNumber = sceneIndex;
                        }
                        Integer limit = null;
                        Integer hints = null;
                        Hashtable scene = currentScene(2);
                        if (scene != null) {
                            // The scene title, or "Scene n" built from the index.
                            episodeTitle = sceneLabel(scene, new Integer(sceneNumber));
                            limit = (Integer) scene.get("timeLimitSecs");
                            hints = (Integer) scene.get("numHints");
                        }
                        // Time limit comes in seconds; e.g. 90 becomes 90000 ms below.
                        if (limit != null) {
                            timeLimit = limit;
                        }
                        if (hints != null) {
                            hintCount = hints;
                        }
                    }
                    break;
                // Daily scenes allow one hint and are marked started.
                case 1:
                    title = (String) slot.get("dpTitle");
                    hintCount = 1;
                    slot.put("dpStarted", new Boolean(true));
                    break;
            }
            PuzzleScene puzzle = new PuzzleScene(super.host, type, title, episodeTitle,
                    sceneNumber, baseScore);
            if (timeLimit > 0) {
                puzzle.timeLimit = timeLimit * 1000;
            }
            if (hintCount >= 0) {
                puzzle.setHintCount(hintCount);
            }
            // On a load failure the player gets an error and the stack is left unchanged.
            boolean ok = puzzle.load(sprites, stream);
            if (ok) {
                super.host.clearStack();
                super.host.pushScreen(puzzle);
            } else {
                showPopup("Corrupt scene data was detected while downloading.  Please try again.",
                        0, null, okButton, 1, null, true, null);
                failAction = 1;
            }
        }
    }

    /**
     * Validates and saves the typed name, then continues to options or score submission by
     * nameContext; a null name (entry cancelled) runs failAction.
     */
    private void onNameEntered(String name) {
        if (name != null) {
            playerName = name;
            // Names under 4 characters are rejected, e.g. "Bob"; OK then reopens the box through
            // failAction 6.
            if (name.length() < 4) {
                showPopup("Names must be at least 4 characters long.",
                        0, null, okButtonAlt, 1, null, true, null);
                failAction = 6;
                return;
            }
            // The name is kept in slot 2 as lbName and flushed at once.
            Hashtable slot = GameEngine.loadSlot(2);
            slot.put("lbName", name);
            // On a failed flush, failAction 13 still continues the flow.
            if (!GameEngine.flushRecords()) {
                showPopup("Failed to store your user name.  Your file system may be full.",
                        0, null, okButton, 1, null, true, null);
                failAction = 13;
                return;
            }
            if (nameContext == 0) {
                showOptionsMenu();
            } else {
                Integer episodeId = (Integer) slot.get("dpId");
                submitScore(name, new Integer(leaderboardScore), episodeId);
            }
        } else {
            handleMenuAction(failAction);
        }
    }

    /**
     * Applies a finished scene's result. levelId receives the scene's baseScore, the points earned
     * before the scene started.
     */
    private void handleResultAction(int type, int score, int levelId, int maxScore) {
        Hashtable slot = GameEngine.loadSlot(2);
        switch (type) {
            case 0:
                slot = GameEngine.loadSlot(2);
                Integer sceneIndex = (Integer) slot.get("curSceneIndex");
                Hashtable scene = currentScene(2);
                // Adds the scene's row to the case summary and stores the case record.
                addCaseDetail(score, maxScore, sceneLabel(scene, sceneIndex));
                saveCaseProgress();
                // Running total: e.g. base 1200 plus scene score 300 stores 1500.
                slot.put("curEpScore", new Integer(levelId + score));
                String dialogueUrl = null;
                if (scene != null) {
                    dialogueUrl = (String) scene.get("dialogueUrl");
                }
                // A closing dialogue plays first (pack type 5) and its end advances the scene;
                // without one the index advances here.
                if (dialogueUrl != null) {
                    slot.put("curSceneAtEnd", new Boolean(true));
                    requestDownload(dialogueUrl, 5, 10, true);
                } else if (advanceSceneIndex(2)) {
                    startEpisode(2, type);
                } else {
                    showErrorAndReturn("Unable to save your game.  Your file system may be full.", 0);
                }
                break;
            // Daily result: a score of zero or less is not offered for the leaderboard.
            case 1:
                leaderboardScore = score;
                // leaderboardScore holds the score until the dialogs finish.
                if (leaderboardScore <= 0) {
                    showStoryMenu();
                } else {
                    // Without a saved name the player is asked for one (4 or 5); otherwise asked
                    // to submit (2 or 3).
                    if (slot.get("lbName") == null) {
                        pendingDialog = new ConfirmDialog(super.host, null,
                                "Would you like to enter your name for the leaderboard?",
                                "Yes", 4, "No", 5);
                        pendingDialog.forcedResult = 5;
                    } else {
                        pendingDialog = new ConfirmDialog(super.host, null,
                                "Submit your score?", "Yes", 2, "No", 3);
                        pendingDialog.forcedResult = 3;
                    }
                    // State 15 paints black behind the dialog.
                    state = 15;
                    super.host.pushScreen(pendingDialog);
                    setPanels(null, null);
                }
                break;
            default:
                showMainMenu();
                break;
        }
    }

    /**
     * Uses the scene's title, else "Scene n" with a one-based number (index 2 gives "Scene 3"),
     * else plain "Scene".
     */
    private static String sceneLabel(Hashtable scene, Integer sceneIndex) {
        String title = null;
        if (scene != null) {
            title = (String) scene.get("title");
        }
        if (title == null) {
            if (sceneIndex != null) {
                StringBuffer label = new StringBuffer();
                label.append("Scene ");
                label.append(sceneIndex.intValue() + 1);
                title = label.toString();
            } else {
                title = "Scene";
            }
        }
        return title;
    }

    /**
     * Status 200 goes to the parser chosen by pendingRequest; any other status offers a retry
     * showing the code, e.g. "(500)".
     */
    private void handleDataReply(int status, Object payload) {
        if (status == 200) {
            switch (pendingRequest) {
                case 1:
                    handleEpisodeReply((byte[]) payload, false);
                    break;
                case 2:
                    handleEpisodeReply((byte[]) payload, true);
                    break;
                case 3:
                    handleStatusReply((byte[]) payload);
                    break;
                case 4:
                    handleLeaderboardReply((byte[]) payload);
                    break;
            }
        } else {
            StringBuffer error = new StringBuffer();
            error.append("(");
            error.append(status);
            error.append(")");
            showNetworkRetry(error.toString(), errorAction);
        }
    }

    /**
     * Loading states draw the loading screen first; states that own the whole screen return before
     * the inline hint and soft keys are drawn.
     */
    public final void paint(Graphics g) {
        // State 6 draws the loading screen too, so the switch from update() to the connecting
        // state shows no blank frame.
        if (state == 3 || state == 5 || state == 6) {
            paintLoading(g);
        }
        switch (state) {
            // The intro frame is drawn on black at its centred position.
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                frames[frameIndex].draw(g, introX, introY, 0);
                break;
            case 2:
                if (activeScreen != null) {
                    activeScreen.paint(g);
                }
                break;
            // The download starts from paint, so the first loading frame is already drawn when the
            // host begins.
            case 3:
                state = 5;
                super.host.activatePack(this, downloadUrl, downloadType);
                break;
            case 9:
                g.setColor(0);
                g.fillRect(0, 0, super.screenWidth, super.screenHeight);
                // The slide is centred horizontally; the prompt is placed for a full-height slide
                // (320 pixels or more) or centred for a shorter one.
                slideImage.draw(g, (240 - slideImage.width) / 2, 0, 0);
                if (blinkOn) {
                    SpriteCache.apply(3, super.host, g);
                    String prompt = "Press Any Key";
                    if (slideImage.height >= 320) {
                        super.host.drawText(g, prompt, 2, 319, 36);
                    } else {
                        super.host.drawText(g, prompt, 120, 319, 33);
                    }
                }
                break;
            case 12:
                if (caseClosed != null) {
                    caseClosed.paint(g);
                }
                // The summary covers the whole screen, so nothing else is drawn.
                return;
            case 15:
            case 16:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                break;
            // All post-scene states show the same saving message.
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                paintSaving(g, "Saving your game");
                return;
            // Moving to 27 after one drawn frame lets update() save while the message is visible.
            case 26:
                paintSaving(g, "Saving...");
                state = 27;
                return;
            case 27:
                paintSaving(g, "Saving...");
                return;
        }
        // The inline hint is drawn over whatever the state drew.
        if (messageScreen != null) {
            messageScreen.paint(g);
        }
        super.paint(g);
    }

    /**
     * The connecting screen that setupLoading and tickLoadBar prepare: background, tip and the
     * four bar segments, which move out and back by their offsets.
     */
    private void paintLoading(Graphics g) {
        background.draw(g, 0, 0, 0);
        SpriteCache.apply(4, super.host, g);
        int lineHeight = super.host.getLineHeight();
        // Tip lines are centred at x 120 starting at y 100, one line height apart.
        for (int i = 0; tipLines != null && i < tipLines.length; i++) {
            super.host.drawText(g, tipLines[i], 120, 100 + i * lineHeight, 17);
        }
        for (int i = 0; i < barColors.length; i++) {
            // The alpha byte is dropped, so the -1 set by tickLoadBar draws white.
            g.setColor(barColors[i] & 0xFFFFFF);
            // Segments are 12 pixels wide with 4-pixel gaps starting at x 88; e.g. segment 2 with
            // offset -3 is drawn at x 123.
            g.fillRect(88 + i * 16 - barOffsets[i], 260, 12, 6);
        }
    }

    /**
     * Draws a black screen with the label and 1 to 5 trailing dots; when the check returns true
     * nothing is drawn.
     */
    private void paintSaving(Graphics g, String label) {
        if (GameCanvas2.verifyFirstCheck()) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFF00);
        super.host.setFont(0);
        StringBuffer text = new StringBuffer(label);
        // dotCount plus one dots, so the label always ends with at least one.
        for (int i = 0; i <= dotCount; i++) {
            text.append('.');
        }
        super.host.drawText(g, text, 1, 319, 48);
        long now = GameCanvas2.currentTimeOrZero();
        // Dots advance every 500 ms of paint time.
        if (now - lastDotTime > 500L) {
            lastDotTime = now;
            // Post-increment: at 4 the test passes and the count wraps to 0, so dotCount cycles 0
            // to 4.
            if (dotCount++ > 3) {
                dotCount = 0;
            }
        }
    }

    /**
     * Advances the loading bar animation by delta milliseconds in 100 ms steps.
     */
    private void tickLoadBar(int delta) {
        // dotsPhase counts up to 7 once the host reports loaded items.
        if (loadedCount > 0 && dotsPhase < 7) {
            dotsPhase++;
        }
        frameTimer -= delta;
        // A full colour cycle takes 8 steps (800 ms) and a full movement cycle 10 steps (1000 ms).
        if (frameTimer <= 0) {
            frameTimer = 100;
            // Steps 0 to 3 turn segments 0 to 3 white, steps 4 to 7 turn them back to the dim
            // green.
            if (barIndex <= 3) {
                barColors[barIndex] = -1;
            } else {
                barColors[barIndex - 4] = 0xFF33AA33;
            }
            barIndex++;
            if (barIndex > 7) {
                barIndex = 0;
            }
            // During steps 0 to 4 the left pair moves left and the right pair right by one pixel
            // each; steps 5 to 9 undo it.
            if (barCycle <= 4) {
                barOffsets[0]++;
                barOffsets[1]++;
                barOffsets[2]--;
                barOffsets[3]--;
            } else {
                barOffsets[0]--;
                barOffsets[1]--;
                barOffsets[2]++;
                barOffsets[3]++;
            }
            barCycle++;
            // After step 9 every offset is back to zero.
            if (barCycle > 9) {
                barCycle = 0;
            }
        }
    }

    /**
     * Restarts the intro and arms the one-time main-menu layout and first-visit news check.
     */
    private void startLoading() {
        frameIndex = -1;
        needsReload = true;
        firstLoad = true;
        // Intro frames load only if not already held.
        if (frames == null) {
            frames = super.host.loadSprites(1024);
            super.host.releasePackFiles();
        }
        state = 0;
    }

    /**
     * Shows the main list, resetting error and next actions and recomputing completionState from
     * slot 2.
     */
    public final void showMainMenu() {
        buildMenus();
        mainMenu.selectFirst(true);
        Hashtable slot = GameEngine.loadSlot(2);
        errorAction = 0;
        // Any stored curEpCompleted value, true or false, gives 1.
        completionState = slot.get("curEpCompleted") == null ? -1 : 1;
        nextAction = 1;
        clearScreen();
        mainMenu.configure(true, 0);
        mainMenu.callback = this;
        mainMenu.setPanels(quitButton, helpButton);
        // The first main-menu display after startLoading lays out its items once.
        if (needsReload) {
            mainMenu.layoutItems();
            needsReload = false;
        }
        showScreen(mainMenu);
    }

    /**
     * Shows the story list with markers on unstarted content; with no slot 2 data it fetches the
     * episode list instead.
     */
    public final void showStoryMenu() {
        buildMenus();
        Hashtable slot = GameEngine.loadSlot(2);
        // Without slot 2 there is no progress to show, so the list is requested with errorAction
        // 0.
        if (slot != null) {
            Boolean completed = (Boolean) slot.get("curEpCompleted");
            Boolean started = (Boolean) slot.get("curEpStarted");
            Boolean dpStarted = (Boolean) slot.get("dpStarted");
            storyMenu.selectFirst(true);
            storyMenu.items[0].clearOverlays();
            storyMenu.items[1].clearOverlays();
            // Marks the story item only when the episode is stored as neither completed nor
            // started.
            if (completed != null && started != null && !completed.booleanValue() && !started.booleanValue()) {
                storyMenu.items[0].addOverlay(menuArt[12]);
            }
            // Marks the daily item while the current puzzle is stored as not started.
            if (dpStarted != null && !dpStarted.booleanValue()) {
                storyMenu.items[1].addOverlay(menuArt[12]);
            }
            clearScreen();
            storyMenu.configure(true, 0);
            storyMenu.callback = this;
            storyMenu.setPanels(backButton, helpButton);
            // Failures return to the story menu; Back goes to the main menu.
            errorAction = 1;
            returnAction = 0;
            nextAction = 1;
            showScreen(storyMenu);
        } else {
            errorAction = 0;
            nextAction = 1;
            requestEpisodeList(true, false, false);
        }
    }

    /**
     * Back returns to the story menu (1) and errors to the daily menu (8); when the check returns
     * true nothing is shown.
     */
    private void showDailyMenu() {
        if (GameCanvas2.verifySecondCheck()) {
            return;
        }
        buildMenus();
        clearScreen();
        dailyMenu.configure(true, 0);
        dailyMenu.callback = this;
        dailyMenu.setPanels(backButton, helpButton);
        dailyMenu.selectFirst(true);
        returnAction = 1;
        errorAction = 8;
        showScreen(dailyMenu);
    }

    /**
     * Reserves 4096 through the host before building the help list; Back goes to the main menu.
     */
    private void showHelpMenu() {
        super.host.allocate(4096);
        buildMenus();
        clearScreen();
        helpMenu.configure(true, 0);
        helpMenu.callback = this;
        helpMenu.setPanels(backButton, helpButton);
        helpMenu.selectFirst(true);
        returnAction = 0;
        showScreen(helpMenu);
    }

    /**
     * Back from options goes to the main menu.
     */
    private void showOptionsMenu() {
        buildMenus();
        clearScreen();
        optionsMenu.configure(true, 0);
        optionsMenu.callback = this;
        optionsMenu.setPanels(backButton, helpButton);
        returnAction = 0;
        optionsMenu.selectFirst(true);
        showScreen(optionsMenu);
    }

    /**
     * Builds a new news list from slot 5 each time; items carry their news Hashtable for
     * handleCommand id 24.
     */
    private void showNewsMenu() {
        buildMenus();
        Hashtable slot = GameEngine.loadSlot(5);
        Vector news = (Vector) slot.get("newsList");
        GameCanvas2[] items;
        if (news != null) {
            Hashtable item;
            items = new GameCanvas2[news.size()];
            for (int i = 0; i < news.size(); i++) {
                if (news.elementAt(i) instanceof Hashtable) {
                    item = (Hashtable) news.elementAt(i);
                    String title = (String) item.get("title");
                    Date date = (Date) item.get("releaseDate");
                    Integer id = (Integer) item.get("id");
                    items[i] = new GameCanvas2(super.host, title, 24, 0x555555, 0x888888,
                            super.screenWidth, 0, 0);
                    items[i].valueMode = 3;
                    items[i].setSubtext(new StringBuffer("Date: ").append(GameUtil.formatDate(date, '-')).toString());
                    items[i].value = item;
                    items[i].startScroll(240);
                    Integer flags;
                    // Read flags are stored in slot 5 under the news id; items without bit 2 (not
                    // yet opened) get the new-item marker.
                    if ((flags = (Integer) slot.get(id)) == null || (flags.intValue() & 2) == 0) {
                        items[i].addOverlay(menuArt[12]);
                    }
                }
            }
        } else {
            // With no stored news the list is empty.
            items = new GameCanvas2[0];
        }
        // The list is not kept, so showScreen detaches it only if it is not a ListScreen; Back
        // returns to the story menu.
        ListScreen menu = new ListScreen(super.host, this, items, null, null, menuSprites[3], menuSprites[4], 0);
        menu.noBackground = false;
        menu.setGradientEnabled(true);
        menu.configure(true, 0);
        menu.callback = this;
        menu.setPanels(backButton, null);
        menu.selectItem(0, true);
        menu.setTitle("News", 3);
        menu.actionMask = 0x8010;
        returnAction = 1;
        showScreen(menu);
    }

    /**
     * Makes next the active child screen and enters state 2.
     */
    private void showScreen(SoftKeyScreen next) {
        dialogTimer = 8500;
        // Pops every screen above this one so the child is drawn by this screen, not over it.
        while (super.host.currentScreen() != null && super.host.currentScreen() != this) {
            super.host.popScreen();
        }
        // Pushes this screen when the stack was empty.
        if (super.host.currentScreen() != this) {
            super.host.pushScreen(this);
        }
        // Showing the same screen again skips redraw and keeps its state.
        if (activeScreen != next) {
            // Lists are kept for reuse; other child screens are detached when replaced.
            if (activeScreen != null && !(activeScreen instanceof ListScreen)) {
                activeScreen.detach();
            }
            next.redraw();
        }
        activeScreen = next;
        state = 2;
    }

    /**
     * Lists the episodes stored in slot 4 with their air dates; errors send the player to another
     * screen with a warning.
     */
    private void showEpisodeGuide(int slot) {
        buildMenus();
        Hashtable slotData = GameEngine.loadSlot(slot);
        Hashtable caseData = GameEngine.loadSlot(4);
        // Missing slot 4 means lost progress, so the player is sent back to the guide path with a
        // warning.
        if (caseData == null) {
            showErrorAndReturn("Your save file was damaged and you've lost your game progress!", 3);
        } else {
            ((Integer) slotData.get("curEpId")).intValue();
            Vector episodes = (Vector) caseData.get("epList");
            // Without a stored episode list the player returns to the main menu.
            if (episodes == null) {
                showErrorAndReturn("Your save file was damaged, please restart the episode.", 0);
            } else {
                GameCanvas2[] items = new GameCanvas2[episodes.size()];
                long now = GameCanvas2.currentTimeOrZero();
                Date lastEpDate;
                if ((lastEpDate = (Date) slotData.get("maxEpDate")) != null) {
                    lastEpDate.getTime();
                }
                for (int i = 0; i < items.length; i++) {
                    Hashtable episode = (Hashtable) episodes.elementAt(i);
                    Integer id = (Integer) episode.get("id");
                    Integer number = (Integer) episode.get("epNum");
                    Date airDate;
                    airDate = (Date) episode.get("airDate");
                    String title = (String) episode.get("title");
                    StringBuffer label = new StringBuffer();
                    label.append("Ep ");
                    label.append(number);
                    label.append(" - ");
                    label.append(title);
                    long airTime = -1L;
                    if (airDate != null) {
                        airTime = airDate.getTime();
                    }
                    items[i] = new GameCanvas2(super.host, label.toString(), 20, 0x555555, 0x888888, super.screenWidth, 0, 0);
                    items[i].valueMode = 3;
                    items[i].startScroll(240);
                    // Only episode number 1 carries its real id; the rest carry -3, which
                    // handleCommand answers with a popup.
                    items[i].value = number.intValue() == 1 ? id : new Integer(-3);
                    // Future air dates read "Airs" with layout 4, past or missing ones "Aired"
                    // with layout 0.
                    if (airTime > now) {
                        items[i].setSubtext(new StringBuffer("Airs: ").append(GameUtil.formatDate(airDate, '-')).toString());
                        items[i].layout(4);
                    } else {
                        items[i].setSubtext(new StringBuffer("Aired: ").append(GameUtil.formatDate(airDate, '-')).toString());
                        items[i].layout(0);
                    }
                }
                ListScreen menu = new ListScreen(super.host, this, items, null, null,
                        menuSprites[3], menuSprites[4], 0);
                menu.noBackground = false;
                SpriteCache.getColor(3, super.host);
                int lineHeight = super.host.getLineHeight();
                // Content starts one line plus 2 pixels down, leaving room for the title.
                menu.setContentY(lineHeight + 2);
                configure(false, 0);
                menu.configure(true, 0);
                menu.callback = this;
                menu.setPanels(backButton, null);
                menu.actionMask = 0x8010;
                menu.setGradientEnabled(true);
                menu.setTitle("Episode Guide", 3);
                // Errors return to the guide, Back to the story menu, and the list fetch reopens
                // the guide.
                errorAction = 3;
                returnAction = 1;
                nextAction = 3;
                showScreen(menu);
            }
        }
    }

    /**
     * Wraps an optional title into a single style-3 label line for showPopupFull.
     */
    private void showPopup(String text, int style, GameCanvas2 primary, GameCanvas2 secondary,
                           int justify, SpriteImage icon, boolean immediate, String title) {
        String[] labels = null;
        int[] styles = null;
        if (title != null) {
            labels = new String[1];
            styles = new int[1];
            labels[0] = title;
            styles[0] = 3;
        }
        showPopupFull(text, style, primary, secondary, justify, icon, immediate, labels, styles, null);
    }

    /**
     * Builds a TextPanel. With immediate true it is pushed over the current screen and closed by
     * its default button; otherwise it replaces the active screen through showScreen.
     */
    private void showPopupFull(String text, int style, GameCanvas2 primary, GameCanvas2 secondary,
                               int justify, SpriteImage icon, boolean immediate,
                               String[] labels, int[] styles, GameCanvas2 defaultPrimary) {
        boolean autoSize = true;
        // Default button for an immediate popup: primary, else secondary, else okButtonAlt, whose
        // press pops the panel.
        GameCanvas2 defaultButton = okButtonAlt;
        if (primary != null) {
            defaultButton = primary;
        } else if (secondary != null) {
            defaultButton = secondary;
        }
        // Works before menus exist, then with no frame sprites.
        if (menuSprites != null) {
            popupScreen = new TextPanel(super.host, text, style, menuSprites[3], menuSprites[4]);
        } else {
            popupScreen = new TextPanel(super.host, text, style, null, null);
        }
        configure(false, 0);
        popupScreen.textAlign = justify;
        popupScreen.configure(true, 0);
        popupScreen.callback = this;
        popupScreen.setPanels(primary, secondary);
        // A Back primary button also becomes the secondary action.
        if (primary == backButton) {
            popupScreen.secondaryAction = primary;
        }
        if (icon != null) {
            popupScreen.centerIcon = icon;
        }
        // Fixed label lines replace automatic sizing, so refresh is skipped below.
        if (labels != null && styles != null) {
            popupScreen.setLabels(labels, styles);
            autoSize = false;
        }
        if (defaultPrimary != null) {
            popupScreen.secondaryAction = defaultPrimary;
        }
        if (immediate) {
            popupScreen.disableScanlines();
            popupScreen.showFrame();
            popupScreen.primaryAction = defaultButton;
            super.host.pushScreen(popupScreen);
        } else {
            // Panels without labels size themselves before they are shown.
            if (autoSize) {
                popupScreen.refresh();
            }
            showScreen(popupScreen);
        }
    }

    /**
     * Builds the hint panel at height y and disables the active screen, removing its callback so
     * it gets no events while the hint shows.
     */
    private void showInlinePopup(String text, int y, boolean aboveList) {
        messageScreen = new TextPanel(super.host, text, 4, menuSprites[3], menuSprites[4]);
        messageScreen.textAlign = 1;
        messageScreen.disableScanlines();
        messageScreen.showFrame();
        messageScreen.primaryAction = okButtonAlt;
        messageScreen.setY(y, aboveList);
        if (activeScreen != null) {
            activeScreen.configure(false, 0);
            activeScreen.callback = null;
        }
    }

    /**
     * Shows the Today and All Time pages of a leaderboard; with no data both pages are empty.
     */
    private void showLeaderboard(String title, Hashtable leaders) {
        buildMenus();
        GameCanvas2[] allTime;
        GameCanvas2[] today;
        if (leaders == null) {
            allTime = new GameCanvas2[0];
            today = new GameCanvas2[0];
        } else {
            Vector alltime = (Vector) leaders.get("alltime");
            Vector todayList = (Vector) leaders.get("today");
            allTime = buildScoreItems(alltime, super.screenWidth);
            today = buildScoreItems(todayList, super.screenWidth);
        }
        clearScreen();
        scoreScreen = new ScoreScreen(super.host, title, dialogIcon, menuSprites[1], menuSprites[2]);
        scoreScreen.configure(true, 0);
        scoreScreen.callback = this;
        // Back returns to the daily menu (8); the second key starts the daily scene.
        scoreScreen.setPanels(backButton, playButtonAlt);
        scoreScreen.setListener(0x8010, this);
        returnAction = 8;
        scoreScreen.addPage("Today", today);
        scoreScreen.addPage("All Time", allTime);
        showScreen(scoreScreen);
    }

    /**
     * One row per entry with the name scrolling in the space the score leaves.
     */
    private GameCanvas2[] buildScoreItems(Vector vec, int screenWidth) {
        GameCanvas2[] items;
        if (vec != null) {
            items = new GameCanvas2[vec.size()];
            SpriteCache.getColor(0, super.host);
            for (int i = 0; i < vec.size(); i++) {
                Hashtable data = (Hashtable) vec.elementAt(i);
                String name = (String) data.get("name");
                int score = (Integer) data.get("score");
                items[i] = new GameCanvas2(super.host, name, 0x33DF, 0x888888, 0xAAAAAA, screenWidth, 0, 0);
                String scoreText = new StringBuffer().append(score).toString();
                items[i].value = scoreText;
                items[i].valueMode = 2;
                // E.g. a score text 30 pixels wide leaves 240 − 35 = 205 pixels for the name.
                items[i].startScroll(240 - (super.host.stringWidth(scoreText) + 5));
            }
        } else {
            items = new GameCanvas2[0];
        }
        return items;
    }

    /**
     * Sends the score for the daily scene; if name, score or id is missing it refreshes the list
     * and then opens the leaderboard.
     */
    private void submitScore(String name, Integer score, Integer episodeId) {
        if (name == null || score == null || episodeId == null) {
            nextAction = 12;
            errorAction = 8;
            requestEpisodeList(true, false, false);
        } else {
            super.host.releasePackFiles();
            beginConnecting(true);
            // The reply goes to handleLeaderboardReply, and errors return to the daily menu.
            pendingRequest = 4;
            errorAction = 8;
            // Request fields: the stored cookie, command, name, score and scene id, encoded with
            // GseCodec.
            Hashtable req = new Hashtable(5);
            restoreCookie(req);
            req.put("command", "submitScore");
            req.put("name", name);
            req.put("score", score);
            req.put("sceneId", episodeId);
            byte[] data = null;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                GseCodec.encode(req, new DataOutputStream(out));
                data = out.toByteArray();
            } catch (IOException ioe) {
            }
            super.host.handleRequest(this, data);
        }
    }

    /**
     * Asks for one episode's content; a good reply moves to state 4 to start playing.
     */
    private void requestScene(Integer episodeId) {
        super.host.releasePackFiles();
        beginConnecting(true);
        pendingRequest = 3;
        Hashtable req = new Hashtable(3);
        restoreCookie(req);
        req.put("command", "listContent");
        req.put("epId", episodeId);
        req.put("dcName", "large");
        byte[] data = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GseCodec.encode(req, new DataOutputStream(out));
            data = out.toByteArray();
        } catch (IOException ioe) {
        }
        super.host.handleRequest(this, data);
    }

    /**
     * Gets the episode list from cache or server, then runs nextAction. skipCache forces a
     * request, withHint selects the refresh-then-play reply handling, showSkip adds Skip to the
     * loading screen.
     */
    private void requestEpisodeList(boolean skipCache, boolean withHint, boolean showSkip) {
        super.host.releasePackFiles();
        // The connecting screen is set up before the cache check; a cache hit replaces it through
        // nextAction.
        beginConnectingOpt(false, showSkip);
        if (withHint) {
            pendingRequest = 2;
        } else {
            pendingRequest = 1;
        }
        Hashtable slot = GameEngine.loadSlot(2);
        Hashtable caseData = GameEngine.loadSlot(4);
        Vector episodes = (Vector) caseData.get("epList");
        Integer epId = (Integer) slot.get("curEpId");
        Boolean completed = (Boolean) slot.get("curEpCompleted");
        Date checkBackDate = (Date) slot.get("svRecheck");
        boolean stale = false;
        // The cache serves only while an episode is current and unfinished, an episode list is
        // stored, and the server's recheck time (svRecheck) has not passed.
        if (epId != null && episodes != null && !completed.booleanValue()) {
            if (checkBackDate != null) {
                if (GameCanvas2.currentTimeOrZero() > checkBackDate.getTime()) {
                    stale = true;
                }
            }
            if (!stale && !skipCache) {
                handleMenuAction(nextAction);
                return;
            }
        }
        Date lastEpDate;
        // "led" is the air date of the last completed episode, or time zero before any.
        if ((lastEpDate = (Date) slot.get("led")) == null) {
            lastEpDate = new Date(0L);
        }
        Hashtable req = new Hashtable(3);
        restoreCookie(req);
        req.put("command", "listContent");
        req.put("led", lastEpDate);
        req.put("dcName", "large");
        Integer leid;
        // "leid" is that episode's id, sent only when stored.
        if ((leid = (Integer) slot.get("leid")) != null) {
            req.put("leid", leid);
        }
        byte[] data = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GseCodec.encode(req, new DataOutputStream(out));
            data = out.toByteArray();
        } catch (IOException ioe) {
        }
        super.host.handleRequest(this, data);
    }

    /**
     * Parses the list reply. In the refresh flow a completed episode shows the guide with a
     * message, otherwise play starts; in the normal flow nextAction runs.
     */
    private void handleEpisodeReply(byte[] reply, boolean refreshOnly) {
        if (parseServerReply(reply)) {
            Hashtable slot = GameEngine.loadSlot(2);
            Boolean completed = (Boolean) slot.get("curEpCompleted");
            if (refreshOnly) {
                if (completed != null && completed.booleanValue()) {
                    showEpisodeGuide(2);
                    showPopup("There are no more available episodes.  Please check back later!",
                            0, null, okButtonAlt, 1, null, true, null);
                } else {
                    state = 4;
                }
            } else {
                // nextAction was set by the caller, e.g. 3 for the guide or 12 for the
                // leaderboard.
                handleMenuAction(nextAction);
            }
        }
    }

    /**
     * Scene list reply: after a good parse the current scene starts in state 4.
     */
    private void handleStatusReply(byte[] reply) {
        if (parseServerReply(reply)) {
            state = 4;
        }
    }

    /**
     * Decodes a GseCodec reply and merges it into slots 2, 4 and 5; returns true only when all
     * worked. Each failure opens a retry dialog for errorAction.
     */
    private boolean parseServerReply(byte[] reply) {
        boolean corrupt = false;
        // A null body offers a retry.
        if (reply == null) {
            showNetworkRetry("response is empty", errorAction);
            return false;
        }
        Hashtable table;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(reply);
            DataInputStream dis = new DataInputStream(bis);
            Object parsed = null;
            // The top level must decode to a Hashtable.
            if ((parsed = GseCodec.readValue(dis)) instanceof Hashtable) {
                table = (Hashtable) parsed;
            } else {
                showNetworkRetry("response has unexpected content", errorAction);
                return false;
            }
        } catch (Exception ex) {
            showNetworkRetry("response is corrupted", errorAction);
            return false;
        }
        Hashtable slot = GameEngine.loadSlot(2);
        Hashtable news = GameEngine.loadSlot(5);
        Hashtable caseData = GameEngine.loadSlot(4);
        // A missing slot 4 is replaced so the reply can be stored, but the call still ends with
        // the lost-progress warning.
        if (caseData == null) {
            caseData = new Hashtable();
            corrupt = true;
        }
        Integer curEpId = (Integer) slot.get("curEpId");
        if (table != null) {
            Object responseObj;
            // Everything useful is under "response"; its cookie is stored before any error check.
            if ((responseObj = table.get("response")) != null && responseObj instanceof Hashtable) {
                Hashtable response = (Hashtable) responseObj;
                storeCookie(response);
                Integer status;
                // A negative status is a server error, shown as "error: errMsg".
                if ((status = (Integer) response.get("status")) != null && status.intValue() < 0) {
                    String err = (String) response.get("error");
                    String errMsg = (String) response.get("errMsg");
                    StringBuffer msg = new StringBuffer();
                    msg.append(err);
                    msg.append(": ");
                    msg.append(errMsg);
                    showNetworkRetry(msg.toString(), errorAction);
                    return false;
                }
                Long checkBack = null;
                Object episodeObj;
                // The episode block may move maxEpDate forward, and sets the recheck delay.
                if ((episodeObj = response.get("ep")) != null && episodeObj instanceof Hashtable) {
                    Hashtable episode = (Hashtable) episodeObj;
                    checkBack = (Long) episode.get("checkBackTime");
                    Date airDate = (Date) episode.get("airDate");
                    Date maxDate = (Date) slot.get("maxEpDate");
                    // maxEpDate only grows, e.g. a stored date before the new air date is
                    // replaced.
                    if (airDate != null && (maxDate == null || maxDate.getTime() < airDate.getTime())) {
                        slot.put("maxEpDate", airDate);
                    }
                    Integer episodeId = (Integer) episode.get("id");
                    // A different episode id replaces the current episode and resets its score,
                    // flags and scene index.
                    if (curEpId == null || !curEpId.equals(episodeId)) {
                        slot.put("curEpDate", airDate);
                        slot.put("curEpTitle", episode.get("title"));
                        slot.put("curEpId", episodeId);
                        slot.put("curSceneList", episode.get("scenes"));
                        slot.put("curEpScore", new Integer(0));
                        slot.put("curEpCompleted", new Boolean(false));
                        slot.put("curEpStarted", new Boolean(false));
                        slot.put("curSceneAtEnd", new Boolean(false));
                        slot.put("curSceneIndex", new Integer(0));
                    }
                } else {
                    // With no episode block the scene position is reset.
                    slot.put("curSceneAtEnd", new Boolean(false));
                    slot.put("curSceneIndex", new Integer(0));
                }
                Object episodes;
                // "eps" replaces the stored episode list used by the guide.
                if ((episodes = response.get("eps")) != null && episodes instanceof Vector) {
                    caseData.put("epList", episodes);
                }
                Object daily;
                // A new daily puzzle id replaces its URL and title and marks it unstarted; stored
                // leaders are replaced when sent.
                if ((daily = response.get("daily")) != null && daily instanceof Hashtable) {
                    Hashtable dailyData = (Hashtable) daily;
                    Integer dpId = (Integer) dailyData.get("id");
                    // The same id keeps dpStarted as stored.
                    if (!dpId.equals((Integer) slot.get("dpId"))) {
                        slot.put("dpId", dpId);
                        slot.put("dpUrl", dailyData.get("sceneUrl"));
                        slot.put("dpTitle", dailyData.get("title"));
                        slot.put("dpStarted", new Boolean(false));
                    }
                    Long dpCheck = (Long) dailyData.get("checkBackTime");
                    // The sooner of the episode and daily recheck delays wins, e.g. 3600000 and
                    // 600000 keeps 600000.
                    if (checkBack == null || (dpCheck != null && dpCheck < checkBack)) {
                        checkBack = dpCheck;
                    }
                    Hashtable leaders;
                    if ((leaders = (Hashtable) dailyData.get("leaders")) != null) {
                        slot.put("dpDlLeaders", leaders);
                    }
                }
                // News replaces the stored list; read flags stay under their ids.
                if ((responseObj = response.get("news")) != null && responseObj instanceof Vector) {
                    news.put("newsList", (Vector) responseObj);
                }
                // The delay is added to the current time and stored as an absolute date.
                if (checkBack != null) {
                    slot.put("svRecheck", new Date(GameCanvas2.currentTimeOrZero() + checkBack.longValue()));
                }
                // Data was stored, but a rebuilt slot 4 still reports lost progress and returns
                // false.
                if (corrupt) {
                    showErrorAndReturn("Your save file was damaged and you've lost your game progress!", 3);
                    return false;
                }
                return true;
            }
            showNetworkRetry("no response entry", errorAction);
            return false;
        }
        showNetworkRetry("no episode info", errorAction);
        return false;
    }

    /**
     * Yes (22) retries the request, No (23) runs action; this screen's soft keys are removed under
     * the dialog.
     */
    private void showRetryDialog(String message, int action, boolean networkError) {
        errorAction = action;
        StringBuffer text = new StringBuffer();
        if (networkError) {
            text.append("Network failure: ");
        }
        text.append(message).append(". Would you like to retry?");
        pendingDialog = new ConfirmDialog(super.host, null, text.toString(),
                "Yes", 22, "No", 23);
        pendingDialog.forcedResult = 23;
        super.host.pushScreen(pendingDialog);
        setPanels(null, null);
    }

    /**
     * Navigates first, then pushes the message over the screen just opened.
     */
    private void showErrorAndReturn(String message, int action) {
        handleMenuAction(action);
        showPopup(message, 0, null, okButtonAlt, 1, null, true, null);
    }

    /**
     * Retry dialog with the "Network failure: " prefix.
     */
    private void showNetworkRetry(String message, int action) {
        showRetryDialog(message, action, true);
    }

    /**
     * Stores and shows the leaderboard returned after a score submission; errors offer a retry
     * back to the daily menu (8).
     */
    private void handleLeaderboardReply(byte[] data) {
        Hashtable parsed = null;
        if (data != null) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                Object decoded = null;
                if ((decoded = GseCodec.readValue(dis)) instanceof Hashtable) {
                    parsed = (Hashtable) decoded;
                }
            } catch (Exception ex) {
                // Decode errors end here; other problems fall through to the main menu.
                showNetworkRetry("response is corrupt", 8);
                return;
            }
            Hashtable leaders = null;
            String dailyTitle = null;
            if (parsed != null) {
                Object response;
                if ((response = parsed.get("response")) != null && response instanceof Hashtable) {
                    Hashtable body = (Hashtable) response;
                    storeCookie(body);
                    if ((leaders = (Hashtable) body.get("leaders")) != null) {
                        Hashtable slot = GameEngine.loadSlot(2);
                        slot.put("dpDlLeaders", leaders);
                        dailyTitle = (String) slot.get("dpTitle");
                    }
                }
            }
            // A reply without leaders shows the main menu.
            if (leaders != null) {
                showLeaderboard(dailyTitle, leaders);
            } else {
                showMainMenu();
            }
        } else {
            showNetworkRetry("response is empty", 8);
        }
    }

    /**
     * Sets the context and its cancel action, clears playerName and opens the input box.
     */
    private void openTextEntry(String prompt, String initial, int context, int flags) {
        nameContext = context;
        switch (nameContext) {
            case 0:
                errorAction = 2;
                break;
            case 1:
                errorAction = 1;
                break;
            // Context 2 uses 15, which handleMenuAction treats like any unlisted code and shows
            // the main menu.
            case 2:
                errorAction = 15;
                break;
        }
        playerName = null;
        openTextInput(prompt, initial, flags);
    }

    /**
     * When the check returns true nothing opens; otherwise the box becomes the active screen with
     * Cancel and OK keys.
     */
    private void openTextInput(String prompt, String initialValue, int flags) {
        if (GameCanvas2.verifySecondCheck()) {
            return;
        }
        configure(false, 0);
        textInput = new TextInputBox(super.host, dialogIcon, prompt, initialValue,
                itemIcon, accentIcon, flags);
        // Names are at most 12 characters; onNameEntered requires at least 4.
        textInput.maxLength = 12;
        textInput.configure(true, 0);
        textInput.callback = this;
        textInput.setPanels(cancelButton, okButtonNav);
        // Cancel is also the submit target.
        textInput.submitTarget = cancelButton;
        showScreen(textInput);
    }

    /**
     * Loads the stored record for caseId from slot 4 into the static case fields; returns false
     * when there is none or slot 4 is missing.
     */
    private boolean loadCase(int caseId, String fallbackTitle) {
        boolean found = false;
        Hashtable slot;
        if ((slot = GameEngine.loadSlot(4)) != null) {
            Hashtable caseData;
            // Records are keyed by the decimal id, e.g. 42 under "42".
            String key = new StringBuffer().append(caseId).toString();
            if ((caseData = (Hashtable) slot.get(key)) == null) {
                return false;
            }
            currentCaseId = caseId;
            currentCaseTitle = fallbackTitle;
            caseProgress = caseData;
            found = true;
        } else {
            showErrorAndReturn("Your save file was damaged and you've lost your game progress!", 3);
        }
        return found;
    }

    /**
     * Starts an empty record with no flags; the caller sets the title.
     */
    private static void beginCaseProgress(int caseId) {
        currentCaseId = caseId;
        caseProgress = new Hashtable();
        caseProgress.put("a", new Integer(0));
    }

    /**
     * ORs the flag into "a"; requires a record started by beginCaseProgress.
     */
    private static void addCaseFlag(int flag) {
        Integer flags = (Integer) caseProgress.get("a");
        flag |= flags.intValue();
        caseProgress.put("a", new Integer(flag));
    }

    /**
     * Appends one score, maximum, title triple to "d"; state 11 reads them back three at a time.
     */
    private static void addCaseDetail(int score, int maxScore, String sceneTitle) {
        Vector details;
        if ((details = (Vector) caseProgress.get("d")) == null) {
            details = new Vector();
        }
        details.addElement(new Integer(score));
        details.addElement(new Integer(maxScore));
        details.addElement(sceneTitle);
        caseProgress.put("d", details);
    }

    /**
     * Removing the triples starts the next summary empty.
     */
    private static void clearCaseDetails() {
        if (caseProgress != null) {
            caseProgress.remove("d");
        }
    }

    /**
     * Keeps the best score and its rank, and sets flag 2 (plus 4 for rank 0) on every call.
     */
    private static void recordCaseScore(int score, int rank) {
        int bestScore = 0;
        Integer existing;
        if ((existing = (Integer) caseProgress.get("b")) != null) {
            bestScore = existing.intValue();
        }
        // Strictly greater: e.g. a best of 150 stays when 150 is scored again.
        if (score > bestScore) {
            caseProgress.put("b", new Integer(score));
            caseProgress.put("c", new Integer(rank));
        }
        // Flags are ORed, so a top rank once reached stays marked.
        int flags = ((Integer) caseProgress.get("a")).intValue();
        flags |= 2;
        if (rank == 0) {
            flags |= 4;
        }
        caseProgress.put("a", new Integer(flags));
    }

    /**
     * Stores the record in slot 4 under its decimal id; needs an id of 0 or more and a record, and
     * does not flush.
     */
    private static void saveCaseProgress() {
        if (currentCaseId < 0) {
            return;
        }
        if (caseProgress == null) {
            return;
        }
        // Callers flush with GameEngine.flushRecords when they need it on storage.
        String key = new StringBuffer().append(currentCaseId).toString();
        Hashtable slot;
        if ((slot = GameEngine.loadSlot(4)) == null) {
            slot = new Hashtable();
        }
        slot.put(key, caseProgress);
    }

    /**
     * Sets bit 1 on every news item with an id; items already marked are not rewritten.
     */
    private static void markAllNewsRead() {
        Hashtable slot;
        if ((slot = GameEngine.loadSlot(5)) == null) {
            return;
        }
        Vector news;
        if ((news = (Vector) slot.get("newsList")) == null) {
            return;
        }
        int count = news.size();
        for (int i = 0; i < count; i++) {
            Hashtable item = (Hashtable) news.elementAt(i);
            Integer id;
            if ((id = (Integer) item.get("id")) == null) {
                continue;
            }
            Integer current;
            if ((current = (Integer) slot.get(id)) == null) {
                current = new Integer(0);
            }
            int bits = current.intValue();
            // Bit 2 (opened) is kept beside bit 1.
            if ((bits & 1) == 0) {
                slot.put(id, new Integer(bits | 1));
            }
        }
    }

    /**
     * Shows the last unread news item in list order and returns true, or returns false when every
     * item is read or opened.
     */
    private boolean allNewsRead() {
        Hashtable slot = GameEngine.loadSlot(5);
        Vector news = (Vector) slot.get("newsList");
        Hashtable newsItem = null;
        if (news != null) {
            int count = news.size();
            // Scans backwards, so the first unread item found is the last in the list.
            for (int i = count - 1; i >= 0; i--) {
                Hashtable item = (Hashtable) news.elementAt(i);
                Integer id;
                if ((id = (Integer) item.get("id")) == null) {
                    continue;
                }
                Integer current;
                if ((current = (Integer) slot.get(id)) == null) {
                    current = new Integer(0);
                }
                // Bit 1 (marked read) or bit 2 (opened) counts as read.
                if ((current.intValue() & 3) != 0) {
                    continue;
                }
                // Finding a second unread item shows the first one with Skip and Next; e.g. with
                // items 1 and 3 unread, item 3 shows first and Next then shows item 1 with Done.
                if (newsItem != null) {
                    showNewsItem(newsItem, true, true);
                    return true;
                }
                newsItem = item;
            }
            // Exactly one unread item shows with Done only.
            if (newsItem != null) {
                showNewsItem(newsItem, true, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Shows one news item and sets its opened bit. From the unread sequence it offers Skip and
     * Next or Done, which return to the main menu; from the news list it offers Back, which
     * returns to the list (4).
     */
    private void showNewsItem(Hashtable item, boolean skipEnabled, boolean showSkip) {
        String title = (String) item.get("title");
        String body = (String) item.get("body");
        Date date = (Date) item.get("releaseDate");
        Integer id = (Integer) item.get("id");
        Hashtable slot = GameEngine.loadSlot(5);
        Integer current;
        if ((current = (Integer) slot.get(id)) == null) {
            current = new Integer(0);
        }
        int bits = current.intValue();
        // Opening sets bit 2, which removes the marker and lets allNewsRead move on.
        if ((bits & 2) == 0) {
            bits |= 2;
            slot.put(id, new Integer(bits));
        }
        GameCanvas2 primary = null;
        GameCanvas2 secondary = null;
        // The flags choose the soft keys; handleButton acts on them by identity.
        if (skipEnabled) {
            returnAction = 0;
            if (showSkip) {
                primary = skipButtonAlt;
                secondary = nextButton;
            } else {
                secondary = doneButton;
            }
        } else {
            returnAction = 4;
            primary = backButton;
        }
        SpriteCache.getColor(0, super.host);
        Vector wrapped = GameUtil.wrapLines(super.host, title, super.screenWidth);
        // Labels are "News", each wrapped title line, then the date.
        String[] labels = new String[wrapped.size() + 2];
        int[] styles = new int[labels.length];
        labels[0] = "News";
        for (int i = 1; i < labels.length - 1; i++) {
            int[] range = (int[]) wrapped.elementAt(i - 1);
            // Each range holds inclusive start and end indexes, hence the +1 for substring.
            labels[i] = title.substring(range[0], range[1] + 1);
        }
        StringBuffer footer = new StringBuffer();
        footer.append("Date: ");
        footer.append(GameUtil.formatDate(date, '-'));
        labels[labels.length - 1] = footer.toString();
        styles[0] = 3;
        styles[1] = 0;
        styles[2] = 0;
        // Body in style 4, fixed labels, and backButton as the secondary action.
        showPopupFull(body, 4, primary, secondary, 4, null, false, labels, styles, backButton);
    }

    /**
     * Prepares the loading screen: loads the background, resets timers and the bar, picks a tip,
     * sets Cancel and optional Skip, and disables this screen's input.
     */
    private void setupLoading(boolean showTip, boolean skipEnabled) {
        // The loading screen can appear before the menus, so the sprites may need loading here.
        if (menuSprites == null) {
            menuSprites = super.host.loadSprites(3072);
        }
        if (background == null) {
            background = menuSprites[0];
        }
        super.host.releasePackFiles();
        loadedCount = 0;
        connectProgress = 0;
        barIndex = 0;
        barCycle = 0;
        connectTimer = 0;
        dotsPhase = 0;
        frameTimer = 100;
        tipLines = null;
        // Up to 10 draws look for a tip different from the last; after that a repeat is kept.
        if (showTip) {
            int index;
            int attempts = 10;
            // pick a tip that differs from the last one shown, giving up after a few tries
            do {
                index = GameUtil.randomRange(0, TipList.TIPS.length - 1);
                attempts--;
            } while (index == lastTipIndex && attempts > 0);
            lastTipIndex = index;
            // Tips wrap to nine tenths of the screen when a background is present, e.g. 216 of 240
            // pixels.
            int textWidth = super.screenWidth - 4;
            if (background != null) {
                textWidth = super.screenWidth - super.screenWidth / 10;
            }
            SpriteCache.getColor(4, super.host);
            tipLines = GameUtil.splitText(super.host, 4, TipList.TIPS[index], textWidth);
        }
        // Every segment starts dim green at its base position.
        for (int i = 0; i < barColors.length; i++) {
            barColors[i] = 0xFF33EE33;
            barOffsets[i] = 0;
        }
        // Skip appears only when asked for.
        if (skipEnabled) {
            setPanels(cancelButtonAlt, skipButton);
        } else {
            setPanels(cancelButtonAlt, null);
        }
        configure(false, 0);
    }

    /**
     * Loading screen for a pack download; state 3 starts it from paint.
     */
    private void beginLoading(boolean showTip) {
        setupLoading(showTip, false);
        state = 3;
    }

    /**
     * Connecting screen for a server request; states 6 then 5 wait for the reply.
     */
    private void beginConnecting(boolean showTip) {
        setupLoading(showTip, false);
        state = 6;
    }

    /**
     * Like beginConnecting, but Skip can be shown and no tip is passed by its caller.
     */
    private void beginConnectingOpt(boolean showTip, boolean skipEnabled) {
        setupLoading(showTip, skipEnabled);
        state = 6;
    }

    /**
     * Disables this screen's own input and removes its soft keys and callback.
     */
    private void clearScreen() {
        configure(false, 0);
        callback = null;
        setPanels(null, null);
    }

    /**
     * Stores the URL and pack type for paint to start in state 3. startSceneLoad treats types 0
     * and 1 as puzzle packs and 4 and 5 as dialogue packs.
     */
    private void requestDownload(String url, int request, int errorId, boolean skipMenu) {
        super.host.releasePackFiles();
        downloadUrl = url;
        downloadType = request;
        beginLoading(true);
    }

    /**
     * Plays the scene at curSceneIndex of the slot's episode, or moves to the summary past the
     * last one; with no scene list it fetches the episode list.
     */
    private void startEpisode(int slot, int action) {
        Hashtable slotData = GameEngine.loadSlot(slot);
        Integer index = (Integer) slotData.get("curSceneIndex");
        Vector scenes;
        if ((scenes = (Vector) slotData.get("curSceneList")) != null) {
            slotData.put("curEpStarted", new Boolean(true));
            int sceneIndex = 0;
            if (index == null) {
                slotData.put("curSceneIndex", new Integer(0));
                slotData.put("curSceneAtEnd", new Boolean(false));
            } else {
                sceneIndex = index.intValue();
            }
            // Scene 0 starts a fresh case record with no summary rows.
            if (sceneIndex == 0) {
                getEpisodeScore(slotData);
                clearCaseDetails();
                saveCaseProgress();
            }
            // Past the last scene the episode is complete; led and leid record it for the next
            // list request, and state 11 builds the summary.
            if (sceneIndex < 0 || sceneIndex >= scenes.size()) {
                slotData.put("led", slotData.get("curEpDate"));
                slotData.put("leid", slotData.get("curEpId"));
                slotData.put("curEpCompleted", new Boolean(true));
                clearScreen();
                state = 11;
            } else {
                // action becomes the pack type of the scene download in advanceEpisode.
                advanceEpisode((Hashtable) scenes.elementAt(sceneIndex), slot, action);
            }
        } else {
            requestEpisodeList(false, false, false);
        }
    }

    /**
     * Starts a scene: its opening dialogue first (pack type 4), else the puzzle itself (pack type
     * action); with neither, the episode is marked completed and the list refreshed.
     */
    private void advanceEpisode(Hashtable scene, int slot, int action) {
        String url;
        // The dialogue's end (POST_SCRIPT_DONE with 4) downloads sceneUrl.
        if ((url = (String) scene.get("dialogueUrl")) != null) {
            requestDownload(url, 4, 10, true);
            return;
        }
        // The errorId passed is 11 for episode scenes, -1 otherwise.
        if ((url = (String) scene.get("sceneUrl")) != null) {
            int next = -1;
            if (action == 0) {
                next = 11;
            }
            requestDownload(url, action, next, true);
            return;
        }
        // A scene with neither URL ends the episode.
        Hashtable data;
        if ((data = GameEngine.loadSlot(slot)) != null) {
            data.put("curEpCompleted", new Boolean(true));
        }
        requestEpisodeList(false, false, false);
    }

    /**
     * Saves the cookie from a reply into slot 0, only when it changed.
     */
    private static void storeCookie(Hashtable response) {
        String cookie;
        if ((cookie = (String) response.get("cookie")) != null) {
            Hashtable slot = GameEngine.loadSlot(0);
            // equals on the new cookie handles a missing stored one.
            if (!cookie.equals(slot.get("cookie"))) {
                slot.put("cookie", cookie);
            }
        }
    }

    /**
     * Adds the stored cookie to a request; nothing is added when slot 0 or the cookie is missing.
     */
    private static void restoreCookie(Hashtable request) {
        Hashtable slot;
        String cookie;
        if ((slot = GameEngine.loadSlot(0)) != null && (cookie = (String) slot.get("cookie")) != null) {
            request.put("cookie", cookie);
        }
    }

    /**
     * Returns the scene Hashtable at curSceneIndex (0 when unset), or null when the slot, list or
     * index is missing.
     */
    private static Hashtable currentScene(int slot) {
        Hashtable result = null;
        Hashtable data;
        if ((data = GameEngine.loadSlot(slot)) == null) {
            new Hashtable();
        } else {
            Vector scenes = (Vector) data.get("curSceneList");
            Object indexObj;
            if ((indexObj = data.get("curSceneIndex")) == null) {
                indexObj = new Integer(0);
            }
            Integer index = (Integer) indexObj;
            // An index past the end gives null, e.g. index 3 with three scenes.
            if (scenes != null && scenes.size() > index.intValue()) {
                result = (Hashtable) scenes.elementAt(index);
            }
        }
        return result;
    }

    /**
     * Moves to the next scene, clears the at-end flag and flushes; returns whether the flush
     * worked, e.g. index 2 becomes 3.
     */
    private static boolean advanceSceneIndex(int slot) {
        boolean saved;
        Hashtable data;
        if ((data = GameEngine.loadSlot(slot)) != null) {
            Object indexObj = data.get("curSceneIndex");
            int nextIndex = 0;
            if (indexObj != null) {
                nextIndex = ((Integer) indexObj).intValue() + 1;
            }
            data.put("curSceneAtEnd", new Boolean(false));
            data.put("curSceneIndex", new Integer(nextIndex));
            saved = GameEngine.flushRecords();
        } else {
            saved = false;
        }
        return saved;
    }

    /**
     * Runs computeEpisodeScore with hasNext false, which starts a new case record at scene 0.
     */
    private int getEpisodeScore(Hashtable data) {
        return computeEpisodeScore(data, false);
    }

    /**
     * Loads or starts the case record for the current episode, saves it, and returns curEpScore
     * when continuing; returns 0 when a record is started or the data is missing.
     */
    private int computeEpisodeScore(Hashtable data, boolean hasNext) {
        int score = 0;
        String title = (String) data.get("curEpTitle");
        Integer index = (Integer) data.get("curSceneIndex");
        Integer id = (Integer) data.get("curEpId");
        if (index != null && id != null) {
            Integer base = (Integer) data.get("curEpScore");
            boolean loaded = loadCase(id.intValue(), title);
            // A new record starts at scene 0 or when none is stored, unless hasNext is true; e.g.
            // index 2 with a record and curEpScore 900 returns 900.
            if (!hasNext && (index.intValue() == 0 || !loaded)) {
                beginCaseProgress(id.intValue());
                currentCaseTitle = title;
                addCaseFlag(1);
            } else if (base != null) {
                score = base.intValue();
            }
            saveCaseProgress();
        }
        return score;
    }
}
