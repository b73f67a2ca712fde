/*
 * Runs against the MIDlet started by Emulator.start before each test, pressing keys and issuing
 * commands on the event thread as a player would. Host state 2 is the intro and 3 is a game; soft
 * keys -5, -6 and -7 open the options menu, whose items toggle sound and vibra into the two-byte
 * "Options" record or open forms. Which intro screen is showing is judged by whether the host's
 * currentImage is the logo or the engine's first buffer. Some tests leave a game through
 * Emulator.endGame, so the next one starts at the intro again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the host: start, options menu, the game's start menu, pause and high scores. */
public class HostTest {

    @Before
    public void intro() throws Exception {
        Emulator.start();
    }

    private static MidletHost host() {
        return Emulator.host;
    }

    private static ParachuteCanvas engine() {
        return Emulator.engine;
    }

    @Test
    public void startFillsTheLoadingBarThenLoopsTheIntro() throws Exception {
        // A static progress equal to its maximum of 14 means loading ran to the end.
        assertEquals(14, Emulator.get(MidletHost.class, "progressMax"));
        assertEquals(14, Emulator.get(MidletHost.class, "progress"));
        // The intro first shows the high-score table, drawn in the engine's first buffer, and then
        // the logo again.
        Emulator.waitFor("the high-score table", () ->
                Emulator.get(host(), "currentImage") == engine().getBuffers()[0]);
        Emulator.waitFor("the logo again", () ->
                Emulator.get(host(), "currentImage") == host().logoImage);
        // the display may paint the game canvas once it is shown, before its first round is set
        engine().paint(Image.createImage(10, 10).getGraphics());
    }

    @Test
    public void optionsMenuTogglesSavesAndOpensItsForms() throws Exception {
        // Byte 0 of the record is sound and byte 1 is vibra, so sound off gives {0, 1}.
        List menu = Emulator.openMenu(host(), -6);
        Emulator.select(menu, 2);
        assertFalse(MidletHost.soundEnabled);
        assertEquals("Sound (off)", menu.getString(2));
        assertArrayEquals(new byte[] {0, 1}, Storage.readRecord("Options"));
        Emulator.select(menu, 3);
        // Vibra off and sound back on gives {1, 0}, and each item's label shows its new state.
        Emulator.select(menu, 2);
        assertEquals("Vibra (off)", menu.getString(3));
        assertEquals("Sound (on)", menu.getString(2));
        assertArrayEquals(new byte[] {1, 0}, Storage.readRecord("Options"));
        // read back as a new start does
        MidletHost.vibraEnabled = true;
        // loadOptions is private and is called by reflection to read the record back.
        Emulator.call(host(), "loadOptions");
        assertFalse(MidletHost.vibraEnabled);
        Emulator.select(menu, 3);
        assertTrue(MidletHost.vibraEnabled);

        Emulator.select(menu, 4);
        Emulator.waitFor("the instructions", () -> Emulator.current() instanceof Form);
        Form help = (Form) Emulator.current();
        assertEquals("Instructions", help.getTitle());
        assertEquals(Strings.messages[23], ((StringItem) help.get(0)).getText());
        // Back from a form returns to the host canvas.
        Emulator.command(host().backCommand, help);
        Emulator.waitFor("the intro after Back", () -> Emulator.current() == host());

        // -7 opens the same options menu; index 5 is About.
        Emulator.select(Emulator.openMenu(host(), -7), 5);
        Emulator.waitFor("about", () -> Emulator.current() instanceof Form);
        Form about = (Form) Emulator.current();
        assertEquals("Parachute 1.0.0\nCopyright 2002\nExample Studio",
                ((StringItem) about.get(0)).getText());
        Emulator.command(host().backCommand, about);
        Emulator.waitFor("the intro after Back", () -> Emulator.current() == host());

        // -5 also opens it, and index 1 asks the intro to skip ahead to the high-score table.
        List again = Emulator.openMenu(host(), -5);
        again.setSelectedIndex(1, true);
        boolean[] skipped = new boolean[1];
        Emulator.onEventThread(() -> {
            host().commandAction(List.SELECT_COMMAND, again);
            // The flag is read on the event thread right after the command, so it is seen as the
            // command left it.
            skipped[0] = host().skipRequested;
        });
        assertTrue(skipped[0]);
        Emulator.waitFor("the high-score table", () ->
                Emulator.get(host(), "currentImage") == engine().getBuffers()[0]);
        assertSame(host(), Emulator.current());
    }

