/*
 * Drives the whole screen flow. Each screen is built from a factory kept on a back stack, opened
 * through open or push, and made current by refresh once the outgoing screen's fade-out calls it.
 * Only one switch runs at a time: while pending is set, opens, back presses and stack edits are
 * ignored. The Activity forwards lifecycle, back, photo-pick and permission events here, and a
 * scene rebuilt by the base view reopens the factory on top of the stack. Static helpers query the
 * package manager for expansion packs through the application context the constructor stores.
 */
package se.rx.imageine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.function.Supplier;

import se.rx.gl.image.BitmapLoader;
import se.rx.gl.input.BitmapView;
import se.rx.imageine.frame.GameState;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.WorldManager;
import se.rx.imageine.io.Preloader;
import se.rx.imageine.jigsaw.BackgroundPickerScreen;
import se.rx.imageine.jigsaw.BlockGame;
import se.rx.imageine.jigsaw.CarouselScreen;
import se.rx.imageine.jigsaw.ChallengeMenu;
import se.rx.imageine.jigsaw.ChallengeSelectScreen;
import se.rx.imageine.jigsaw.CropScreen;
import se.rx.imageine.jigsaw.ExpansionPackScreen;
import se.rx.imageine.jigsaw.JigsawScene;
import se.rx.imageine.jigsaw.JigsawScene2;
import se.rx.imageine.jigsaw.JigsawScreen;
import se.rx.imageine.jigsaw.JigsawScreen2;
import se.rx.imageine.jigsaw.JigsawScreen3;
import se.rx.imageine.jigsaw.JigsawView;
import se.rx.imageine.jigsaw.LevelSelectScreen;
import se.rx.imageine.jigsaw.MainMenuScreen2;
import se.rx.imageine.jigsaw.PlayMemoryScreen;
import se.rx.imageine.jigsaw.SelectGamePage;
import se.rx.imageine.jigsaw.SharePremiumScreen;
import se.rx.imageine.jigsaw.SlidingPuzzleScreen;
import se.rx.imageine.jigsaw.UpgradeScreen;
import se.rx.imageine.premium.R;
import se.rx.render.BaseSceneView;
import se.rx.render.Screen;

/**
 * The controller every screen gets as its context: owns the scene, switches screens and keeps the
 * way back.
 * <p/>
 * A switch runs in two steps: the outgoing screen saves in onDestroy (a game in play), then its
 * onEnter fades it out and ends in refresh(), which stops it and starts the next one with onStart
 * and onExit.
 */
public class ImageEditorScreen extends BaseSceneView {

    /**
     * Resource ids indexed by the stored "background" value; reloadBackground reads them only for
     * values 1 to 4, as 0 loads the custom photo file instead.
     */
    private static final int[] BACKGROUNDS = {0, R.drawable.background_classic_preview,
            R.drawable.background_dark_preview, R.drawable.background_light_preview,
            R.drawable.background_blue_preview};

    /**
     * Static so the static expansion-pack helpers can reach the package manager; it is set only in
     * the constructor, so those helpers need a controller to have been made first.
     */
    private static Context appContext;
    /**
     * Bit mask of the packs seen installed at the last shouldRebuildWorldOrder call. Masks there
     * are built from bits 1 and 2 only, so they run from 0 to 6 and never equal -1, which makes
     * the first call report a change.
     */
    private static int installedPacks = -1;

    private final Imageine activity;
    /**
     * One instance for the controller's lifetime, handed to screens by getAnalyticsTracker.
     */
    private final AnalyticsTracker tracker = new AnalyticsTracker();
    /**
     * Factories rather than screens: a screen keeps the scene it was made with, so a new scene
     * makes each screen anew.
     */
    private final ArrayDeque<Supplier<Screen>> backStack = new ArrayDeque<>();
    /**
     * Kept as a single instance, unlike the other factories, so requestLevelSelectScreen can find
     * the list on the back stack by identity.
     */
    private final Supplier<Screen> levelSelect = () -> new LevelSelectScreen(this);
    /**
     * pending holds the screen waiting for the outgoing one's fade-out; while it is set a switch
     * is under way, and open, push, goBack and openMainMenu do nothing.
     */
    private Screen current, pending;
    /**
     * pendingBack is the direction passed to the new screen's onExit. preloaded turns true once
     * the Preloader calls back; from then on a new scene reopens the back stack and onPause
     * refreshes the Preloader.
     */
    private boolean pendingBack, preloaded;

