/*
 * Robolectric tests that play the app through a Driver and check that progress and a game in play
 * are written to the files directory and read back, and that the solved picture is written to the
 * MediaStore and shared. Tests share static state in GameState2, LevelData, StatsRegistry and
 * WorldManager. @Before and @After reset the mode, the limit type and the saved game, and each
 * test restores whatever else it changes in a finally block. Helpers wait on reflected fields,
 * frame by frame, through the driver. Writes made on the Preloader's executor have to be awaited
 * before a file is read.
 */
package se.rx.imageine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import se.rx.gl.input.SceneNode;
import se.rx.imageine.frame.GameState;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.LevelData;
import se.rx.imageine.frame.StatsRegistry;
import se.rx.imageine.frame.TileStats;
import se.rx.imageine.frame.WorldManager;
import se.rx.imageine.io.Preloader;
import se.rx.imageine.io.SaveManager;
import se.rx.imageine.jigsaw.MainMenuScreen2;
import se.rx.imageine.jigsaw2.BorderedPiece;
import se.rx.imageine.jigsaw2.ImageTile;
import se.rx.imageine.jigsaw2.MemoryTile;
import se.rx.imageine.jigsaw2.ScatteredPiece;
import se.rx.imageine.jigsaw2.SwapTile;
import se.rx.imageine.jigsaw2.TileGrid;
import se.rx.imageine.jigsaw2.TilePiece;
import se.rx.imageine.premium.R;
import se.rx.render.Screen;

@RunWith(RobolectricTestRunner.class)
public class SavesTest {

    /**
     * Each test assigns its own Driver, and the helpers below all use this field, so a test must
     * set it before calling any of them.
     */
    private Driver driver;

    @Before
    public void freePlay() {
        // With saved game -1 there is no game to resume, so each test starts on a menu with no
        // resume button. The other calls fix the mode, limit type, vibration and offset that the
        // tests expect.
        GameState2.setMode(0, 0);
        GameState2.setLimitType(4);
        GameState2.setVibrateEnabled(false);
        GameState2.setOffset(0, 0);
        GameState2.getSavedGame().setGame(-1);
    }

    @After
    public void freePlayAgainAndNoGameLeft() {
        // Clears the saved game again so that the next test's menu never offers to resume a game
        // left by this one.
        GameState2.setMode(0, 0);
        GameState2.setLimitType(4);
        GameState2.getSavedGame().setGame(-1);
    }

    // ---- the program as the test plays it

