/*
 * Plays the first episode end to end against one live engine: the methods run in name order a to
 * e, and each starts where the one before left the game. The first setup walks from the main menu
 * to the 24-episode list and into the opening dialogue; the tests then go through that dialogue,
 * its scramble and four puzzle scenes, and finally check the stored case record. Keys go in as
 * taps and held presses, while progress is read from private fields of the screens.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Plays episode 1 of one started game from its first dialogue to "Case Closed!", in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EpisodeTest
{
    /**
     * Static so it outlives each test instance; set by the first setup only, after which setup
     * returns at once.
     */
    static GameEngine engine;

    @Before
    public void intoTheEpisode() throws Exception
    {
        if(engine != null)
        {
            return;
        }
        engine = start();
        toMainMenu(engine);
        tapUntil(showsText(engine, "Welcome to"), FIRE);
        tapUntil(isActive(engine, "storyMenu"), SOFT_LEFT);
        tap(FIRE);
        // The episode list is ready once the active screen of gameScreen is a ListScreen with 24
        // items, as many as the catalogue's "eps".
        waitFor(new Check() { public boolean ok() throws Exception {
            return GameHarness.active(engine.gameScreen) instanceof ListScreen
                && ((ListScreen)GameHarness.active(engine.gameScreen)).items.length == 24; } }, 5000);
        tapUntil(topIs(DialogueScreen.class), FIRE);
    }

    static Check topIs(final Class type)
    {
        return new Check() { public boolean ok() { return type.isInstance(engine.currentScreen()); } };
    }

    static int number(Object owner, String name) throws Exception
    {
        return ((Integer)field(owner, name)).intValue();
    }

    static boolean flag(Object owner, String name) throws Exception
    {
        return ((Boolean)field(owner, name)).booleanValue();
    }

    static Check flagSet(final Object owner, final String name)
    {
        return new Check() { public boolean ok() throws Exception { return flag(owner, name); } };
    }

    @Test
    public void aDialogueTypesPagesAndAsksBeforeAbandoning() throws Exception
    {
        final DialogueScreen dialogue = (DialogueScreen)engine.currentScreen();
        waitFor(new Check() { public boolean ok() throws Exception {
            // State 3 with more than three characters shown means the page is typing; endCharIndex
            // is kept to prove the confirm round trip does not restart the text.
            return number(dialogue, "state") == 3 && number(dialogue, "endCharIndex") > 3; } }, 5000);
        assertEquals(0, number(dialogue, "highlightIndex"));
        assertEquals("Chief", field(dialogue, "titleText"));
        int typed = number(dialogue, "endCharIndex");
        assertTrue(((Vector)field(dialogue, "pageBreaks")).size() >= 2);
        // back asks; No carries on where it was
        tapUntil(topIs(ConfirmDialog.class), CLEAR);
        tapUntil(topIs(DialogueScreen.class), FIRE);
        assertTrue(number(dialogue, "endCharIndex") >= typed);
        // Once pageAdvancing is set, one more FIRE moves to the second page.
        tapUntil(flagSet(dialogue, "pageAdvancing"), FIRE);
        tap(FIRE);
        assertEquals(1, number(dialogue, "pageIndex"));
        tapUntil(flagSet(dialogue, "finishedPaging"), FIRE);
        // After the first text is paged out, the body moves on to the next line of the script,
        // which must itself be paged to its end before the scramble opens.
        tapUntil(new Check() { public boolean ok() throws Exception {
            return "One more thing: the guard found a note in code.".equals(field(dialogue, "bodyText")); } }, FIRE);
        tapUntil(flagSet(dialogue, "finishedPaging"), FIRE);
        tapUntil(new Check() { public boolean ok() { return dialogue.scramble != null; } }, FIRE);
    }

    /** Moves the scramble's cursor to the tile and places it. */
    static void place(ScrambleScreen scramble, int tile) throws Exception
    {
        // '6' steps the cursor on by one tile until it rests on the wanted one; '5' then places
        // that tile, and four frames let the screen take it in.
        while(number(scramble, "cursor") != tile)
        {
            tap('6');
        }
        tap('5');
        frames(4);
    }

    @Test
    public void bScrambleShakesAWrongWordAndRecordsTheSolvedOne() throws Exception
    {
        DialogueScreen dialogue = (DialogueScreen)engine.currentScreen();
        final ScrambleScreen scramble = dialogue.scramble;
        waitFor(flagSet(scramble, "inputActive"), 10000);
        char[] letters = (char[])field(scramble, "scrambled");
        String answer = (String)field(scramble, "answer");
        // one placed and erased
        place(scramble, number(scramble, "cursor"));
        assertEquals(1, number(scramble, "placedCount"));
        tap(SOFT_RIGHT);
        assertEquals(0, number(scramble, "placedCount"));
        frames(4);
        // the tiles in the order they stand: a wrong word
        for(int i = 0; i < letters.length; i++)
        {
            place(scramble, i);
        }
        waitFor(new Check() { public boolean ok() throws Exception { return number(scramble, "state") == 1; } }, 3000);
        assertFalse(flag(scramble, "solved"));
        waitFor(flagSet(scramble, "inputActive"), 3000);
        assertEquals(0, number(scramble, "placedCount"));
        // the right word
        boolean[] used = new boolean[letters.length];
        for(int i = 0; i < answer.length(); i++)
        {
            int tile = 0;
            while(used[tile] || letters[tile] != answer.charAt(i))
            {
                tile++;
            }
            used[tile] = true;
            place(scramble, tile);
        }
        waitFor(new Check() { public boolean ok() throws Exception { return number(scramble, "state") >= 4; } }, 3000);
        assertTrue(flag(scramble, "solved"));
        waitFor(topIs(PuzzleScene.class), 20000);
        // caseProgress "d" holds triples of score, maximum and name; the solved scramble scores
        // its full 2000 * 8 = 16000 of 16000.
        Vector details = (Vector)GameScreen.caseProgress.get("d");
        assertEquals(new Integer(2000 * 8), details.elementAt(0));
        assertEquals(new Integer(2000 * 8), details.elementAt(1));
        assertEquals("Scramble", details.elementAt(2));
    }

    static PuzzleScene scene() throws Exception
    {
        waitFor(topIs(PuzzleScene.class), 20000);
        return (PuzzleScene)engine.currentScreen();
    }

    /** From the scene's intro panel through the 3-2-1 to play. */
    static void startPlaying(final PuzzleScene scene) throws Exception
    {
        waitFor(new Check() { public boolean ok() throws Exception { return number(scene, "state") == 2; } }, 10000);
        tap(FIRE);
        tap(FIRE);
        waitFor(new Check() { public boolean ok() throws Exception { return number(scene, "state") == 4; } }, 10000);
    }

    /** Holds the arrow keys until the cursor rests on (x, y) of the map. */
    static void steer(PuzzleScene scene, int x, int y) throws Exception
    {
        // Both arrays are fetched once; the loop watches their elements, so it relies on the scene
        // updating them in place.
        int[] pos = (int[])field(scene, "cursorPos");
        int[] velocity = (int[])field(scene, "startPos");
        int[][] keys = {{LEFT, RIGHT}, {UP, DOWN}};
        int[] target = {x, y};
        boolean[] down = new boolean[2];
        long end = System.currentTimeMillis() + 15000;
        while(System.currentTimeMillis() < end)
        {
            boolean settled = true;
            for(int axis = 0; axis < 2; axis++)
            {
                int distance = target[axis] - pos[axis];
                // how far the cursor still slides once the key is let go
                int slide = 0;
                for(int v = Math.abs(velocity[axis]); v > 0; v -= 800)
                {
                    slide += v * 40 / 10000;
                }
                boolean hold = Math.abs(distance) > Math.max(3, slide);
                int key = keys[axis][distance > 0 ? 1 : 0];
                if(hold && !down[axis])
                {
                    display().keyPressed(key);
                }
                // Releasing both keys of the axis clears the one pressed, whichever direction it
                // was.
                if(!hold && down[axis])
                {
                    display().keyReleased(keys[axis][0]);
                    display().keyReleased(keys[axis][1]);
                }
                down[axis] = hold;
                // Done only once neither key is held, both axes are within 4 and both speeds are
                // 0; otherwise the loop retries every 10 ms for up to 15 s.
                settled &= !hold && Math.abs(distance) <= 4 && velocity[axis] == 0;
            }
            if(settled)
            {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("cursor at " + pos[0] + "," + pos[1] + " not " + x + "," + y);
    }

    /** Steers to the first piece of the group and presses fire on it. */
    static void find(final PuzzleScene scene, int group) throws Exception
    {
        SpriteImage piece = scene.tiles[scene.tileGroups[group][0]];
        // Aims at the centre of the first piece: its origin plus half its width and height.
        steer(scene, piece.originX + piece.width / 2, piece.originY + piece.height / 2);
        waitFor(new Check() { public boolean ok() throws Exception { return number(scene, "cooldown") <= 0; } }, 3000);
        tap(FIRE);
    }

    /** Finds every group still listed. */
    static void findAll(PuzzleScene scene) throws Exception
    {
        // Slot 0 is skipped; each other slot is worked until its count reaches 0, always on the
        // first group left in remaining.
        for(int slot = 1; slot < scene.slots.length; slot++)
        {
            while(scene.slots[slot].count > 0)
            {
                find(scene, scene.slots[slot].remaining[0]);
            }
        }
    }

    @Test
    public void cSceneMissHintAndWinWithTheScoreRule() throws Exception
    {
        final PuzzleScene scene = scene();
        startPlaying(scene);
        assertEquals("3 Coins", scene.slots[5].label);
        // fire on an empty spot is a miss, and the scene shakes
        steer(scene, 200, 150);
        tap(FIRE);
        // (200, 150) holds no object in this scene, so the FIRE counts one miss and starts the
        // shake.
        assertEquals(1, number(scene, "missCount"));
        assertTrue(number(scene, "shakeTimer") > 0);
        // 0 is a hint: the view goes to an object that is still listed
        waitFor(new Check() { public boolean ok() throws Exception { return number(scene, "cooldown") <= 0; } }, 3000);
        tap('0');
        assertEquals(1, number(scene, "hintsUsed"));
        // A second hint straight after the first leaves hintsUsed at 1.
        tap('0');
        assertEquals(1, number(scene, "hintsUsed"));
        find(scene, scene.slots[5].remaining[0]);
        assertEquals("2 Coins", scene.slots[5].label);
        findAll(scene);
        waitFor(new Check() { public boolean ok() throws Exception { return number(scene, "state") == 6; } }, 5000);
        // Worked example: with elapsedMs 60000 the time score is 240000 * 200000 / 300000 =
        // 160000, and the two deductions of 3 and 12 hundredths take 4800 and 19200, leaving
        // 136000; each deduction is an integer division of the time score.
        int timeScore = (int)((300000 - ((Long)field(scene, "elapsedMs")).longValue()) * 200000 / 300000);
        assertEquals(timeScore - 3 * timeScore / 100 - 12 * timeScore / 100, scene.remainingScore);
    }

    /** Presses fire through results and dialogues until the next scene is on top. */
    static PuzzleScene nextScene(PuzzleScene last) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        // The identity check keeps the finished scene, still on top at first, from counting as the
        // next one.
        while(!(engine.currentScreen() instanceof PuzzleScene) || engine.currentScreen() == last)
        {
            assertTrue(System.currentTimeMillis() < end);
            tap(FIRE);
        }
        return (PuzzleScene)engine.currentScreen();
    }

    static ListMenu board(PuzzleScene scene) throws Exception
    {
        return (ListMenu)field(scene, "board");
    }

    @Test
    public void dPauseMenuThenOutOfTimeAndTryAgain() throws Exception
    {
        PuzzleScene first = (PuzzleScene)engine.currentScreen();
        final PuzzleScene scene = nextScene(first);
        startPlaying(scene);
        // SOFT_LEFT is tapped once if the board is not active, so the menu round trip below can
        // prove it is still active afterwards.
        if(!board(scene).active2)
        {
            tap(SOFT_LEFT);
        }
        assertTrue(board(scene).active2);
        // Menu: the controls page, then Abandon answered No, then back to the game with the list
        tapUntil(topIs(ListScreen.class), SOFT_RIGHT);
        pick(scene.pauseMenu, "Help");
        waitFor(new Check() { public boolean ok() throws Exception {
            return engine.currentScreen() instanceof TextPanel
                && ((String)field(engine.currentScreen(), "text")).startsWith("Arrows"); } }, 3000);
        tapUntil(new Check() { public boolean ok() { return engine.currentScreen() == scene.pauseMenu; } }, SOFT_LEFT);
        pick(scene.pauseMenu, "Abandon Game");
        tapUntil(new Check() { public boolean ok() { return engine.currentScreen() == scene.pauseMenu; } }, FIRE);
        pick(scene.pauseMenu, "Back to game");
        frames(3);
        assertTrue(board(scene).active2);
        // one candle found, then the clock runs out
        assertEquals("2 Candles", scene.slots[2].label);
        find(scene, scene.slots[2].remaining[0]);
        assertEquals("Candle", scene.slots[2].label);
        frames(30);
        // timerValue is overwritten with 1500 so the clock runs out within the wait below, ending
        // in state 8.
        GameHarness.setField(scene, "timerValue", new Integer(1500));
        waitFor(new Check() { public boolean ok() throws Exception { return number(scene, "state") == 8; } }, 5000);
        tapUntil(topIs(ConfirmDialog.class), FIRE);
        // LEFT then FIRE answer the dialog with its other option, which restarts the scene: the
        // found candle is back both in the slot label and in the board's item list.
        tap(LEFT);
        tap(FIRE);
        startPlaying(scene);
        assertEquals("2 Candles", scene.slots[2].label);
        assertEquals("2 Candles", ((GameCanvas2[])field(board(scene), "items"))[2].label);
        findAll(scene);
    }

    @Test
    public void eCaseClosedWithItsRankAndKeptBest() throws Exception
    {
        PuzzleScene scene = (PuzzleScene)engine.currentScreen();
        // The two remaining scenes are played through with every object found.
        for(int i = 0; i < 2; i++)
        {
            scene = nextScene(scene);
            startPlaying(scene);
            findAll(scene);
        }
        long end = System.currentTimeMillis() + 60000;
        while(field(engine.gameScreen, "caseClosed") == null)
        {
            assertTrue(System.currentTimeMillis() < end);
            tap(FIRE);
        }
        CountdownScreen closed = (CountdownScreen)field(engine.gameScreen, "caseClosed");
        assertEquals("Haywire", GameScreen.currentCaseTitle);
        Hashtable caseData = (Hashtable)GameEngine.loadSlot(4).get("6");
        Vector details = (Vector)caseData.get("d");
        // 15 entries are five triples, the scramble and four scenes, read as score at i and
        // maximum at i + 1.
        assertEquals(15, details.size());
        int total = 0;
        int max = 0;
        for(int i = 0; i < details.size(); i += 3)
        {
            total += ((Integer)details.elementAt(i)).intValue();
            max += ((Integer)details.elementAt(i + 1)).intValue();
        }
        int rank = ((Integer)caseData.get("c")).intValue();
        assertEquals(new Integer(total), caseData.get("b"));
        // The stored rank c must be the one the totals earn: above its own threshold share of max
        // and, unless it is rank 0, not above the next higher one.
        assertTrue(total > GameScreen.rankThresholds[rank] * max / 100);
        assertTrue(rank == 0 || total <= GameScreen.rankThresholds[rank - 1] * max / 100);
        Check thanks = showsText(engine, "\nThanks for playing!");
        while(!thanks.ok())
        {
            assertTrue(System.currentTimeMillis() < end);
            tap(FIRE);
        }
        tapUntil(isActive(engine, "storyMenu"), SOFT_RIGHT);
        // A second engine is built on the same MIDlet, and slot 4 must still hold the same best
        // total after it.
        new GameEngine(engine.midlet);
        assertEquals(new Integer(total), ((Hashtable)GameEngine.loadSlot(4).get("6")).get("b"));
    }
}
