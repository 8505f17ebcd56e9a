/*
 * Launches the MIDlet, pauses it while the splash shows and no engine exists yet, then waits for
 * the engine.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import bfg.mcf.McfMIDlet;

public class StartTest
{
    @Test
    public void startShowsLogoThenTitleAndAKeyOpensTheMainMenu() throws Exception
    {
        GameHarness.launch();
        // the platform may pause the MIDlet while the splash shows, before there is an engine
        assertFalse(GameHarness.display().getCurrent() instanceof GameEngine);
        ((McfMIDlet)MIDletBridge.getCurrentMIDlet()).pauseApp();
        final GameEngine engine = GameHarness.start();
        GameHarness.waitFor(new GameHarness.Check() { public boolean ok() throws Exception {
            // The game screen must reach state 1 first; toMainMenu then waits for state 9 before a
            // key opens the menu.
            return engine.gameScreen != null && GameHarness.state(engine.gameScreen) == 1; } }, 10000);
        ListScreen menu = GameHarness.toMainMenu(engine);
        assertEquals("Play", menu.items[0].label);
        assertEquals("Options", menu.items[1].label);
        assertEquals("Help", menu.items[2].label);
        // Panels 0 and 1 hold the menu's two soft-key labels, Quit and a question mark.
        assertEquals("Quit", menu.getPanel((short)0).label);
        assertEquals("? ", menu.getPanel((short)1).label);
    }
}
