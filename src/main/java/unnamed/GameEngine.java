/*
 * Runs a canvas that keeps a stack of soft-key screens, ticking them from update and painting them
 * from render, and drives a small loadState machine that carries startup, the delivery of request
 * results and jumps to the game screen's menus. Requests flow one way: handleRequest, requestLoad
 * or activatePack record a listener and start work; a result reaches onFetchComplete, which stores
 * status and data and picks a loadState; the next unpaused update turns that into exactly one
 * listener event and then clears the listener. Settings live in static hashtables, with slot 1
 * holding preferences, and are read from or written to a record store by loadRecords and the two
 * flush methods.
 */
package unnamed;

import bfg.mcf.McfMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Key state, frameMillis, fonts, text drawing, fetch requests, pack loading and vibration control
 * are all reached through the superclass chain rather than defined here.
 */
public final class GameEngine extends GameCanvas
{
    public McfMIDlet midlet;
    public SoundPlayer soundPlayer;
    /**
     * Created lazily, either by the startup step in update or by ensureGameScreen, and set to null
     * by event 3 so the next startup builds a new one.
     */
    public GameScreen gameScreen;
    /**
     * The last element is the top screen. Input ticks start there, while render paints from index
     * 0 upward so the top screen is drawn over the others.
     */
    private Vector screenStack;
    public boolean paused;
    /**
     * Reset to all bits (-1) before each top-screen tick; screens remove bits with clearFlags and
     * test them with hasFlags.
     */
    private byte inputGroups;
    /**
     * Values used here: 0 draws loading once and moves to 1, 1 runs startup steps, 2 is idle, 3
     * and 4 deliver a plain or pack result, 5 and 6 open the main or story menu. The constructor
     * starts at 2, and initAudio moves it to 1.
     */
    public int loadState;
    /**
     * Counts startup ticks: step 0 starts the splash, 1 creates the game screen, 2 only counts,
     * and 3 attaches the game screen and ends startup. drawLoading also reads it to decide how
     * many dots to draw.
     */
    private int splashState;
    public Renderer renderer;
    /**
     * Each EVENT_ constant is a distinct Object, so a listener can tell the kinds of event apart
     * by identity.
     */
    public static final Object EVENT_RESPONSE = new Object();
    /**
     * Picks the loadState set by onFetchComplete: 0 leads to 3 (plain response) and 1 leads to 4
     * (pack response).
     */
    private int requestMode;
    /**
     * requestLoad starts nothing while this is null.
     */
    private String url;
    private byte[] hmackey;
    private String filename;
    /**
     * Passed as the id argument of every pack or request event sent from loadState 4.
     */
    private int responseId;
    /**
     * Must be zero or more for a successful status-200 result in loadState 4 to be loaded as a
     * pack; the constructor sets it to -1.
     */
    private int packId;
    /**
     * True makes requestLoad call requestPack; false makes it call requestSignedPack with hmackey.
     */
    private boolean plainPack;
    /**
     * Receives at most one event per request; update and clearListener set it back to null.
     */
    public EventHandler listener;
    /**
     * Holds -1 while no result is pending; in loadState 4 only 200 is treated as success.
     */
    private int status;
    private Object data;
    public static final Object EVENT_PACK_LOADED = new Object();
    public static final Object EVENT_REQUEST_FAILED;
    public static final Object EVENT_PACK_FAILED;
    /**
     * Eight slots, each created on demand by loadSlot. Table i is stored as record i + 1, and slot
     * 1 holds the preference keys.
     */
    private static Hashtable[] settingsTables;
    /**
     * Index 0 is "On", so a setting value of 0 means on, which matches setSetting enabling
     * vibration when value is 0. The lengths of these arrays bound the values setSetting accepts.
     */
    public static final String[] ON_OFF_LABELS = {
        "On", "Off"
    };
    public static final String[] SPEED_LABELS = {
        "Slow", "Med", "Fast"
    };
    public static final String[] AUTO_NORMAL_LABELS = {
        "Auto", "Normal"
    };
    public static final String[] UPPER_ON_OFF = {
        "ON", "OFF"
    };
    public static final String[] UPPER_SPEED = {
        "SLOW", "MED", "FAST"
    };
    public static final String[] UPPER_AUTO_NORMAL = {
        "AUTO", "NORMAL"
    };

