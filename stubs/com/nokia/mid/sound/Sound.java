package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI sound. The sound chip is a device and is not rebuilt: each call
 * prints one line on standard output that says what the chip was asked to play or stop.
 */
public class Sound {
    public static final int FORMAT_TONE = 1;
    /**
     * What play asks the chip for: a tune's byte count or a tone's frequency and length.
     */
    private String request;

    public Sound(byte[] data, int type) {
        request = "tune of " + data.length + " bytes";
    }

    public Sound(int freq, long duration) {
        request = "tone of " + freq + " Hz for " + duration + " ms";
    }

    public void play(int loop) {
        System.out.println("Sound: play " + request + ", " + loop + " time(s)");
    }

    public void stop() {
        System.out.println("Sound: stop " + request);
    }
}
