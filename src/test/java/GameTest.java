/*
 * Exercises the round engine directly on the test thread. Setup hands it an off-screen Graphics
 * the size of the screen, zeroes level and score, rebuilds the round and puts it in playing state
 * 7, and each tick is one paint call into that buffer. Helpers press keys through keyPressed, type
 * digit strings, and place items straight into the slot arrays with a one-digit code on their
 * column, so a test can stage a scene without waiting for spawns. Rendered text is checked by
 * reading the private textImages array and comparing each image pixel by pixel. The high-score
 * tests write the static table and the "Ff" store, and one of them answers the name prompt on the
 * live display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * A round and the rules it rests on, with the game's ticks driven through its own paint while the
 * host shows its intro.
 */
public class GameTest {
    /**
     * The engine the running MIDlet built, shared with Emulator, so every field a test changes
     * carries over unless the setup below resets it.
     */
    private ParachuteCanvas game;
    private Graphics screen;

    @Before
    public void intro() throws Exception {
        Emulator.start();
        game = Emulator.engine;
        // An off-screen image of the full screen size, so painting a tick draws into memory rather
        // than onto the display.
        screen = Image.createImage(ParachuteCanvas.screenWidth, ParachuteCanvas.screenHeight)
                .getGraphics();
        // Set as the engine's screen field as well as passed to paint, so both point at the same
        // buffer.
        game.screen = screen;
        // Level and score are zeroed before resetRound, so the round is built for the first level;
        // level 0 is shown as "Level 1".
        game.level = 0;
        game.score = 0;
        game.resetRound();
        // State 7 is the running round: from it the altitude falls and columns get codes, as the
        // first test checks.
        game.setState(7, 0);
        // the tunes need the emulator's class loader; the tests share the MIDlet's classes
        MidletHost.soundEnabled = false;
        MidletHost.vibraEnabled = true;
        // Drains whatever earlier tests or the intro printed, so later contains checks see only
        // this test's output.
        Emulator.printed();
    }

    private void tick() {
        game.paint(screen);
    }

    /**
     * Bounded at 5000 ticks, so a state that never comes ends in a failed assert instead of a hung
     * test.
     */
    private void tickUntil(int state) {
        for (int i = 0; i < 5000 && game.screenState != state; i++) {
            tick();
        }
        assertEquals(state, game.screenState);
    }

    private void press(int keyCode) {
        game.keyPressed(keyCode);
    }