    /**
     * The constructor only stores the activity and its application context; no screen opens until
     * onPreloaded.
     */
    public ImageEditorScreen(Imageine activity) {
        super(activity);
        this.activity = activity;
        appContext = activity.getApplicationContext();
    }

    //region Scene and lifecycle

    @Override
    protected void setRendering(boolean on) {
        // Redraw and the ticker are switched on and off together, so no ticks run while the view
        // does not redraw.
        view.setAutoInvalidate(on);
        if (on) {
            ticker.start();
        } else {
            ticker.stop();
        }
    }

    @Override
    protected void onSceneSetup() {
        // Runs for a new scene: current and pending are forgotten rather than stopped, and the
        // factory on top of the back stack builds the screen again for this scene. Before the
        // preload ends the stack is left alone, and onPreloaded opens the main menu instead.
        reloadBackground();
        current = null;
        pending = null;
        if (preloaded && !backStack.isEmpty()) {
            open(backStack.peek(), false);
        }
    }

    @Override
    protected void onSceneCreated() {
        // The outgoing screen saves with onDestroy and then stops before initScene runs, since it
        // was built for the scene being replaced.
        if (current != null) {
            current.onDestroy();
            current.onStop();
        }
        initScene();
    }

    /**
     * Callback the Activity gives the Preloader. preloaded is set before the menu opens, so from
     * here on a rebuilt scene restores the back stack. Music starts on level 1 only when the
     * setting allows it.
     */
    public void onPreloaded() {
        preloaded = true;
        if (GameState2.isMusicEnabled()) {
            Music.playLevel(activity, 1);
        }
        openMainMenu(false);
    }

    /**
     * Rendering restarts only once a scene exists; before the first scene there is nothing to
     * draw.
     */
    public void onResume() {
        if (scene != null) {
            setRendering(true);
        }
        Music.resume();
    }

    /**
     * A running game saves itself in onDestroy, so one left in the background can be resumed.
     */
    public void onPause() {
        // Only onDestroy runs, not onStop, so the screen stays current and goes on when the
        // Activity resumes.
        if (current != null) {
            current.onDestroy();
        }
        // The Preloader is refreshed only after its first preload has finished.
        if (preloaded) {
            Preloader.getInstance().refresh(activity);
        }
        Music.pause();
        if (scene != null) {
            setRendering(false);
        }
    }

    /**
     * Returns true when the press is used here. It is swallowed while a switch runs or before any
     * screen shows, and the current screen gets the first say. With only the root left, for
     * example the main menu alone after openMainMenu, false lets the Activity take its default
     * action.
     */
    public boolean onBackPressed() {
        if (pending != null || current == null) {
            return true;
        }
        if (current.onBackPressed()) {
            return true;
        }
        if (backStack.size() <= 1) {
            return false;
        }
        goBack();
        return true;
    }

    /**
     * A photo picked for a custom image (19) or background (20) is copied to cropinprogress.jpg,
     * which the CropScreen opened for it reads.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick for 19 or 20 is copied; every other result, a cancelled pick
        // included, goes to the current screen.
        if ((requestCode == 19 || requestCode == 20) && resultCode == Activity.RESULT_OK) {
            try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
                 OutputStream out = activity.openFileOutput("cropinprogress.jpg", Context.MODE_PRIVATE)) {
                // Copies in 8 KB chunks; read returns -1 at the end of the stream, which ends the
                // loop.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // A failed copy opens no crop screen and leaves the current screen as it was.
                return;
            }
            // The request code tells the crop which of the two picks it serves; it is pushed so
            // goBack returns to the screen that asked.
            push(() -> new CropScreen(this, false, null, requestCode), false);
        } else if (current != null) {
            current.onRequestCode(requestCode, resultCode, data);
        }
    }

    /**
     * Only the request code is forwarded; the permissions and grant results stay behind.
     */
    public void onPermissionResult(int requestCode) {
        if (current != null) {
            current.onPermissionResult(requestCode);
        }
    }

    //endregion

    //region Switching screens

