package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    static int state(GameScreen game) throws Exception
    {
        return ((Integer)GameHarness.field(game, "state")).intValue();
    }

    @Test
    public void startShowsLogoThenTitleAndAKeyOpensTheMainMenu() throws Exception
    {
        final GameEngine engine = GameHarness.start();
        GameHarness.waitFor(new GameHarness.Check() { public boolean ok() throws Exception {
            return engine.gameScreen != null && state(engine.gameScreen) == 1; } }, 10000);
        GameHarness.waitFor(new GameHarness.Check() { public boolean ok() throws Exception {
            return state(engine.gameScreen) == 9; } }, 10000);
        GameHarness.frames(5);
        GameHarness.tap('5');
        GameHarness.waitFor(new GameHarness.Check() { public boolean ok() throws Exception {
            return GameHarness.field(engine.gameScreen, "activeScreen") instanceof ListScreen; } }, 5000);
        ListScreen menu = (ListScreen)GameHarness.field(engine.gameScreen, "activeScreen");
        assertEquals("Play", menu.items[0].label);
        assertEquals("Options", menu.items[1].label);
        assertEquals("Help", menu.items[2].label);
        assertEquals("Quit", menu.getPanel((short)0).label);
        assertEquals("? ", menu.getPanel((short)1).label);
    }
}