    private void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // The MIDP digit key codes are consecutive, so '7' gives KEY_NUM0 + 7.
            press(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
        }
    }

    /** Moves the instructor to each column that has a code and types it, as a quick player does. */
    private void typeAllCodes() {
        // Only columns with an active code are visited; the loops rely on # raising the cursor and
        // * lowering it, and they would never end otherwise.
        for (int column = 0; column < 5; column++) {
            if (game.codeActive[column]) {
                while (game.cursor < column) {
                    press(Canvas.KEY_POUND);
                }
                while (game.cursor > column) {
                    press(Canvas.KEY_STAR);
                }
                type(game.targetCodes[column]);
            }
        }
    }

    /**
     * Stages an item without a spawn: slot, column and state are set, x is 14 + column *
     * columnWidth, y is 10 and speed is 1, and the column gets the active code "1".
     */
    private void place(int slot, int column, int state) {
        game.itemState[slot] = state;
        game.itemColumn[slot] = column;
        game.itemX[slot] = 14 + column * game.columnWidth;
        game.itemY[slot] = 10;
        game.itemSpeed[slot] = 1;
        game.codeActive[column] = true;
        game.targetCodes[column] = "1";
    }

    /**
     * The pieces must match the engine's textImages in count and in order, each image drawn in
     * black with the game's font.
     */
    private void assertText(String... pieces) throws Exception {
        Image[] images = (Image[]) Emulator.get(game, "textImages");
        assertEquals(pieces.length, images.length);
        for (int i = 0; i < pieces.length; i++) {
            assertTrue("shows " + pieces[i], Emulator.shows(images[i], pieces[i]));
        }
    }

    @Test
    public void roundGoesFromReadyToTheNextLevelThenToGameOver() throws Exception {
        // gameActive is set before startNewGame, and the last loop of this test waits for it to
        // drop back to false at game over.
        game.gameActive = true;
        game.startNewGame();
        assertText("Level 1, ", "France. ", "Save 4 jumpers! ", "Altitude is 2000 meters.");
        // State 0 is the level title; the later tickUntil(0) after the summary shows the next
        // level's title.
        game.setState(0, 5);
        tickUntil(7);
        int altitude = game.altitude;
        // Ticks until at least one column has a code, which means a jumper is in the air.
        while (!game.codeActive[0] && !game.codeActive[1] && !game.codeActive[2]
                && !game.codeActive[3] && !game.codeActive[4]) {
            tick();
        }
        assertTrue(game.altitude < altitude);
        // One cleared code counts as one hit worth 20 points on the first level.
        typeAllCodes();
        assertEquals(1, game.hits);
        assertEquals(20, game.score);

        // Clears every code on every tick until the round ends in summary state 8; saving 8 passes
        // the 4 that were required.
        while (game.screenState == 7) {
            tick();
            typeAllCodes();
        }
        assertEquals(8, game.screenState);
        assertText("Finished! ", "Saved 8 and missed 0 jumpers.", " You made it!");
        // A passed round goes from the summary through state 15 to the next level's title, with
        // level raised to 1.
        tickUntil(15);
        tickUntil(0);
        assertEquals(1, game.level);
        assertText("Level 2, ", "Easter Islands. ", "Save 6 jumpers! ", "Altitude is 2000 meters.");

        // nobody types in the second round
        tickUntil(7);
        // With no typing, nobody is saved and the summary reports a fail against the 6 required.
        tickUntil(8);
        assertText("Failed! ", "Saved 0 jumpers, but 6 were required.", " GAME OVER!");
        // After a failed summary the game goes to state 16, and then gets up to 500 ticks to mark
        // itself inactive.
        tickUntil(16);
        for (int i = 0; i < 500 && game.gameActive; i++) {
            tick();
        }
        assertFalse(game.gameActive);
    }

    @Test
    public void digitsOpenParachutesOrSpeedTheJumper() {
        // A falling jumper (state 1) in slot 0 on column 2; the cursor starts on column 2 after
        // the setup.
        place(0, 2, 1);
        game.targetCodes[2] = "37";
        // A correct prefix is only collected: the code stays active until the last digit.
        type("3");
        assertEquals("3", game.typedSoFar);
        assertTrue(game.codeActive[2]);
        type("7");
        // The full code opens the parachute (state 1 to 2), adds 20 points and one hit, frees the
        // column code, clears the typed digits and pulses the vibra for 100 ms.
        assertEquals(2, game.itemState[0]);
        assertEquals(20, game.score);
        assertEquals(1, game.hits);
        assertFalse(game.codeActive[2]);
        assertEquals("", game.typedSoFar);
        assertTrue(Emulator.printed().contains("Vibra: pulse of 100 ms"));

        // With vibra off the same hit prints no vibra line.
        MidletHost.vibraEnabled = false;
        place(1, 2, 1);
        type("1");
        assertEquals(2, game.itemState[1]);
        assertFalse(Emulator.printed().contains("Vibra"));

        place(2, 3, 1);
        game.targetCodes[3] = "12";
        // # moves the cursor from column 2 to column 3; "1" matches the first digit of "12" and
        // "9" does not.
        press(Canvas.KEY_POUND);
        type("19");
        // A wrong digit speeds the jumper from 1 to 3, leaves it falling, drops the column's code
        // and clears the typed digits.
        assertEquals(3, game.itemSpeed[2]);
        assertEquals(1, game.itemState[2]);
        assertFalse(game.codeActive[3]);
        assertEquals("", game.typedSoFar);

        // no code at the cursor: the digit does nothing
        press(Canvas.KEY_POUND);
        type("1");
        assertEquals("", game.typedSoFar);
        // # moves the cursor on to column 4, which has no code, so the digit is dropped; 40 is the
        // two earlier openings at 20 each.
        assertEquals(40, game.score);
    }

    @Test
    public void robotsOpenAllOrSpeedAll() {
        // Column 0 holds a state 3 item, whose code is typed first; states 3 and 4 are the robots
        // the test name speaks of.
        place(0, 0, 3);
        place(1, 1, 1);
        place(2, 2, 4);
        place(3, 3, 3);
        place(4, 4, 2);
        game.cursor = 0;
        type("1");
        // The state 3 robot opens everything: states 3 become 5, the 4 becomes 6, the falling
        // jumper becomes 2 and the already open one stays 2.
        assertEquals(5, game.itemState[0]);
        assertEquals(2, game.itemState[1]);
        assertEquals(6, game.itemState[2]);
        assertEquals(5, game.itemState[3]);
        assertEquals(2, game.itemState[4]);
        // The score is 140, yet one typed code still counts as a single hit, and every column code
        // is cleared.
        assertEquals(2 * (20 + 10 + 40), game.score);
        assertEquals(1, game.hits);
        for (int column = 0; column < 5; column++) {
            assertFalse(game.codeActive[column]);
        }
        assertTrue(Emulator.printed().contains("Vibra: pulse of 200 ms"));

        // Second scene: the typed code belongs to a state 4 item.
        game.resetRound();
        game.score = 0;
        place(0, 0, 4);
        place(1, 1, 1);
        place(2, 2, 2);
        game.cursor = 0;
        type("1");
        // The state 4 robot goes to 6 and its own speed stays 1, while the falling jumper speeds
        // from 1 to 3 and keeps its code. The open one keeps speed 1, and no points are scored.
        assertEquals(6, game.itemState[0]);
        assertEquals(1, game.itemSpeed[0]);
        assertEquals(3, game.itemSpeed[1]);
        assertEquals(1, game.itemSpeed[2]);
        assertTrue(game.codeActive[1]);
        assertEquals(0, game.score);
    }

    @Test
    public void codeLengthFollowsLevelAndItem() {
        // level, item state, shortest and longest code
        int[][] cases = {{0, 1, 2, 3}, {3, 1, 4, 5}, {3, 4, 4, 5}, {3, 3, 8, 9}, {10, 1, 3, 4},
                {19, 3, 13, 13}};
        // Rows are {level, item state, shortest, longest}. For example level 3 with state 3 must
        // give 8 or 9 digits, while state 1 on the same level gives 4 or 5.
        for (int i = 0; i < cases.length; i++) {
            game.level = cases[i][0];
            game.resetRound();
            place(0, 1, cases[i][1]);
            // The code is cleared so that assignCodes has to give column 1 a fresh one for the
            // staged item.
            game.codeActive[1] = false;
            game.assignCodes();
            String code = game.targetCodes[1];
            assertTrue(game.codeActive[1]);
            assertTrue("level " + cases[i][0] + " state " + cases[i][1] + ": " + code,
                    code.length() >= cases[i][2] && code.length() <= cases[i][3]
                    && code.matches("[0-9]+"));
            // A second call leaves an active column's code unchanged.
            game.assignCodes();
            assertEquals(code, game.targetCodes[1]);
        }
    }

    @Test
    public void freeSlotsAndColumns() {
        // All 15 slots busy gives -1; freeing slot 7 makes findFreeSlot return 7.
        for (int slot = 0; slot < 15; slot++) {
            game.itemState[slot] = 1;
        }
        assertEquals(-1, game.findFreeSlot());
        game.itemState[7] = 0;
        assertEquals(7, game.findFreeSlot());

        game.resetRound();
        // Any non-zero cooldown blocks a column, whether it is 1 or 25, so column 3 is the only
        // one left; blocking it too gives -1.
        game.columnCooldown[0] = game.columnCooldown[1] = game.columnCooldown[2] = 1;
        game.columnCooldown[4] = 25;
        assertEquals(3, game.findFreeColumn());
        game.columnCooldown[3] = 1;
        assertEquals(-1, game.findFreeColumn());

        game.resetRound();
        // A column whose item is in state 4 counts as taken, while a falling state 1 jumper on
        // column 3 leaves it free until that item turns to state 4.
        place(0, 0, 4);
        place(1, 1, 4);
        place(2, 2, 4);
        place(3, 4, 4);
        place(4, 3, 1);
        assertEquals(3, game.findFreeColumn());
        place(4, 3, 4);
        assertEquals(-1, game.findFreeColumn());
    }

    @Test
    public void landingReleasesTheColumnCode() {
        // slot 1 with a falling jumper: the slot number equals the state
        place(1, 2, 1);
        // At y 127 drawItems lands the jumper: the slot empties, landings counts it, the column
        // code is freed, and the digits typed on that column are cleared because the cursor is
        // there.
        game.itemY[1] = 127;
        game.cursor = 2;
        game.typedSoFar = "1";
        game.drawItems();
        assertEquals(0, game.itemState[1]);
        assertEquals(1, game.landings);
        assertFalse(game.codeActive[2]);
        assertEquals("", game.typedSoFar);
    }

    @Test
    public void normalJumperComesAtItsAltitudeOrOnAnEmptyField() {
        // the next normal jumper's altitude is still below
        game.normalSpawns = 1;
        // With slot 7 still holding a jumper, updateFrame spawns no normal jumper; once slot 7 is
        // empty and tick is back at 0, the next frame spawns one and the count goes to 2.
        game.spawnDelay = 0;
        game.itemState[7] = 1;
        game.updateFrame();
        assertEquals(1, game.normalSpawns);
        game.itemState[7] = 0;
        game.tick = 0;
        game.updateFrame();
        assertEquals(2, game.normalSpawns);
    }

    @Test
    public void roundSummaryTellsPassOrFail() throws Exception {
        // Four saves meet the first level's four required, so the round passes with one jumper
        // missed, and 400 points are added for the saves.
        game.hits = 4;
        game.landings = 1;
        endRound();
        assertEquals(8, game.screenState);
        assertEquals(2 * 200, game.score);
        assertText("Finished! ", "Saved 4 and missed 1 jumper.", " You made it!");

        // One save against four required takes the fail text.
        game.resetRound();
        game.hits = 1;
        endRound();
        assertText("Failed! ", "Saved 1 jumper, but 4 were required.", " GAME OVER!");
    }

    /**
     * With altitude 0, a single updateFrame call closes the round into summary state 8, as the
     * asserts above show.
     */
    private void endRound() {
        game.altitude = 0;
        game.tick = game.spawnInterval;
        game.spawnDelay = 100;
        game.updateFrame();
    }

    @Test
    public void eachLevelHasItsTitle() throws Exception {
        // The first ten level titles are the first ten shared messages.
        for (int i = 0; i < 10; i++) {
            assertEquals(Strings.messages[i], ParachuteCanvas.levelTitles[i]);
        }
        game.level = 5;
        game.resetRound();
        // Level index 5 is shown as 6, and the required count is 4 + 2 * level, so 14 here.
        assertText("Level 6, ", "Italy. ", "Save 14 jumpers! ", "Altitude is 4000 meters.");
        // from level 32 there are more jumpers than steps on the track of 128
        game.level = 31;
        game.resetRound();
        // Index 31 shows the same title as index 1, and 4 + 2 * 31 gives 66 jumpers.
        assertText("Level 32, ", "Easter Islands. ", "Save 66 jumpers! ", "Altitude is 17000 meters.");
    }

    @Test
    public void clippedFrameShowsNothingOfTheNextFrame() {
        // four 24x32 cells: the first grey, the others black
        Image cells = Image.createImage(96, 32);
        Graphics g = cells.getGraphics();
        g.setColor(0x808080);
        g.fillRect(0, 0, 24, 32);
        g.setColor(0);
        g.fillRect(24, 0, 72, 32);
        Sprite sights = game.sightsSprite;
        game.sightsSprite = new Sprite(cells);
        Image shown = Image.createImage(ParachuteCanvas.screenWidth, ParachuteCanvas.screenHeight);
        // The first cell comes out at x 62 on row 100. Reading from x 61 gives white, then 24 grey
        // pixels, then white at x 86, so none of the black second cell shows.
        game.drawSights(shown.getGraphics(), 0, 62, 100, 0);
        // The real sprite is put back for the tests that follow.
        game.sightsSprite = sights;
        int[] pixels = new int[26];
        shown.getRGB(pixels, 0, 26, 61, 100, 26, 1);
        assertEquals(0xFFFFFF, pixels[0] & 0xFFFFFF);
        assertEquals(0x808080, pixels[1] & 0xFFFFFF);
        assertEquals(0x808080, pixels[24] & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[25] & 0xFFFFFF);
    }

    private static void defaultTable() {
        for (int i = 0; i < 10; i++) {
            // Scores run from 1000 down to 100 in steps of 100, all under the name "Ace".
            ParachuteCanvas.highScores[i] = (10 - i) * 100;
            ParachuteCanvas.highNames[i] = "Ace";
        }
    }

    @Test
    public void highScoreGoesAboveTheFirstBeatenAndBelowTies() throws Exception {
        defaultTable();
        game.score = 100;
        // 100 only ties the last entry, so it is not inserted and -1 comes back.
        assertEquals(-1, game.insertHighScore());
        assertEquals(100, ParachuteCanvas.highScores[9]);

        game.score = 900;
        int[] result = {1};
        // insertHighScore waits for the name prompt, so it runs on its own thread while this one
        // answers the prompt.
        Thread player = new Thread(() -> result[0] = game.insertHighScore());
        player.start();
        assertEquals("New high score!", Emulator.answerPrompt("Tie"));
        player.join();
        assertEquals(0, result[0]);
        assertEquals("Ace", ParachuteCanvas.highNames[1]);
        // 900 ties index 1 and goes below the tie, to index 2. Entries from 800 down shift one
        // place, and 100 drops off, so 200 is last.
        assertEquals("Tie", ParachuteCanvas.highNames[2]);
        assertEquals(900, ParachuteCanvas.highScores[2]);
        assertEquals(800, ParachuteCanvas.highScores[3]);
        assertEquals(200, ParachuteCanvas.highScores[9]);
    }

    @Test
    public void shortOrMissingStoreKeepsTheDefaults() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeUTF("Bob");
        data.writeInt(5000);
        data.writeUTF("Cy");
        // The record holds a full first entry, then only the second name with no score after it.
        Storage.writeRecord("Ff", bytes.toByteArray());
        defaultTable();
        Emulator.call(game, "loadScores");
        // Entries read before the data runs out are kept: Bob with 5000, and the name Cy over the
        // default 900. Everything after that stays as it was.
        assertEquals("Bob", ParachuteCanvas.highNames[0]);
        assertEquals(5000, ParachuteCanvas.highScores[0]);
        assertEquals("Cy", ParachuteCanvas.highNames[1]);
        assertEquals(900, ParachuteCanvas.highScores[1]);
        assertEquals(800, ParachuteCanvas.highScores[2]);

        // With the store gone, loading keeps the defaults and writes them back.
        RecordStore.deleteRecordStore("Ff");
        defaultTable();
        Emulator.call(game, "loadScores");
        assertEquals(1000, ParachuteCanvas.highScores[0]);
        // the whole table is written again
        assertEquals(10 * (2 + 3 + 4), Storage.readRecord("Ff").length);
    }
}