    /**
     * Ignored while another switch is under way or before there is a scene to show it on.
     */
    private void open(Supplier<Screen> factory, boolean back) {
        // open leaves the back stack alone; push, goBack, openMainMenu and the request methods
        // edit it.
        if (pending != null || scene == null) {
            return;
        }
        // The outgoing screen's onDestroy runs before the factory builds the next screen, so
        // anything it saves is written before that constructor runs.
        if (current != null) {
            current.onDestroy();
        }
        pending = factory.get();
        pendingBack = back;
        // With nothing on screen there is no fade-out to wait for, so the switch commits at once;
        // otherwise onEnter fades the current screen out and its end calls refresh.
        if (current == null) {
            refresh();
        } else {
            current.onEnter(back);
        }
    }

    /**
     * Opens a screen on top of the current one; goBack returns from it.
     */
    private void push(Supplier<Screen> factory, boolean back) {
        // The guard repeats open's, so a refused switch leaves no stack entry without a screen.
        if (pending == null && scene != null) {
            backStack.push(factory);
            open(factory, back);
        }
    }

    /**
     * Commits the pending switch; the outgoing screen's fade-out calls it when it ends.
     */
    public void refresh() {
        if (pending == null) {
            return;
        }
        // Order matters: the old screen stops and its nodes, touch targets and animations leave
        // the scene before the new screen starts, so none of them outlive it.
        if (current != null) {
            current.onStop();
        }
        scene.clearElements();
        scene.clearTouchTargets();
        scene.clearAnimations();
        current = pending;
        // pending is cleared before onStart and onExit, so a switch asked for from those calls is
        // accepted.
        pending = null;
        view.setScreen(current);
        current.onStart();
        current.onExit(pendingBack);
    }

    /**
     * Pops the top entry and builds a fresh screen from the factory now on top, entered backwards.
     * Example: [menu, carousel, select] becomes [menu, carousel] with a new carousel screen. The
     * root entry is never popped.
     */
    public void goBack() {
        if (pending == null && backStack.size() > 1) {
            backStack.pop();
            open(backStack.peek(), true);
        }
    }

    /**
     * Leaves a finished game for the screen that launched it.
     */
    public void advance() {
        goBack();
    }

    /**
     * The stack is cleared first, so the main menu becomes the only entry and a back press there
     * returns false from onBackPressed.
     */
    public void openMainMenu(boolean back) {
        if (pending == null) {
            backStack.clear();
            backStack.push(() -> new MainMenuScreen2(this));
            open(backStack.peek(), back);
        }
    }

    /**
     * Reopens the game left unfinished, from its save, with the choices it was played with.
     * Returns false when there is none.
     */
    public boolean resumeSavedGame() {
        GameState s = GameState2.getSavedGame();
        int game = s.getGame();
        // Saves hold game indexes 0 to 8, one per launch below; any other value, a negative one
        // for example, returns false before any setting changes.
        if (game < 0 || game > 8) {
            return false;
        }
        // The settings are restored before the launch, so the game screen sees the ones it was
        // played with. isInPlayMode is asked after the mode and limit type are set, so world and
        // level go to the limit or to the offset as the restored state decides.
        GameState2.setLevelIndex(game);
        GameState2.setMode(s.gameType, s.typeData);
        GameState2.setDifficulty(s.challengeDifficulty);
        GameState2.setLimitType(s.mode);
        if (GameState2.isInPlayMode()) {
            GameState2.setLimit(s.world, s.level);
        } else {
            GameState2.setOffset(s.world, s.level);
        }
        // extra carries each game's own option: as a flag, set by the value 1, for jigsaw
        // (rotate), memory (bombs) and blocks (rotate), as the movable lines for the slider and as
        // the difficulty for circles. Every launch has restore true and back false and is pushed
        // on the current stack.
        switch (game) {
            case 0:
                requestJigsawScreen(s.seed, s.boardSize, s.world, s.level, s.extra == 1, true, false);
                break;
            case 1:
                requestSliderScreen(s.seed, s.boardSize, s.extra, s.world, s.level, true, false);
                break;
            case 2:
                requestMemoryScreen(s.seed, s.boardSize, s.world, s.level, s.extra == 1, true, false);
                break;
            case 3:
                requestFifteenScreen(s.seed, s.boardSize, s.world, s.level, true, false);
                break;
            case 4:
                requestCirclesScreen(s.seed, s.extra, s.boardSize, s.world, s.level, true, false);
                break;
            case 5:
                requestSwapScreen(s.seed, s.boardSize, s.world, s.level, true, false);
                break;
            case 6:
                requestDiscsScreen(s.seed, s.boardSize, s.world, s.level, true, false);
                break;
            case 7:
                requestSegtorScreen(s.seed, s.boardSize, s.world, s.level, true, false);
                break;
            case 8:
                requestBlocksScreen(s.seed, s.boardSize, s.world, s.level, s.extra == 1, true, false);
                break;
        }
        return true;
    }

