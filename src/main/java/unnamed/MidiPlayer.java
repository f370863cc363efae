/*
 * Plays one MIDI resource at a time through the Mobile Media API, keeping the player, its volume
 * control and the chosen path in static fields. play always tears down the previous player via
 * stop before building a new one, so only one player is ever held. setVolume keeps the stored
 * level that play applies to every new player, and coordinates with Screen2's started flag and
 * current music so that turning sound off stops playback while turning it on can restart the
 * music.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {

    private static Player player;

    private static VolumeControl volumeControl;

    /**
     * Level applied to each new player; play reuses it, so it survives stop.
     */
    private static int volume = 100;

    private static String currentPath;

    private static int loopCount;

    /**
     * Builds, prepares and starts a player for the resource path, passing loop straight to
     * setLoopCount; any failure is printed and swallowed, leaving no music playing.
     */
    public static final void play(String path, int loop) {
        if (path == null) {
            return;
        }
        stop();
        currentPath = path;
        loopCount = loop;
        try {
            InputStream stream = "a".getClass().getResourceAsStream(currentPath);
            player = Manager.createPlayer(stream, "audio/midi");
            // 100 and 200 are the Player UNREALIZED and REALIZED states, so the player is
            // realized, then prefetched, before the volume control is fetched.
            if (player.getState() == 100) {
                player.realize();
            }
            if (player.getState() == 200) {
                player.prefetch();
            }
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void setVolume(int level) {
        // Zero is treated as mute: playback stops and Screen2 is marked not started, and the
        // stored volume is left unchanged.
        if (level == 0) {
            stop();
            Screen2.started = false;
            return;
        }
        if (volume == 0) {
            volume = level;
            if (!Screen2.started) {
                Screen2.started = true;
            }
            if (Screen2.currentMusic != null) {
                Screen2.requestMusic(Screen2.currentMusic);
            }
        } else {
            // Nonzero level: stored, applied live when a player is loaded, and if Screen2 was not
            // started it is marked started and its current music is requested again.
            volume = level;
            if (volumeControl != null && currentPath != null) {
                volumeControl.setLevel(volume);
            }
            if (!Screen2.started) {
                Screen2.started = true;
                if (Screen2.currentMusic != null) {
                    Screen2.requestMusic(Screen2.currentMusic);
                }
            }
        }
        if (level == 0) {
            stop();
        }
    }

    /**
     * Releases and closes the player and drops both references so the next play starts fresh;
     * currentPath is cleared even when no player existed.
     */
    public static final void stop() {
        try {
            if (player != null) {
                player.deallocate();
                player.close();
                player = null;
                volumeControl = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentPath = null;
    }
}
