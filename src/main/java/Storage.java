import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers for device control, tones, images and one-record RMS stores.
 */
public class Storage {
    private Storage() {
    }

    /**
     * Checks whether the key code is one of -6, -7 or -5, the keys
     * that show the menu.
     * 
     * @param keyCode Key code to check.
     * @return <code>true</code> if the menu should be activated.
     */
    public static boolean isMenuKey(int keyCode) {
        if ((keyCode == -6) || (keyCode == -7) || (keyCode == -5)) {
            return true;
        }
        return false;
    }

    /**
     * Stub.
     */
    public static int readFlag(String mangled) {
        return -1;
    }

    /**
     * Stub.
     */
    public static void setFlag(boolean on) {
    }

    /**
     * Stub.
     */
    public static int findKey(String task, String order) {
        return -1;
    }

    /**
     * Drives the vibra to emit a short pulse.
     * @param length The pulse length in milliseconds.
     */
    public static void vibrate(int length) {
        try {
            if (MidletHost.vibraEnabled) {
                // Stops any running pulse so the new one gets its full length. The 50 is the level
                // on the 0 to 100 scale.
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, length);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays a tone using the device sound chip.
     *
     * @param frequency The tone frequency in Hz.
     * @param length The duration of the tone in milliseconds.
     */
    public static void playTone(int frequency, int length) {
        try {
            // A new Sound each call; any exception is dropped.
            new Sound(frequency, length).play(1);
        } catch (Exception ex) {
        }
    }

    /**
     * Loads an image from the resource directory. Leaves the
     * <code>.png</code> extension out of the argument name.
     *
     * @param name Name of image (sans extension).
     * @return The new image or <code>null</code> if fails.
     */
    public static Image loadImage(String name) {
        try {
            // Name becomes "/name.png" at the resource root.
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws a clipped image into the given graphics context.
     */
    public static void drawClipped(Image image, int srcX, int srcY,
            int dimX, int dimY, Graphics g, int dstX, int dstY) {
        g.setClip(dstX, dstY, dimX, dimY);
        g.drawImage(image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads a memory record using the RMS store. Limited to one
     * record per store.
     *
     * @param storeName Name of the store.
     * @return The record.
     * @throws javax.microedition.rms.RecordStoreException
     */
    public static byte[] readRecord(String storeName) throws Exception {
        // With false, a missing store throws instead of being created; loadOptions treats that as
        // no saved options.
        RecordStore store = RecordStore.openRecordStore(storeName, false);
        try {
            // Record ID 1 is the first record added to a new store.
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Writes a memory record using the RMS store. Limited to one
     * record per store.
     *
     * @param storeName Name of the store.
     * @param data Data to store.
     */
    public static void writeRecord(String storeName, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            // Keeps one record: once it exists, later writes overwrite record 1 instead of adding.
            if (store.getNumRecords() == 1) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
