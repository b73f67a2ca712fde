import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once per test JVM in MicroEmulator without a window (Surefire
 * gives each test class its own JVM) and drives it as a player would.
 */
final class Emulator {
    private static final long TIMEOUT_MS = 60000;
    /**
     * Collects every byte written to standard output after the first start, so tests can look for
     * the lines the sound and vibra stubs print. It has its own lock because the MIDlet's threads
     * print too.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    static MidletHost host;
    static ParachuteCanvas engine;

    private Emulator() {
    }

    /** Starts the MIDlet if needed and waits until the host shows its intro. */
    static synchronized void start() throws Exception {
        // Only the first call in a JVM boots the emulator. Later calls in the same test class
        // reuse the static host and only wait for the intro.
        if (host == null) {
            Headless.main(new String[] {"Start", "--propertiesjad", "Parachute.jad",
                    "--appclassloader", "system"});
            host = (MidletHost) Start.canvas;
            engine = host.engine;
            final PrintStream out = System.out;
            // Output still reaches the console. The buffer gets a copy of each byte, and autoflush
            // keeps whole lines visible as they are printed.
            System.setOut(new PrintStream(new OutputStream() {
                public void write(int b) {
                    out.write(b);
                    synchronized (printed) {
                        printed.write(b);
                    }
                }
            }, true));
        }
        // Host state 2 while the host is the current screen is taken as the intro running.
        waitFor("the intro", () -> host.state == 2 && current() == host);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 60 s. The failure message names the current screen and both
        // state values to show where it stuck.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + ", showing " + current() + " host " + host.state
                        + " game " + engine.screenState);
            }
            Thread.sleep(20);
        }
    }

    static Displayable current() {
        return Start.display.getCurrent();
    }

    /** What the MIDlet printed since the last call. */
    static String printed() {
        synchronized (printed) {
            String text = printed.toString();
            printed.reset();
            return text;
        }
    }

    static Object get(Object target, String name) throws Exception {
        // Pass a Class to read a static field, which needs a null receiver. Only fields declared
        // on that exact class are found, not inherited ones.
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    static Object call(Object target, String name) throws Exception {
        // Only declared no-argument methods are found. Exceptions thrown inside come back wrapped
        // in InvocationTargetException.
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    /** Runs the action on the event thread, where the platform delivers keys and commands. */
    static void onEventThread(Runnable action) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Start.display.callSerially(() -> {
            try {
                action.run();
            } finally {
                // The latch is counted down even when the action throws, so the wait below ends at
                // once. The exception itself stays on the event thread.
                done.countDown();
            }
        });
        waitFor("the event thread", () -> done.getCount() == 0);
    }

    static void key(Canvas canvas, int keyCode) throws Exception {
        onEventThread(() -> {
            // Any canvas other than the host goes to the game engine.
            if (canvas == host) {
                host.keyPressed(keyCode);
            } else {
                engine.keyPressed(keyCode);
            }
        });
    }

    static void command(Command command, Displayable screen) throws Exception {
        onEventThread(() -> host.commandAction(command, screen));
    }

    /** Presses a menu key on the canvas and returns the options menu it opens. */
    static List openMenu(Canvas canvas, int keyCode) throws Exception {
        key(canvas, keyCode);
        waitFor("the options menu", () -> current() instanceof List);
        return (List) current();
    }

    static void select(List menu, int index) throws Exception {
        // Selects the entry first, then sends the select command, as the platform does for a
        // chosen list entry.
        menu.setSelectedIndex(index, true);
        command(List.SELECT_COMMAND, menu);
    }

    /** Leaves the intro with a key, as a player does, and waits for the game's start menu. */
    static void enterGame() throws Exception {
        // Moves the game off any earlier state, so a start menu (22) left from a previous game
        // cannot satisfy the wait.
        engine.setState(-1, 0);
        waitFor("the game's start menu", () -> {
            if (host.state == 2) {
                // pressed again where the intro missed it
                key(host, Canvas.KEY_NUM1);
            }
            return host.state == 3 && engine.screenState == 22 && current() == engine;
        });
    }

    /** Ends a game through the menu's New game and waits for the intro. */
    static void endGame() throws Exception {
        // Key -7 opens the options menu. Entry 1 is New game.
        select(openMenu(engine, -7), 1);
        start();
    }

    /** Answers the name prompt and returns its title. */
    static String answerPrompt(String name) throws Exception {
        waitFor("the name prompt", () -> current() instanceof TextBox);
        TextBox prompt = (TextBox) current();
        prompt.setString(name);
        command(host.okCommand, prompt);
        return prompt.getTitle();
    }

    /** Whether the image shows the text as the game draws it, in black with its font. */
    static boolean shows(Image image, String text) {
        // The image must be exactly the size of the drawn text, or it fails before any pixels are
        // compared.
        int width = engine.font.stringWidth(text);
        int height = engine.font.getHeight();
        if (image.getWidth() != width || image.getHeight() != height) {
            return false;
        }
        // A new mutable image starts white. Comparing whole ARGB arrays means colour and font
        // rendering must match pixel for pixel.
        Image expected = Image.createImage(width, height);
        Graphics g = expected.getGraphics();
        g.setFont(engine.font);
        g.setColor(0);
        g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] want = new int[width * height];
        int[] got = new int[width * height];
        expected.getRGB(want, 0, width, 0, 0, width, height);
        image.getRGB(got, 0, width, 0, 0, width, height);
        return java.util.Arrays.equals(want, got);
    }
}
