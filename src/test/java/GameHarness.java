/*
 * Runs the game inside MicroEmulator with no window and gives the tests a small toolkit: key and
 * pointer input timed by painted frames, polling waits, and reflective access to the game's fields
 * and methods. start builds an emulator context whose display reports every repaint, boots CMidlet
 * with in-memory record stores, and returns once the sound prompt shows. The repaint listener
 * copies each screen and counts frames; press, hold, tap and frames block on that count, so test
 * steps advance with the game's frames. Every reflective lookup goes through the running MIDlet's
 * class loader, so start must run before any other call.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;

/**
 * Boots MicroEmulator without a window as its Headless launcher does (record stores in memory),
 * starts CMidlet the way the launcher starts it, and sends keys and taps the way it sends them.
 */
final class GameHarness {
    // MIDP key codes of the emulated device: arrows, fire and the soft keys.
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    // Milliseconds a frame takes at least (Screen's frame time).
    static final int FRAME = 50;
    private static EmulatorContext context;
    // The last screen painted whole, row by row.
    private static volatile int[] lastScreen;
    /**
     * The width of lastScreen's rows, used by pixel's indexing.
     */
    private static int screenWidth;
    /**
     * Incremented by the repaint listener on each paint; it is volatile so the test thread's polls
     * see each increment.
     */
    private static volatile int frameCount;
    /**
     * The running CMidlet. Its class loader is how get, call and dice reach the game's classes.
     */
    static MIDlet midlet;
    // What start saw: the states in the order they came, and how long the splash showed.
    static List<Integer> statesSeen = new ArrayList<Integer>();
    /**
     * Zero until the Screen is first seen as current.
     */
    static long splashMillis;

    /**
     * What waitFor polls; the tests pass lambdas.
     */
    interface Condition {
        boolean holds();
    }