    @Test
    public void startMenuMovesAndSelects() throws Exception {
        Emulator.enterGame();
        Emulator.printed();
        // Moving down the start menu sets menuChoice to 1 and plays a 2489 Hz tone; key 2 moves
        // back up.
        Emulator.key(engine(), Canvas.KEY_NUM8);
        assertEquals(1, engine().menuChoice);
        assertTrue(Emulator.printed().contains("Sound: play tone of 2489 Hz"));
        Emulator.key(engine(), Canvas.KEY_NUM2);
        assertEquals(0, engine().menuChoice);
        Emulator.key(engine(), Canvas.KEY_NUM8);
        // the high-score choice ends the game and shows the table
        Emulator.key(engine(), Canvas.KEY_NUM5);
        // Choosing with key 5 on the high-score item plays 1245 Hz as well, ends the game, and
        // brings back the intro, which then shows the table.
        String tones = Emulator.printed();
        assertTrue(tones.contains("tone of 1245 Hz") && tones.contains("tone of 2489 Hz"));
        Emulator.start();
        Emulator.waitFor("the high-score table", () ->
                Emulator.get(host(), "currentImage") == engine().getBuffers()[0]);

        Emulator.enterGame();
        // Key 5 on the first item starts a round: the state drops below 5, and the host's menu now
        // offers Continue.
        Emulator.key(engine(), Canvas.KEY_NUM5);
        assertTrue(engine().screenState < 5);
        assertEquals("Continue", ((List) Emulator.get(host(), "menu")).getString(0));
        Emulator.endGame();
    }

    @Test
    public void menuKeyPausesTheGame() throws Exception {
        // Start game from the options menu goes straight into a game
        Emulator.select(Emulator.openMenu(host(), -6), 0);
        // Start game from the options menu goes through the intro, which may need another key
        // press.
        Emulator.waitFor("a game", () -> {
            if (host().state == 2) {
                // a key press the intro missed: press again
                Emulator.key(host(), Canvas.KEY_NUM5);
            }
            // a round has begun and painted its first tick, so its menu items are set
            int screenState = engine().screenState;
            return host().state == 3 && Emulator.current() == engine() && screenState < 22
                    && (screenState > 0 || engine().stateTimer < 5);
        });
        // In a game the same soft key opens the pause menu, and Continue returns to the game with
        // host state 3.
        List menu = Emulator.openMenu(engine(), -6);
        assertEquals("Continue", menu.getString(0));
        assertEquals("New game", menu.getString(1));
        Emulator.select(menu, 0);
        Emulator.waitFor("the game again", () -> Emulator.current() == engine());
        assertEquals(3, host().state);

        Emulator.endGame();
        // After the game ends, the host's one List carries the intro items again.
        assertEquals("Start game", menu.getString(0));
        assertEquals("Top ten", menu.getString(1));
    }

    @Test
    public void newHighScoreAsksForTheNameAndKeepsIt() throws Exception {
        Emulator.enterGame();
        Emulator.key(engine(), Canvas.KEY_NUM5);
        // The score and the state are set under the engine's lock. State 16 follows a failed
        // round, and 950 lies between 1000 and 900.
        synchronized (engine()) {
            engine().score = 950;
            engine().setState(16, 1);
        }
        assertEquals("New high score!", Emulator.answerPrompt("Tess"));
        Emulator.start();
        // 950 lands at index 1, and the last score is now 200 because 100 dropped off.
        assertEquals("Tess", ParachuteCanvas.highNames[1]);
        assertEquals(950, ParachuteCanvas.highScores[1]);
        assertEquals(200, ParachuteCanvas.highScores[9]);
        Emulator.waitFor("the high-score table", () ->
                Emulator.get(host(), "currentImage") == engine().getBuffers()[0]);
        // a key on the table goes straight into a game; leaving that one shows the intro again
        Emulator.enterGame();
        Emulator.endGame();
        Emulator.waitFor("the logo", () -> Emulator.get(host(), "currentImage") == host().logoImage);

        // a new start reads the table back from the store
        new ParachuteCanvas(host()).initGame();
        assertEquals("Tess", ParachuteCanvas.highNames[1]);
        assertEquals(950, ParachuteCanvas.highScores[1]);
        assertEquals("Ace", ParachuteCanvas.highNames[2]);
        assertEquals(900, ParachuteCanvas.highScores[2]);
    }
}
