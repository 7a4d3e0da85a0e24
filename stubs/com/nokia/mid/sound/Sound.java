/*
 * Stand-in for the phone maker's sound API (com.nokia.mid.sound.Sound), which no registry serves
 * and which a phone brings itself. It keeps the tone data and the playing state and plays nothing.
 * Only the members that common.SoundPlayer calls are here; it is kept out of the MIDlet jar.
 */
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private int type;
    private int gain = 255;
    private int loops;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    /** loop 0 repeats until stop(); any other count plays that many times. */
    public void play(int loop) {
        loops = loop;
        // Stays true until stop(); the phone's sound ends after its loops.
        playing = data != null;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        stop();
        data = null;
    }
}
