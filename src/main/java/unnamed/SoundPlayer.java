/*
 * Plays one of a fixed set of MMAPI Players at a time: the one at pendingIndex when run is called.
 * run, stopCurrent, release and shutdown are synchronized on this object, so starting, stopping
 * and closing never interleave. shutdown marks the object disposed and closes every player; after
 * that shouldPlay is false and run does nothing.
 */
package unnamed;

import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable
{

    private GameCanvas canvas;
    private int soundCount;
    private volatile boolean disposed;
    private int pendingIndex;
    private int playingIndex;
    private int[] loopCounts;
    private Player[] players;
    private Player currentPlayer;


    public final synchronized void shutdown()
    {
        if (!disposed)
        {
            disposed = true;
            release(-1);
        }
    }

    public final boolean shouldPlay()
    {
        // The canvas is asked to refresh its sound setting before soundEnabled is read.
        canvas.refreshSound(false);
        return !disposed && canvas.soundEnabled;
    }

    public final synchronized void run()
    {
        if (shouldPlay())
        {
            int idx = pendingIndex;
            if (idx < 0)
                return;
            if (playingIndex >= 0)
                stopCurrent();
            // pendingIndex is cleared before prefetch, so a failed prefetch or start is not
            // retried and playingIndex stays -1.
            pendingIndex = -1;
            Player player = players[idx];
            try { player.prefetch(); }
            catch (Throwable t) { return; }

            // Failures to rewind or set the loop count are ignored, and the player still starts.
            try { player.setMediaTime(0L); }
            catch (Throwable t) { }
            
            try { player.setLoopCount(loopCounts[idx]); }
            catch (Throwable t) { }
            
            try { player.start(); }
            catch (Throwable t) { return; }
            
            playingIndex = idx;
            currentPlayer = player;
        }
    }

    // -1 releases every player
    private synchronized void release(int index)
    {
        if (index == -1)
        {
            // -1 recurses over every index from 0 to soundCount - 1.
            for (int i = 0; i < soundCount; ++i)
                release(i);
            return;
        }

        if ((playingIndex == index) || (pendingIndex == index))
            stopCurrent();

        if (players[index] != null)
        {
            players[index].close();
            players[index] = null;
        }
    }

    public final synchronized void stopCurrent()
    {
        if (currentPlayer != null)
        {
            try
            {
                // Only a started player is stopped.
                if (currentPlayer.getState() == Player.STARTED)
                    currentPlayer.stop();
            }
            catch (Throwable t) { }
            currentPlayer = null;
        }
        pendingIndex = -1;
        playingIndex = -1;
    }


    public SoundPlayer(GameCanvas canvas, int soundCount)
    {
        pendingIndex = -1;
        playingIndex = -1;
        
        this.canvas = canvas;
        this.soundCount = soundCount;
        loopCounts = new int[soundCount];
        players = new Player[soundCount];

        // The new player registers itself on the canvas it serves.
        canvas.soundPlayer = this;
    }

}
