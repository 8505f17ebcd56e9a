package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class KeyModelTest
{
    @Test
    public void tapsCountOnceHeldKeysActOnReleaseAndCodesMap() throws Exception
    {
        final GameEngine engine = GameHarness.start();
        ListScreen menu = GameHarness.toMainMenu(engine);
        assertEquals(0, menu.selectedIndex);
        // pressed and released between two frames: still one step
        GameHarness.tap(GameHarness.DOWN);
        assertEquals(1, menu.selectedIndex);
        // digit 2 is up (code 18)
        GameHarness.tap('2');
        assertEquals(0, menu.selectedIndex);
        GameHarness.tap('8');
        GameHarness.tap('8');
        assertEquals(2, menu.selectedIndex);
        // fire held: the item stays pressed; its release opens Help
        GameHarness.display().keyPressed(GameHarness.FIRE);
        GameHarness.frames(5);
        assertTrue(menu.editing);
        assertSame(menu, GameHarness.active(engine.gameScreen));
        GameHarness.display().keyReleased(GameHarness.FIRE);
        GameHarness.frames(3);
        assertFalse(menu.editing);
        assertNotSame(menu, GameHarness.active(engine.gameScreen));
        // clear (code 4) is back: it leaves Help for the main menu
        GameHarness.tap(GameHarness.CLEAR);
        GameHarness.waitFor(new GameHarness.Check() { public boolean ok() throws Exception {
            return GameHarness.field(engine.gameScreen, "mainMenu") == GameHarness.active(engine.gameScreen); } }, 3000);
        // the right soft key (code 29) is Quit: it asks first
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        assertTrue(engine.currentScreen() instanceof ConfirmDialog);
    }
}