    /**
     * Boots the emulator and starts CMidlet through the emulator's MIDlet class loader, as its
     * launcher does; returns once the splash has ended and the sound prompt (state 15) shows.
     */
    static void start() throws Exception {
        // Supplies the emulator with a windowless display component and J2SE input, display and
        // fonts. Resources are read from the test classpath, and platform requests are refused.
        context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return this.displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return this.inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return this.deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return this.fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return GameHarness.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        ((NoUiDisplayComponent)context.getDisplayComponent()).addDisplayRepaintListener(new DisplayRepaintListener() {
            // Called on each repaint. It copies the whole screen as ARGB, publishes it through the
            // volatile lastScreen, and only then bumps frameCount, so a waiter woken by the count
            // finds the new pixels.
            public void repaintInvoked(MutableImage screen) {
                int[] pixels = new int[screen.getWidth() * screen.getHeight()];
                screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
                screenWidth = screen.getWidth();
                lastScreen = pixels;
                ++frameCount;
            }
        });
        Common common = new Common(context);
        List<String> parameters = new ArrayList<String>();
        // Saves go to in-memory record stores and vanish with the JVM.
        parameters.add("--rms");
        parameters.add("memory");
        parameters.add("--logCallLocation");
        parameters.add("false");
        // The last argument names the MIDlet class to start.
        parameters.add("CMidlet");
        common.initParams(parameters, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        long started = System.currentTimeMillis();
        // initMIDlet starts the MIDlet, whose instance is then taken from MIDletBridge.
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        long end = started + 15000;
        // Polls every 5 ms, for up to 15 seconds, until state 15 has been seen. States are
        // recorded only while the game's Screen is current, and each only once, in the order first
        // seen.
        while (!statesSeen.contains(15)) {
            assertTrue("timed out waiting for the sound prompt", System.currentTimeMillis() < end);
            // splashMillis is set once, at the first poll that finds the Screen current.
            if (splashMillis == 0 && gameShown()) {
                splashMillis = System.currentTimeMillis() - started;
            }
            int state = state();
            if (!statesSeen.contains(state) && gameShown()) {
                statesSeen.add(state);
            }
            Thread.sleep(5);
        }
    }

    /**
     * A static field of one of the game's classes, as the emulator loaded them.
     */
    static Object get(String className, String field) {
        try {
            // Loaded through the MIDlet's class loader, so the field is the one the running game
            // uses. The null receiver means only static fields can be read.
            Field member = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(field);
            member.setAccessible(true);
            return member.get(null);
        }
        catch (ReflectiveOperationException exception) {
            // Reflective failures become AssertionErrors, so a wrong name fails the test with its
            // cause.
            throw new AssertionError(exception);
        }
    }

    static int number(String className, String field) {
        // A boxed byte, short, int or long gives an int; a field of any other type throws
        // ClassCastException.
        return ((Number)get(className, field)).intValue();
    }

    /**
     * A field of one of the game's objects, declared in its class or a superclass.
     */
    static Object field(Object object, String name) {
        // Walks from the object's class up to Object. The first class that declares the name wins,
        // so a subclass field hides one of the same name above it.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field member = type.getDeclaredField(name);
                member.setAccessible(true);
                return member.get(object);
            }
            catch (NoSuchFieldException exception) {
                // Not declared at this level, so the superclass is tried.
                continue;
            }
            catch (IllegalAccessException exception) {
                throw new AssertionError(exception);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static int number(Object object, String name) {
        return ((Number)field(object, name)).intValue();
    }

    /**
     * Calls a method of the game's classes by name and arguments (ints, booleans, strings and
     * nulls): a static one when target is a class name, else one of the object target.
     */
    static Object call(Object target, String method, Object... arguments) {
        try {
            // Any String target is taken as a class name, so a String object cannot be the
            // receiver.
            boolean isStatic = target instanceof String;
            Class<?> type = isStatic ? midlet.getClass().getClassLoader().loadClass((String)target) : target.getClass();
            // Searches the class first, then its superclasses, and invokes the first method whose
            // name, argument fit and static-ness all match. A result comes back boxed, or null for
            // a void method.
            for (; type != null; type = type.getSuperclass()) {
                for (Method candidate : type.getDeclaredMethods()) {
                    if (candidate.getName().equals(method) && fits(candidate.getParameterTypes(), arguments) && Modifier.isStatic(candidate.getModifiers()) == isStatic) {
                        candidate.setAccessible(true);
                        return candidate.invoke(isStatic ? null : target, arguments);
                    }
                }
            }
            throw new AssertionError("no method " + method);
        }
        catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Arguments fit only with the same count. Null fits any non-primitive parameter, int needs an
     * Integer and boolean a Boolean, with no widening. For example, call(m, "f", 8, 1) boxes both
     * arguments to Integer and fits (int, int) but not (long, long).
     */
    private static boolean fits(Class<?>[] types, Object[] arguments) {
        if (types.length != arguments.length) {
            return false;
        }
        for (int index = 0; index < types.length; index++) {
            Object argument = arguments[index];
            boolean fit = argument == null ? !types[index].isPrimitive()
                    : types[index] == int.class ? argument instanceof Integer
                    : types[index] == boolean.class ? argument instanceof Boolean
                    : types[index].isInstance(argument);
            if (!fit) {
                return false;
            }
        }
        return true;
    }

    /**
     * From the sound prompt (answered with soundKey) through the title's new game into play.
     */
    static void newGame(int soundKey) throws Exception {
        // soundKey answers the sound prompt; FIRE then picks the title entry the selection starts
        // on, and play is state 7.
        press(soundKey);
        press(FIRE);
        waitFor("play", 5000, () -> state() == 7);
    }

    static Object member(int side, int index) {
        // Both ints go through call to the static i of Character; the tests use side 0 for the
        // party and side 1 for the enemies.
        return call("Character", "i", side, index);
    }

    static int[] stats(int side, int index) {
        // Reflection hands back the array itself, so changes the game makes show up in later
        // reads.
        return (int[])field(member(side, index), "stats");
    }

    static int state() {
        // The scenes the tests use: 4 title, 7 play, 9 help, 10 about, 12 after a lost battle, 15
        // sound prompt, 16 shop, 17 after the skill command.
        return number("GameCanvas", "sceneState");
    }

    /**
     * The game's Screen is the current displayable.
     */
    static boolean gameShown() {
        // Matches the unqualified class name Screen.
        return display().getCurrent() != null && display().getCurrent().getClass().getName().equals("Screen");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void waitFor(String what, long timeout, Condition condition) throws InterruptedException {
        // The condition is checked before each 10 ms sleep, so one that already holds returns at
        // once. Past the deadline, the next failing check fails the test with what.
        long end = System.currentTimeMillis() + timeout;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Waits until the game has painted count more frames.
     */
    static void frames(int count) throws InterruptedException {
        // The deadline allows twice the minimum frame time plus 10 seconds: frames(48) gets 10000
        // + 48 × 50 × 2 = 14800 ms.
        int end = frameCount + count;
        waitFor(count + " frames", 10000 + count * FRAME * 2, () -> frameCount >= end);
    }

    /**
     * Presses and lets go of a key, then gives the game three frames to take it.
     */
    static void press(int keyCode) throws InterruptedException {
        // The key stays down for one painted frame so the game's loop sees it; two more frames
        // then give it time to react.
        display().keyPressed(keyCode);
        frames(1);
        display().keyReleased(keyCode);
        frames(2);
    }

    /**
     * Movement and scrolling under a hold grow with the frame count.
     */
    static void hold(int keyCode, int frames) throws InterruptedException {
        display().keyPressed(keyCode);
        // The int parameter frames is passed here; Java tells it apart from the method frames by
        // the call syntax.
        frames(frames);
        display().keyReleased(keyCode);
        frames(2);
    }

    /**
     * A quick tap: down and up before the next frame, so one frame sees it.
     */
    static void tap(int x, int y) throws InterruptedException {
        // Press and release both arrive before any frame, so the game has to keep the press until
        // its next frame. Three frames then let it act.
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        frames(3);
    }

    /**
     * The colour of a pixel of the last screen painted whole.
     */
    static int pixel(int x, int y) {
        // Indexes row by row; the mask drops alpha, leaving 0xRRGGBB. It needs at least one
        // repaint to have happened, since lastScreen starts null.
        return lastScreen[y * screenWidth + x] & 0xffffff;
    }
}