    public GameEngine(McfMIDlet midlet)
    {
        super(midlet);
        soundPlayer = null;
        paused = false;
        // Idle until event 0 reaches handleEvent, where initAudio switches to 1 and update begins
        // the startup steps.
        loadState = 2;
        splashState = 0;
        gameScreen = null;
        renderer = null;
        listener = null;
        packId = -1;
        responseId = -1;
        plainPack = true;
        status = -1;
        this.midlet = midlet;
        this.midlet.getAppProperty("BFG-Base-Server-Url");
        // Initial capacity 5; a Vector grows as needed, so deeper stacks still work.
        screenStack = new Vector(5);
    }

    /**
     * Same test as checkEnabled with no bits removed from the mask.
     */
    public final boolean isEnabled(boolean includeSpecial)
    {
        return checkEnabled(0, includeSpecial);
    }

    /**
     * flags removes bits from the fixed 0x3bff056e mask, and includeSpecial adds 0x8010. Any held
     * key in the mask counts. While GameCanvas2's first check holds, nothing counts as pressed.
     */
    public final boolean checkEnabled(int flags, boolean includeSpecial)
    {
        if(GameCanvas2.verifyFirstCheck())
        {
            return false;
        }
        int mask;
        // For example, flags 0x100 gives 0x3bff056e & ~0x100 = 0x3bff046e, so that one key no
        // longer counts.
        mask = 0x3bff056e & ~flags;
        if(includeSpecial)
        {
            mask |= 0x8010;
        }
        if((getKeysDown() & mask) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Tests the same 0x8010 bits that checkEnabled adds when includeSpecial is true, and ignores
     * the first check that checkEnabled honours.
     */
    public final boolean isBackPressed()
    {
        if((getKeysDown() & 0x8010) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Key codes 16 to 25 map in order to digits 0 to 9, and -1 is returned when none is held. The
     * first held code in the chain wins, so holding 16 and 20 together returns 0.
     */
    public final byte pressedDigit()
    {
        byte digit = -1;

        if(isKeyDown((byte) 16))
        {
            digit = 0;
        }else
        if(isKeyDown((byte) 17))
        {
            digit = 1;
        }else
        if(isKeyDown((byte) 18))
        {
            digit = 2;
        }else
        if(isKeyDown((byte) 19))
        {
            digit = 3;
        }else
        if(isKeyDown((byte) 20))
        {
            digit = 4;
        }else
        if(isKeyDown((byte) 21))
        {
            digit = 5;
        }else
        if(isKeyDown((byte) 22))
        {
            digit = 6;
        }else
        if(isKeyDown((byte) 23))
        {
            digit = 7;
        }else
        if(isKeyDown((byte) 24))
        {
            digit = 8;
        }else
        if(isKeyDown((byte) 25))
        {
            digit = 9;
        }
        return digit;
    }

    /**
     * Always redraws the screen before pushing it.
     */
    public final void pushScreen(SoftKeyScreen screen)
    {
        pushScreen(screen, true);
    }

    /**
     * With flag true, redraw runs before the screen is added, so during redraw the previous screen
     * is still on top.
     */
    public final void pushScreen(SoftKeyScreen screen, boolean flag)
    {
        if(flag)
        {
            screen.redraw();
        }
        screenStack.addElement(screen);
    }

    /**
     * Each popScreen removes one element while the stack is non-empty, so the loop ends. Each pass
     * also asks for a GC, which means one request per screen.
     */
    public final void clearStack(boolean detach)
    {
        do
        {
            if(screenStack.size() <= 0)
            {
                break;
            }
            popScreen(detach);
        } while(true);
    }

    public final void clearStack()
    {
        clearStack(true);
    }

    /**
     * Removes the top screen and calls its detach only when detach is true. An empty stack returns
     * null. A GC request is made on every call, even when nothing is popped.
     */
    public final SoftKeyScreen popScreen(boolean detach)
    {
        SoftKeyScreen screen;
        screen = null;
        if(screenStack.size() > 0)
        {
            screen = (SoftKeyScreen)screenStack.lastElement();
            screenStack.removeElementAt(screenStack.size() - 1);
            if(detach)
            {
                screen.detach();
            }
        }
        GameUtil.requestGc();
        return screen;
    }

    public final SoftKeyScreen popScreen()
    {
        return popScreen(true);
    }

    /**
     * Removes the screen without calling detach. Returns false while GameCanvas2's first check
     * holds, and also when the screen is not on the stack.
     */
    public final boolean removeScreen(SoftKeyScreen screen)
    {
        if(GameCanvas2.verifyFirstCheck())
        {
            return false;
        }
        // Vector.removeElement drops only the first match, so a screen pushed twice stays on the
        // stack once.
        return screenStack.removeElement(screen);
    }

    public final SoftKeyScreen currentScreen()
    {
        SoftKeyScreen screen;
        if(!screenStack.isEmpty())
        {
            screen = (SoftKeyScreen)screenStack.lastElement();
        } else
        {
            screen = null;
        }
        return screen;
    }

    /**
     * All screens see the event first, from the top down, before the engine reacts; the superclass
     * handler runs last. Event 0 sets up audio and starts loading, 1 and 2 pause and resume
     * update, and 3 detaches every screen, drops the game screen and the sound player, and stops
     * the splash.
     */
    public final void handleEvent(int event)
    {
        for(int i = screenStack.size() - 1; i >= 0; i--)
        {
            ((SoftKeyScreen)screenStack.elementAt(i)).onChange(event);
        }

        if(event == 0)
        {
            initAudio();
        } else
        if(event == 1)
        {
            paused = true;
        } else
        if(event == 2)
        {
            paused = false;
        } else
        if(event == 5)
        {
            // event 5 is ignored here
        } else
        if(event == 3)
        {
            clearStack();
            gameScreen = null;
            soundPlayer = null;
            stopSplash();
            loadPack(null);
        }
        super.handleEvent(event);
    }

    /**
     * Creates the sound player and defines five sprite-cache slots, where slots 0 and 1 get the
     * same id. Setting loadState to 1 starts the startup steps in update. It always returns false.
     */
    private boolean initAudio()
    {
        soundPlayer = new SoundPlayer(this, 11);
        SpriteCache.allocate(5);
        SpriteCache.define(0, 3075);
        SpriteCache.define(3, 3074);
        SpriteCache.define(2, 3073);
        SpriteCache.define(1, 3075);
        SpriteCache.define(4, 3076);
        loadState = 1;
        return false;
    }

    /**
     * Ignored while GameCanvas2's second check holds, so in that state no screen can stop the tick from
     * reaching the screens below.
     */
    public final void clearFlags(byte bitmask)
    {
        if(GameCanvas2.verifySecondCheck())
        {
            return;
        }
        // For example, bitmask 0x03 turns inputGroups from -1 into a non-zero value, so lower
        // screens still tick; only clearing all eight bits stops them.
        inputGroups &= ~bitmask;

    }

    /**
     * True only when every bit of the mask is set, so a mask of 0 always returns true.
     */
    public final boolean hasFlags(byte bitmask)
    {
        if((inputGroups & bitmask) == bitmask)
        {
            return true;
        }
        return false;
    }

    public final void update()
    {
        // While paused, neither the screens nor the loadState machine advance, so a result that
        // arrives in the meantime waits for resume.
        if(!paused)
        {
            // The superclass's frameMillis is passed unchanged to every screen ticked on this
            // frame.
            int inputState = super.frameMillis;

            // Input is refreshed before any screen ticks, so every screen on this frame sees the
            // same key state.
            updateInput();
            SoftKeyScreen screen;
            if((screen = currentScreen()) != null)
            {
                inputGroups = -1;
                screen.update(inputState);
                // Lower screens tick only while inputGroups is non-zero. It is reset to all bits
                // (-1) before the top screen ticks, so a screen that clears every bit with
                // clearFlags stops the tick from reaching the screens beneath it.
                for(int i = screenStack.size() - 2; i >= 0 && inputGroups != 0; i--)
                {
                    ((SoftKeyScreen)screenStack.elementAt(i)).update(inputState);
                }

            }
            if(loadState == 1)
            {
                // Trace from splashState 0: tick one starts the splash, tick two creates the game
                // screen, tick three only counts, and tick four attaches the game screen, resumes
                // it and returns to loadState 2. Every startup tick returns early, so states 3 to
                // 6 are not handled during startup.
                switch(splashState)
                {
                case 0:
                    startSplash();
                    break;

                case 1:
                    gameScreen = new GameScreen(this);
                    break;

                case 3:
                    ensureGameScreen();
                    gameScreen.onResume();
                    loadState = 2;
                    break;
                }
                splashState++;
                return;
            }
            // The listener is cleared after one event, so a second result for the same request
            // produces no callback.
            if(loadState == 3)
            {
                loadState = 2;
                if(listener != null)
                {
                    listener.onEvent(EVENT_RESPONSE, status, data);
                    listener = null;
                }
                status = -1;
                data = null;
                return;
            }
            // With status 200, packId >= 0 and data present, the bytes are loaded as a pack,
            // giving PACK_LOADED with the data, or PACK_FAILED when loading returns false or
            // throws. A status other than 200 gives REQUEST_FAILED. With status 200 but packId
            // below 0, no event is sent, yet the listener is still cleared.
            if(loadState == 4)
            {
                boolean loaded = false;

                loadState = 2;
                if(listener != null)
                {
                    if (status == 200) {
                      if (packId >= 0) {
                            if (data != null) {

                                try {
                                    ByteArrayInputStream in = new ByteArrayInputStream(
                                        (byte [])data);

                                    loaded =  loadPack(new DataInputStream(in));
                                    if (!loaded) {
                                        listener.onEvent(EVENT_PACK_FAILED, responseId,
                                            "Failed to activate pack.");
                                    }
                                }
                                catch (Throwable ex)
                                {
                                    data = null;
                                    listener.onEvent(EVENT_PACK_FAILED, responseId, ex.toString());
                                }

                                if (loaded) {
                                    listener.onEvent(EVENT_PACK_LOADED, responseId, data);
                                }
                            }
                            else
                            {
                                listener.onEvent(EVENT_PACK_FAILED, responseId, "Pack contains no data.");
                            }
                        }
                    }
                    else
                    {
                        // The status appears in brackets; for example, status 404 gives the
                        // message "(404)".
                        listener.onEvent(EVENT_REQUEST_FAILED, responseId, "(" + new Integer(status) + ')');
                    }
                    listener = null;
                }
                status = -1;
                data = null;
                return;
            }
            // States 5 and 6 rebuild the stack so it holds only the game screen before asking it
            // to show a menu, and each happens once because loadState goes back to 2.
            if(loadState == 5)
            {
                ensureGameScreen();
                gameScreen.showMainMenu();
                loadState = 2;
                return;
            }
            if(loadState == 6)
            {
                ensureGameScreen();
                gameScreen.showStoryMenu();
                loadState = 2;
                return;
            }
        }
    }

    /**
     * The existing game screen is reused, but clearStack() pops it with detach and pushScreen calls
     * redraw again. It always ends up re-attached as the only screen on the stack.
     */
    public final GameScreen ensureGameScreen()
    {
        if(gameScreen == null)
        {
            gameScreen = new GameScreen(this);
        }
        clearStack();
        pushScreen(gameScreen);
        return gameScreen;
    }

    public final void render(Graphics g)
    {
        // State 0 draws a single loading frame and then hands over to the startup steps in state
        // 1.
        if(loadState == 0)
        {
            drawLoading(g, "Loading");
            loadState = 1;
            return;
        }
        if(loadState == 1)
        {
            drawLoading(g, "Loading");
            return;
        }
        // Screens are painted bottom to top, so the top screen covers the ones below it, and null
        // entries are skipped.
        int i = screenStack.size();
        SoftKeyScreen screen;
        for(int j = 0; j < i; j++)
        {
            if((screen = (SoftKeyScreen)screenStack.elementAt(j)) != null)
            {
                screen.paint(g);
            }
        }

    }

    private void drawLoading(Graphics g, String base)
    {
        g.setColor(0);
        // Clears a fixed 240 by 320 area to black before drawing the text in yellow.
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffff00);
        setFont(0);
        StringBuffer sb = new StringBuffer(base);
        // one dot per loading step already taken
        for (int i = 0; i <= splashState; i++) {
          sb.append('.');
        }
        drawText(g, sb, 1, 319, 48);
    }

    private void startSplash()
    {
        renderer = new ParticleEffect(this, 1500);
    }

    /**
     * A second call does nothing, because renderer is already null after the first.
     */
    private void stopSplash()
    {
        if(renderer != null)
        {
            renderer.detach();
            renderer = null;
        }
    }

    /**
     * A body that does not decode to a Hashtable returns at once, with no callback and the
     * listener unchanged. A missing or unknown command still leads to a delivery, with a null
     * reply.
     */
    public final void handleRequest(EventHandler caller, byte requestBody[])
    {

        Object decoded;
        Hashtable request;
        if((decoded = GseCodec.decode(requestBody)) instanceof Hashtable)
        {
            request = (Hashtable)decoded;
            String cmd;
            byte[] reply = null;

            if((cmd = (String)request.get("command")) != null)
            {
                if(cmd.equals("listContent"))
                {
                      // listContent is answered locally from a built-in catalogue
                      Hashtable wrapper = new Hashtable();
                      Hashtable response = new Hashtable();
                      // Starts from the current local time; only the fields set below are changed
                      // later.
                      Calendar calendar = Calendar.getInstance();
                      Hashtable episode = new Hashtable();
                      episode.put("title", "Haywire");
                      episode.put("airDate", new Date(1207094400000l));
                      Vector scenes = new Vector();
                          // Four scene tables with the same keys and sceneNumber 0 to 3.
                          // dialogueUrl and sceneUrl are strings of decimal digits, which is the
                          // form activatePack accepts.
                          Hashtable scene = new Hashtable();

                                      scene.put("numHints", new Integer(1));
                                      scene.put("sceneNumber", new Integer(0));
                                      scene.put("id", new Integer(44));
                                      scene.put("dialogueUrl", "20480");
                                      scene.put("sceneUrl", "24576");
                                      scene.put("title", "Tutorial");
                                      scene.put("timeLimitSecs", new Integer(300));

                          scenes.addElement(scene);
                                      scene = new Hashtable();

                          scene.put("numHints", new Integer(1));
                          scene.put("sceneNumber", new Integer(1));
                          scene.put("id", new Integer(43));
                          scene.put("dialogueUrl", "21504");
                          scene.put("sceneUrl", "25600");
                          scene.put("title", "Scene 01");
                          scene.put("timeLimitSecs", new Integer(300));
                          scenes.addElement(scene);
                          scene = new Hashtable();

                          scene.put("numHints", new Integer(1));
                          scene.put("sceneNumber", new Integer(2));
                          scene.put("id", new Integer(40));
                          scene.put("dialogueUrl", "22528");
                          scene.put("sceneUrl", "26624");
                          scene.put("title", "Scene 02");
                          scene.put("timeLimitSecs", new Integer(300));
                          scenes.addElement(scene);
                          scene = new Hashtable();

                          scene.put("numHints", new Integer(1));
                          scene.put("sceneNumber", new Integer(3));
                          scene.put("id", new Integer(41));
                          scene.put("dialogueUrl", "23552");
                          scene.put("sceneUrl", "27648");
                          scene.put("title", "Scene 03");
                          scene.put("timeLimitSecs", new Integer(300));
                          scenes.addElement(scene);
                      episode.put("scenes", scenes);
                      episode.put("checkBackTime", new Long(360000000000l));
                      episode.put("isActive", new Boolean(true));
                      episode.put("id", new Integer(6));
                      response.put("ep", episode);
                      // Zeroing the time of day once puts every date below at local midnight,
                      // because the later calls change only the year, the zero-based month and the
                      // day of month.
                      calendar.set(Calendar.HOUR_OF_DAY, 0);
                      calendar.set(Calendar.MINUTE, 0);
                      calendar.set(Calendar.SECOND, 0);
                      calendar.set(Calendar.MILLISECOND, 0);
                      // Each entry carries airDate, id, title and epNum. epNum rises by one in
                      // list order, but id does not follow that order.
                      Vector eps = new Vector();
                          Hashtable ep = new Hashtable();

                          // Year, month and day are all set again before each getTime, so each
                          // entry's date does not depend on the previous one.
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 3);
                          calendar.set(Calendar.DAY_OF_MONTH, 1);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(6));
                          ep.put("title", "Haywire");
                          ep.put("epNum", new Integer(1));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 3);
                          calendar.set(Calendar.DAY_OF_MONTH, 7);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(7));
                          ep.put("title", "Missing Beginnings");
                          ep.put("epNum", new Integer(2));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 3);
                          calendar.set(Calendar.DAY_OF_MONTH, 11);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(8));
                          ep.put("title", "Vegetable Matter");
                          ep.put("epNum", new Integer(3));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 3);
                          calendar.set(Calendar.DAY_OF_MONTH, 18);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(9));
                          ep.put("title", "Gone Miss\'n");
                          ep.put("epNum", new Integer(4));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 3);
                          calendar.set(Calendar.DAY_OF_MONTH, 25);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(14));
                          ep.put("title", "Ahoy!");
                          ep.put("epNum", new Integer(5));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 4);
                          calendar.set(Calendar.DAY_OF_MONTH, 2);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(15));
                          ep.put("title", "WisenHouse");
                          ep.put("epNum", new Integer(6));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 4);
                          calendar.set(Calendar.DAY_OF_MONTH, 9);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(17));
                          ep.put("title", "Ravenhearst");
                          ep.put("epNum", new Integer(7));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 4);
                          calendar.set(Calendar.DAY_OF_MONTH, 16);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(16));
                          ep.put("title", "Voodoo");
                          ep.put("epNum", new Integer(8));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 4);
                          calendar.set(Calendar.DAY_OF_MONTH, 23);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(19));
                          ep.put("title", "Fish Tales");
                          ep.put("epNum", new Integer(9));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 4);
                          calendar.set(Calendar.DAY_OF_MONTH, 30);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(20));
                          ep.put("title", "Funny Fungi");
                          ep.put("epNum", new Integer(10));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 5);
                          calendar.set(Calendar.DAY_OF_MONTH, 6);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(22));
                          ep.put("title", "Faire Game");
                          ep.put("epNum", new Integer(11));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 5);
                          calendar.set(Calendar.DAY_OF_MONTH, 13);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(21));
                          ep.put("title", "Office Politics");
                          ep.put("epNum", new Integer(12));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 5);
                          calendar.set(Calendar.DAY_OF_MONTH, 20);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(26));
                          ep.put("title", "Wet Facilities");
                          ep.put("epNum", new Integer(13));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 5);
                          calendar.set(Calendar.DAY_OF_MONTH, 27);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(28));
                          ep.put("title", "The Root of the Problem");
                          ep.put("epNum", new Integer(14));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 6);
                          calendar.set(Calendar.DAY_OF_MONTH, 4);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(27));
                          ep.put("title", "Toys");
                          ep.put("epNum", new Integer(15));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 6);
                          calendar.set(Calendar.DAY_OF_MONTH, 11);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(25));
                          ep.put("title", "Brazil");
                          ep.put("epNum", new Integer(16));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 6);
                          calendar.set(Calendar.DAY_OF_MONTH, 18);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(29));
                          ep.put("title", "The Hungry Mine");
                          ep.put("epNum", new Integer(17));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 6);
                          calendar.set(Calendar.DAY_OF_MONTH, 25);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(30));
                          ep.put("title", "Fishing Man");
                          ep.put("epNum", new Integer(18));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 7);
                          calendar.set(Calendar.DAY_OF_MONTH, 1);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(31));
                          ep.put("title", "Crows Rest");
                          ep.put("epNum", new Integer(19));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 7);
                          calendar.set(Calendar.DAY_OF_MONTH, 8);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(32));
                          ep.put("title", "The Flight of the Valery");
                          ep.put("epNum", new Integer(20));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 7);
                          calendar.set(Calendar.DAY_OF_MONTH, 15);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(33));
                          ep.put("title", "Taking A Holiday");
                          ep.put("epNum", new Integer(21));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 7);
                          calendar.set(Calendar.DAY_OF_MONTH, 22);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(34));
                          ep.put("title", "Contact");
                          ep.put("epNum", new Integer(22));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 7);
                          calendar.set(Calendar.DAY_OF_MONTH, 29);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(35));
                          ep.put("title", "Gestalt");
                          ep.put("epNum", new Integer(23));
                          eps.addElement(ep);
                          ep = new Hashtable();
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 8);
                          calendar.set(Calendar.DAY_OF_MONTH, 5);
                          ep.put("airDate", calendar.getTime());
                          ep.put("id", new Integer(36));
                          ep.put("title", "The Ending");
                          ep.put("epNum", new Integer(24));
                          eps.addElement(ep);
                      response.put("eps", eps);
                      // A single news item, dated with the same midnight-based calendar.
                      Vector news = new Vector();
                          Hashtable item = new Hashtable();
                          item.put("body", "Welcome to Mystery Case Files: Agent X!  Watch this spot for news and information about the game.");
                          item.put("isActive", new Boolean(true));
                          calendar.set(Calendar.YEAR, 2008);
                          calendar.set(Calendar.MONTH, 4);
                          calendar.set(Calendar.DAY_OF_MONTH, 16);
                          item.put("releaseDate", calendar.getTime());
                          item.put("title", "Welcome!");
                          item.put("id", new Integer(5));
                          news.addElement(item);
                      response.put("news", news);

                        // The catalogue is nested under the "response" key of the outer table, and
                        // this outer table is what gets encoded.
                        wrapper.put("response", response);

                        try {

                          ByteArrayOutputStream out = new ByteArrayOutputStream();
                          GseCodec.encode(wrapper, new DataOutputStream(out));
                          reply = out.toByteArray();
                        }
                        catch (Exception ex) {
                          // An encoding failure leaves reply null, but the caller still gets a
                          // delivery thread with that null reply.
                          reply = null;
                        }

                }
                else
                {
                    System.err.println("networkUpload - unknown command \"" + cmd + "\"");
                }
            }
            // requestMode 0 routes a later onFetchComplete to loadState 3, the plain-response
            // path. The reply is handed over on a separate thread, so this method returns before
            // any result exists.
            requestMode = 0;
            listener = caller;
            (new Thread(new ResponseDelivery(this, reply))).start();
        }
    }

    /**
     * Returns false and leaves the listener untouched when url is null. Otherwise the result comes
     * back later through onFetchComplete, and the listener hears of it on a following update.
     */
    public final boolean requestLoad(EventHandler handler)
    {
        boolean started = false;
        if(url != null)
        {
            listener = handler;
            if(plainPack)
            {
                requestPack(url, filename);
            } else
            {
                requestSignedPack(url, filename, hmackey);
            }
            started = true;
        }
        return started;
    }

    /**
     * With the listener gone, a result that still reaches loadState 3 or 4 clears its state
     * without calling anyone.
     */
    public final void clearListener()
    {
        cancelRequest();
        listener = null;
    }

    /**
     * Only stores the result and picks a loadState; the callback happens on the next unpaused
     * update. A requestMode other than 0 or 1 stores the data but changes no state.
     */
    public final void onFetchComplete(int resultStatus, byte resultData[])
    {
        status = resultStatus;
        data = resultData;
        if(requestMode == 0)
        {
            loadState = 3;
            return;
        }
        if(requestMode == 1)
        {
            loadState = 4;
            return;
        }
    }

    /**
     * downloadUrl must parse as a decimal int that names a resource; for example "12a" prints an
     * error and returns with no callback at all. The pack loads on the calling thread, and only
     * the callback runs on a new thread.
     */
    public final void activatePack(EventHandler handler, String downloadUrl, int requestId)
    {
        int id = 0;
        // Stays empty when loadPack returns false without throwing, so the failure message is then
        // just "Activate pack - ".
        String error = "";
        try
        {
            id = Integer.parseInt(downloadUrl);
        }
        catch(NumberFormatException exception)
        {
            System.err.println("Invalid url \"" + downloadUrl + "\"");
            return;
        }
        boolean loaded = false;
        try
        {
            loaded = loadPack(openResource(id));
        }
        catch(Exception exception)
        {
            error = exception.toString();
        }
        Thread thread;
        if(loaded)
        {
            thread = new Thread(new CallbackRunner(handler, EVENT_PACK_LOADED, requestId, null));
        } else
        {
            thread = new Thread(new CallbackRunner(handler, EVENT_PACK_FAILED, requestId, "Activate pack - " + error));
        }
        thread.start();
    }

    /**
     * Index must be 0 to 7, or the array access throws. A missing table is created empty and kept,
     * so later callers share the same instance.
     */
    public static Hashtable loadSlot(int index)
    {
        if(settingsTables[index] == null)
        {
            settingsTables[index] = new Hashtable();
        }
        return settingsTables[index];
    }

    public static boolean isUnlocked()
    {
        return true;
    }

    /**
     * Needs soundPlayer to exist; it is null before event 0 and after event 3, and calling it then
     * throws a NullPointerException.
     */
    private boolean shouldPlaySound()
    {
        return soundPlayer.shouldPlay();
    }

    /**
     * Rejects a negative value, a setting outside 0 to 5, or a value at or above the option count.
     * Settings 0, 1, 4 and 5 have 2 options and setting 2 has 3, so setting 2 with value 2 is kept
     * while value 3 is ignored.
     */
    public final void setSetting(int setting, int value)
    {
       if(value >= 0)
       {
       }else
       {
           return;
       }
        if(setting >= 0)
        {
        }else
        {
            return;
        }
        if(setting < 6)
        {
        }else
        {
            return;
        }
        int count = 0;
        switch(setting)
        {
        case 0:
        case 1:
        case 4:
            count = ON_OFF_LABELS.length;
            break;

        case 2:
            count = SPEED_LABELS.length;
            break;

        case 3:
            count = AUTO_NORMAL_LABELS.length;
            break;

        case 5:
            count = 2;
            break;
        }
        if(value < count)
        {
        }else
        {
            return;
        }
        switch(setting)
        {
        case 0:
            if(shouldPlaySound() != (value == 0))
            {
                return;
            }
            break;

          case 1:
            // Vibration is on when value is 0. The device state and the stored "vibrate" value
            // change only when the requested state differs from the current one.
            boolean flag = isVibrationEnabled() != (value == 0);
            if (flag)
            {
              setVibrationEnabled(value == 0);
              Hashtable settings = loadSlot(1);
              String key = "vibrate";
              Integer val = (Integer) settings.get(key);
              if ( (val != null) && (val.intValue() == value))
                break;
              settings.put(key, new Integer(value));
              break;
            }
            break;

        case 2:
        case 3:
        case 4:
        case 5:
            // Setting 2 maps to "cspeed", 3 to "autopop", 4 to "listmove" and 5 to "first". Values
            // are only changed in memory; flushPreferences writes them to the record store.
            String key = null;
            if(setting == 4)
            {
                key = "listmove";
            } else
            if(setting == 2)
            {
                key = "cspeed";
            } else
            if(setting == 5)
            {
                key = "first";
            } else
            {
                key = "autopop";
            }
            Hashtable settings;
            Integer val;
            if((val = (Integer)(settings = loadSlot(1)).get(key)) != null)
            {
                if(val.intValue() == value)
                {
                    break;
                }
                settings.put(key, new Integer(value));
            }else
            {
                settings.put(key, new Integer(value));
            }
            break;
        }
    }

    /**
     * Returns -1 for a setting outside 0 to 5 and always 0 for setting 0. The others read slot 1,
     * with a missing key reading as 0; setting 1 uses the "vibrate" key.
     */
    public static int getSetting(int setting)
    {
        if(setting >= 0)
        {
        } else
        {
            return -1;
        }
        if(setting < 6)
        {
        } else
        {
            return -1;
        }
        int ret = -1;
        switch(setting)
        {
        case 0:
            ret = 0;
            break;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            String key = null;
            if(setting == 4)
            {
                key = "listmove";
            } else
            if(setting == 2)
            {
                key = "cspeed";
            } else
            if(setting == 5)
            {
                key = "first";
            } else
            if(setting == 1)
            {
                key = "vibrate";
            } else
            {
                key = "autopop";
            }
            Integer val;
            ret = (val = (Integer)loadSlot(1).get(key)) != null ? val.intValue() : 0;

            break;
        }
        return ret;
    }

    /**
     * Defaults are written only into an empty table; a table with any entry is left as it is.
     * "first" is never seeded, so it reads 0 until setSetting stores it.
     */
    public static boolean ensureDefaults()
    {
        Hashtable hashtable;
        if((hashtable = loadSlot(1)).size() <= 0)
        {
            hashtable.put("vibrate", new Integer(0));
            hashtable.put("listmove", new Integer(0));
            hashtable.put("cspeed", new Integer(0));
            hashtable.put("autopop", new Integer(0));
        }
        // The result is isUnlocked, which is always true.
        return isUnlocked();
    }

    /**
     * Reads the saved tables from the record store, record i + 1 holding table i, then seeds the
     * defaults. A table saved empty reads back as null and starts anew.
     */
    public static void loadRecords()
    {
        // Replacing the array discards any tables created since class load, so this runs before
        // settings are used.
        settingsTables = new Hashtable[8];
        try
        {
            RecordStore store = RecordStore.openRecordStore("tables", true);
            // Bounded by both the slot count and the number of records, so records beyond the
            // eighth are ignored.
            for(int i = 0; i < settingsTables.length && i < store.getNumRecords(); i++)
            {
                Object table = GseCodec.decode(store.getRecord(i + 1));
                settingsTables[i] = table instanceof Hashtable ? (Hashtable)table : null;
            }
            store.closeRecordStore();
        }
        catch(Exception exception)
        {
            // On failure, tables read before the error are kept, the rest stay null, and defaults
            // are still seeded below.
            System.err.println("Load records - " + exception);
        }
        ensureDefaults();
    }

    /**
     * Writes tables first to last; records before first are only added while missing, so that
     * record numbers stay in step with the tables.
     */
    private static boolean writeTables(int first, int last)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("tables", true);
            // For example, writeTables(1, 1) on an empty store adds table 0 as record 1 and table
            // 1 as record 2; once both records exist, only record 2 is rewritten. loadSlot creates
            // any missing table along the way, so empty tables get written too.
            for(int i = 0; i <= last; i++)
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                GseCodec.encode(loadSlot(i), new DataOutputStream(out));
                byte[] bytes = out.toByteArray();
                if(i >= store.getNumRecords())
                {
                    store.addRecord(bytes, 0, bytes.length);
                } else
                if(i >= first)
                {
                    store.setRecord(i + 1, bytes, 0, bytes.length);
                }
            }
            store.closeRecordStore();
            return true;
        }
        catch(Exception exception)
        {
            // Any failure returns false, and records written before the error stay in the store.
            return false;
        }
    }

    public static boolean flushPreferences()
    {
        // Writes only the preference table in slot 1, apart from adding any earlier record that is
        // missing.
        return writeTables(1, 1);
    }

    public static boolean flushRecords()
    {
        // Writes all eight tables, adding records as needed.
        return writeTables(0, settingsTables.length - 1);
    }

    static 
    {
        EVENT_REQUEST_FAILED = new Object();
        EVENT_PACK_FAILED = new Object();
        // Allocated here as well, so loadSlot works even before loadRecords has run.
        settingsTables = new Hashtable[8];
    }
}
