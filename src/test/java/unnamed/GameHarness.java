package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per JVM under the emulator's headless launcher, lets the splash run,
 * and drives the current canvas with MIDP key codes.
 */
final class GameHarness
{
    static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8, UP = -1, DOWN = -2,
        LEFT = -3, RIGHT = -4;
    private static boolean started;

    /** Starts the MIDlet once per JVM; returns while its splash may still show. */
    static synchronized void launch() throws Exception
    {
        if(!started)
        {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "bfg.mcf.McfMIDlet"});
            started = true;
        }
    }

    static GameEngine start() throws Exception
    {
        launch();
        // the engine's start (event 0, then the splash steps that make and start the game screen) has run
        waitFor(new Check() { public boolean ok() { return display().getCurrent() instanceof GameEngine
            && engine().gameScreen != null && engine().loadState != 1; } }, 30000);
        return engine();
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static GameEngine engine()
    {
        Displayable current = display().getCurrent();
        return (GameEngine)current;
    }

    interface Check
    {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while(!check.ok())
        {
            if(System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out on " + describe());
            }
            Thread.sleep(20);
        }
    }

    static String describe()
    {
        Object current = display().getCurrent();
        if(!(current instanceof GameEngine))
        {
            return String.valueOf(current);
        }
        GameEngine engine = (GameEngine)current;
        try
        {
            return "top " + engine.currentScreen() + ", state " + state(engine.gameScreen)
                + ", active " + active(engine.gameScreen);
        }
        catch(Exception e)
        {
            return e.toString();
        }
    }

    /** Lets a few frames of the game's loop run. */
    static void frames(int count) throws InterruptedException
    {
        Thread.sleep(45L * count);
    }

    /** A quick tap: press and release between two frames. */
    static void tap(int keyCode) throws InterruptedException
    {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        frames(3);
    }

    static int state(GameScreen game) throws Exception
    {
        return ((Integer)field(game, "state")).intValue();
    }

    static Object active(GameScreen game) throws Exception
    {
        return field(game, "activeScreen");
    }

    /** From the title picture, a key opens the main menu; returns it once its items are laid out. */
    static ListScreen toMainMenu(final GameEngine engine) throws Exception
    {
        waitFor(new Check() { public boolean ok() throws Exception {
            return engine.gameScreen != null && state(engine.gameScreen) == 9; } }, 20000);
        frames(2);
        tap('5');
        waitFor(new Check() { public boolean ok() throws Exception {
            return active(engine.gameScreen) instanceof ListScreen
                && !((ListScreen)active(engine.gameScreen)).expanded; } }, 5000);
        return (ListScreen)active(engine.gameScreen);
    }

    /** Taps the keys one by one, then waits until the check holds. */
    static void tapUntil(Check check, int... keys) throws Exception
    {
        for(int i = 0; i < keys.length; i++)
        {
            tap(keys[i]);
        }
        waitFor(check, 5000);
    }

    /** Moves down the active list to the item with this label and picks it. */
    static void pick(GameEngine engine, String label) throws Exception
    {
        pick((ListScreen)active(engine.gameScreen), label);
    }

    /** Moves down the list to the item with this label and picks it. */
    static void pick(ListScreen list, String label) throws Exception
    {
        for(int i = 0; i < list.items.length && !label.equals(list.items[list.selectedIndex].label); i++)
        {
            tap(DOWN);
        }
        if(!label.equals(list.items[list.selectedIndex].label))
        {
            throw new AssertionError("no " + label);
        }
        tap(FIRE);
    }

    static Check isActive(final GameEngine engine, final String menu)
    {
        return new Check() { public boolean ok() throws Exception {
            return engine.currentScreen() == engine.gameScreen && active(engine.gameScreen) != null
                && active(engine.gameScreen) == field(engine.gameScreen, menu)
                && !((ListScreen)active(engine.gameScreen)).expanded; } };
    }

    static Check isActive(final GameEngine engine, final Class type)
    {
        return new Check() { public boolean ok() throws Exception {
            return type.isInstance(active(engine.gameScreen)); } };
    }

    static Check showsText(final GameEngine engine, final String start)
    {
        return new Check() { public boolean ok() throws Exception {
            Object top = engine.currentScreen() instanceof TextPanel ? engine.currentScreen()
                : active(engine.gameScreen);
            return top instanceof TextPanel && ((String)field(top, "text")).startsWith(start); } };
    }

    static void setField(Object owner, String name, Object value) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static Object field(Object owner, String name) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
