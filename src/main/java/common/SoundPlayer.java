/*
 * Plays one named sound at a time. "opening_1" streams a looping MIDI resource through an MMAPI
 * Player, and any other name is read from a .dat resource into a Nokia Sound. setSound only stores
 * the name; playSound stops whatever is playing, then loads and starts the named track.
 */
package common;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
    private Sound sound;
    private Player player = null;
    /**
     * Static 100-byte buffer shared by every instance; each load fills it with one read of at most
     * 100 bytes.
     */
    private static byte[] soundBuffer = new byte[100];
    private String soundName;

    public final void setSound(int soundType, int volume, String name) {
        soundName = name;
        sound = null;
    }

    /**
     * Returns true only for the MIDI track, which is already playing by then. Other names return
     * false with sound prepared, or with sound null after any failure, since exceptions are
     * dropped.
     */
    public final boolean loadTrack(String name) {
        try {
            if (sound != null)
                sound.release();
            sound = null;
            if (name.equals("opening_1")) {
                // An existing player is stopped, deallocated and closed before a new one is
                // created; setLoopCount(-1) repeats the track without end.
                if (player != null) {
                    player.stop();
                    player.deallocate();
                    player.close();
                    player = null;
                }
                player = Manager.createPlayer(this.getClass()
                        .getResourceAsStream("/" + name + ".mid"), "audio/midi");
                player.realize();
                player.prefetch();
                player.setLoopCount(-1);
                player.start();
                return true;
            } else {
                DataInputStream dis = new DataInputStream(soundBuffer
                        .getClass().getResourceAsStream(
                                new StringBuffer().append("/").append(name)
                                        .append(".dat").toString()));
                dis.read(soundBuffer);
                dis.close();
                sound = new Sound(soundBuffer, 1);
                sound.setGain(255);
            }
        } catch (Exception e) {
        }
        return false;
    }

    public final void playSound(int volume, int reserved, boolean loop) {
        stopAll();
        if (!GameSettings.soundOn)
            return;
        // The MIDI path starts itself. Only a prepared Nokia sound goes on to init and play, with
        // play(0) when loop is set and play(1) otherwise.
        if (loadTrack(soundName))
            return;
        if (sound == null)
            return;
        sound.init(soundBuffer, 1);
        if (loop) {
            sound.play(0);
            return;
        }
        sound.play(1);
    }

    public final void stopAll() {
        if (sound != null)
            sound.stop();
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            } catch (MediaException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
        }
    }

    public final void release() {
        stopAll();
        if (sound != null) {
            sound.release();
            sound = null;
        }
    }
}