    private static byte[] file(String name) throws IOException {
        // Reads a whole file from the application's files directory, so that save files can be
        // compared byte for byte before and after a step.
        return Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath());
    }

    /** Waits for the writes queued on the Preloader's thread. */
    private static void savesWritten() throws Exception {
        // The executor is reached by reflection through its field name "executor". Submitting an
        // empty task and blocking on get() returns only after the tasks queued ahead of it on that
        // thread have run.
        ExecutorService executor = Driver.field(Preloader.getInstance(), "executor");
        executor.submit(() -> { }).get();
    }

    private Screen started(String flag) {
        // First waits until the menu has been replaced by some non-null screen. It then rereads
        // the given boolean field on that screen every frame until it turns true.
        driver.until(() -> !(driver.screen() instanceof MainMenuScreen2) && driver.screen() != null);
        Screen game = driver.screen();
        driver.until(() -> Driver.<Boolean>field(game, flag));
        return game;
    }

    private void backToTheMenu() {
        // The back press leaves the game, and leaving is what writes savegame.rxs. The wait also
        // requires the menu's blockCount to be zero, so the next step starts on a settled menu.
        driver.activity.onBackPressed();
        driver.until(() -> driver.screen() instanceof MainMenuScreen2
                && Driver.<AtomicInteger>field(driver.screen(), "blockCount").get() == 0);
    }

    /** Resume on the main menu, which is there only while a game is saved. */
    private Screen resume(Class<?> type, String flag) {
        // The resume button is read by reflection. It is asserted non-null because, as the doc
        // comment says, it exists only while a game is saved.
        SceneNode resume = Driver.field(driver.screen(), "resumeButton");
        assertNotNull(resume);
        press(resume.getCenterX(), resume.getCenterY());
        // Waits for a screen of the given class and then for its ready flag. A resumed game of the
        // wrong type therefore times out here instead of passing.
        driver.until(() -> type.isInstance(driver.screen()));
        return started(flag);
    }

    private void press(float x, float y) {
        // Down and up at the same point make a tap. The 30 frames that follow let the game react
        // before the next step.
        driver.touch(MotionEvent.ACTION_DOWN, x, y);
        driver.touch(MotionEvent.ACTION_UP, x, y);
        driver.frames(30);
    }

    /** Two tiles of the swap game change places. */
    private void swapTwo(Screen game) {
        // The tile grid must have at least two rows and three columns for the tap on [1][2] to
        // exist.
        SwapTile[][] tiles = Driver.field(game, "tiles");
        driver.tap(tiles[0][0]);
        driver.tap(tiles[1][2]);
    }

    // ---- progress

    /**
     * Leaving writes default.rxs (and the game in play); a new process's first Activity reads both
     * back: the Preloader is a new one and what the checks look at is what a new process holds.
     */
    @Test
    public void progressAndAGameInPlaySurviveTheActivityGoingAwayAndANewProcess() throws Exception {
        driver = new Driver();
        // One more than the current tick count, so the value can only come back after reload if it
        // was written and loaded.
        long progress = GameState2.getTickCount() + 1;
        int stars = GameState2.getCounter(20000, 2);
        int difficulty = GameState2.getDifficulty();
        // A blank 40×40 bitmap added as a custom image. The id it gets is the last entry of the
        // custom image list.
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        try {
            GameState2.setTickCount(progress);
            StatsRegistry.offerLimitAt(0, 3, 4, 3, 2, 0, 42);
            LevelData.setFlag(20000, 1, 0, 2, true);
            GameState2.incrementCounter(20000, 2);
            GameState2.setPaused(true);
            GameState2.setMusicEnabled(false);
            WorldManager.addCustomImage(driver.activity, photo);
            int custom = WorldManager.getCustomImages().get(WorldManager.getCustomImages().size() - 1);

            // discs as world 5's third challenge, against the clock
            GameState2.setLimit(20000, 5);
            GameState2.setDifficulty(2);
            GameState2.setMode(4, 5);
            GameState2.setLimitType(0);
            GameState2.setLevelIndex(6);
            driver.editor().requestDiscsScreen(7L, 2, 20000, 5, false, false);
            Screen game = started("ready");
            // One clockwise turn, so the saved game differs from a freshly dealt one.
            driver.tap(Driver.<SceneNode>field(game, "rotateCwButton"));
            // Pausing, stopping and destroying the activity is the path that writes both
            // default.rxs and savegame.rxs.
            driver.controller.pause().stop().destroy();
            savesWritten();
            byte[] left = file("savegame.rxs");
            assertTrue(new File(driver.activity.getFilesDir(), "default.rxs").length() > 12);

            // what a new process holds before it loads
            Field instance = Preloader.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // Every value is set to something other than what was written. Each assertion after
            // the reload can then pass only if loading restored it.
            GameState2.setSavedGame(new GameState());
            GameState2.setLevelIndex(-1);
            GameState2.setMode(0, 0);
            GameState2.setLimitType(4);
            GameState2.setDifficulty(3);
            GameState2.setLimit(20000, 0);
            GameState2.setTickCount(0);
            StatsRegistry.addNormalStats(new TileStats(3 * 15 + 4));
            LevelData.setFlag(20000, 1, 0, 2, false);
            GameState2.setCounter(20000, stars, 2);
            GameState2.setPaused(false);
            GameState2.setMusicEnabled(true);
            WorldManager.getCustomImages().clear();

            // The new Driver's activity loads default.rxs and savegame.rxs on start.
            driver = new Driver();
            assertEquals(progress, GameState2.getTickCount());
            assertEquals(42, StatsRegistry.getLimitAt(0, 3, 4, 3, 2, 0));
            assertTrue(LevelData.isFlagged(20000, 1, 0, 2));
            assertEquals(stars + 1, GameState2.getCounter(20000, 2));
            assertTrue(GameState2.isPaused());
            assertFalse(GameState2.isMusicEnabled());
            assertTrue(WorldManager.getCustomImages().contains(custom));

            // Resume plays it again as that challenge, its clock where it was left
            assertEquals(6, GameState2.getSavedGame().getGame());
            int timeLeft = GameState2.getSavedGame().time;
            Screen resumed = resume(game.getClass(), "ready");
            assertEquals(6, GameState2.getLevelIndex());
            assertEquals(4, GameState2.getMode());
            assertEquals(5, GameState2.getModeArg());
            assertEquals(2, GameState2.getDifficulty());
            assertEquals(5, GameState2.getCount());
            // The resumed game's controller field is a ResultScreen. Its mode and remainingTime
            // are compared with the saved time, and a difference of up to one tick is allowed for
            // the resume itself.
            ResultScreen clock = Driver.field(resumed, "controller");
            assertEquals(0, (int) Driver.<Integer>field(clock, "mode"));
            assertTrue(timeLeft - Driver.<Integer>field(clock, "remainingTime") <= 1);
            backToTheMenu();
            // Leaving the resumed game writes exactly the bytes the first game left.
            assertArrayEquals(left, file("savegame.rxs"));
        } finally {
            GameState2.setDifficulty(difficulty);
            LevelData.setFlag(20000, 1, 0, 2, false);
            GameState2.setCounter(20000, stars, 2);
            GameState2.setPaused(false);
            GameState2.setMusicEnabled(true);
            // The custom image index splits into a page and a slot of 15. For example, last = 17
            // gives page 10001 and slot 2.
            int last = WorldManager.getCustomImages().size() - 1;
            WorldManager.deleteCustomImage(RuntimeEnvironment.getApplication(), 10000 + last / 15, last % 15);
        }
    }

    /** Cuts a save file in half, as a broken write leaves it. */
    private static void damage(String name) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), name), "rw")) {
            // Truncates the file to half its length, in place.
            f.setLength(f.length() / 2);
        }
    }

    @Test
    public void aDamagedSaveFallsBackToTheBackupAndWithBothDamagedNothingIsLoaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long progress = GameState2.getTickCount();
        // each write first copies the current save to backup.rxs
        GameState2.setTickCount(100);
        new SaveManager().writeSave(context);
        GameState2.setTickCount(200);
        new SaveManager().writeSave(context);
        try {
            // With default.rxs truncated, loading falls back to the backup and restores 100, not
            // 200.
            damage("default.rxs");
            GameState2.setTickCount(0);
            new SaveManager().loadSave(context);
            assertEquals(100, GameState2.getTickCount());

            // the free edition's save is looked for then, and there is no such app here
            damage("backup.rxs");
            byte[] damaged = file("default.rxs");
            GameState2.setTickCount(0);
            new SaveManager().loadSave(context);
            assertEquals(0, GameState2.getTickCount());
            assertArrayEquals(damaged, file("default.rxs"));
            assertNull(ShadowToast.getLatestToast());
        } finally {
            GameState2.setTickCount(progress);
        }
    }

    @Test
    public void aSaveWithMoreModesThanThisVersionKnowsStillLoadsWhatFollowsThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // currentLevels is private and static, so it is replaced by reflection. The original array
        // is kept for restoring.
        Field levels = GameState2.class.getDeclaredField("currentLevels");
        levels.setAccessible(true);
        int[] known = (int[]) levels.get(null);
        int[] defaults = GameState2.defaults;
        long progress = GameState2.getTickCount();
        int stars = GameState2.getCounter(20000, 2);
        try {
            // a newer version's extra entries, each a step past the first
            int[] moreLevels = Arrays.copyOf(known, known.length + 1);
            int[] moreDefaults = Arrays.copyOf(defaults, defaults.length + 1);
            moreLevels[known.length] = moreDefaults[defaults.length] = 1;
            levels.set(null, moreLevels);
            GameState2.defaults = moreDefaults;
            GameState2.setTickCount(321);
            GameState2.setCounter(20000, stars + 1, 2);
            // Writes with the longer arrays, then restores the known ones before loading. The tick
            // count and counter stored after the mode entries must still come back.
            new SaveManager().writeSave(context);
            levels.set(null, known);
            GameState2.defaults = defaults;
            GameState2.setTickCount(0);
            GameState2.setCounter(20000, stars, 2);
            new SaveManager().loadSave(context);
            assertEquals(321, GameState2.getTickCount());
            assertEquals(stars + 1, GameState2.getCounter(20000, 2));
        } finally {
            levels.set(null, known);
            GameState2.defaults = defaults;
            GameState2.setTickCount(progress);
            GameState2.setCounter(20000, stars, 2);
        }
    }

    // ---- resume

    /** The top piece on the table: nothing lies over its middle. */
    private static BorderedPiece topPiece(Screen game) {
        // Scans every unplaced piece and keeps the one with the highest zOrder. The result is null
        // only if all pieces are placed.
        BorderedPiece top = null;
        for (BorderedPiece[] row : Driver.<BorderedPiece[][]>field(game, "pieces")) {
            for (BorderedPiece piece : row) {
                if (!piece.placed && (top == null || piece.zOrder > top.zOrder)) {
                    top = piece;
                }
            }
        }
        return top;
    }

    /** A slider row (or column) rolled one tile along. */
    private void roll(Screen game) {
        ImageTile[][] tiles = Driver.field(game, "tiles");
        boolean[] rows = Driver.field(game, "rowShuffled");
        int size = Driver.field(game, "tileSize");
        int line = 0;
        // Stops at the first index whose row or column is shuffled, so at least one line must be
        // shuffled.
        while (!rows[line] && !Driver.<boolean[]>field(game, "colShuffled")[line]) {
            line++;
        }
        float x = tiles[line][line].getCenterX();
        float y = tiles[line][line].getCenterY();
        // A shuffled row is dragged along x, otherwise the column is dragged along y, by one tile
        // size from the diagonal tile [line][line]. For example, with only column 0 shuffled, dx =
        // 0 and dy = 1, so tile [0][0] is dragged down by one tileSize.
        float dx = rows[line] ? 1 : 0;
        float dy = 1 - dx;
        driver.drag(x, y, x + dx * size, y + dy * size);
    }

    /** The tile beside the gap slides into it. */
    private void slide(Screen game) {
        TilePiece[][] grid = Driver.field(game, "pieceGrid");
        int gapRow = Driver.field(game, "emptyRow");
        int gapCol = Driver.field(game, "emptyCol");
        // Taps the tile left of the gap, or the tile to its right when the gap is in column 0.
        driver.tap(grid[gapRow][gapCol > 0 ? gapCol - 1 : gapCol + 1]);
    }

    /** The first circle in play dropped on its place. */
    private void dropCircle(Screen game) {
        ScatteredPiece piece = Driver.<LinkedList<ScatteredPiece>>field(game, "placedPieces").getFirst();
        // a dealt circle pops in for 300 ms, longer than the game's fade-in; a player waits for it
        driver.until(() -> piece.getScale() == 1f);
        driver.touch(MotionEvent.ACTION_DOWN, piece.getCenterX(), piece.getCenterY());
        // The drop point is built from the piece's target, less half its size, plus the game's
        // touch offsets, all read from the game's own fields.
        float toX = Driver.<Integer>field(piece, "targetX") - piece.getWidth() / 2 + Driver.<Float>field(game, "touchOffsetX");
        float toY = Driver.<Integer>field(piece, "targetY") - piece.getHeight() / 2 + Driver.<Float>field(game, "touchOffsetY");
        // A frame between down, move and up lets the game handle each event on its own.
        driver.frame();
        driver.touch(MotionEvent.ACTION_MOVE, toX, toY);
        driver.frame();
        driver.touch(MotionEvent.ACTION_UP, toX, toY);
        // the snapped piece leaves the scene when its fade ends, and a resumed game never has it
        driver.until(() -> piece.getParent() == null);
    }

    /** The block in hand dropped on its place. */
    private void placeBlock(Screen game) {
        // Waits until the game has a sprite in hand. It then drags the block's main sprite from
        // its centre to the centre of the block's bounds.
        driver.until(() -> Driver.field(game, "currentSprite") != null);
        TileGrid block = Driver.field(game, "currentBlock");
        driver.drag(block.mainSprite.getCenterX(), block.mainSprite.getCenterY(), block.bounds.centerX(), block.bounds.centerY());
    }

    /**
     * Each game is started, changed by a move, left for the menu (which saves it), and resumed
     * from the menu: leaving the resumed game writes what the first one left.
     */
    @Test
    public void eachGameLeftHalfwayIsResumedFromTheMenuAsItWas() throws Exception {
        // The launches, flags and moves lists are all indexed by slot, 0 to 8, and must stay in
        // the same order.
        driver = new Driver();
        List<Runnable> launches = new ArrayList<>();
        ImageEditorScreen e = driver.editor();
        launches.add(() -> e.requestJigsawScreen(7L, 3, 0, 0, false, false, false));
        launches.add(() -> e.requestSliderScreen(7L, 3, 2, 0, 0, false, false));
        launches.add(() -> e.requestMemoryScreen(7L, 4, 0, 0, false, false, false));
        launches.add(() -> e.requestFifteenScreen(7L, 3, 0, 0, false, false));
        launches.add(() -> e.requestCirclesScreen(7L, 0, 5, 0, 0, false, false));
        launches.add(() -> e.requestSwapScreen(7L, 2, 0, 0, false, false));
        launches.add(() -> e.requestDiscsScreen(7L, 2, 0, 0, false, false));
        launches.add(() -> e.requestSegtorScreen(7L, 8, 0, 0, false, false));
        launches.add(() -> e.requestBlocksScreen(7L, 4, 0, 0, false, false, false));
        // The field on each game that turns true once it can be played, used by started() and
        // resume().
        String[] flags = {"started", "started", "started", "ready", "ready", "started", "ready", "ready", "active"};
        List<Consumer<Screen>> moves = new ArrayList<>();
        moves.add(game -> {
            BorderedPiece piece = topPiece(game);
            driver.drag(piece.getHitBounds().centerX(), piece.getHitBounds().centerY(), 640, 620);
        });
        moves.add(this::roll);
        moves.add(game -> press(Driver.<List<MemoryTile>>field(game, "tiles").get(0).getCenterX(),
                Driver.<List<MemoryTile>>field(game, "tiles").get(0).getCenterY()));
        moves.add(this::slide);
        moves.add(this::dropCircle);
        moves.add(this::swapTwo);
        moves.add(game -> driver.tap(Driver.<SceneNode>field(game, "rotateCwButton")));
        moves.add(game -> driver.tap(Driver.<SceneNode>field(game, "rotateCwButton")));
        moves.add(this::placeBlock);

        for (int slot = 0; slot < 9; slot++) {
            // The level index becomes the slot, which is what getGame() is asserted to equal after
            // leaving.
            GameState2.setLevelIndex(slot);
            GameState2.setLevelProgress(0);
            launches.get(slot).run();
            Screen game = started(flags[slot]);
            // Destroying the screen writes savegame.rxs for the untouched game. That file is the
            // baseline read on the next line.
            game.onDestroy();
            byte[] fresh = file("savegame.rxs");
            moves.get(slot).accept(game);
            backToTheMenu();
            byte[] left = file("savegame.rxs");
            // The move must change the saved bytes. Otherwise the later byte comparison would
            // prove nothing about resume.
            assertFalse("slot " + slot, Arrays.equals(fresh, left));
            assertEquals(slot, GameState2.getSavedGame().getGame());
            resume(game.getClass(), flags[slot]);
            backToTheMenu();
            assertArrayEquals("slot " + slot, left, file("savegame.rxs"));
        }
    }

    // ---- the solved picture

    /** A memory game with every pair found, its result panel showing Share and Save. */
    private ResultScreen solvedMemory() {
        // Level index 2, bombs off, then pairs are found by value. Locked tiles are already
        // matched and are skipped.
        GameState2.setLevelIndex(2);
        GameState2.setMemoryBombs(false);
        driver.editor().requestMemoryScreen(7L, 4, 0, 0, false, false, false);
        Screen game = started("started");
        List<MemoryTile> tiles = Driver.field(game, "tiles");
        for (MemoryTile t : tiles) {
            if (!t.locked) {
                MemoryTile pair = tiles.stream().filter(o -> o != t && o.value == t.value).findFirst().get();
                press(t.getCenterX(), t.getCenterY());
                press(pair.getCenterX(), pair.getCenterY());
            }
        }
        assertTrue(Driver.<Boolean>field(game, "finished"));
        // Forty frames give the result panel time to appear before its results field is read.
        driver.frames(40);
        return Driver.field(game, "results");
    }

    /**
     * The storage permission is asked for; the platform refuses it (the manifest asks for it only
     * up to API 28), and the answer goes on to the picture's write, which needs none there.
     */
    private void askAndRefuse(SceneNode button, int code) {
        driver.tap(button);
        // The last permission request must carry this button's request code and
        // WRITE_EXTERNAL_STORAGE. It is then answered as denied.
        ShadowActivity.PermissionsRequest request = shadowOf(driver.activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        String[] asked = request.requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        driver.activity.onRequestPermissionsResult(code, asked, new int[] {PackageManager.PERMISSION_DENIED});
        driver.frames(5);
    }

    /** The one image row of that name, no longer pending, and its picture as the store serves it. */
    private static Bitmap imageRow(ContentResolver resolver, String name, Uri expected) throws IOException {
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING};
        Uri row;
        // Matches DISPLAY_NAME with GLOB, so a pattern such as IMAGEine_*.png matches the saved
        // file whatever its suffix. Exactly one row must match.
        try (Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.MediaColumns.DISPLAY_NAME + " GLOB ?", new String[] {name}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
            assertEquals("image/png", c.getString(1));
            // IS_PENDING 0 means the row has been published, not left mid-write.
            assertEquals(0, c.getInt(2));
        }
        if (expected != null) {
            assertEquals(expected, row);
        }
        byte[] png;
        try (InputStream in = resolver.openInputStream(row)) {
            png = in.readAllBytes();
        }
        // Index 1 of a PNG file's signature is 'P', so this checks that the stored bytes are a
        // PNG.
        assertEquals('P', png[1]);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void saveAndShareWriteTheSolvedPictureToTheMediaStoreAndShareSendsIt() throws IOException {
        driver = new Driver();
        ResultScreen results = solvedMemory();
        ContentResolver resolver = driver.activity.getContentResolver();

        // Save uses request code 44 and share uses 43. Each is refused, yet a picture is still
        // written.
        askAndRefuse(Driver.field(results, "saveButton"), 44);
        Bitmap picture = imageRow(resolver, "IMAGEine_*.png", null);
        // The saved picture is as wide as four memory tiles.
        assertEquals(4 * (int) Driver.<List<MemoryTile>>field(driver.screen(), "tiles").get(0).getWidth(), picture.getWidth());
        assertEquals(driver.activity.getString(R.string.text_save_screenshot), ShadowToast.getTextOfLatestToast());

        askAndRefuse(Driver.field(results, "shareButton"), 43);
        Intent chooser = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose stream extra must be the very row named
        // imageineshare.png.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(picture.getWidth(), imageRow(resolver, "imageineshare.png", shared).getWidth());
    }

    /**
     * Below API 29 a share that the platform refuses as a file:// Uri goes out through the
     * manifest's FileProvider, from files/shared_images.
     */
    @Test
    public void theManifestsFileProviderServesTheSharedImagesFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(context.getFilesDir(), "shared_images");
        // Writes three bytes into files/shared_images, then reads them back through the content
        // Uri that the FileProvider authority gives for that file.
        folder.mkdir();
        File png = new File(folder, "imageineshare.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(new byte[] {1, 2, 3});
        }
        Uri uri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), png);
        assertEquals("content", uri.getScheme());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
    }
}
