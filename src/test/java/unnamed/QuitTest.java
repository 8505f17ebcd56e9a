/*
 * Starts the game, opens the main menu, taps the right soft key to get the quit question, and
 * confirms with LEFT then FIRE.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class QuitTest
{
    @Test
    public void quitAsksAndYesEndsTheMidlet() throws Exception
    {
        final GameEngine engine = start();
        toMainMenu(engine);
        tap(SOFT_RIGHT);
        assertTrue(engine.currentScreen() instanceof ConfirmDialog);
        tap(LEFT);
        tap(FIRE);
        waitFor(new Check() { public boolean ok() {
            // After the MIDlet ends, the display access may be gone entirely, which also counts as
            // done.
            return display() == null || !(display().getCurrent() instanceof GameEngine); } }, 5000);
        assertNull(engine.gameScreen);
        assertNull(engine.currentScreen());
    }
}