    /**
     * Called once a restored game runs and once a save is written. The saved game is only the
     * GameState's slot and savegame.rxs, which the games and ResultScreen keep up themselves, so
     * the controller holds nothing more to clear.
     */
    public void clearSavedState() {
    }

    public void requestCarouselScreen(boolean back) {
        push(() -> new CarouselScreen(this), back);
    }

    public void requestSelectScreen(boolean back) {
        push(() -> new SelectGamePage(this), back);
    }

    public void requestChallengeSelectScreen(boolean back) {
        push(() -> new ChallengeSelectScreen(this), back);
    }

    public void requestSharePremiumScreen(boolean back, int world, int level, int mode) {
        push(() -> new SharePremiumScreen(this, world, level, mode), back);
    }

    /**
     * The offer for a locked picture: its expansion pack's, or else the premium one.
     */
    public void requestToolScreen(boolean back, int world, int level, int mode) {
        if (WorldManager.isExpansionPackWorld(world)) {
            push(() -> new ExpansionPackScreen(this, world), back);
        } else {
            push(() -> new UpgradeScreen(this, world, level, mode), back);
        }
    }

    /**
     * From the difficulty picker, the list replaces the picker and a list under it.
     */
    public void requestLevelSelectScreen(boolean back) {
        // Example: from the main menu's challenge button the stack is [menu, picker]; the picker
        // is popped, menu is not the shared list, and the push gives [menu, list]. From the list's
        // own picker, [menu, list, picker] loses both and also ends as [menu, list].
        if (pending == null && current instanceof ChallengeMenu) {
            backStack.pop();
            if (backStack.peek() == levelSelect) {
                backStack.pop();
            }
        }
        push(levelSelect, back);
    }

    public void requestChallengeMenu(boolean back) {
        push(() -> new ChallengeMenu(this), back);
    }

    public void requestBackgroundPickerScreen(boolean back, int mode) {
        push(() -> new BackgroundPickerScreen(this, mode), back);
    }

    /**
     * Leaves the crop for a new settings screen in place of the one that started the pick.
     */
    public void returnToBackgrounds(boolean back, int mode) {
        // Example: [menu, picker, crop] loses the crop and the old picker and becomes [menu,
        // picker] with a new picker. More than two entries are needed so the root is kept.
        if (pending == null && backStack.size() > 2) {
            backStack.pop();
            backStack.pop();
            requestBackgroundPickerScreen(back, mode);
        }
    }

    //region Game launches: (seed, sizes, world, level, option, restore, back)

    public void requestJigsawScreen(long seed, int size, int world, int level, boolean rotate, boolean restore, boolean back) {
        // Each launch only wraps the constructor in a factory, so going back to a game builds it
        // anew with these same arguments, restore included.
        push(() -> new JigsawView(this, seed, size, world, level, rotate, restore), back);
    }

    public void requestSliderScreen(long seed, int columns, int movableLines, int world, int level, boolean restore, boolean back) {
        // The constructor takes movableLines after level, unlike the parameter order here.
        push(() -> new SlidingPuzzleScreen(this, seed, columns, world, level, movableLines, restore), back);
    }

    public void requestMemoryScreen(long seed, int size, int world, int level, boolean bombs, boolean restore, boolean back) {
        push(() -> new PlayMemoryScreen(this, seed, size, world, level, bombs, restore), back);
    }

    public void requestFifteenScreen(long seed, int size, int world, int level, boolean restore, boolean back) {
        push(() -> new JigsawScene2(this, seed, size, world, level, restore), back);
    }

    public void requestCirclesScreen(long seed, int difficulty, int pieces, int world, int level, boolean restore, boolean back) {
        // difficulty and pieces arrive in that order here but go to the constructor as pieces,
        // then difficulty.
        push(() -> new JigsawScene(this, seed, pieces, world, level, difficulty, restore), back);
    }

