/*
 * Plays short tone sequences through the Nokia sound API. The first playSound call made while
 * sound is enabled loads all eleven sequences from resources into a static array. playSound then
 * indexes that array, and stopSounds walks it to stop each one.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public class SoundPlayer {
    static boolean loaded;
    static Sound[] sounds;

    /**
     * Each resource is read into a buffer of the fixed byte count given here. An exception stops
     * loading and leaves later entries null, and because sounds is already non-null no later call
     * retries.
     */
    static void loadSounds() {
        try {
            sounds = new Sound[11];
            sounds[0] = new Sound(readResource("/10_theme.ott", 43), Sound.FORMAT_TONE);
            sounds[1] = new Sound(readResource("/0_ready.ott", 14), Sound.FORMAT_TONE);
            sounds[2] = new Sound(readResource("/1_go.ott", 12), Sound.FORMAT_TONE);
            sounds[3] = new Sound(readResource("/2_input.ott", 12), Sound.FORMAT_TONE);
            sounds[4] = new Sound(readResource("/3_para.ott", 32), Sound.FORMAT_TONE);
            sounds[5] = new Sound(readResource("/4_fall.ott", 35), Sound.FORMAT_TONE);
            sounds[6] = new Sound(readResource("/5_grobo.ott", 32), Sound.FORMAT_TONE);
            sounds[7] = new Sound(readResource("/6_brobo.ott", 35), Sound.FORMAT_TONE);
            sounds[8] = new Sound(readResource("/7_newlevel.ott", 62), Sound.FORMAT_TONE);
            sounds[9] = new Sound(readResource("/8_levelfin.ott", 49), Sound.FORMAT_TONE);
            sounds[10] = new Sound(readResource("/9_gameover.ott", 35), Sound.FORMAT_TONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopSounds() {
        if (sounds != null) {
            for (int i = 0; i < sounds.length; i++) {
                // Caught per entry so one failing or null sound does not stop the rest.
                try {
                    sounds[i].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    // Reads a resource of the given size into a byte array; returns null on failure.
    private static byte[] readResource(String resourceName, int size) {
        byte[] data = new byte[size];

        try {
            InputStream audioStream = resourceName.getClass().getResourceAsStream(resourceName);
            audioStream.read(data);
            audioStream.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void playSound(int index) {
        // The option is checked first, so nothing loads while sound is off.
        if (MidletHost.soundEnabled) {
            if (sounds == null) {
                loadSounds();
            }
            try {
                // Plays once; a bad index or a null entry throws and is printed, not passed on.
                sounds[index].play(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
