/*
 * Shows that only flushed preferences survive a fresh engine: settings 4 and 1 are flushed,
 * setting 2 is changed after the flush, and a new engine reads back 1 and 0.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SavedTablesTest
{
    @Test
    public void preferenceFlushedIsReadBackWhenTheEngineStartsAgain() throws Exception
    {
        GameEngine engine = GameHarness.start();
        assertEquals(0, GameEngine.getSetting(4));
        engine.setSetting(4, 1);
        engine.setSetting(1, 1);
        assertTrue(GameEngine.flushPreferences());
        // changed after the flush: not saved
        engine.setSetting(2, 2);
        GameEngine again = new GameEngine(engine.midlet);
        assertEquals(1, GameEngine.getSetting(4));
        assertEquals(0, GameEngine.getSetting(2));
        assertFalse(again.isVibrationEnabled());
    }
}
