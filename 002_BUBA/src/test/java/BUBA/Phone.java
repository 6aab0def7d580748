package BUBA;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator (headless, in this JVM) from game.jad, as the README's command
 * does. A game thread already set keeps GloftBUBA.startGame from starting the frame loop, so the
 * tests run the canvas's frames themselves (paint, as the loop's repaint does) and press its keys.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameCanvas canvas;
    /** The states the boot ran through, in order. */
    static StringBuffer bootStates = new StringBuffer();
    static Graphics graphics;
    private static Method press;
    private static Method release;

    static synchronized void boot() throws Exception {
        if (canvas != null) {
            return;
        }
        GameCanvas.gameThread = new Thread();
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "game.jad", "jukebox.cMIDlet"});
        for (int i = 0; i < 500 && GameCanvas.instance == null; i++) {
            Thread.sleep(10);
        }
        // The emulator paints the canvas once when it is shown; the tests paint from then on.
        Thread.sleep(300);
        canvas = GameCanvas.instance;
        press = GameCanvas.class.getDeclaredMethod("keyPressed", int.class);
        release = GameCanvas.class.getDeclaredMethod("keyReleased", int.class);
        press.setAccessible(true);
        release.setAccessible(true);
        graphics = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < 600 && state() != 9; i++) {
            if (!bootStates.toString().endsWith(" " + state())) {
                bootStates.append(' ').append(state());
            }
            frames(1);
            if (state() == 4 && i % 20 == 19) {
                key(FIRE);
            }
        }
        bootStates.append(' ').append(state());
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(graphics);
        }
    }

    static Object get(String field) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object invoke(String method) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(method, new Class[0]);
        m.setAccessible(true);
        return m.invoke(null, new Object[0]);
    }

    /** The state at the top of the state stack. */
    static int state() throws Exception {
        int top = ((Integer) get("bubbleCount")).intValue();
        return top < 0 ? -1 : ((int[]) get("entryFlags"))[top] & Integer.MAX_VALUE;
    }

    /** Presses and releases a key, one frame each, then lets the screen settle. */
    static void key(int code) throws Exception {
        press.invoke(canvas, new Object[]{new Integer(code)});
        frames(1);
        release.invoke(canvas, new Object[]{new Integer(code)});
        frames(4);
    }

    /** Goes back to the main menu (the state stack holding only state 9), its first row chosen. */
    static void menu() throws Exception {
        boot();
        Method reset = GameCanvas.class.getDeclaredMethod("resetStack", int.class, boolean.class);
        reset.setAccessible(true);
        GameCanvas.pathX2 = 0;
        GameCanvas.pathY2 = 0;
        reset.invoke(null, new Object[]{new Integer(9), Boolean.TRUE});
        frames(2);
    }

    /** From the main menu: the row-th entry, chosen with FIRE. */
    static void choose(int row) throws Exception {
        menu();
        keys(DOWN, row);
        key(FIRE);
    }

    /** Holds a key down for n frames. */
    static void hold(int code, int n) throws Exception {
        press.invoke(canvas, new Object[]{new Integer(code)});
        frames(n);
        release.invoke(canvas, new Object[]{new Integer(code)});
        frames(1);
    }

    /**
     * Taps LEFT or RIGHT (one frame down, 4.5 units of aim) until the aim (aimAngle, 1024 a turn,
     * leftward positive) is within 3 of angle.
     */
    static void aim(int angle) throws Exception {
        for (int i = 0; i < 100 && Math.abs((GameCanvas.aimAngle >> 16) - angle) > 3; i++) {
            hold((GameCanvas.aimAngle >> 16) < angle ? LEFT : RIGHT, 1);
        }
    }

    /** The aim from the launcher (120, 294) at the point. */
    static int angleTo(int x, int y) {
        return (int) Math.round(Math.atan2(120 - x, 294 - y) * 512 / Math.PI);
    }

    /**
     * Shoots at the box in a box level (mode 1), else at the lowest unit of a group, one of the
     * loaded shot's kind (shotType) where there is one (straight up when there is none).
     */
    static void shoot() throws Exception {
        Unit target = null;
        for (int i = 0; i < Unit.unitCount; i++) {
            Unit u = Unit.activeUnits[i];
            if (u.groupIndex >= 0 && (target == null || (u.type == GameCanvas.shotType) != (target.type
                == GameCanvas.shotType) ? u.type == GameCanvas.shotType : u.y > target.y)) {
                target = u;
            }
        }
        aim(GameCanvas.mode == 1 ? angleTo(GameCanvas.camX, GameCanvas.camY)
            : target == null ? 0 : angleTo(target.x, target.y));
        key(FIRE);
    }

    /** Plays the level on the screen (state 8) with aimed shots until it ends. */
    static void play() throws Exception {
        for (int shot = 0; shot < 60 && state() == 8; shot++) {
            shoot();
            for (int i = 0; i < 30 && state() == 8; i++) {
                frames(1);
            }
        }
    }

    /**
     * From the main menu, plays the stage run's levels in turn (the grid offers the first one not
     * won; a lost one again) until the grid offers the given level, or a win opens the next stage
     * and the results go to the board (31).
     */
    static void winStage(int level) throws Exception {
        choose(0);
        for (int played = 0; played < 40; played++) {
            for (int i = 0; i < 60 && state() != 32; i++) {
                key(FIRE);
            }
            if (GameCanvas.selectedCell >= level) {
                return;
            }
            for (int i = 0; i < 30 && state() != 8; i++) {
                key(FIRE);
            }
            play();
            for (int i = 0; i < 60 && state() != 32 && state() != 31; i++) {
                key(FIRE);
            }
            if (state() == 31) {
                return;
            }
        }
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }
}