    public void requestSwapScreen(long seed, int size, int world, int level, boolean restore, boolean back) {
        push(() -> new JigsawScreen3(this, seed, size, world, level, restore), back);
    }

    public void requestDiscsScreen(long seed, int size, int world, int level, boolean restore, boolean back) {
        push(() -> new JigsawScreen(this, seed, size, world, level, restore), back);
    }

    public void requestSegtorScreen(long seed, int tiles, int world, int level, boolean restore, boolean back) {
        push(() -> new JigsawScreen2(this, seed, tiles, world, level, restore), back);
    }

    public void requestBlocksScreen(long seed, int size, int world, int level, boolean rotate, boolean restore, boolean back) {
        push(() -> new BlockGame(this, seed, size, world, level, rotate, restore), back);
    }

    //endregion

    //endregion

    //region What the screens ask for

    /**
     * The area a screen lays itself out in, made anew on each call since screens change it.
     */
    public Rect getCropRect(int screenId) {
        return new Rect(0, 0, scene.getWidth(), scene.getHeight());
    }

    /**
     * Shows the background stored under "background": 0 the custom photo, 1 classic, 2 dark,
     * 3 light, 4 blue.
     */
    public void reloadBackground() {
        // The preferences file is opened in mode 0, private; with no stored value, 4, the blue
        // background, shows.
        int index = activity.getSharedPreferences("rxsettings", 0).getInt("background", 4);
        BitmapLoader loader = BitmapLoader.getInstance(activity.getResources());
        // Both branches decode at the scene's current size, so a scene must exist; onSceneSetup
        // calls this for each new scene.
        Bitmap bitmap = index == 0
                ? loader.decodeFileScaled(activity, "custombackground.jpg", scene.getWidth(), scene.getHeight())
                : loader.decodeResource(BACKGROUNDS[index], scene.getWidth(), scene.getHeight());
        scene.setBackground(new BitmapView(scene, bitmap));
    }

    public AnalyticsTracker getAnalyticsTracker() {
        return tracker;
    }

    //endregion

    //region Expansion packs

    private static String packName(int pack) {
        // Pack numbers become package names by plain appending: pack 2 gives
        // se.rx.imageine.expansionpack2.
        return "se.rx.imageine.expansionpack" + pack;
    }

    /**
     * A pack counts as installed when the package manager knows its package; NameNotFoundException
     * means it does not.
     */
    public static boolean isExpansionPackInstalled(int pack) {
        try {
            appContext.getPackageManager().getPackageInfo(packName(pack), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns null for a missing pack, so callers must check before reading resources.
     */
    public static Resources getExpansionPackResources(int pack) {
        try {
            return appContext.getPackageManager().getResourcesForApplication(packName(pack));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * True when the set of installed packs changed since the last call.
     */
    public static boolean shouldRebuildWorldOrder() {
        // Example: with only pack 2 installed the mask is 1 << 2 = 4; the first call compares it
        // with -1 and returns true, and later calls return false until a pack is added or removed.
        // The state is static, so every caller shares one comparison.
        int mask = 0;
        for (int pack = 1; pack <= 2; pack++) {
            if (isExpansionPackInstalled(pack)) {
                mask |= 1 << pack;
            }
        }
        boolean changed = mask != installedPacks;
        installedPacks = mask;
        return changed;
    }

    /**
     * The pack worlds that are shown but not played in order: pack one's while it is missing,
     * and pack two's.
     */
    public static ArrayList<Integer> getExtraWorlds() {
        // Scans every world id from 0 to 9999; the && keeps the package lookup to pack one's
        // worlds.
        ArrayList<Integer> extra = new ArrayList<>();
        for (int world = 0; world < 10000; world++) {
            if (WorldManager.isExpansionPackWorld(world)
                    && !(WorldManager.getExpPackIndex(world) == 1 && isExpansionPackInstalled(1))) {
                extra.add(world);
            }
        }
        return extra;
    }

    /**
     * Packs are checked as 1 then 2, so the list is ascending, and empty when both are installed.
     */
    public static ArrayList<Integer> getMissingPacks() {
        ArrayList<Integer> missing = new ArrayList<>();
        for (int pack = 1; pack <= 2; pack++) {
            if (!isExpansionPackInstalled(pack)) {
                missing.add(pack);
            }
        }
        return missing;
    }

    //endregion
}
