import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit game: the options are saved and the MIDlet ends. */
public class ExitTest {

    @Test
    public void exitSavesTheOptionsAndEndsTheMidlet() throws Exception {
        Emulator.start();
        // changed but not saved yet
        MidletHost.vibraEnabled = false;
        // Key -6 opens the options menu. Entry 6 is Exit game.
        Emulator.select(Emulator.openMenu(Emulator.host, -6), 6);
        // The Options record is sound then vibra, one byte each. The 0 shows that exit saved the
        // unsaved change.
        assertArrayEquals(new byte[] {1, 0}, Storage.readRecord("Options"));
        assertNull(Emulator.host.thread);
        Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Start.midlet);
    }
}
