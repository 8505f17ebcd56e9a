/*
 * Checks the rank rule, the scene and dialogue readers working on built-in packs, and the particle
 * list, calling private methods and reading private fields by reflection. Each pack test makes its
 * pack active with loadPack and drops it again with loadPack(null) at the end.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

public class EpisodeRulesTest
{
    static int rank(int score, int max) throws Exception
    {
        // rankForScore is private and static, so it is looked up by name and invoked with a null
        // target.
        Method m = GameScreen.class.getDeclaredMethod("rankForScore", int.class, int.class);
        m.setAccessible(true);
        return ((Integer)m.invoke(null, new Integer(score), new Integer(max))).intValue();
    }

    @Test
    public void ranksNeedMoreThanTheirShareOfTheMaximum() throws Exception
    {
        // Boundaries fall to the lower rank: 850 of 1000 gives rank 1, not 0, so each rank needs
        // strictly more than 85, 70, 50 or 30 hundredths of the maximum, and 300 or less ends at
        // rank 4.
        assertEquals(0, rank(851, 1000));
        assertEquals(1, rank(850, 1000));
        assertEquals(2, rank(700, 1000));
        assertEquals(3, rank(500, 1000));
        assertEquals(4, rank(300, 1000));
        assertEquals(4, rank(0, 1000));
    }

    @Test
    public void levelReaderBuildsGroupsAndListsFromAScenePack() throws Exception
    {
        GameEngine engine = start();
        // openResource reads the pack file numbered 26624 >> 10 = 26; once it is active,
        // openStream(0) and loadSprites(1) read its entries 0 and 1, counted from whatever level
        // is set.
        assertTrue(engine.loadPack(engine.openResource(26624)));
        PuzzleScene scene = new PuzzleScene(engine, 0, "Haywire", "Scene 02", 2, 0);
        assertTrue(scene.load(engine.loadSprites(1), engine.openStream(0)));
        assertTrue(scene.tiles[0].width > 240 && scene.tiles[0].height > 320);
        assertEquals(5, scene.slots.length);
        assertEquals("2 Boxes", scene.slots[4].label);
        assertEquals(2, scene.slots[4].count);
        // the ladder's group lists its one piece, which lies where the tiles put it
        int[] ladder = scene.tileGroups[scene.slots[3].values[0]];
        assertEquals(1, ladder.length);
        assertEquals(200, scene.tiles[ladder[0]].originX);
        assertEquals(250, scene.tiles[ladder[0]].originY);
        engine.loadPack(null);
    }

    static Object parse(DialogueScreen dialogue, DataInputStream in) throws Exception
    {
        Method m = DialogueScreen.class.getDeclaredMethod("parseScript", DataInputStream.class);
        m.setAccessible(true);
        try
        {
            return m.invoke(dialogue, in);
        }
        catch(InvocationTargetException e)
        {
            // Unwraps the reflection wrapper so that callers see the exception parseScript itself
            // threw, which the header test catches as a RuntimeException.
            throw (Exception)e.getCause();
        }
    }

    @Test
    public void scriptReaderReadsBothBlocksAndRefusesAWrongHeader() throws Exception
    {
        GameEngine engine = start();
        assertTrue(engine.loadPack(engine.openResource(20480)));
        DialogueScreen dialogue = new DialogueScreen(engine, 1, null, 4);
        parse(dialogue, engine.openStream(1));
        TaggedValue[] pre = (TaggedValue[])field(dialogue, "preBlock");
        assertEquals(0, pre[0].type);
        assertEquals(new Integer(0), pre[0].value);
        assertEquals("Chief", ((String[])pre[1].value)[0]);
        String[] scramble = (String[])pre[pre.length - 1].value;
        assertEquals(4, pre[pre.length - 1].type);
        assertEquals("BASEMENT", scramble[1]);
        assertEquals(2, ((TaggedValue[])field(dialogue, "postBlock")).length);
        try
        {
            parse(dialogue, new DataInputStream(new ByteArrayInputStream(new byte[] {0, 1, 0})));
            fail();
        }
        catch(RuntimeException e)
        {
            assertTrue(e.getMessage().startsWith("Invalid dialogue script"));
        }
        engine.loadPack(null);
    }

    @Test
    public void particleListSurvivesItsHeadDyingFirst() throws Exception
    {
        ParticleEffect effect = new ParticleEffect(null, 4);
        effect.spawn(1000, 10, 10, 0, 0);
        // the newest particle heads the list, and it dies first
        effect.spawn(10, 20, 20, 0, 0);
        effect.update(40);
        int live = 0;
        // The count stops at 10, so a list that loops back on itself fails the assertion instead
        // of hanging the test.
        for(LinkedNode node = (LinkedNode)field(effect, "particles"); node != null && live < 10; node = node.next)
        {
            live++;
        }
        assertEquals(1, live);
    }
}
