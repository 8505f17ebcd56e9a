/*
 * Checks the request and value codec, the view clamping of Rect, and the glyph frames that
 * loadFrames renders. Values are turned into bytes by encode and read back by GseCodec.decode. The
 * catalogue test drives a live engine from GameHarness.start, sends it an encoded listContent
 * request and decodes the reply that reaches its handler. The glyph test compares each frame with
 * the same character drawn alone by the device font.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BuildTest
{
    /**
     * Writes one value with GseCodec.encode through a DataOutputStream into a fresh byte array,
     * the form that both handleRequest and decode take.
     */
    static byte[] encode(Object value) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GseCodec.encode(value, new DataOutputStream(out));
        return out.toByteArray();
    }

    @Test
    public void catalogueOfListContentRoundTripsThroughTheCodec() throws Exception
    {
        GameEngine engine = GameHarness.start();
        // The handler runs on another thread, and an anonymous class can only write through a
        // final local, so sender, event type and body land in this array; reply[0] turning
        // non-null is what the wait polls for.
        final Object[] reply = new Object[3];
        Hashtable request = new Hashtable();
        request.put("command", "listContent");
        engine.handleRequest(new EventHandler() {
            public void onEvent(Object sender, int eventType, Object data) {
                reply[0] = sender;
                reply[1] = new Integer(eventType);
                reply[2] = data;
            }
        }, encode(request));
        GameHarness.waitFor(new GameHarness.Check() { public boolean ok() { return reply[0] != null; } }, 5000);
        assertSame(GameEngine.EVENT_RESPONSE, reply[0]);
        assertEquals(200, ((Integer)reply[1]).intValue());
        // The body is itself encoded bytes: the top table holds the payload under "response", with
        // the current episode under "ep" and the whole list under "eps".
        Hashtable response = (Hashtable)((Hashtable)GseCodec.decode((byte[])reply[2])).get("response");
        Hashtable episode = (Hashtable)response.get("ep");
        assertEquals("Haywire", episode.get("title"));
        Vector scenes = (Vector)episode.get("scenes");
        assertEquals(4, scenes.size());
        assertEquals("27648", ((Hashtable)scenes.elementAt(3)).get("sceneUrl"));
        assertEquals(new Integer(300), ((Hashtable)scenes.elementAt(0)).get("timeLimitSecs"));
        Vector episodes = (Vector)response.get("eps");
        assertEquals(24, episodes.size());
        assertEquals("The Ending", ((Hashtable)episodes.elementAt(23)).get("title"));
        // airDate must come back as a Date, not as its number or text.
        assertTrue(((Hashtable)episodes.elementAt(0)).get("airDate") instanceof Date);
        assertEquals("Welcome!", ((Hashtable)((Vector)response.get("news")).elementAt(0)).get("title"));
    }

    @Test
    public void emptyTableOrVectorReadsBackAsNullAndLatin1TextReadsBackWhole() throws Exception
    {
        assertEquals("Caf\u00e9 \u00a92008", GseCodec.decode(encode("Caf\u00e9 \u00a92008")));
        // An empty Hashtable or Vector decodes to null, both at the top level and nested: inside
        // outer the "list" key reads back null while its neighbour "n" survives.
        assertNull(GseCodec.decode(encode(new Hashtable())));
        assertNull(GseCodec.decode(encode(new Vector())));
        Hashtable outer = new Hashtable();
        outer.put("list", new Vector());
        outer.put("n", new Integer(1));
        Hashtable back = (Hashtable)GseCodec.decode(encode(outer));
        assertNull(back.get("list"));
        assertEquals(new Integer(1), back.get("n"));
    }

    @Test
    public void fitInsideKeepsTheViewInsideTheMap()
    {
        Rect map = new Rect(0, 0, 480, 640);
        Rect view = new Rect(-30, -5, 240, 320);
        // A 240 by 320 view at (-30, -5) is pushed to (0, 0); at (300, 400) it would overhang, so
        // it moves back to (480 - 240, 640 - 320) = (240, 320). Both moves return 3.
        assertEquals(3, view.fitInside(map));
        assertEquals(0, view.x);
        assertEquals(0, view.y);
        view.setPosition(300, 400);
        assertEquals(3, view.fitInside(map));
        assertEquals(240, view.x);
        assertEquals(320, view.y);
        Rect wide = new Rect(50, 10, 600, 100);
        // A 600-wide view cannot fit the 480-wide map: x still goes to 0, y stays 10 because the
        // view fits vertically, and the result is 0.
        assertEquals(0, wide.fitInside(map));
        assertEquals(0, wide.x);
        assertEquals(10, wide.y);
    }

    @Test
    public void glyphFrameIsInkWhereItsCharacterDrawnAlonePutsAThirdOfTheInk() throws Exception
    {
        GameEngine engine = GameHarness.start();
        // 3073 is the bold medium font and 3075 the plain small one
        int[][] fonts = { { 3073, Font.STYLE_BOLD, Font.SIZE_MEDIUM }, { 3075, Font.STYLE_PLAIN, Font.SIZE_SMALL } };
        String[] checked = { "B", "dg" };
        for(int k = 0; k < fonts.length; k++)
        {
            SpriteImage[] frames = engine.loadFrames(fonts[k][0]);
            String chars = checked[k];
            for(int c = 0; c < chars.length(); c++)
            {
                // Frame i holds char 32 + i, so a character's frame sits at its code minus 32.
                SpriteImage glyph = frames[chars.charAt(c) - 32];
                int[] frame = new int[glyph.width * glyph.height], drawn = new int[frame.length];
                ((Image)GameHarness.field(glyph, "image")).getRGB(frame, 0, glyph.width, 0, 0, glyph.width, glyph.height);
                // the device font drawn white on black: a pixel's blue tells how much ink the font put there
                Image alone = Image.createImage(glyph.width, glyph.height);
                Graphics g = alone.getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, glyph.width, glyph.height);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, fonts[k][1], fonts[k][2]));
                g.drawChar(chars.charAt(c), 0, 0, Graphics.TOP | Graphics.LEFT);
                alone.getRGB(drawn, 0, glyph.width, 0, 0, glyph.width, glyph.height);
                for(int i = 0; i < frame.length; i++)
                {
                    int ink = drawn[i] & 0xff;
                    // 85 is a third of 255, the cut that loadFrames makes when it weighs a pixel's
                    // distance to the key colour against its distance to the ink, so each frame
                    // pixel must be set exactly where the lone drawing put at least that much ink.
                    assertEquals(chars.charAt(c) + " pixel " + i + " ink " + ink, ink >= 85, frame[i] != 0);
                }
            }
        }
    }
}
