/*
 * Runs the game's front end on a full-screen canvas. A background thread shows a loading bar and a
 * splash image, then cycles a blinking logo and the engine's info images until a key is pressed,
 * hands the display to the engine's game loop, and repeats. Key presses reach that thread through
 * keyCode and keyLock, and menu choices steer it through skipRequested, state, thread and the
 * engine's start and stop calls. The class also owns the options menu, saves the sound and vibra
 * flags to a record store, and shows help and about forms. It prompts for text while blocking its
 * caller on menuLock, and draws the loading progress set by the static progress methods.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MidletHost extends FullCanvas implements Runnable, CommandListener {

    /**
     * Background thread running run(); the Exit choice sets it to null, which ends run's loops at
     * their next check.
     */
    Thread thread;
    /**
     * Set in the constructor so the static progress methods can repaint this canvas.
     */
    static MidletHost instance;
    // States
    // 0 - loading
    // 1 - splash
    // 2 - intro screens
    // 3 - game
    int state = 0;
    /**
     * Set by Top ten and showScores. It makes showImageAndWait return false early, and run then
     * clears it and starts the info images again from images[0].
     */
    boolean skipRequested = false;
    Start midlet;
    ParachuteCanvas engine;
    private static final String helpText = Strings.messages[23];
    private static String aboutText;
    /**
     * Screen that Back, OK and the pause-mode menu choices return to; set by showMenu, promptText
     * and showInstructions.
     */
    Displayable returnScreen;
    final Command okCommand = new Command(Strings.messages[32], Command.OK, 0);
    final Command backCommand = new Command(Strings.messages[33], Command.CANCEL, 0);
    public static boolean soundEnabled = true;
    public static boolean vibraEnabled = true;
    /**
     * Built by run while state is 1, and keyPressed ignores keys in states 0 and 1, so the menu
     * key cannot reach showMenu before this list exists.
     */
    private List menu;
    private Image currentImage;
    private int currentImageY;
    /**
     * When true, paint draws overlayImage at the bottom centre; showImageAndWait toggles it to
     * make the overlay blink.
     */
    private boolean overlayVisible;
    /**
     * Progress bar position and dimensions.
     */
    private static int barX, barY, barWidth, barHeight;
    private static int progress = 0;
    /**
     * Starts at 1 so the division in paint has a nonzero divisor before setProgressMax runs.
     */
    private static int progressMax = 1;
    /**
     * Monitor on which waitForKey sleeps and keyPressed wakes it.
     */
    private Object keyLock = new Object();
    protected int keyCode;
    private boolean hidden;
    Image logoImage, backgroundImage, overlayImage;
    /**
     * Monitor on which promptText blocks until commandAction handles OK.
     */
    private Object menuLock = new Object();

    public MidletHost(Start midlet) throws IOException {
        // Set first, before the engine is built, so instance is already usable by the static
        // progress methods.
        instance = this;
        this.midlet = midlet;
        // About text built from the application descriptor's name and version properties.
        aboutText = midlet.getAppProperty("MIDlet-Name") + " " +
                midlet.getAppProperty("MIDlet-Version") + "\n" +
                "Copyright 2002\n" +
                "Example Studio";
        logoImage = Storage.loadImage("logo");
        engine = new ParachuteCanvas(this);

        // The thread starts at once, but run waits until the canvas is shown before using its
        // size.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Handles the menu's implicit select and Back or OK from the menu, forms and prompt box. Menu
     * choices act by position, 0 to 6. Items 0 and 1 mean something else when setGameMenuItems has
     * relabelled them for a paused game.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            int sel = menu.getSelectedIndex();
            String selectedItem = menu.getString(sel);
            switch (sel) {
                case 0:                  //Start/Continue
                    // Continue: the game is paused behind the menu, so just go back to it.
                    if (menu.getString(0).equals(Strings.messages[24])) {   // is in pause mode
                        Start.display.setCurrent(returnScreen);
                        break;
                    }
                    if (state == 3) // is in game
                    {
                        engine.requestStart();
                        Start.display.setCurrent(returnScreen);
                    } else    // not in game
                    {
                        engine.requestStart();
                        // Not yet in game: the fake 5 press wakes waitForKey in the intro thread,
                        // so showImageAndWait returns true and run enters the game.
                        keyPressed(KEY_NUM5);
                        Start.display.setCurrent(returnScreen);
                    }
                    break;
                case 1:                  //Top ten
                    if (menu.getString(1).equals(Strings.messages[25])) {   // is in pause mode
                        // New game while paused: ending runLoop sends run back through the intro
                        // before another game.
                        engine.stopLoop();
                        Start.display.setCurrent(returnScreen);
                        break;
                    }
                    if (state == 3) // is in game
                    {
                        // In game: end the loop and flag a skip, so once run is back in the intro
                        // it cuts the current image short and restarts the info images.
                        engine.stopLoop();
                        skipRequested = true;
                        Start.display.setCurrent(returnScreen);
                    } else    // not in game
                    {
                        skipRequested = true;
                        Start.display.setCurrent(returnScreen);
                    }
                    break;
                case 2:                  //Enable/disable sound
                    soundEnabled = !soundEnabled;
                    // Rewritten in place; with sound just turned off the item reads Sound (off).
                    menu.set(sel, Strings.messages[26] + " (" +
                            (soundEnabled ? Strings.messages[27] : Strings.messages[28]) +
                            ")", null);
                    saveOptions();
                    if (!soundEnabled) {
                        SoundPlayer.stopSounds();
                    }
                    break;
                case 3:
                    vibraEnabled = !vibraEnabled;
                    menu.set(sel, Strings.messages[29] + " (" +
                            (vibraEnabled ? Strings.messages[27] : Strings.messages[28]) +
                            ")", null);
                    saveOptions();
                    break;
                case 4:
                    // Back from this form goes to returnScreen, the screen the menu was opened
                    // over, not back to the menu.
                    Form helpForm = new Form(Strings.messages[30]);
                    helpForm.append(helpText);
                    helpForm.addCommand(backCommand);
                    helpForm.setCommandListener(this);
                    Start.display.setCurrent(helpForm);
                    break;
                case 5:
                    Form aboutForm = new Form(Strings.messages[31]);
                    aboutForm.append(aboutText);
                    aboutForm.addCommand(backCommand);
                    aboutForm.setCommandListener(this);
                    Start.display.setCurrent(aboutForm);
                    break;
                case 6:
                    // Clearing thread stops run's loops at their next check; the return skips the
                    // reselect below.
                    thread = null;
                    engine.stopGame();
                    saveOptions();
                    midlet.exit();
                    return;
            }
            // Keeps the chosen item highlighted while the menu stays up after a toggle.
            menu.setSelectedIndex(sel, true);
        } else {
            // Shown before promptText is released, so a screen that its caller shows next stays
            // on top.
            Start.display.setCurrent(returnScreen);
            synchronized (menuLock) {
                menuLock.notifyAll();
            }
        }
    }

    private void createMenu() {
        // Item order must match the case numbers in commandAction.
        menu = new List(Strings.messages[34], Choice.IMPLICIT);
        menu.append(Strings.messages[35], null); // Start
        menu.append(Strings.messages[36], null); // Top ten
        menu.append(Strings.messages[26] + " (" +
                (soundEnabled ? Strings.messages[27] : Strings.messages[28]) + ")", null); // Sound
        menu.append(Strings.messages[29] + " (" +
                (vibraEnabled ? Strings.messages[27] : Strings.messages[28]) + ")", null); // Vibra
        menu.append(Strings.messages[30], null); // Instructions
        menu.append(Strings.messages[31], null); // About
        menu.append(Strings.messages[37], null); // Exit
        menu.addCommand(backCommand);
        menu.setCommandListener(this);
    }

    /**
     * Shows the menu and returns to the given screen when the menu
     * is closed.
     *
     * @param returnScreen Screen to return when the menu is closed.
     */
    public void showMenu(Displayable returnScreen) {
        this.returnScreen = returnScreen;
        Start.display.setCurrent(menu);
        menu.setSelectedIndex(0, true);
    }

    /**
     * Saves the options to system memory.
     */
    private void saveOptions() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Record layout is two boolean bytes, sound then vibra, read back in the same order by
            // loadOptions.
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(vibraEnabled);
            // Failures are ignored, so the settings then last only for this session.
            Storage.writeRecord("Options", baos.toByteArray());
        } catch (Exception dce) {
        }
    }

    /**
     * Loads the options from system memory.
     */
    private void loadOptions() {
        try {
            // On first run the store does not exist, openRecordStore without create throws, and
            // both flags keep their default of true.
            byte[] optionData = Storage.readRecord("Options");
            ByteArrayInputStream bais = new ByteArrayInputStream(optionData);
            DataInputStream dis = new DataInputStream(bais);
            soundEnabled = dis.readBoolean();
            vibraEnabled = dis.readBoolean();
        } catch (Exception exc) {
        }
    }

    /**
     * Intro thread: loader, splash, intro screens and game loop.
     */
    public void run() {
        try {
            System.gc();

            // wait until we can display data
            while (!isShown()) {
                Thread.sleep(500);
            }

            // Centres the 44-pixel bar at half the width minus 22. On a 128x128 screen barX is 42
            // and barY is 94, so the bar ends at 102, inside the screen; on a shorter screen barY
            // is clamped so the bar touches the bottom edge.
            barX = (getWidth() >> 1) - 27 + 5;
            barY = (getHeight() >> 1) + 30;
            barWidth = 44;
            barHeight = 8;
            if (barY + barHeight > getHeight()) {
                barY = getHeight() - barHeight;
            }

            // Loading runs in state 0, so paint draws the logo and progress bar meanwhile.
            engine.initGame();

            backgroundImage = Storage.loadImage("mrg");
            overlayImage = Storage.loadImage("any");
            state = 1;
            int menuChoice;

            // Load options
            loadOptions();
            createMenu();

            // Splash
            showImageAndWait(backgroundImage, 3000);
            state = 2;

            System.gc();

            // runLoop's non-negative return value is later used as an index into this array.
            Image images[] = engine.getBuffers();
            boolean skipIntro = false;

            playTheme();   // Play theme!
            while (thread != null) {
                // Information
                while ((!skipIntro) && (thread != null)) {
                    // Logo
                    overlayVisible = true;
                    // A key press on the logo goes straight to the game.
                    if (showImageAndWait(logoImage, 3000)) {
                        break;
                    }
                    // A skip during the logo only cuts it short; the info images below start from
                    // images[0] either way.
                    if (skipRequested) {
                        skipRequested = false;
                    }
                    overlayVisible = false;

                    // Info screens
                    boolean found = false;
                    for (int i = 0; i < images.length; i++) {
                        if (showImageAndWait(images[i], 3000)) {
                            found = true;
                            break;
                        }
                        if (skipRequested) {
                            // Set to -1 so the loop's increment restarts at images[0].
                            i = -1;
                            skipRequested = false;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
                // Game
                playFeedback();
                overlayVisible = false;
                System.gc();
                Start.display.setCurrent(engine);
                state = 3;
                // runLoop blocks this thread for the whole game; state 3 tells commandAction that
                // a game is running.
                menuChoice = engine.runLoop();
                SoundPlayer.stopSounds();
                state = 2;
                // Restores the labels setGameMenuItems replaced, so items 0 and 1 again mean Start
                // and Top ten.
                menu.set(0, Strings.messages[35], null); // Start
                menu.set(1, Strings.messages[36], null); // Top ten
                Start.display.setCurrent(this);

                // Choice image
                skipIntro = false;
                if (menuChoice >= 0) {
                    // A key press here sets skipIntro. The next pass then skips the intro and goes
                    // straight into another game.
                    skipIntro = showImageAndWait(images[menuChoice], 3000);
                }
            }
        } catch (Exception ex) {
        }
    }

    public void setGameMenuItems() {
        // commandAction compares against these labels to tell a paused game from the intro.
        menu.set(0, Strings.messages[24], null);
        menu.set(1, Strings.messages[25], null);
    }

    /**
     * Does what Top ten does while the game canvas is up: ends the game loop and has the intro
     * restart at the high-score table.
     */
    public void showScores() {
        engine.stopLoop();
        skipRequested = true;
    }

    /**
     * Paints the presentation screen and the loader progress bar if
     * required.
     */
    public void paint(Graphics g) {
        // Loading screen: the logo is centred, then a 44x8 black border, a white inside inset by
        // one pixel and a black fill inset by two. The fill is progress*40/progressMax wide, so
        // progress 3 of 4 gives 30 pixels.
        if (state == 0) {
            g.drawImage(logoImage, getWidth() >> 1, (getHeight() - logoImage.getHeight() + 1) >> 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
            g.fillRect(barX, barY, barWidth, barHeight);      // Border
            g.setColor(0xffffff);
            g.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);  // White inside
            g.setColor(0);
            g.fillRect(barX + 2, barY + 2,
                    progress * (barWidth - 4) / progressMax, barHeight - 4);
        } else {
            // Other states clear to white and draw the current image at currentImageY, which is
            // negative while an image scrolls up.
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (currentImage != null) {
                g.drawImage(currentImage, getWidth() >> 1, currentImageY, Graphics.TOP | Graphics.HCENTER);
            }
            if (overlayVisible) {
                g.drawImage(overlayImage, getWidth() >> 1, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Shows one image for about msec milliseconds. Returns true if a key was pressed, and false
     * when time runs out or skipRequested is set. An image taller than the screen shows its top
     * for half the time, scrolls up one pixel per wait of up to 10 ms, then holds its bottom for
     * the other half. A 200-pixel image on a 128-pixel screen takes 73 scroll steps.
     */
    private boolean showImageAndWait(Image image, int msec) {
        int scrollRange = image.getHeight() - getHeight();
        if (scrollRange > 0) {
            // Vertical scrolling
            showImageAt(image, 0);
            if (waitForKey(msec >> 1)) {
                return true;
            }
            if (skipRequested) {
                return false;
            }
            // Scroll down
            int i;
            for (i = 0; i <= scrollRange; i++) {
                showImageAt(image, -i);
                if (waitForKey(10)) {
                    return true;
                }
                if (skipRequested) {
                    return false;
                }
            }
            if (waitForKey(msec >> 1)) {
                return true;
            }
            if (skipRequested) {
                return false;
            }
            return false;
        } else {
            // Centered, no vertical scrolling
            boolean oldOverlayVisible = overlayVisible;
            // The first paint leaves the overlay out; the blink loop restores it and toggles it.
            overlayVisible = false;
            // Centres vertically, rounding odd differences up: 27 spare lines give y 14.
            showImageAt(image, (getHeight() - image.getHeight() + 1) >> 1);
            overlayVisible = oldOverlayVisible;
            if (overlayVisible) {
                // Blink
                int time = 0;
                while (true) {
                    if (waitForKey(500)) {
                        return true;
                    }
                    refresh();
                    overlayVisible = !overlayVisible;
                    time = time + 500;
                    if ((time >= msec) || (skipRequested)) {
                        break;
                    }
                }
                return false;
            } else {
                if (waitForKey(msec)) {
                    return true;
                }
                if (skipRequested) {
                    return false;
                }
                return false;
            }
        }
    }


    private void showImageAt(Image image, int y) {
        currentImageY = y;
        currentImage = image;
        refresh();
    }

    public void refresh() {
        repaint();
        // serviceRepaints makes the paint finish before returning, so a timed wait that follows
        // starts with the image already on screen.
        serviceRepaints();
        Thread.yield();
    }

    /**
     * Sets the progress bar length, clipping the
     * current progress value if necessary.
     */
    public static void setProgressMax(int max) {
        progressMax = max;
        if (progress > max) progress = max;
        instance.refresh();
    }

    /**
     * Increases the progress bar, asumming that some step of the
     * loading process has completed.
     */
    public static void incProgress() {
        // Stops at progressMax, so extra steps do not push the fill past the bar.
        if (progress < progressMax) {
            progress++;
            instance.refresh();
        }
    }

    public void keyPressed(int keyCode) {
        // Keys do nothing during loading and splash. Menu keys, as Storage.isMenuKey defines them,
        // open the menu over this canvas; any other key wakes a waiting waitForKey.
        if ((state == 0) || (state == 1)) {
            // Do nothing
            return;
        }
        if (Storage.isMenuKey(keyCode)) {
            showMenu(this);
        } else {
            synchronized (keyLock) {
                // Set before the waiter is woken, so it reads this press and not zero.
                this.keyCode = keyCode;
                keyLock.notifyAll();
            }
        }
    }

    /**
     * Blocks until the user presses a key or the specified timeout
     * expires. If a key is pressed, returns immediately with a
     * <code>true</code> value and the <code>keyCode</code> has
     * the code of the key pressed, else returns with a <code>false</code> value.
     *
     * @param timeout The key timeout in milliseconds.
     * @return A boolean indicating if the user pressed a key.
     */
    protected boolean waitForKey(int timeout) {
        // Cleared before waiting. A press landing between here and the wait still counts, because
        // keyCode is checked after the wait ends. A press that arrives when nothing is waiting is
        // dropped by the next call.
        keyCode = 0;
        try {
            synchronized (keyLock) {
                keyLock.wait(timeout);
            }
        } catch (InterruptedException ie) {
        }
        return (keyCode != 0);
    }

    /**
     * Blocks until the canvas is shown.
     */
    private void waitUntilShown() {
        // Sleeps on this object's monitor until showNotify calls notifyAll.
        try {
            synchronized (this) {
                wait();
            }
        } catch (InterruptedException e) {
        }
    }

    public void hideNotify() {
        hidden = true;
    }

    public void showNotify() {
        hidden = false;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Blocks the calling thread on menuLock until OK reaches commandAction, whose else branch
     * restores returnScreen and notifies. MIDP delivers commandAction on its event thread, so this
     * must be called from another thread. The box holds at most 10 characters, and an interrupt
     * returns an empty string.
     */
    public String promptText(String title, String label) {
        TextBox t = new TextBox(title, null, 10, TextField.ANY);
        t.addCommand(okCommand);
        t.setCommandListener(this);
        returnScreen = Start.display.getCurrent();
        Start.display.setCurrent(t);
        try {
            synchronized (menuLock) {
                menuLock.wait();
            }
        } catch (InterruptedException e) {
            return "";
        }
        return t.getString();
    }

    public static void playFeedback() {
        if (soundEnabled) {
            // A 50 ms tone, a 45 ms pause, then a 50 ms tone at about twice the frequency.
            Storage.playTone(1245, 50);
            try {
                Thread.sleep(45);
            } catch (Exception e) {
            }
            Storage.playTone(2489, 50);
        }
    }

    public static void playBeep() {
        if (soundEnabled) {
            Storage.playTone(2489, 50);
        }
    }

    public static void playTheme() {
        if (soundEnabled) {
            SoundPlayer.playSound(0);
        }
    }

    public void showInstructions() {
        // Saves the current screen so Back from the help form returns there, then reuses the
        // Instructions branch of commandAction.
        returnScreen = Start.display.getCurrent();
        menu.setSelectedIndex(4, true);
        commandAction(List.SELECT_COMMAND, menu);
    }
}
