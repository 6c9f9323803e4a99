import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator as the host does, presses keys as the host delivers them, and
 * reads or sets the canvas's fields by reflection (the game's classes live in the emulator's
 * MIDlet class loader). Field writes run on the game's own thread, between frames.
 */
final class Game {
    static Object canvas;
    static Display display;

    static void start() {
        if (!running()) {
            Headless.main(new String[] {"--appclasspath", "target/classes", "RagMerchant"});
            waitFor("the game to start", () -> running() && staticField("instance") != null);
        }
        canvas = staticField("canvas");
        display = (Display) staticField("display");
        sync();
    }

    static boolean running() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && midlet.getClass().getName().equals("RagMerchant");
    }

    static Object staticField(String name) {
        try {
            Field f = MIDletBridge.getCurrentMIDlet().getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void key(int... codes) {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            sync();
        }
    }

    /** Runs on the game's thread after every event queued before it, keys included. */
    static void onGameThread(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        display.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        try {
            // A game that has exited runs nothing more.
            for (int i = 0; !done.await(50, TimeUnit.MILLISECONDS) && running(); i++) {
                if (i == 200) throw new AssertionError("the game's thread is stuck");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    static void sync() {
        onGameThread(() -> { });
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Field field(String name) throws NoSuchFieldException {
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) {
        Object[] value = new Object[1];
        onGameThread(() -> value[0] = raw(name));
        return value[0];
    }

    /** A field's value, read on the game's thread. */
    static Object raw(String name) {
        try {
            return field(name).get(canvas);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static int num(String array, int index) {
        return ((Number) Array.get(get(array), index)).intValue();
    }

    static boolean flag(String name) {
        return (Boolean) get(name);
    }

    static String text() {
        return new String((char[]) get("textChars"));
    }

    /** Sets a field, or an array element when an index is given, converting ints to its type. */
    static void set(String name, Object value, int... index) {
        onGameThread(() -> {
            try {
                Object target = index.length == 0 ? null : field(name).get(canvas);
                Class<?> type = target == null ? field(name).getType() : target.getClass().getComponentType();
                Object v = value;
                if (type == byte.class) v = ((Number) value).byteValue();
                if (type == short.class) v = ((Number) value).shortValue();
                if (target == null) field(name).set(canvas, v);
                else Array.set(target, index[0], v);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The game's random numbers from now on: these values in order, then the last one for ever. */
    static void rolls(final int... values) {
        set("rng", new Random() {
            int next;

            public int nextInt() {
                return values[Math.min(next++, values.length - 1)];
            }
        });
    }

    static boolean playing(int sound) {
        sync();
        try {
            Class<?> manager = canvas.getClass().getClassLoader().loadClass("SoundManager");
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            Field sounds = manager.getDeclaredField("sounds");
            sounds.setAccessible(true);
            Object s = Array.get(sounds.get(instance.get(null)), sound);
            Field playing = s.getClass().getDeclaredField("playing");
            playing.setAccessible(true);
            return (Boolean) playing.get(s);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The title's main menu, reached as the game reaches it: a key on the second splash, one on PRESS ANY KEY. */
    static void title() {
        set("scene", 0);
        set("subScene", 1);
        set("menuMode", 0);
        key('1', '1');
    }

    /** The title's main menu, then New Game and its confirmation: a fresh game on its first dialogue. */
    static void newGame() {
        start();
        title();
        key('1', '1');
    }

    /** A fresh game, its first dialogue paged through to the town map. */
    static void townMap() {
        newGame();
        pageDialogue();
    }

    /** Any key until the town's dialogue gives way to its map. */
    static void pageDialogue() {
        for (int i = 0; i < 100 && num("subScene") == 0; i++) key('1');
    }

    /**
     * Field from the town map: the battle, no monsters, its quest message closed. The message shows
     * as for a new quest whatever the step, so that it holds the battle still while the monsters go.
     */
    static void battle() {
        set("scene", 2);
        set("subScene", 1);
        set("panelState", 0);
        set("cursorIndex", 0);
        int step = num("questStep");
        set("questStep", 1);
        key('5');
        set("questStep", step);
        closeGoal();
    }

    /** Clears the monsters the battle spawned while its quest message holds it still, then closes the message. */
    static void closeGoal() {
        for (int i = 0; i < 3; i++) set("monsterStates", -1, i);
        waitFor("the quest message to close", () -> {
            key('1');
            return num("subScene") == 0;
        });
    }

    /** A monster that stands still until aggro is set. */
    static void monster(int slot, int type, int x, int y, int hp) {
        onGameThread(() -> {
            Array.set(raw("monsterImages"), slot, Array.get(raw("images"), 19 + type));
            Array.setInt(raw("monsterTypes"), slot, type);
            Array.setInt(raw("monsterX"), slot, x);
            Array.setInt(raw("monsterY"), slot, y);
            Array.setInt(raw("monsterHp"), slot, hp);
            Array.setInt(raw("monsterFrame"), slot, 0);
            Array.setBoolean(raw("monsterAggro"), slot, false);
            Array.setInt(raw("monsterCooldown"), slot, 1000000);
            Array.setInt(raw("monsterStates"), slot, 0);
        });
    }
}
