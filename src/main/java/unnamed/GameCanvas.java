package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Base of the game's canvas: runs the frame loop and its events, keeps the key model, draws text
 * with bitmap or device fonts, and reads sprite sets, string tables and streams out of packs.
 * A pack is an int count followed by count entries of (int length, bytes). Ids below 1024 are
 * entries of the active pack; from 1024 up, id >> 10 names a built-in pack file and id & 1023
 * its entry.
 */
public abstract class GameCanvas extends Canvas implements Runnable
{
    /** Milliseconds that the current frame covers; every update(int) takes it as elapsed time. */
    public int frameMillis;
    public SoundPlayer soundPlayer;
    public boolean soundEnabled;
    public volatile HttpFetcher currentFetcher;
    private boolean soundOn;
    private boolean vibrationEnabled;
    private MIDlet midlet;
    private volatile boolean running;
    private Vector pendingEvents = new Vector();
    // update and paint run on different threads; the lock keeps a paint out of a half-done update
    private final Object frameLock = new Object();
    private Thread loopThread;
    // keys pressed and released since the last frame, keys down now, and this frame's snapshot
    private int latchedDown;
    private int latchedUp;
    private int heldKeys;
    private int keysDown;
    private int keysReleased;
    private SpriteImage[] fontFrames;
    private Font deviceFont = Font.getDefaultFont();
    private byte[][] activePack;
    private Hashtable packFiles = new Hashtable();
    private int level;
    private String[] strings;

    public GameCanvas(MIDlet midlet)
    {
        setFullScreenMode(true);
        this.midlet = midlet;
        GameEngine.loadRecords();
        vibrationEnabled = GameEngine.getSetting(1) == 0;
        running = true;
        new Thread(this).start();
    }

    public abstract void update();

    public abstract void render(Graphics g);

    public abstract void onFetchComplete(int status, byte[] body);

    public void run()
    {
        // The subclass finishes its constructor and is made current before event 0.
        while(!isShown())
        {
            pause(10);
        }
        loopThread = Thread.currentThread();
        synchronized(frameLock)
        {
            handleEvent(0);
        }
        long last = System.currentTimeMillis();
        while(running)
        {
            long now = System.currentTimeMillis();
            frameMillis = (int)(now - last);
            last = now;
            synchronized(frameLock)
            {
                while(running && !pendingEvents.isEmpty())
                {
                    Integer event = (Integer)pendingEvents.elementAt(0);
                    pendingEvents.removeElementAt(0);
                    handleEvent(event.intValue());
                }
                if(!running)
                {
                    break;
                }
                update();
            }
            repaint();
            serviceRepaints();
            pause(40 - (System.currentTimeMillis() - now));
        }
    }

    private static void pause(long ms)
    {
        try
        {
            Thread.sleep(Math.max(1, ms));
        }
        catch(InterruptedException e)
        {
        }
    }

    /**
     * 0 start, 1 pause, 2 resume, 3 stop: the loop ends and the MIDlet is destroyed.
     */
    public void handleEvent(int event)
    {
        if(event == 3)
        {
            running = false;
            if(soundPlayer != null)
            {
                soundPlayer.shutdown();
            }
            cancelRequest();
            midlet.notifyDestroyed();
        }
    }

    /** Delivers the event on the loop thread. */
    public final void switchTo(int event)
    {
        pendingEvents.addElement(new Integer(event));
    }

    public void showNotify()
    {
        switchTo(2);
    }

    public void hideNotify()
    {
        switchTo(1);
    }

    public final void paint(Graphics g)
    {
        synchronized(frameLock)
        {
            render(g);
        }
    }

    /** On the loop thread the frame's own repaint serves it, right after the update. */
    public final void repaintNow()
    {
        repaint();
        if(Thread.currentThread() != loopThread)
        {
            serviceRepaints();
        }
    }

    // --- keys: game codes are bit numbers of an int

