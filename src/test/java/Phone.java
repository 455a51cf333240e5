import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless phone, in its own MIDlet class loader, and drives it
 * with the phone's keys. The game's statics are read and set by reflection.
 */
public class Phone
{

    /**
     * Soft keys arrive as negative codes. The digit keys arrive as their character codes, so UP,
     * DOWN, LEFT, RIGHT and FIRE are the 2, 8, 4, 6 and 5 keys.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int FIRE = 53;
    static final int POUND = 35;
    static final int ONE = 49;
    static final int THREE = 51;
    static final int ZERO = 48;
    /**
     * Found once from the running MIDlet and kept for the rest of the JVM. The game's statics live
     * in this loader's classes, and a class loaded through the test's own loader would be a second
     * copy with its own statics.
     */
    static ClassLoader loader;
    static Object canvas;

    interface Condition
    {
        /**
         * May throw. A NullPointerException counts as "not yet", so a condition can read fields
         * that don't exist yet.
         */
        boolean holds() throws Exception;
    }

    /**
     * Starts the MIDlet and answers the sound prompt, then waits for the main menu.
     */
    static void start(boolean sound) throws Exception
    {
        Headless.main(new String[] {
            "--device", "org/microemu/device/large/device.xml", "MyMIDlet"
        });
        // Until the MIDlet exists, cls returns null and get returns null, so this cannot pass
        // early.
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null && get("MyMIDlet", "canvas") != null);
        waitFor("the sound prompt", () -> gameState() == 1);
        // Soft-left answers Yes to the sound prompt and soft-right answers No. gameState 1 is the
        // prompt and 2 is the title.
        key(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("the title", () -> gameState() == 2);
        key(FIRE);
        menu(0);
    }

    static Class<?> cls(String name) throws Exception
    {
        if(loader == null)
        {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if(midlet == null)
                return null;
            loader = midlet.getClass().getClassLoader();
        }
        // Initializes the class inside the MIDlet's loader, so its static initializers run there.
        return Class.forName(name, true, loader);
    }

