/*
 * Drives the started game's main, options, story, news and help screens with GameHarness key taps
 * and checks what shows through reflected fields. One engine, started by the first @Before, is
 * shared by all tests in a static field, so each test's effects carry into later ones. The name
 * order matters: the Play test runs first and sees the unread news, while later tests expect Play
 * to open the story menu directly. Most tests back out with the right soft key until the main menu
 * is active again.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each test starts and ends on the main menu of one started game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
    static GameEngine engine;

    @Before
    public void onMainMenu() throws Exception
    {
        if(engine == null)
        {
            engine = start();
            toMainMenu(engine);
        }
        // The check passes only if the game screen is on top, its active screen is the mainMenu
        // field and that list is not expanded.
        if(!isActive(engine, "mainMenu").ok())
        {
            // what the game's screens do to get back to the main menu
            engine.loadState = 5;
        }
        // Waits up to five seconds in either case, so a test that leaves a dialog open fails here
        // rather than later.
        waitFor(isActive(engine, "mainMenu"), 5000);
    }

    ListScreen main() throws Exception
    {
        return (ListScreen)field(engine.gameScreen, "mainMenu");
    }

    /**
     * Throws ClassCastException when the active screen is not a list, so call it only where a list
     * is expected.
     */
    ListScreen active() throws Exception
    {
        return (ListScreen)GameHarness.active(engine.gameScreen);
    }

    @Test
    public void aHintOnTheSoftKeyOrAfterIdleAndAnyKeyClosesIt() throws Exception
    {
        tap(SOFT_LEFT);
        assertNotNull(field(engine.gameScreen, "messageScreen"));
        tap('0');
        assertNull(field(engine.gameScreen, "messageScreen"));
        // After nine idle seconds the hint opens again without any key press.
        Thread.sleep(9000);
        assertNotNull(field(engine.gameScreen, "messageScreen"));
        tap('#');
        assertNull(field(engine.gameScreen, "messageScreen"));
    }

    @Test
    public void backAsksToExitAndNoReturns() throws Exception
    {
        tap(CLEAR);
        ConfirmDialog dialog = (ConfirmDialog)engine.currentScreen();
        assertEquals("Exit the game?", field(dialog, "text"));
        // FIRE without moving the selection answers the dialog so that the game stays on the main
        // menu.
        tapUntil(isActive(engine, "mainMenu"), FIRE);
    }

    @Test
    public void aPlayShowsTheUnreadNewsOnceThenTheStoryMenu() throws Exception
    {
        tapUntil(showsText(engine, "Welcome to"), FIRE);
        // The left soft key closes the news page and lands on the story menu; the news now counts
        // as read, so the second Play goes straight to the story menu.
        tapUntil(isActive(engine, "storyMenu"), SOFT_LEFT);
        assertEquals("Daily Puzzle", active().items[1].label);
        tapUntil(isActive(engine, "mainMenu"), SOFT_RIGHT);
        tapUntil(isActive(engine, "storyMenu"), FIRE);
        tapUntil(isActive(engine, "mainMenu"), SOFT_RIGHT);
    }

    @Test
    public void guideListsTheEpisodesAndOnlyTheFirstPlays() throws Exception
    {
        tapUntil(isActive(engine, "storyMenu"), FIRE);
        tap(FIRE);
        waitFor(new Check() { public boolean ok() throws Exception {
            // The episode guide counts as open only once the active list holds 24 items.
            return GameHarness.active(engine.gameScreen) instanceof ListScreen
                && ((ListScreen)GameHarness.active(engine.gameScreen)).items.length == 24; } }, 5000);
        ListScreen guide = active();
        assertEquals("Ep 1 - Haywire", guide.items[0].label);
        assertEquals("Ep 24 - The Ending", guide.items[23].label);
        // the scroll arrow sits inside the soft-key bar
        int arrowY = ((Integer)field(guide, "downArrowY")).intValue();
        // The arrow must fit in the bottom line of the 320-pixel screen. For a line height of 20,
        // arrowY must be at least 300 and arrowY plus the icon height at most 320.
        assertTrue(arrowY >= 320 - guide.lineHeight && arrowY + guide.scrollDownIcon.height <= 320);
        // DOWN picks the second episode, whose FIRE shows the refusal text.
        tapUntil(showsText(engine, "Sorry, only the first episode"), DOWN, FIRE);
        tap(FIRE);
        tapUntil(isActive(engine, "storyMenu"), SOFT_RIGHT);
        tapUntil(isActive(engine, "mainMenu"), SOFT_RIGHT);
    }

    @Test
    public void multiTapWrapsToTheDigitAndADeleteClosesTheLetter() throws Exception
    {
        tapUntil(isActive(engine, "optionsMenu"), DOWN, FIRE);
        TextInputBox box = editName();
        String name = box.text;
        // Four taps of key 2 cycle past its letters to the digit itself.
        typeAndWait("2222");
        assertEquals(name + "2", box.text);
        tap('2');
        tap('3');
        tap(CLEAR);
        // CLEAR removed the pending d and ended its cycle, so this 3 starts a new d instead of
        // advancing to e.
        tap('3');
        assertEquals(name + "2ad", box.text);
        tapUntil(isActive(engine, "optionsMenu"), SOFT_RIGHT);
        tapUntil(isActive(engine, "mainMenu"), SOFT_RIGHT);
    }

    @Test
    public void newsListsTheItemAndOpensItsPage() throws Exception
    {
        tapUntil(isActive(engine, "storyMenu"), FIRE);
        // UP from the first story item wraps to the last, which opens the news list.
        tap(UP);
        tap(FIRE);
        waitFor(new Check() { public boolean ok() throws Exception {
            return GameHarness.active(engine.gameScreen) instanceof ListScreen
                && "Welcome!".equals(((ListScreen)GameHarness.active(engine.gameScreen)).items[0].label); } }, 5000);
        final ListScreen news = active();
        tapUntil(showsText(engine, "Welcome to"), FIRE);
        tapUntil(new Check() { public boolean ok() throws Exception {
            return GameHarness.active(engine.gameScreen) instanceof ListScreen; } }, SOFT_RIGHT);
        tapUntil(isActive(engine, "storyMenu"), SOFT_RIGHT);
        tapUntil(isActive(engine, "mainMenu"), SOFT_RIGHT);
    }

    @Test
    public void optionsCycleAndAreKeptAcrossARestart() throws Exception
    {
        tapUntil(isActive(engine, "optionsMenu"), DOWN, FIRE);
        int before = GameEngine.getSetting(4);
        pick(engine, "List Move");
        // Setting 4 flips between 0 and 1: for example, 0 before gives 1 after.
        assertEquals(1 - before, GameEngine.getSetting(4));
        // A new engine on the same MIDlet reads the stored settings again, so the value must
        // already have been saved by the pick.
        new GameEngine(engine.midlet);
        assertEquals(1 - before, GameEngine.getSetting(4));
        tapUntil(isActive(engine, "mainMenu"), SOFT_RIGHT);
    }

    @Test
    public void editNameRefusesThreeLettersAndKeepsFive() throws Exception
    {
        tapUntil(isActive(engine, "optionsMenu"), DOWN, FIRE);
        TextInputBox box = editName();
        typeAndWait("222");
        // Three taps of 2 with no pause land on the third letter, c.
        assertEquals("c", box.text);
        typeAndWait("22");
        // The pause between the two calls closes b, so the next 2 starts a new letter a instead of
        // advancing to c.
        typeAndWait("2");
        assertEquals("cba", box.text);
        // Saving three letters is refused with a message; FIRE closes it and returns to the name
        // box.
        tapUntil(showsText(engine, "Names must be at least 4"), SOFT_LEFT);
        tapUntil(isActive(engine, TextInputBox.class), FIRE);
        // The box is fetched again and not reused from before the refusal.
        TextInputBox again = (TextInputBox)GameHarness.active(engine.gameScreen);
        typeAndWait("33");
        typeAndWait("9");
        assertEquals("cbaew", again.text);
        tapUntil(isActive(engine, "optionsMenu"), SOFT_LEFT);
        // The accepted name is stored under lbName in slot 2, and reopening the editor shows it.
        assertEquals("cbaew", GameEngine.loadSlot(2).get("lbName"));
        assertEquals("cbaew", editName().text);
        tapUntil(isActive(engine, "optionsMenu"), SOFT_RIGHT);
        tapUntil(isActive(engine, "mainMenu"), SOFT_RIGHT);
    }

    /** From the options menu, opens name entry. */
    static TextInputBox editName() throws Exception
    {
        pick(engine, "Edit Name");
        waitFor(isActive(engine, TextInputBox.class), 5000);
        return (TextInputBox)GameHarness.active(engine.gameScreen);
    }

    /** One letter by multi-tap, then the pause that closes it. */
    static void typeAndWait(String taps) throws Exception
    {
        for(int i = 0; i < taps.length(); i++)
        {
            tap(taps.charAt(i));
        }
        Thread.sleep(1200);
    }

    @Test
    public void resetAsksThenClearsTheProgressAlsoAfterARestart() throws Exception
    {
        // Seeds progress in slots 4 and 2 and flushes it, so the reset has stored data to clear.
        GameEngine.loadSlot(4).put("6", new Hashtable());
        GameEngine.loadSlot(2).put("curEpId", new Integer(6));
        assertTrue(GameEngine.flushRecords());
        tapUntil(isActive(engine, "optionsMenu"), DOWN, FIRE);
        pick(engine, "Reset Game");
        assertTrue(engine.currentScreen() instanceof ConfirmDialog);
        // LEFT moves the confirm dialog to the answer that goes ahead; FIRE then runs the reset,
        // which reports Done.
        tapUntil(showsText(engine, "Done."), LEFT, FIRE);
        // The new engine reloads from storage, proving the reset removed the saved entries and not
        // just the in-memory ones.
        new GameEngine(engine.midlet);
        assertNull(GameEngine.loadSlot(4).get("6"));
        assertNull(GameEngine.loadSlot(2).get("curEpId"));
        tap(FIRE);
        tapUntil(isActive(engine, "mainMenu"), SOFT_RIGHT);
    }

    @Test
    public void helpPagesShowTheirTextsAndBackReturns() throws Exception
    {
        // UP wraps from Play to Help, the last of the main menu's three items.
        tapUntil(isActive(engine, "helpMenu"), UP, FIRE);
        tapUntil(showsText(engine, "Find the hidden objects"), FIRE);
        tapUntil(isActive(engine, "helpMenu"), SOFT_RIGHT);
        tapUntil(new Check() { public boolean ok() throws Exception {
            // The about text must contain the version and build lines after some leading text,
            // since the index has to be above 0.
            return ((String)field(GameHarness.active(engine.gameScreen), "text")).indexOf("\nVersion: 1.0\nBuild: ") > 0; } },
            DOWN, FIRE);
        tapUntil(isActive(engine, "helpMenu"), SOFT_RIGHT);
        tapUntil(showsText(engine, "Game design"), UP, FIRE);
        tapUntil(isActive(engine, "helpMenu"), SOFT_RIGHT);
        tapUntil(isActive(engine, "mainMenu"), SOFT_RIGHT);
    }

    @Test
    public void pauseFreezesAndResumeGoesOn() throws Exception
    {
        engine.hideNotify();
        frames(3);
        assertTrue(engine.paused);
        // Read while paused; it must stay equal over five more frames and differ once showNotify
        // resumes the loop.
        Object idle = field(engine.gameScreen, "dialogTimer");
        frames(5);
        assertEquals(idle, field(engine.gameScreen, "dialogTimer"));
        engine.showNotify();
        frames(3);
        assertFalse(engine.paused);
        assertFalse(idle.equals(field(engine.gameScreen, "dialogTimer")));
    }

    @Test
    public void selectionWrapsAroundBothEnds() throws Exception
    {
        tap(UP);
        assertEquals(2, main().selectedIndex);
        tap(DOWN);
        assertEquals(0, main().selectedIndex);
    }
}
