/*
 * Drives the Imageine Activity under Robolectric without a device: setup runs the Activity's
 * start-up, each frame idles the main looper and draws the window into an offscreen bitmap, and
 * touches reach the decor view as MotionEvents. Waits count frames or poll a condition under a
 * wall-clock limit. The higher methods walk the player's route from the main menu to a started
 * game, finding buttons and screens in private fields by reflection.
 */
package se.rx.imageine;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import se.rx.gl.input.SceneNode;
import se.rx.imageine.jigsaw.CarouselScreen;
import se.rx.render.Screen;

/**
 * Plays the host's part for tests and the launcher: starts the Activity, runs frames, taps.
 */
public class Driver {

    public final ActivityController<Imageine> controller;
    public final Imageine activity;
    /**
     * Offscreen target for each frame's draw; it is erased to transparent before the window is
     * drawn into it.
     */
    public final Bitmap frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(frame);

    public Driver() {
        // setup runs the Activity through create, start and resume; the main menu appears only
        // after the preload calls back, hence the wait for a screen.
        controller = Robolectric.buildActivity(Imageine.class).setup();
        activity = controller.get();
        until(() -> screen() != null);
        frames(20);
    }

    public ImageEditorScreen editor() {
        return field(activity, "controller");
    }

    public Screen screen() {
        return field(editor(), "current");
    }

    /** One frame: the main looper's work, then a draw of the whole window. */
    public void frame() {
        // Idling the looper runs every task posted to the main thread so far.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        frame.eraseColor(0);
        root.draw(canvas);
        try {
            // The 16 ms sleep lets real time pass between frames, about sixty a second, for code
            // that reads the clock.
            Thread.sleep(16);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Runs frames until the condition holds; fails after thirty seconds, which a loaded machine may need. */
    public void until(BooleanSupplier condition) {
        // The limit is wall-clock time, not a frame count, since each frame takes at least 16 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            frame();
        }
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and the meta state is 0; the event is recycled
        // after dispatch because obtain takes it from a pool.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap, then frames enough for a screen switch to end. */
    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // One frame between down and up lets the press be handled before the release.
        frame();
        touch(MotionEvent.ACTION_UP, x, y);
        // Forty frames of at least 16 ms each give a screen switch's fade-out and refresh time to
        // run.
        frames(40);
    }

    public void tap(SceneNode node) {
        tap(node.getCenterX(), node.getCenterY());
    }

    /** A press, a move in two steps and a release at the end, then frames as after a tap. */
    public void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        frame();
        // The move goes through the midpoint and then the end, with a frame after each.
        touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
        frame();
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        frame();
        touch(MotionEvent.ACTION_UP, toX, toY);
        frames(40);
    }

    public void back() {
        // Goes through the Activity, so the controller decides first and an unused press reaches
        // the platform default.
        activity.onBackPressed();
        frames(40);
    }

    // ---- the player's route: main menu Play, a picture, a game's preview and Start

    /** Main menu Play; waits for the carousel. */
    public Screen openCarousel() {
        tap(Driver.<SceneNode>field(screen(), "playButton"));
        until(() -> screen() instanceof CarouselScreen);
        frames(20);
        return screen();
    }

    /** Taps a picture slot of the carousel and waits for the screen it opens. */
    public Screen choosePicture(int slot) {
        Screen carousel = screen();
        tap(Driver.<SceneNode[]>field(field(carousel, "currentReel"), "slots")[slot]);
        // The carousel is compared by identity, so any new screen, even one of the same type, ends
        // the wait.
        until(() -> screen() != carousel && screen() != null);
        frames(20);
        return screen();
    }

    /** On SelectGamePage, the game's preview and Start; waits for the game to be started. */
    public <T extends Screen> T startGame(String preview, Class<T> type, String startedFlag) {
        Screen select = screen();
        tap(Driver.<SceneNode>field(select, preview));
        tap(Driver.<SceneNode>field(select, "startButton"));
        return started(type, startedFlag);
    }

    /** The whole route: Play, the picture in that slot, the game's preview and Start. */
    public <T extends Screen> T playFromMenu(int slot, String preview, Class<T> type, String startedFlag) {
        openCarousel();
        choosePicture(slot);
        return startGame(preview, type, startedFlag);
    }

    /** Waits for a game of that type, then for its flag that it has started. */
    public <T extends Screen> T started(Class<T> type, String startedFlag) {
        until(() -> type.isInstance(screen()));
        T game = type.cast(screen());
        until(() -> Driver.<Boolean>field(game, startedFlag));
        return game;
    }

    /** Moves the scene's clock on, as if the player had waited that long. */
    public void advanceClock(long millis) {
        // ticker is a private field of the controller or one of its superclasses, which field
        // walks up to find; adding to elapsedTime moves the clock on without waiting.
        Object clock = field(editor(), "ticker");
        try {
            Field elapsed = clock.getClass().getDeclaredField("elapsedTime");
            elapsed.setAccessible(true);
            elapsed.setLong(clock, elapsed.getLong(clock) + millis);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** A private field of an object, for tests that look into a screen. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        // Walks from the object's class up to Object, so fields declared in superclasses are
        // found, and a name found nowhere throws IllegalArgumentException. The cast to T is
        // unchecked, so a wrong type fails only where the caller uses the value.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }
}