    private static Field field(Class<?> c, String name) throws Exception
    {
        // Walks up the superclasses, so inherited fields are found. It throws only when no class
        // in the chain declares the name.
        for(; c != null; c = c.getSuperclass())
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch(NoSuchFieldException e) { }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a class named by a string, or a field of an object. */
    static Object get(Object owner, String name) throws Exception
    {
        if(owner instanceof String)
        {
            Class<?> c = cls((String)owner);
            return c == null ? null : field(c, name).get(null);
        }
        return field(owner.getClass(), name).get(owner);
    }

    static int i(Object owner, String name) throws Exception
    {
        // Any Number field is narrowed to int. A null field throws a NullPointerException, which
        // waitFor treats as "not yet".
        return ((Number)get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception
    {
        if(owner instanceof String)
            field(cls((String)owner), name).set(null, value);
        else
            field(owner.getClass(), name).set(owner, value);
    }

    /** Calls the method of that name and argument count, static when owner is a class name. */
    static Object call(Object owner, String name, Object... args) throws Exception
    {
        // Takes the first method matching the name and argument count, searching from the most
        // derived class. Overloads with the same count are not told apart by their types.
        Class<?> c = owner instanceof String ? cls((String)owner) : owner.getClass();
        for(; c != null; c = c.getSuperclass())
            for(Method m : c.getDeclaredMethods())
                if(m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(owner instanceof String ? null : owner, args);
                }

        throw new NoSuchMethodException(name);
    }

    static int gameState() throws Exception
    {
        return i("GameCanvas", "gameState");
    }

    static Object hero() throws Exception
    {
        return get("GameCanvas", "playerStats");
    }

    /** Presses and releases a key as the phone's keypad does. */
    static void key(int code) throws Exception
    {
        // The key stays down 200 ms and the gap after it is 100 ms. Tests read the game's state
        // straight after key() returns, so these pauses are the game's only time to react.
        hold(code, 200);
        Thread.sleep(100);
    }

    static void hold(int code, long ms) throws Exception
    {
        // Read fresh on every press, never taken from the last value.
        canvas = get("MyMIDlet", "canvas");
        call(canvas, "keyPressed", code);
        Thread.sleep(ms);
        call(canvas, "keyReleased", code);
    }

    static void waitFor(String what, Condition condition) throws Exception
    {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, Condition condition, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while(true)
        {
            try
            {
                if(condition.holds())
                    return;
            }
            catch(NullPointerException e) { }
            // The condition is tried before the deadline is checked, so even a zero timeout
            // evaluates it once.
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static int sceneState() throws Exception
    {
        return i("GameCanvas", "sceneState");
    }

    /** Waits for the menu screen subState with its rows slid in. */
    static void menu(int subState) throws Exception
    {
        // A null menuReady fails the Boolean cast with a NullPointerException, which counts as
        // "not yet".
        waitFor("menu screen " + subState, () -> gameState() == 3 && i("GameCanvas", "subState") == subState && (Boolean)get("GameCanvas", "menuReady"));
    }

    /** From the main menu into the game menu. */
    static void gameMenu() throws Exception
    {
        row("cursorIndex", 0);
        key(FIRE);
        menu(7);
    }

    /** From the main menu: game menu, New game, the role, stage select, then play. */
    static void newGame(int role) throws Exception
    {
        gameMenu();
        row("menuCursor", 0);
        key(FIRE);
        chooseRole(role);
        waitFor("stage select", () -> i("GameCanvas", "subState") == 12);
        key(FIRE);
        enterScene("play");
    }

    /**
     * Waits for a new scene: its walk-in begins, which initState sets up after gameState, then
     * ends, or the stage's offer stops it. What is read next belongs to the new scene.
     */
    static void enterScene(String what) throws Exception
    {
        // Waiting for entering to become true comes first. gameState 4 alone could still see the
        // old scene, whose sceneState 0 would pass the second wait at once.
        waitFor(what, () -> gameState() == 4 && (Boolean)get(hero(), "entering"));
        // && binds tighter than ||: either sceneState 9 (the stage's offer), or sceneState 0 with
        // the walk-in over.
        waitFor("the walk-in", () -> sceneState() == 9 || sceneState() == 0 && !(Boolean)get(hero(), "entering"));
    }

    static void chooseRole(int role) throws Exception
    {
        waitFor("role select", () -> i("GameCanvas", "subState") == 11);
        while(i("GameCanvas", "characterIndex") != role)
            key(RIGHT);
        key(FIRE);
    }

    /** Waits for the stage's opening dialog and reads it through with 5. */
    static void readDialog() throws Exception
    {
        waitFor("the dialog", () -> sceneState() == 7);
        // At most 40 presses, stopping as soon as the dialog closes.
        for(int n = 0; n < 40 && sceneState() == 7; n++)
            key(FIRE);
        assertEquals(0, sceneState());
    }

    /** Stops the step's spawning and frees every monster, for a quiet field. */
    static void clearEnemies() throws Exception
    {
        ((int[])get("GameCanvas", "stageCleared"))[i("GameCanvas", "stageIndex")] = -1;
        // Status -1 marks a free slot, which firstActive skips.
        for(Object m : (Object[])get("GameCanvas", "monsters"))
            set(m, "status", -1);
    }

    /** Puts monster slot n of type 1 with hp at x, y, standing still. */
    static Object monster(int n, int x, int y, int hp) throws Exception
    {
        Object m = ((Object[])get("GameCanvas", "monsters"))[n];
        // Slot n, type 1 and hp are the arguments this method controls. Chasing is off so the
        // monster stays where it is put.
        call(m, "init", n, 1, 20, x, 0, y, 0, hp, 0);
        set(m, "chasing", false);
        return m;
    }

    static Object firstActive(String pool) throws Exception
    {
        for(Object o : (Object[])get("GameCanvas", pool))
            if(o != null && i(o, "status") != -1)
                return o;
        return null;
    }

    /** Stands the hero just left of monster m, facing it, and strikes until it falls. */
    static void kill(Object m) throws Exception
    {
        Object hero = hero();
        // At most 60 strikes. The hero is refilled to 100 hp before each one, so it cannot die
        // mid-fight.
        for(int n = 0; n < 60 && i(m, "status") != -1 && (Integer)call(m, "getHp") > 0; n++)
        {
            set(hero, "posX", i(m, "posX") - 25);
            set(hero, "posY", i(m, "posY"));
            set(hero, "faceDir", 1);
            call(hero, "setHp", 100);
            key(FIRE);
        }
        // After hp reaches 0 the monster still takes time to fall, and only then does its status
        // become -1.
        waitFor("the monster's fall", () -> i(m, "status") == -1);
    }

    /**
     * Fights the step's monsters and walks right until every record has spawned and fallen. The
     * view never goes back meanwhile: a fight comes in only where the view stands.
     */
    static void clearStep() throws Exception
    {
        long end = System.currentTimeMillis() + 90000;
        int view = i("GameCanvas", "cameraX");
        // The step is done only when every record has spawned, none is alive and no spawn is
        // pending.
        while(i("GameCanvas", "enemySpawned") < i("GameCanvas", "enemyTotal") || firstActive("monsters") != null || (Boolean)call("GameCanvas", "hasPendingSpawn"))
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("the step never cleared");
            assertTrue("the view snapped back from " + view, i("GameCanvas", "cameraX") >= view);
            view = i("GameCanvas", "cameraX");
            Object m = firstActive("monsters");
            if(m != null)
                kill(m);
            else
                hold(RIGHT, 600);
        }
    }

    /** Walks right into the open gate and waits for the next step to load. */
    static void takeGate() throws Exception
    {
        int step = i("GameCanvas", "stepIndex");
        // The gate is spawner slot 0, and it counts as open once its status is not -1.
        Object gate = ((Object[])get("GameCanvas", "spawners"))[0];
        waitFor("the gate", () -> i(gate, "status") != -1);
        for(int n = 0; n < 60 && i("GameCanvas", "stepIndex") == step; n++)
        {
            call(hero(), "setHp", 100);
            hold(RIGHT, 500);
        }
        // The step index changes before the new scene has walked in, so wait for it here.
        enterScene("step " + (step + 1));
        assertEquals(step + 1, i("GameCanvas", "stepIndex"));
    }

    /** Moves a menu cursor (a static, or the canvas's own) with up/down until it stands on row. */
    static void row(String cursor, int row) throws Exception
    {
        // menuCursor is a field of the canvas object, while the other cursors are statics of
        // GameCanvas.
        Object owner = cursor.equals("menuCursor") ? get("MyMIDlet", "canvas") : "GameCanvas";
        // Only DOWN is pressed, so a row above the cursor is reached only if the cursor wraps
        // within 10 presses.
        for(int n = 0; n < 10 && i(owner, cursor) != row; n++)
            key(DOWN);
        if(i(owner, cursor) != row)
            throw new AssertionError(cursor + " never reached " + row);
    }
}