    private int keyBit(int keyCode)
    {
        int code = -1;
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            code = 16 + keyCode - KEY_NUM0;
        } else
        if(keyCode == KEY_STAR)
        {
            code = 10;
        } else
        if(keyCode == KEY_POUND)
        {
            code = 3;
        } else
        if(keyCode == -6)
        {
            code = 27;
        } else
        if(keyCode == -7)
        {
            code = 29;
        } else
        if(keyCode == -8)
        {
            code = 4;
        } else
        {
            int action = 0;
            try
            {
                action = getGameAction(keyCode);
            }
            catch(IllegalArgumentException e)
            {
            }
            switch(action)
            {
            case UP: code = 1; break;
            case DOWN: code = 6; break;
            case LEFT: code = 2; break;
            case RIGHT: code = 5; break;
            case FIRE: code = 8; break;
            }
        }
        return code < 0 ? 0 : 1 << code;
    }

    protected synchronized void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        latchedDown |= bit;
        heldKeys |= bit;
    }

    protected synchronized void keyReleased(int keyCode)
    {
        int bit = keyBit(keyCode);
        latchedUp |= bit;
        heldKeys &= ~bit;
    }

    /** Takes this frame's snapshot of the keys pressed and released since the last one. */
    public final synchronized void updateInput()
    {
        keysDown = latchedDown;
        keysReleased = latchedUp;
        latchedDown = 0;
        latchedUp = 0;
    }

    public final int getKeysDown()
    {
        return keysDown;
    }

    private static int bit(byte code)
    {
        return code < 0 || code > 31 ? 0 : 1 << code;
    }

    public final boolean isKeyDown(byte code)
    {
        return (keysDown & bit(code)) != 0;
    }

    public final boolean isHeld(byte code)
    {
        return (heldKeys & bit(code)) != 0;
    }

    public final boolean isKeyReleased(byte code)
    {
        return (keysReleased & bit(code)) != 0;
    }

    public final void clearKeys()
    {
        keysDown = 0;
    }

    // --- text

    /** Renders the glyph frames of chars 32..126 from the device font that resource id names. */
    public final SpriteImage[] loadFrames(int id)
    {
        try
        {
            DataInputStream in = openStream(id);
            Font font = Font.getFont(in.readInt(), in.readInt(), in.readInt());
            int color = in.readInt() & 0xffffff;
            int height = font.getHeight();
            int width = font.charsWidth(GLYPHS, 0, GLYPHS.length);
            Image canvas = Image.createImage(width, height);
            Graphics g = canvas.getGraphics();
            int key = color == 0xff00ff ? 0x00ff00 : 0xff00ff;
            g.setColor(key);
            g.fillRect(0, 0, width, height);
            g.setColor(color);
            g.setFont(font);
            // each glyph drawn on its own, clipped to its cell, so no neighbour reaches into a frame
            for(int i = 0, x = 0; i < GLYPHS.length; i++)
            {
                int w = font.charWidth(GLYPHS[i]);
                g.setClip(x, 0, w, height);
                g.drawChar(GLYPHS[i], x, 0, Graphics.TOP | Graphics.LEFT);
                x += w;
            }
            int[] rgb = new int[width * height];
            canvas.getRGB(rgb, 0, width, 0, 0, width, height);
            // the device font may blend its edges into the key: a pixel is ink from a third of the ink up
            for(int i = 0; i < rgb.length; i++)
            {
                int nearInk = 0;
                for(int shift = 0; shift < 24; shift += 8)
                {
                    int c = rgb[i] >> shift & 0xff;
                    nearInk += 2 * Math.abs(c - (key >> shift & 0xff)) - Math.abs(c - (color >> shift & 0xff));
                }
                rgb[i] = nearInk >= 0 ? 0xff000000 | color : 0;
            }
            Image atlas = Image.createRGBImage(rgb, width, height, true);
            SpriteImage[] frames = new SpriteImage[GLYPHS.length];
            int x = 0;
            for(int i = 0; i < GLYPHS.length; i++)
            {
                short w = (short)font.charWidth(GLYPHS[i]);
                frames[i] = new SpriteImage(atlas);
                frames[i].loadFromArray(new short[] {
                    0, 0, (short)x, 0, w, (short)height, 0, 0, w, (short)font.getBaselinePosition()
                });
                x += w;
            }
            return frames;
        }
        catch(IOException e)
        {
            return null;
        }
    }

    private static final char[] GLYPHS = new char[95];

    static
    {
        for(int i = 0; i < GLYPHS.length; i++)
        {
            GLYPHS[i] = (char)(32 + i);
        }
    }

    /** Selects a bitmap font; null goes back to the device font. */
    public final void setFrames(SpriteImage[] frames)
    {
        fontFrames = frames;
    }

    /** Selects the device font of the given style. */
    public final void setFont(int style)
    {
        fontFrames = null;
        deviceFont = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
    }

    public final int getLineHeight()
    {
        return fontFrames != null ? fontFrames[0].height : deviceFont.getHeight();
    }

    private SpriteImage glyph(char c)
    {
        return c >= 32 && c - 32 < fontFrames.length ? fontFrames[c - 32] : null;
    }

    public final int charWidth(char c)
    {
        if(fontFrames == null)
        {
            return deviceFont.charWidth(c);
        }
        SpriteImage frame = glyph(c);
        return frame != null ? frame.width : 0;
    }

    public final int stringWidth(String s, int offset, int length)
    {
        if(fontFrames == null)
        {
            return deviceFont.substringWidth(s, offset, length);
        }
        int width = 0;
        for(int i = offset; i < offset + length; i++)
        {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    public final int stringWidth(String s)
    {
        return stringWidth(s, 0, s.length());
    }

    public final void drawText(Graphics g, String s, int x, int y, int anchor)
    {
        drawSubstring(g, s, 0, s.length(), x, y, anchor);
    }

    public final void drawText(Graphics g, StringBuffer s, int x, int y, int anchor)
    {
        drawText(g, s.toString(), x, y, anchor);
    }

    public final void drawText(Graphics g, char c, int x, int y, int anchor)
    {
        drawText(g, String.valueOf(c), x, y, anchor);
    }

    /**
     * Anchors are MIDP's; 48 (TOP | BOTTOM) draws from the bottom-left corner.
     */
    public final void drawSubstring(Graphics g, String s, int offset, int length, int x, int y, int anchor)
    {
        if(length <= 0)
        {
            return;
        }
        int width = stringWidth(s, offset, length);
        if((anchor & Graphics.HCENTER) != 0)
        {
            x -= width / 2;
        } else
        if((anchor & Graphics.RIGHT) != 0)
        {
            x -= width;
        }
        if((anchor & Graphics.BASELINE) != 0)
        {
            y -= fontFrames != null ? fontFrames[0].innerHeight : deviceFont.getBaselinePosition();
        } else
        if((anchor & Graphics.BOTTOM) != 0)
        {
            y -= getLineHeight();
        } else
        if((anchor & Graphics.VCENTER) != 0)
        {
            y -= getLineHeight() / 2;
        }
        if(fontFrames == null)
        {
            g.setFont(deviceFont);
            g.drawSubstring(s, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for(int i = offset; i < offset + length; i++)
        {
            SpriteImage frame = glyph(s.charAt(i));
            if(frame != null)
            {
                frame.draw(g, x, y, 0);
                x += frame.width;
            }
        }
    }

    // --- images

    public static Image createRgbImage(int[] rgb, int width, int height, boolean alpha)
    {
        return Image.createRGBImage(rgb, width, height, alpha);
    }

    public static void drawPixels(Graphics g, int[] rgb, int offset, int scan, int x, int y, int width, int height, boolean alpha)
    {
        g.drawRGB(rgb, offset, scan, x, y, width, height, alpha);
    }

    public final void drawSprites(Graphics g, SpriteImage[] set, int index, int x, int y, int transform)
    {
        set[index].draw(g, x, y, transform);
    }

    /** A sprite set entry: short n, n x 10 shorts of frame data, then the atlas PNG. */
    public final SpriteImage[] loadSprites(int id)
    {
        try
        {
            DataInputStream in = openStream(id);
            short[][] data = new short[in.readShort()][10];
            for(int i = 0; i < data.length; i++)
            {
                for(int j = 0; j < 10; j++)
                {
                    data[i][j] = in.readShort();
                }
            }
            byte[] png = new byte[in.available()];
            in.readFully(png);
            Image atlas = Image.createImage(png, 0, png.length);
            SpriteImage[] set = new SpriteImage[data.length];
            for(int i = 0; i < set.length; i++)
            {
                set[i] = new SpriteImage(atlas);
                set[i].loadFromArray(data[i]);
            }
            return set;
        }
        catch(IOException e)
        {
            return null;
        }
    }

    // --- packs

    /** The built-in pack file that holds id, through the splash-gated loader. */
    public final DataInputStream openResource(int id)
    {
        return new DataInputStream(GameCanvas2.openResource(getClass(), "/" + (id >> 10) + ".pak"));
    }

    private static byte[][] readPack(DataInputStream in) throws IOException
    {
        byte[][] entries = new byte[in.readInt()][];
        for(int i = 0; i < entries.length; i++)
        {
            entries[i] = new byte[in.readInt()];
            in.readFully(entries[i]);
        }
        in.close();
        return entries;
    }

    /** Makes the pack the active one; null drops it. */
    public final boolean loadPack(DataInputStream in)
    {
        activePack = null;
        if(in == null)
        {
            return false;
        }
        try
        {
            activePack = readPack(in);
            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    private byte[] entry(int id) throws IOException
    {
        if(id < 1024)
        {
            return activePack[id];
        }
        Integer file = new Integer(id >> 10);
        byte[][] pack = (byte[][])packFiles.get(file);
        if(pack == null)
        {
            pack = readPack(openResource(id));
            packFiles.put(file, pack);
        }
        return pack[id & 1023];
    }

    public final DataInputStream openStream(int id)
    {
        try
        {
            return new DataInputStream(new ByteArrayInputStream(entry(id + level)));
        }
        catch(IOException e)
        {
            return null;
        }
    }

    /** Selects the level whose entries openStream counts from. */
    public final void setLevel(int level)
    {
        this.level = level;
    }

    /** Loads the string table of entry id: short n, n x UTF. */
    public final void allocate(int id)
    {
        try
        {
            DataInputStream in = openStream(id);
            strings = new String[in.readShort()];
            for(int i = 0; i < strings.length; i++)
            {
                strings[i] = readString(in);
            }
        }
        catch(IOException e)
        {
            strings = new String[0];
        }
    }

    public final String getString(int i)
    {
        return strings[i];
    }

    public static String readString(DataInputStream in) throws IOException
    {
        return in.readUTF();
    }

    /** Releases the pack files cached by earlier loads. */
    public final void releasePackFiles()
    {
        packFiles.clear();
    }

    /** Portraits carry no voice in this build, so showing one needs nothing more. */
    public final void highlightOption(int target, int script, int index)
    {
    }

    // --- network

    public final void requestPack(String url, String filename)
    {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.owner = this;
        fetcher.url = url + filename;
        currentFetcher = fetcher;
        fetcher.start();
    }

    /** The fetcher has no signing, so a signed request goes out as a plain one. */
    public final void requestSignedPack(String url, String filename, byte[] key)
    {
        requestPack(url, filename);
    }

    public final void cancelRequest()
    {
        currentFetcher = null;
    }

    public final int getLoadedCount()
    {
        HttpFetcher fetcher = currentFetcher;
        return fetcher != null ? fetcher.bytesRead : 0;
    }

    public final int getConnectProgress()
    {
        return Math.max(0, getLoadedCount());
    }

    // --- sound and vibration

    public final void setSoundOn(boolean on)
    {
        soundOn = on;
        refreshSound(false);
    }

    /** Sound plays while it is on, the canvas is shown and nothing mutes it. */
    public final void refreshSound(boolean mute)
    {
        soundEnabled = soundOn && !mute && isShown();
    }

    public final boolean isVibrationEnabled()
    {
        return vibrationEnabled;
    }

    public final void setVibrationEnabled(boolean enabled)
    {
        vibrationEnabled = enabled;
    }

    public final void startFade(int ms)
    {
        Display.getDisplay(midlet).vibrate(ms);
    }
}
