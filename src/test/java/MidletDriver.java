import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as MicroEmulator's headless launcher does and drives it like a player: keys
 * and paints run on the emulator's event thread, between its own repaints.
 */
final class MidletDriver {
    /**
     * STAR and POUND are the character codes of '*' and '#'.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42, POUND = 35;

    static FoosBall_N60 midlet;
    static FoosGameScreen screen;
    private static Graphics graphics;

    static void start() throws Exception {
        // The MIDlet must come from the system class loader; otherwise its classes differ from the
        // test's and the casts below fail.
        Headless.main(new String[] {"--usesystemclassloader", "FoosBall_N60"});
        midlet = (FoosBall_N60) MIDletBridge.getCurrentMIDlet();
        screen = (FoosGameScreen) midlet.canvas;
        // An off-screen 176 x 208 image takes every paint().
        graphics = Image.createImage(176, 208).getGraphics();
    }

    /** Runs the action on the event thread and rethrows what it throws there. */
    static void onEventThread(final Runnable action) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
        // callSerially queues the action behind pending key and paint events, so it never runs
        // alongside them.
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable error) {
                thrown.set(error);
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread did not run the action");
        }
        // What the action threw is rethrown as is, an Exception or an Error.
        if (thrown.get() instanceof Exception) {
            throw (Exception) thrown.get();
        } else if (thrown.get() != null) {
            throw (Error) thrown.get();
        }
    }

    static void press(int... keyCodes) throws Exception {
        for (final int keyCode : keyCodes) {
            // Press and release in one call, so no frame falls between them.
            onEventThread(() -> {
                screen.keyPressed(keyCode);
                screen.keyReleased(keyCode);
            });
        }
    }

    static void paint() throws Exception {
        onEventThread(() -> screen.paint(graphics));
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Paints frame after frame until the condition holds. */
    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Each pass paints a frame, which drives the game, and sleeps 5 ms so other threads run.
        // The wait gives up after 20 s.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            paint();
            Thread.sleep(5);
        }
    }

    /** Waits until the display shows a screen of that type, and returns it. */
    static Object shown(final Class<?> type) throws Exception {
        final Display display = Display.getDisplay(midlet);
        waitFor("a " + type.getName() + " on the display", () -> type.isInstance(display.getCurrent()));
        return display.getCurrent();
    }

    /**
     * Wins a single match by the goals and answers the prompt: online with `*` and a country, or
     * locally with `#`. The form shows the last name entered; the player fills it in and presses OK.
     */
    static ScoreSubmitForm submitAfterAMatch(int goals, String name, boolean online) throws Exception {
        midlet.resetState();
        startMatch(0, 0);
        playToFullTime(goals, 0);
        waitFor("the results", () -> screen.state == GameCanvasBase.STATE_RESULTS);
        if (online) {
            // FIRE leaves the results, STAR chooses online, and FIRE confirms the country. POUND
            // chooses local.
            press(FIRE, STAR);
            assertEquals(GameCanvasBase.STATE_COUNTRY_SELECT, screen.state);
            paint();
            press(FIRE);
        } else {
            press(FIRE, POUND);
        }
        ScoreSubmitForm form = (ScoreSubmitForm) shown(ScoreSubmitForm.class);
        assertEquals(midlet.playerName, ((TextField) form.get(0)).getString());
        fillAndConfirm(form, name, name + "@example.org");
        return form;
    }

    /** Types into the form's first two items, its fields, and presses the OK soft key it offers. */
    static void fillAndConfirm(final Form form, final String name, final String email) throws Exception {
        onEventThread(() -> {
            ((TextField) form.get(0)).setString(name);
            ((TextField) form.get(1)).setString(email);
        });
        // These Displayable methods are not public and are reached by reflection. The headless
        // emulator has no soft key to press.
        Method offered = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        offered.setAccessible(true);
        listener.setAccessible(true);
        final CommandListener target = (CommandListener) listener.invoke(form);
        for (Object command : (Iterable<?>) offered.invoke(form)) {
            if (((Command) command).getLabel().equals("OK")) {
                // Runs the listener on the event thread, as a soft key press would; only the first
                // OK is used.
                onEventThread(() -> target.commandAction((Command) command, form));
                return;
            }
        }
        throw new AssertionError("the form offers no OK");
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = find(owner, name);
        return field.get(owner);
    }

    static int intField(Object owner, String name) throws Exception {
        // The field must hold an int.
        return ((Integer) field(owner, name)).intValue();
    }

    private static Field find(Object owner, String name) throws NoSuchFieldException {
        // Walks up the superclasses, so fields declared in GameCanvasBase are found too.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException notHere) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** From the loading screen or the intro to the main menu. */
    static void toMenu() throws Exception {
        waitFor("the intro", () -> screen.state == GameCanvasBase.STATE_INTRO);
        press(FIRE);
    }

    /** Moves the main menu cursor to the entry and selects it. */
    static void selectMenu(int entry) throws Exception {
        // Presses only DOWN, so reaching an entry above the cursor relies on the menu wrapping
        // round.
        while (intField(screen, "mainMenuIndex") != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Start Game, then the mode (0 Single Match, 1 Tournament), the team at that grid index, the
     * versus screen and the first layout.
     */
    static void startMatch(int mode, int team) throws Exception {
        selectMenu(0);
        if (mode == 1) {
            press(DOWN);
        }
        press(FIRE);
        // The team grid is five wide: team 7 takes one DOWN and two RIGHT.
        for (int i = 0; i < team / 5; i++) {
            press(DOWN);
        }
        for (int i = 0; i < team % 5; i++) {
            press(RIGHT);
        }
        // Confirms the team, the versus screen and the layout.
        press(FIRE, FIRE, FIRE);
        waitFor("the match", () -> screen.state == GameCanvasBase.STATE_PLAYING);
    }

    /** Runs the clock out; the goals are set while the loop waits on the time over banner. */
    static void playToFullTime(int leftGoals, int rightGoals) throws Exception {
        // Puts the clock just short of its end, so time over follows within a few frames.
        screen.gameLoop.elapsed = 89990;
        waitFor("time over", () -> intField(screen, "timeOverTimer") > 0);
        screen.gameLoop.leftGoals = leftGoals;
        screen.gameLoop.rightGoals = rightGoals;
    }

    /** Sends the ball into the computer's goal from just in front of it. */
    static void shootIntoTopGoal() {
        screen.gameLoop.ballVelocityX = 0;
        screen.gameLoop.ballVelocityY = -6;
        // x 88 is the middle of the 176 px screen; y 10 is just below the top edge.
        screen.gameLoop.ballX = 88;
        screen.gameLoop.ballY = 10;
    }
}
