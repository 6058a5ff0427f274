/*
 * Builds the game-selection screen and turns taps into a game start. onStart caches every texture
 * at sizes derived from the root rectangle and builds the node tree: a 3×3 grid of framed
 * previews, and a right-hand panel with high scores, piece count and option sections. onExit adds
 * the tree to the scene, selects the preview for the game index stored in GameState2, starts the
 * pulsing mode icon and fades in. onTouch writes the chosen game, size index and option flags into
 * GameState2, then calls selectPreview or a refresh method so the labels match. Tapping the
 * selected preview again, or the start button, reaches startSelectedGame, which reads the same
 * GameState2 values to request a game screen. onStart must run before onExit or onTouch, because
 * both use the nodes it creates.
 */
package se.rx.imageine.jigsaw;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;

import java.util.ArrayList;

import se.rx.render.Interpolators;
import se.rx.gl.animation.Animation;
import se.rx.gl.animation.AnimationPool;
import se.rx.gl.display.Ticker;
import se.rx.gl.image.BitmapCache;
import se.rx.gl.image.BitmapLoader;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.gl.input.TextBitmapView;
import se.rx.imageine.AnalyticsTracker;
import se.rx.imageine.ImageEditorScreen;
import se.rx.imageine.ResultScreen;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.PhotoFrames;
import se.rx.imageine.frame.StatsRegistry;
import se.rx.imageine.jigsaw2.GlassPreview;
import se.rx.imageine.jigsaw2.ToggleButton;
import se.rx.imageine.premium.R;

/**
 * Game-selection page with a 3×3 grid of game previews on the left and, once a game is picked, a
 * panel on the right with high scores, the piece count and per-game toggles. Game indices used
 * throughout: 0 jigsaw, 1 slider, 2 memory, 3 fifteen, 4 circles, 5 swap, 6 discs, 7 segtor, 8
 * blocks. The switches in startSelectedGame, refreshSizeLabel, onExit and onTouch must agree on this
 * mapping.
 */
public class SelectGamePage extends JigsawScreenBase {

    /**
     * Set only after onExit() has started the fade-in and cleared by onEnter(). onTouch ignores all
     * input while it is false.
     */
    private boolean active;

    /**
     * Time source for every animation start time on this page, so animations started in one call
     * share the same clock reading.
     */
    private final Ticker clock;
    private final AnimationPool animationHelper;
    private final BitmapLoader bitmapLoader;
    /**
     * Shared texture store keyed by R.id values. onStart fills it, and the refresh methods swap
     * bitmaps on existing views by fetching ids from it.
     */
    private final BitmapCache textureCache;

    /**
     * One framed preview per game, built in onStart. onTouch hit-tests them and onExit picks one
     * by game index.
     */
    private PhotoFrames.FrameSet memoryPreview;
    private PhotoFrames.FrameSet jigsawPreview;
    private PhotoFrames.FrameSet fifteenPreview;
    private PhotoFrames.FrameSet sliderPreview;
    private PhotoFrames.FrameSet circlesPreview;
    private PhotoFrames.FrameSet swapPreview;
    private PhotoFrames.FrameSet discsPreview;
    private PhotoFrames.FrameSet segtorPreview;
    private PhotoFrames.FrameSet blocksPreview;
    /**
     * Filled in onStart in grid order, so it ends up holding nine entries. The initial
     * capacity of 5 only sizes the first allocation. selectPreview walks this list to scale every
     * preview except the selected one.
     */
    private ArrayList<PhotoFrames.FrameSet> previewList = new ArrayList<PhotoFrames.FrameSet>(5);
    /**
     * The preview currently shown at full scale, compared by reference in selectPreview. It is
     * null until the first selection, so the first call always takes the selecting branch. A later
     * call with the same preview starts the game instead.
     */
    private PhotoFrames.FrameSet selectedPreview;
    /**
     * Green start button at the bottom of the panel. A tap on it calls startSelectedGame directly.
     */
    private ToggleButton startButton;
    private GlassPreview backButton;

    /**
     * Root of everything on this page, sized from the context's crop rectangle. It is created
     * hidden in onStart and added to the scene on each onExit.
     */
    private SceneNode rootGroup;
    /**
     * Right-hand panel drawn on the LEATHER_BACKGROUND bitmap. It holds the start button, the
     * score group and the options group, and it stays hidden until selectPreview places it.
     */
    private BitmapView contentGroup;

    /**
     * Score row for the current image. The records come from StatsRegistry.getLimitAt, which also
     * takes the two GameState2 offsets.
     */
    private SceneNode timeMovesGroupLeft;
    /**
     * Score row for all images. The records come from StatsRegistry.getTotalLimit, which takes no
     * offsets.
     */
    private SceneNode timeMovesGroupRight;
    private TextBitmapView movesLabelLeft, movesLabelRight, timeLabelLeft, timeLabelRight;

    /**
     * Shows the piece count computed by refreshSizeLabel. It is re-aligned after each text change
     * because its width follows the digit count.
     */
    private TextBitmapView sizeLabel;
    /**
     * Holds all nine previews in three rows plus the title above them. selectPreview moves it left
     * to make room for the panel.
     */
    private SceneNode previewRow;
    private BitmapView sizePrevArrow, sizeNextArrow;
    /**
     * Size selector. onTouch treats a tap on its left half as previous and on its right half as
     * next, so the arrow bitmaps are only visual.
     */
    private BitmapView sizeRow;
    private BitmapView controlsNextArrow;
    private BitmapView controlsPrevArrow;
    /**
     * Discs controls selector, read by onTouch through the same left-half or right-half test as
     * sizeRow.
     */
    private BitmapView controlsRow;
    private BitmapView controlsIcon;
    private SceneNode controlsGroup;
    private BitmapView rotationButton;
    private SceneNode rotationGroup;
    private TextBitmapView rotationOnLabel;
    private TextBitmapView rotationOffLabel;
    /**
     * Game icon inside the size row. refreshSizeLabel swaps its bitmap per game, and onExit starts
     * a repeating animation on it.
     */
    private BitmapView modeIcon;
    private BitmapView bombsButton;
    private SceneNode bombsGroup;
    private TextBitmapView bombsOnLabel;
    private TextBitmapView bombsOffLabel;

    /**
     * Row of GameState2.stepTable for the current game, indexed by sizeIndex. It is replaced on
     * every new selection.
     */
    private int[] boardSizes;
    /**
     * Position in boardSizes. It mirrors GameState2's level progress: it is read from there on
     * selection and written back on every size change.
     */
    private int sizeIndex;

    /**
     * Horizontal anchors, as fractions of a time/moves row, for the time label and the moves
     * label. They are computed once in onStart and reused by refreshStats whenever the
     * label text changes.
     */
    private float timeLabelOffset;
    /**
     * Moves label anchor, always half a row to the right of timeLabelOffset.
     */
    private float movesLabelOffset;

    /**
     * Only fetches shared helpers from the context and scene. All nodes and textures are created
     * later in onStart.
     */
    public SelectGamePage(ImageEditorScreen context) {
        super(context);

        Resources resources = context.getContext().getResources();
        this.clock = scene.getTicker();
        this.textureCache = scene.getResourceCache();

        this.bitmapLoader = BitmapLoader.getInstance(resources);
        this.animationHelper = AnimationPool.getInstance();
    }

    /**
     * Reads the chosen game, size and offsets from GameState2 and requests the matching game
     * screen. It is reached from a second tap on the selected preview or from the start button.
     */
    private void startSelectedGame() {

        // Mode and limit type are reset on every start, so whatever earlier setting they held is
        // overwritten before any game screen is requested.
        GameState2.setMode(0, 0);
        GameState2.setLimitType(4);
        // Each branch requests the screen first and then logs the start with a game name and a
        // variant string. The variant is null for games without an option.
        AnalyticsTracker tracker = context.getAnalyticsTracker();
        // startTime is taken once, before dispatch, and handed to whichever screen is requested.
        long startTime = System.currentTimeMillis();

        // Size, world and level come from GameState2, not from this page's boardSizes or
        // sizeIndex.
        int size = GameState2.getLevelValue();
        int world = GameState2.getOffsetX();
        int level = GameState2.getOffsetY();

        // There is no default branch, so an index outside 0 to 8 requests no screen and logs
        // nothing.
        switch (GameState2.getLevelIndex()) {
            case 0:
                context.requestJigsawScreen(startTime, size, world, level, GameState2.hasJigsawRotation(), false, false);
                tracker.logGameStart("jigsaw", 4, world, level, size, GameState2.hasJigsawRotation() ? "rotation" : "no_rotation");
                break;
            case 1:
                // The slider is the only game that gets two size arguments, size + 1 and size.
                // The logged size uses the same size + 1, so the log matches the first argument.
                context.requestSliderScreen(startTime, size + 1, size, world, level, false, false);
                tracker.logGameStart("slider", 4, world, level, size + 1, null);
                break;
            case 2:
                context.requestMemoryScreen(startTime, size, world, level, GameState2.hasMemoryBombs(), false, false);
                tracker.logGameStart("memory", 4, world, level, size, GameState2.hasMemoryBombs() ? "bombs" : "no_bombs");
                break;
            case 3:
                context.requestFifteenScreen(startTime, size, world, level, false, false);
                tracker.logGameStart("fifteen", 4, world, level, size, null);
                break;
            case 4:
                // Circles receives the level progress, the same value as sizeIndex, as an extra
                // leading argument, and logs it as its variant string.
                context.requestCirclesScreen(startTime, GameState2.getLevelProgress(), size, world, level, false, false);
                tracker.logGameStart("circles", 4, world, level, size, String.valueOf(GameState2.getLevelProgress()));
                break;
            case 5:
                context.requestSwapScreen(startTime, size, world, level, false, false);
                tracker.logGameStart("swap", 4, world, level, size, null);
                break;
            case 6:
                context.requestDiscsScreen(startTime, size, world, level, false, false);
                tracker.logGameStart("discs", 4, world, level, size, null);
                break;
            case 7:
                context.requestSegtorScreen(startTime, size, world, level, false, false);
                tracker.logGameStart("segtor", 4, world, level, size, null);
                break;
            case 8:
                // Blocks passes its own rotation flag, separate from the jigsaw flag used in the
                // first branch.
                context.requestBlocksScreen(startTime, size, world, level, GameState2.hasBlocksRotation(), false, false);
                tracker.logGameStart("blocks", 4, world, level, size, GameState2.hasBlocksRotation() ? "rotation" : "no_rotation");
                break;
        }
    }

    /**
     * Shows the bombs section only for memory (index 2), with the button and label reflecting
     * GameState2.hasMemoryBombs(). Stats are refreshed here because the flag is part of what refreshStats
     * reads through getItemFlag.
     */
    private void refreshBombsToggle() {
        if (GameState2.getLevelIndex() == 2) {
            if (GameState2.hasMemoryBombs()) {
                // The white glass texture marks the on state and the off glass texture the off
                // state. The two labels show and hide to match.
                bombsButton.setBitmap(textureCache.get(R.id.GLASS_BUTTON_WHITE));
                bombsOnLabel.setVisible(true);
                bombsOffLabel.setVisible(false);
            } else {
                bombsButton.setBitmap(textureCache.get(R.id.GLASS_BUTTON_OFF));
                bombsOnLabel.setVisible(false);
                bombsOffLabel.setVisible(true);
            }

            bombsGroup.setVisible(true);
            // Called only when the section is shown. For other games the stats are refreshed by
            // refreshSizeLabel instead.
            refreshStats();
        } else {
            bombsGroup.setVisible(false);
        }
    }


    /**
     * Shows the controls section only for discs (index 6). Controls value 0 selects the left/right
     * icon and any other value the left-only icon. onTouch keeps the value at 0 or 1.
     */
    private void refreshControlsToggle() {
        if (GameState2.getLevelIndex() == 6) {
            if (GameState2.getDiscsControls() == 0) {
                controlsIcon.setBitmap(textureCache.get(R.id.SETUP_CONTROLS_LEFT_RIGHT_HOLO));
            } else {
                controlsIcon.setBitmap(textureCache.get(R.id.SETUP_CONTROLS_LEFT_HOLO));
            }

            controlsGroup.setVisible(true);
        } else {
            controlsGroup.setVisible(false);
        }
    }

    /**
     * Computes the piece count for the current game at boardSizes[sizeIndex] and swaps the mode
     * icon. It then refreshes stats, so every caller gets both updates. It needs boardSizes and
     * sizeIndex set first, which selectPreview does before calling it.
     */
    private void refreshSizeLabel() {
        int total = 0;

        switch (GameState2.getLevelIndex()) {
            case 0:
                // Jigsaw uses an n×n grid: n = 4 gives 16 pieces.
                total = boardSizes[sizeIndex] * boardSizes[sizeIndex];
                modeIcon.setBitmap(textureCache.get(R.id.SETUP_GAME_JIGSAW_HOLO));
                break;

            case 1:
                // Slider: for n = 4, k1 = 2 and k2 = 2, so (4+1)*4 - 2*2 = 16. For n = 3, k1 = 1
                // and k2 = 2, so 4*3 - 2 = 10. The (n+1)*n grid matches the size + 1 columns
                // passed in startSelectedGame.
                int k1 = boardSizes[sizeIndex] / 2;
                int k2 = boardSizes[sizeIndex] - k1;
                total = (boardSizes[sizeIndex] + 1) * boardSizes[sizeIndex] - (k1 * k2);
                modeIcon.setBitmap(textureCache.get(R.id.SETUP_GAME_SLIDE_HOLO));
                break;

            case 2:
                total = boardSizes[sizeIndex] * boardSizes[sizeIndex];
                modeIcon.setBitmap(textureCache.get(R.id.SETUP_GAME_MEMORY_HOLO));
                break;

            case 3:
                // Fifteen leaves one cell empty: n = 4 gives 16 - 1 = 15 tiles.
                total = boardSizes[sizeIndex] * boardSizes[sizeIndex] - 1;
                modeIcon.setBitmap(textureCache.get(R.id.SETUP_GAME_FIFTEEN_HOLO));
                break;

            case 4:
                // Circles, discs and segtor show the table value itself as the count.
                total = boardSizes[sizeIndex];
                modeIcon.setBitmap(textureCache.get(R.id.SETUP_GAME_CIRCLES_HOLO));
                break;

            case 5:
                // Swap uses n(n-1), so n = 3 gives 6 and n = 4 gives 12. n = 2 is forced to 6
                // instead of the formula's 2.
                total = boardSizes[sizeIndex] == 2 ? 6 : boardSizes[sizeIndex] * (boardSizes[sizeIndex] - 1);
                modeIcon.setBitmap(textureCache.get(R.id.SETUP_GAME_SWAP_HOLO));
                break;

            case 6:
                total = boardSizes[sizeIndex];
                modeIcon.setBitmap(textureCache.get(R.id.SETUP_GAME_DISCS_HOLO));
                break;

            case 7:
                total = boardSizes[sizeIndex];
                modeIcon.setBitmap(textureCache.get(R.id.SETUP_GAME_SEGTOR_HOLO));
                break;

            case 8:
                // The blocks count comes from BlockGame.computeBlockCount for the table value.
                total = BlockGame.computeBlockCount(boardSizes[sizeIndex]);
                modeIcon.setBitmap(textureCache.get(R.id.SETUP_GAME_BLOCKS_HOLO));
                break;
        }

        // For an index outside 0 to 8, total stays 0 and the label shows "0" with the previous
        // icon.
        sizeLabel.setText("" + total);
        // Re-centres the label at 0.6 of the row, the same anchor used in onStart, because the new
        // text may change its width.
        sizeLabel.alignTo(0.5f, 0.5f, sizeRow, 0.6f, 0.5f);
        refreshStats();
    }

    /**
     * Fetches four records for the current game, size and item flag. The time rows use 2 and the
     * moves rows use 3; the left pair also takes the two offsets, the right pair does not. A
     * record of 0 is treated as none.
     */
    private void refreshStats() {
        int timeRec = StatsRegistry.getLimitAt(GameState2.getLevelIndex(), GameState2.getOffsetX(), GameState2.getOffsetY(), GameState2.getLevelValue(), 2, GameState2.getItemFlag());
        int movesRec = StatsRegistry.getLimitAt(GameState2.getLevelIndex(), GameState2.getOffsetX(), GameState2.getOffsetY(), GameState2.getLevelValue(), 3, GameState2.getItemFlag());
        int timeTotal = StatsRegistry.getTotalLimit(GameState2.getLevelIndex(), GameState2.getLevelValue(), 2, GameState2.getItemFlag());
        int movesTotal = StatsRegistry.getTotalLimit(GameState2.getLevelIndex(), GameState2.getLevelValue(), 3, GameState2.getItemFlag());

        // A nonzero record turns its label green and zero leaves it white, so the colour follows
        // each record separately.
        timeLabelLeft.setTextColor(timeRec != 0 ? 0xff04ff40 : 0xffffffff, false);
        movesLabelLeft.setTextColor(movesRec != 0 ? 0xff04ff40 : 0xffffffff, false);

        timeLabelRight.setTextColor(timeTotal != 0 ? 0xff04ff40 : 0xffffffff, false);
        movesLabelRight.setTextColor(movesTotal != 0 ? 0xff04ff40 : 0xffffffff, false);

        // Both left texts switch on timeRec alone. When it is 0, both show "-" even though the
        // moves colour still follows movesRec.
        if (timeRec == 0) {
            timeLabelLeft.setText("-");
            movesLabelLeft.setText("-");
        } else {
            // ResultScreen.formatTime turns the time record into display text, while moves are
            // shown as the plain number.
            timeLabelLeft.setText(ResultScreen.formatTime(timeRec));
            movesLabelLeft.setText("" + movesRec);
        }

        // Text changes alter label widths, so each label is re-centred on its anchor inside its
        // row.
        this.timeLabelLeft.alignTo(0.5f, 0.5f, timeMovesGroupLeft, timeLabelOffset, 0.5f);
        this.movesLabelLeft.alignTo(0.5f, 0.5f, timeMovesGroupLeft, movesLabelOffset, 0.5f);

        // The all-images row follows the same rule, switching both texts on timeTotal alone.
        if (timeTotal == 0) {
            timeLabelRight.setText("-");
            movesLabelRight.setText("-");
        } else {
            timeLabelRight.setText(ResultScreen.formatTime(timeTotal));
            movesLabelRight.setText("" + movesTotal);
        }

        this.timeLabelRight.alignTo(0.5f, 0.5f, timeMovesGroupRight, timeLabelOffset, 0.5f);
        this.movesLabelRight.alignTo(0.5f, 0.5f, timeMovesGroupRight, movesLabelOffset, 0.5f);
    }

    /**
     * One rotation section serves two games with separate flags: jigsaw (0) reads jigsawRotation and
     * blocks (8) reads blocksRotation. onTouch flips the matching flag. The section is hidden for all
     * other games.
     */
    private void refreshRotationToggle() {
        // The level index is read once so the visibility test and the on/off test use the same
        // value.
        int level = GameState2.getLevelIndex();

        if (level == 8 || level == 0) {

            // Only one term can be true, because level is either 8 or 0 here. Each game therefore
            // reads only its own flag.
            boolean on = level == 8 && GameState2.hasBlocksRotation();
            on |= level == 0 && GameState2.hasJigsawRotation();

            if (on) {
                rotationButton.setBitmap(textureCache.get(R.id.GLASS_BUTTON_WHITE));
                rotationOnLabel.setVisible(true);
                rotationOffLabel.setVisible(false);
            } else {
                rotationButton.setBitmap(textureCache.get(R.id.GLASS_BUTTON_OFF));
                rotationOnLabel.setVisible(false);
                rotationOffLabel.setVisible(true);
            }

            rotationGroup.setVisible(true);
            // The rotation flag feeds GameState2.getItemFlag, so the records are reloaded for the
            // new setting.
            refreshStats();
        } else {
            rotationGroup.setVisible(false);
        }
    }

    @Override
    public void onEnter(boolean finish) {
        // Clears active before the fade starts, so touches arriving during the fade-out are
        // dropped.
        active = false;
        fadeOut(rootGroup, true, clock.getTime());
    }

    @Override
    public void onExit(boolean start) {

        Animation animation;
        // rootGroup is added to the scene here rather than in onStart, so it appears only while
        // this page is shown.
        scene.addElement(rootGroup);

        switch (GameState2.getLevelIndex()) {
            case 0:
                // With animate false, a newly chosen preview and the panel get their final scale
                // and position at once instead of through animations.
                selectPreview(jigsawPreview, false);
                break;
            case 1:
                selectPreview(sliderPreview, false);
                break;
            case 2:
                selectPreview(memoryPreview, false);
                break;
            case 3:
                selectPreview(fifteenPreview, false);
                break;
            case 4:
                selectPreview(circlesPreview, false);
                break;
            case 5:
                selectPreview(swapPreview, false);
                break;
            case 6:
                selectPreview(discsPreview, false);
                break;
            case 7:
                selectPreview(segtorPreview, false);
                break;
            case 8:
                selectPreview(blocksPreview, false);
                break;
        }

        // Like scaleTo, obtainFloat on a node animates its scale, here from 1 to 0.8 over 800 ms
        // with an accelerating curve. The repeat count and speed settings are then applied before
        // it is queued.
        animation = animationHelper.obtainFloat(modeIcon, 1f, 0.8f, 800, Interpolators.getAccelerate());
        animation.setRepeatCount(-1);
        animation.setSpeed(0.5f, true);
        scene.addAnimation(animation);
        fadeIn(rootGroup, clock.getTime());

        active = true;
    }

    /**
     * Creates every texture and node once, at sizes derived from the root rectangle. The panel
     * column is a quarter of the root width and the preview grid uses the other three quarters.
     * Sizes flow from lineHeight: buttons, headers, icons and text are all fractions or multiples
     * of it.
     */
    @Override
    public void onStart() {

        rootGroup = new SceneNode(scene, context.getCropRect(11));
        rootGroup.setVisible(false);

        // The cast applies before the multiply. With root width 1280 and margin 10: (320 - 20) ×
        // 240 = 72000, maxTextSize = 75 (a quarter of the column) and unitSize = 97.
        int scaledWidth = (int) (rootGroup.getWidth() / 4f - context.getMargin() * 2) * 240;
        int maxTextSize = scaledWidth / 960;
        int unitSize = scaledWidth / 740;
        int textSize = (int) (unitSize * 0.5f);
        int textTitleSize = (int) (unitSize * scene.getDimen("select_game_page_title_text_multiplier"));
        int twoThirdsSize = unitSize * 2 / 3;
        int btnWidth = (int) (rootGroup.getWidth() / 4f);
        int btnHeight = (int) rootGroup.getHeight();
        int maxLineHeight = btnHeight / 10;

        // lineHeight is capped at a quarter of the column width and a tenth of the root height.
        // With height 720 the cap is 72, so lineHeight = 72, lineWidth = 288, centerGap = 36 and
        // correction = 0.125.
        int lineHeight = Math.min(maxTextSize, maxLineHeight);
        // A row is four line heights wide, which never exceeds the column width, because
        // lineHeight is at most a quarter of it.
        int lineWidth = lineHeight * 960 / 240;
        int lineTextSize = (int) (scene.getDimen("select_game_menu_header_text_multiplier") * lineHeight);
        int btnTextSize = (int) (scene.getDimen("select_game_button_text_multiplier") * lineHeight);

        int centerGap = (int) (lineHeight * 0.5f);
        float correction = centerGap / (float) lineWidth;

        // Each half of a score row starts with an icon of width correction. The label is centered
        // in the rest of that half: time at 0.125 + 0.375 / 2 = 0.3125, and moves at 0.8125 in
        // the right half.
        timeLabelOffset = 0.5f - correction;
        timeLabelOffset = correction + timeLabelOffset / 2;
        movesLabelOffset = timeLabelOffset + 0.5f;

        // Panel background: a translucent black fill, a faded nine-patch border at alpha 0x80, and
        // 2-pixel white strips on the left, right and bottom edges only.
        Bitmap bitmap = Bitmap.createBitmap(btnWidth, btnHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xbb000000);
        Canvas canvas = new Canvas(bitmap);
        int blueHeight = (int) (lineHeight * 0.85f);
        int whiteHeight = (int) (0.65f * lineHeight);
        bitmapLoader.drawNinePatch(R.drawable.border_fadeout, canvas, btnWidth, btnHeight, 0x80);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // The strips run to btnHeight + 1, one pixel past the bitmap, so they reach the bottom
        // edge fully.
        canvas.drawRect(0, 0, 2, btnHeight + 1, paint);
        canvas.drawRect(btnWidth - 2, 0, btnWidth, btnHeight + 1, paint);
        canvas.drawRect(0, btnHeight - 2, btnWidth, btnHeight + 1, paint);
        textureCache.put(R.id.LEATHER_BACKGROUND, bitmap);

        // The glass button textures are lineWidth × lineHeight. The refresh methods later swap
        // these ids onto rows built from the same textures, so the sizes must stay equal.
        textureCache.putNinePatch(R.id.GLASS_BUTTON_GREEN, R.drawable.glass_text_window_green, lineWidth, lineHeight);
        textureCache.putNinePatch(R.id.GLASS_BUTTON_WHITE, R.drawable.glass_text_window_white, lineWidth, lineHeight);
        textureCache.putNinePatch(R.id.GLASS_BUTTON_OFF, R.drawable.glass_text_window_off, lineWidth, lineHeight);
        textureCache.putNinePatch(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, unitSize, unitSize);
        textureCache.putNinePatch(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, textSize, textSize);
        textureCache.putNinePatch(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, centerGap, centerGap);

        // SRC_IN keeps each icon's alpha and replaces its colour with the filter colour, so both
        // score icons come out in one solid gold.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(0xffffd700, PorterDuff.Mode.SRC_IN);
        textureCache.putNinePatch(R.id.SETUP_MODE_TIME_HOLO, R.drawable.time_holo, centerGap, centerGap, filter);
        textureCache.putNinePatch(R.id.SETUP_MODE_MOVES_HOLO, R.drawable.moves_holo, centerGap, centerGap, filter);

        // Game and controls icons are 0.65 of a line high, so they fit inside the lineHeight-tall
        // glass rows.
        textureCache.putNinePatch(R.id.SETUP_GAME_MEMORY_HOLO, R.drawable.memory_holo, whiteHeight, whiteHeight);
        textureCache.putNinePatch(R.id.SETUP_GAME_JIGSAW_HOLO, R.drawable.jigsaw_holo, whiteHeight, whiteHeight);
        textureCache.putNinePatch(R.id.SETUP_GAME_FIFTEEN_HOLO, R.drawable.fifteen_holo, whiteHeight, whiteHeight);
        textureCache.putNinePatch(R.id.SETUP_GAME_SLIDE_HOLO, R.drawable.slide_holo, whiteHeight, whiteHeight);
        textureCache.putNinePatch(R.id.SETUP_GAME_CIRCLES_HOLO, R.drawable.circles_holo, whiteHeight, whiteHeight);
        textureCache.putNinePatch(R.id.SETUP_GAME_SWAP_HOLO, R.drawable.swap_holo, whiteHeight, whiteHeight);
        textureCache.putNinePatch(R.id.SETUP_GAME_DISCS_HOLO, R.drawable.discs_holo, whiteHeight, whiteHeight);
        textureCache.putNinePatch(R.id.SETUP_GAME_SEGTOR_HOLO, R.drawable.segtor_holo, whiteHeight, whiteHeight);
        textureCache.putNinePatch(R.id.SETUP_GAME_BLOCKS_HOLO, R.drawable.blocks_holo, whiteHeight, whiteHeight);

        textureCache.putNinePatch(R.id.SETUP_CONTROLS_LEFT_HOLO, R.drawable.controls_left_holo, whiteHeight, whiteHeight);
        textureCache.putNinePatch(R.id.SETUP_CONTROLS_LEFT_RIGHT_HOLO, R.drawable.controls_left_right_holo, whiteHeight, whiteHeight);

        textureCache.putNinePatch(R.id.NEXT_ARROW, R.drawable.next_floating, centerGap, centerGap);
        textureCache.putNinePatch(R.id.PREV_ARROW, R.drawable.prev_floating, centerGap, centerGap);

        // The back button sits in the root's top-left corner, inset by one margin on both axes.
        backButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO);
        backButton.alignToOffset(0f, 0f, rootGroup, 0f, 0f, context.getMargin(), context.getMargin(), true);
        rootGroup.addChild(backButton);

        // shared background for the section headers
        Bitmap headerBitmap = Bitmap.createBitmap(btnWidth, blueHeight, Bitmap.Config.ARGB_8888);
        Canvas headerCanvas = new Canvas(headerBitmap);
        paint.setColor(0x33ffffff);
        float headerRight = btnWidth + 3;
        float headerBottom = blueHeight - 1;
        headerCanvas.drawRect(-3f, 1f, headerRight, headerBottom, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        headerCanvas.drawRect(-3f, 1f, headerRight, headerBottom, paint);

        // Splits the space under the back button into three rows and three quarters of the width
        // into three columns, then fits each cell to 1000:1150.
        int previewRowHeight = (int) ((rootGroup.getHeight() - backButton.getHeight() - context.getMargin() * 3) / 3f);
        int previewRowWidth = (int) ((rootGroup.getWidth() * 3f / 4f - context.getMargin() * 2) / 3f);

        // keep the previews at a 1000:1150 aspect ratio
        int fittedHeight = previewRowHeight * 1000 / 1150;

        // For a 280 × 210 cell, fittedHeight is 182, less than 280, so the width shrinks to 182.
        // For a 150 × 300 cell, fittedHeight is 260, not less than 150, so the height becomes 172.
        if (fittedHeight < previewRowWidth) {
            previewRowWidth = fittedHeight;
        } else {
            previewRowHeight = previewRowWidth * 1150 / 1000;
        }

        // applyFrame returns the inner size used for the square preview bitmaps. It is also the
        // base for the game-name text height.
        int size = PhotoFrames.applyFrame(textureCache, R.drawable.frame_tall, previewRowWidth, previewRowHeight, 1);
        int nameHeight = (int) (size * scene.getDimen("select_game_game_name_text_multiplier"));

        // Builds the grid in rows: memory, jigsaw, fifteen; then discs, circles, swap; then
        // slider, segtor, blocks. Each cell's top-left is aligned to the previous cell's top-right
        // or to the bottom-left of the cell above. previewList receives the previews in this same
        // order.
        previewRow = new SceneNode(scene);
        {
            Bitmap bitmap1 = bitmapLoader.decodeResource(R.drawable.game_preview_memory, size, size);
            SceneNode titleLabel;
            memoryPreview = PhotoFrames.createFrameWithOverlay(textureCache, scene, new BitmapView(scene, bitmap1));
            titleLabel = new TextBitmapView(scene, nameHeight, scene.getStringUpper("label_memory"), Color.BLACK);
            // Each name label is centred at 45% of its frame's bottom edge.
            titleLabel.alignTo(0.5f, 0.5f, memoryPreview.getBottomEdge(), 0.5f, 0.45f);
            memoryPreview.addChild(titleLabel);
            previewRow.addChild(memoryPreview);
            previewList.add(memoryPreview);
            bitmap1 = bitmapLoader.decodeResource(R.drawable.game_preview_jigsaw, size, size);
            jigsawPreview = PhotoFrames.createFrameWithOverlay(textureCache, scene, new BitmapView(scene, bitmap1));
            jigsawPreview.alignTo(0f, 0f, memoryPreview, 1f, 0f);
            titleLabel = new TextBitmapView(scene, nameHeight, scene.getStringUpper("label_jigsaw"), Color.BLACK);
            titleLabel.alignTo(0.5f, 0.5f, jigsawPreview.getBottomEdge(), 0.5f, 0.45f);
            jigsawPreview.addChild(titleLabel);
            previewRow.addChild(jigsawPreview);
            previewList.add(jigsawPreview);
            bitmap1 = bitmapLoader.decodeResource(R.drawable.game_preview_fifteen, size, size);
            fifteenPreview = PhotoFrames.createFrameWithOverlay(textureCache, scene, new BitmapView(scene, bitmap1));
            fifteenPreview.alignTo(0f, 0f, jigsawPreview, 1f, 0f);
            titleLabel = new TextBitmapView(scene, nameHeight, scene.getStringUpper("label_fifteen"), Color.BLACK);
            titleLabel.alignTo(0.5f, 0.5f, fifteenPreview.getBottomEdge(), 0.5f, 0.45f);
            fifteenPreview.addChild(titleLabel);
            previewRow.addChild(fifteenPreview);
            previewList.add(fifteenPreview);
            bitmap1 = bitmapLoader.decodeResource(R.drawable.game_preview_discs, size, size);
            discsPreview = PhotoFrames.createFrameWithOverlay(textureCache, scene, new BitmapView(scene, bitmap1));
            discsPreview.alignTo(0f, 0f, memoryPreview, 0f, 1f);
            titleLabel = new TextBitmapView(scene, nameHeight, scene.getStringUpper("label_discs"), Color.BLACK);
            titleLabel.alignTo(0.5f, 0.5f, discsPreview.getBottomEdge(), 0.5f, 0.45f);
            discsPreview.addChild(titleLabel);
            previewRow.addChild(discsPreview);
            previewList.add(discsPreview);
            bitmap1 = bitmapLoader.decodeResource(R.drawable.game_preview_circles, size, size);
            circlesPreview = PhotoFrames.createFrameWithOverlay(textureCache, scene, new BitmapView(scene, bitmap1));
            circlesPreview.alignTo(0f, 0f, discsPreview, 1f, 0f);
            titleLabel = new TextBitmapView(scene, nameHeight, scene.getStringUpper("label_circles"), Color.BLACK);
            titleLabel.alignTo(0.5f, 0.5f, circlesPreview.getBottomEdge(), 0.5f, 0.45f);
            circlesPreview.addChild(titleLabel);
            previewRow.addChild(circlesPreview);
            previewList.add(circlesPreview);
            bitmap1 = bitmapLoader.decodeResource(R.drawable.game_preview_swap, size, size);
            swapPreview = PhotoFrames.createFrameWithOverlay(textureCache, scene, new BitmapView(scene, bitmap1));
            swapPreview.alignTo(0f, 0f, circlesPreview, 1f, 0f);
            titleLabel = new TextBitmapView(scene, nameHeight, scene.getStringUpper("label_swap"), Color.BLACK);
            titleLabel.alignTo(0.5f, 0.5f, swapPreview.getBottomEdge(), 0.5f, 0.45f);
            swapPreview.addChild(titleLabel);
            previewRow.addChild(swapPreview);
            previewList.add(swapPreview);
            bitmap1 = bitmapLoader.decodeResource(R.drawable.game_preview_slider, size, size);
            sliderPreview = PhotoFrames.createFrameWithOverlay(textureCache, scene, new BitmapView(scene, bitmap1));
            sliderPreview.alignTo(0f, 0f, discsPreview, 0f, 1f);
            titleLabel = new TextBitmapView(scene, nameHeight, scene.getStringUpper("label_slider"), Color.BLACK);
            titleLabel.alignTo(0.5f, 0.5f, sliderPreview.getBottomEdge(), 0.5f, 0.45f);
            sliderPreview.addChild(titleLabel);
            previewRow.addChild(sliderPreview);
            previewList.add(sliderPreview);
            bitmap1 = bitmapLoader.decodeResource(R.drawable.game_preview_segtor, size, size);
            segtorPreview = PhotoFrames.createFrameWithOverlay(textureCache, scene, new BitmapView(scene, bitmap1));
            segtorPreview.alignTo(0f, 0f, sliderPreview, 1f, 0f);
            titleLabel = new TextBitmapView(scene, nameHeight, scene.getStringUpper("label_segtor"), Color.BLACK);
            titleLabel.alignTo(0.5f, 0.5f, segtorPreview.getBottomEdge(), 0.5f, 0.45f);
            segtorPreview.addChild(titleLabel);
            previewRow.addChild(segtorPreview);
            previewList.add(segtorPreview);
            bitmap1 = bitmapLoader.decodeResource(R.drawable.game_preview_blocks, size, size);
            blocksPreview = PhotoFrames.createFrameWithOverlay(textureCache, scene, new BitmapView(scene, bitmap1));
            blocksPreview.alignTo(0f, 0f, segtorPreview, 1f, 0f);
            titleLabel = new TextBitmapView(scene, nameHeight, scene.getStringUpper("label_blocks"), Color.BLACK);
            titleLabel.alignTo(0.5f, 0.5f, blocksPreview.getBottomEdge(), 0.5f, 0.45f);
            blocksPreview.addChild(titleLabel);
            previewRow.addChild(blocksPreview);
            previewList.add(blocksPreview);
        }

        // The first fit measures the grid, so the title can sit centred above it, one margin
        // higher. The second fit takes the title into the row's bounds.
        previewRow.fitToChildren();
        SceneNode titleText = new TextBitmapView(scene, textTitleSize, scene.getStringUpper("header_select_a_game"), Color.BLACK);
        SceneNode titleBackground = new BitmapView(scene, bitmapLoader.createNinePatch(R.drawable.title_white, (int) (titleText.getWidth() + textTitleSize * 1.5f), unitSize));
        titleBackground.alignTo(0.5f, 1f, previewRow, 0.5f, 0f);
        titleBackground.move(0, -context.getMargin());
        previewRow.addChild(titleBackground);
        previewRow.fitToChildren();
        titleText.alignTo(0.5f, 0.5f, titleBackground, 0.5f, 0.5f);
        titleBackground.addChild(titleText);
        // The grid starts centred at the top of the root, one margin down. selectPreview later
        // shifts it left.
        previewRow.alignTo(0.5f, 0f, rootGroup, 0.5f, 0f);
        previewRow.move(0, context.getMargin());
        previewRow.snapToPixel();
        rootGroup.addChild(previewRow);
        contentGroup = new BitmapView(scene, textureCache.get(R.id.LEATHER_BACKGROUND));
        // The panel's bottom-left corner is put at the root's bottom-right, just outside its right
        // edge. selectPreview then moves it in to the right edge.
        contentGroup.alignTo(0f, 1f, rootGroup, 1f, 1f);
        contentGroup.setVisible(false);
        startButton = new ToggleButton(scene, scene.getStringUpper("button_start_game"), btnTextSize, true, false, R.id.GLASS_BUTTON_GREEN, R.id.SETUP_PLAY_HOLO);
        startButton.alignTo(0.5f, 1f, contentGroup, 0.5f, 1f);
        // The start button sits at the bottom centre of the panel, one margin up. optionsGroup is
        // later centred against its top.
        startButton.move(0, -context.getMargin());
        contentGroup.addChild(startButton);

        // Stacks a header, the current-image caption, its score row, the all-images caption and
        // its row, each one below the previous with margins.
        SceneNode scoreGroup = new SceneNode(scene);

        SceneNode scoreHeaderText = new TextBitmapView(scene, lineTextSize, scene.getStringUpper("header_high_scores"), Color.WHITE);
        SceneNode scoreHeader = new BitmapView(scene, headerBitmap);
        scoreHeaderText.alignTo(0.5f, 0.5f, scoreHeader, 0.5f, 0.5f);
        scoreHeader.addChild(scoreHeaderText);
        scoreGroup.addChild(scoreHeader);
        {
            SceneNode curImageText = new TextBitmapView(scene, btnTextSize, scene.getStringUpper("header_current_image"), Color.WHITE);
            curImageText.alignTo(0.5f, 0f, scoreHeader, 0.5f, 1f);
            curImageText.move(0, context.getMargin());
            scoreGroup.addChild(curImageText);
            // A row one lineWidth wide and half a row high.
            timeMovesGroupLeft = new SceneNode(scene, lineWidth, centerGap);
            timeMovesGroupLeft.alignTo(0.5f, 0f, curImageText, 0.5f, 1f);
            timeMovesGroupLeft.move(0, context.getMargin() / 3);
            SceneNode timeIcon = new BitmapView(scene, textureCache.get(R.id.SETUP_MODE_TIME_HOLO));
            timeIcon.alignTo(0f, 0.5f, timeMovesGroupLeft, 0f, 0.5f);
            timeMovesGroupLeft.addChild(timeIcon);
            timeLabelLeft = new TextBitmapView(scene, centerGap, "91:42", Color.WHITE);
            timeLabelLeft.alignTo(0.5f, 0.5f, timeMovesGroupLeft, timeLabelOffset, 0.5f);
            timeMovesGroupLeft.addChild(timeLabelLeft);
            SceneNode movesIcon = new BitmapView(scene, textureCache.get(R.id.SETUP_MODE_MOVES_HOLO));
            // The moves icon's left edge sits at the row's midpoint, so the right half of the row
            // starts with it, matching movesLabelOffset.
            movesIcon.alignTo(0f, 0.5f, timeMovesGroupLeft, 0.5f, 0.5f);
            scoreGroup.addChild(movesIcon);
            movesLabelLeft = new TextBitmapView(scene, centerGap, "42", Color.WHITE);
            movesLabelLeft.alignTo(0.5f, 0.5f, timeMovesGroupLeft, movesLabelOffset, 0.5f);
            timeMovesGroupLeft.addChild(movesLabelLeft);
            scoreGroup.addChild(timeMovesGroupLeft);
            SceneNode allImageText = new TextBitmapView(scene, btnTextSize, scene.getStringUpper("header_all_images"), Color.WHITE);
            allImageText.alignTo(0.5f, 0f, timeMovesGroupLeft, 0.5f, 1f);
            allImageText.move(0, context.getMargin());
            scoreGroup.addChild(allImageText);
            timeMovesGroupRight = new SceneNode(scene, lineWidth, centerGap);
            timeMovesGroupRight.alignTo(0.5f, 0f, allImageText, 0.5f, 1f);
            timeMovesGroupRight.move(0, context.getMargin() / 3);
            SceneNode timeIconRight = new BitmapView(scene, textureCache.get(R.id.SETUP_MODE_TIME_HOLO));
            timeIconRight.alignTo(0f, 0.5f, timeMovesGroupRight, 0f, 0.5f);
            timeMovesGroupRight.addChild(timeIconRight);
            timeLabelRight = new TextBitmapView(scene, centerGap, "91:42", Color.WHITE);
            timeLabelRight.alignTo(0.5f, 0.5f, timeMovesGroupRight, timeLabelOffset, 0.5f);
            timeMovesGroupRight.addChild(timeLabelRight);
            SceneNode movesIconRight = new BitmapView(scene, textureCache.get(R.id.SETUP_MODE_MOVES_HOLO));
            movesIconRight.alignTo(0f, 0.5f, timeMovesGroupRight, 0.5f, 0.5f);
            scoreGroup.addChild(movesIconRight);
            movesLabelRight = new TextBitmapView(scene, centerGap, "42", Color.WHITE);
            movesLabelRight.alignTo(0.5f, 0.5f, timeMovesGroupRight, movesLabelOffset, 0.5f);
            timeMovesGroupRight.addChild(movesLabelRight);
            scoreGroup.addChild(timeMovesGroupRight);
        }

        scoreGroup.fitToChildren();
        // The score block is centred at the top of the panel.
        scoreGroup.alignTo(0.5f, 0f, contentGroup, 0.5f, 0f);
        scoreGroup.snapToPixel();
        contentGroup.addChild(scoreGroup);

        // Holds the pieces header and size row, followed by the controls, rotation and bombs
        // sections. Those sections show for disjoint games (6; 0 and 8; 2), so at most one of them
        // is visible at a time.
        SceneNode optionsGroup = new SceneNode(scene);

        SceneNode piecesHeaderText = new TextBitmapView(scene, lineTextSize, scene.getStringUpper("header_puzzle_pieces"), Color.WHITE);
        SceneNode piecesHeader = new BitmapView(scene, headerBitmap);
        piecesHeaderText.alignTo(0.5f, 0.5f, piecesHeader, 0.5f, 0.5f);
        piecesHeader.addChild(piecesHeaderText);
        optionsGroup.addChild(piecesHeader);

        sizeRow = new BitmapView(scene, textureCache.get(R.id.GLASS_BUTTON_WHITE));
        sizeRow.alignTo(0.5f, 0f, piecesHeader, 0.5f, 1f);
        sizeRow.move(0, context.getMargin());
        optionsGroup.addChild(sizeRow);
        modeIcon = new BitmapView(scene, textureCache.get(R.id.SETUP_GAME_JIGSAW_HOLO));
        // The icon sits at 0.4 and the count at 0.6 of the row, between arrows at 0.15 and 0.85.
        modeIcon.alignTo(0.5f, 0.5f, sizeRow, 0.4f, 0.5f);
        sizeRow.addChild(modeIcon);
        sizeLabel = new TextBitmapView(scene, centerGap, "256", Color.BLACK);
        sizeLabel.alignTo(0.5f, 0.5f, sizeRow, 0.6f, 0.5f);
        sizeRow.addChild(sizeLabel);
        sizePrevArrow = new BitmapView(scene, textureCache.get(R.id.PREV_ARROW));
        sizePrevArrow.alignTo(0.5f, 0.5f, sizeRow, 0.15f, 0.5f);
        sizeRow.addChild(sizePrevArrow);
        sizeNextArrow = new BitmapView(scene, textureCache.get(R.id.NEXT_ARROW));
        sizeNextArrow.alignTo(0.5f, 0.5f, sizeRow, 0.85f, 0.5f);
        sizeRow.addChild(sizeNextArrow);
        optionsGroup.fitToChildren();

        controlsGroup = new SceneNode(scene);
        SceneNode controlsHeader = new TextBitmapView(scene, lineTextSize, scene.getStringUpper("header_controls"), Color.WHITE);
        SceneNode controlsBorder = new BitmapView(scene, headerBitmap);
        controlsHeader.alignTo(0.5f, 0.5f, controlsBorder, 0.5f, 0.5f);
        controlsBorder.addChild(controlsHeader);
        // Each option section is aligned below optionsGroup's bottom and then moved down one
        // margin.
        controlsBorder.alignTo(0.5f, 0f, optionsGroup, 0.5f, 1f);
        controlsBorder.move(0, context.getMargin());
        controlsGroup.addChild(controlsBorder);
        controlsRow = new BitmapView(scene, textureCache.get(R.id.GLASS_BUTTON_WHITE));
        controlsRow.alignTo(0.5f, 0f, controlsBorder, 0.5f, 1f);
        controlsRow.move(0, context.getMargin());
        controlsGroup.addChild(controlsRow);
        controlsIcon = new BitmapView(scene, textureCache.get(R.id.SETUP_CONTROLS_LEFT_RIGHT_HOLO));
        controlsIcon.alignTo(0.5f, 0.5f, controlsRow, 0.5f, 0.5f);
        controlsRow.addChild(controlsIcon);
        controlsPrevArrow = new BitmapView(scene, textureCache.get(R.id.PREV_ARROW));
        controlsPrevArrow.alignTo(0.5f, 0.5f, controlsRow, 0.15f, 0.5f);
        controlsRow.addChild(controlsPrevArrow);
        controlsNextArrow = new BitmapView(scene, textureCache.get(R.id.NEXT_ARROW));
        controlsNextArrow.alignTo(0.5f, 0.5f, controlsRow, 0.85f, 0.5f);
        controlsRow.addChild(controlsNextArrow);

        controlsGroup.fitToChildren();
        optionsGroup.addChild(controlsGroup);
        rotationGroup = new SceneNode(scene);
        SceneNode rotationHeader = new TextBitmapView(scene, lineTextSize, scene.getStringUpper("header_rotation"), Color.WHITE);
        SceneNode rotationBorder = new BitmapView(scene, headerBitmap);
        rotationHeader.alignTo(0.5f, 0.5f, rotationBorder, 0.5f, 0.5f);
        rotationBorder.addChild(rotationHeader);
        rotationBorder.alignTo(0.5f, 0f, optionsGroup, 0.5f, 1f);
        rotationBorder.move(0, context.getMargin());
        rotationGroup.addChild(rotationBorder);
        rotationButton = new BitmapView(scene, textureCache.get(R.id.GLASS_BUTTON_WHITE));
        rotationButton.alignTo(0.5f, 0f, rotationBorder, 0.5f, 1f);
        rotationButton.move(0, context.getMargin());
        rotationGroup.addChild(rotationButton);
        // The on label is black, drawn on the white glass button. The off label, next, is
        // near-white, drawn on the off glass button that refreshRotationToggle swaps in.
        rotationOnLabel = new TextBitmapView(scene, btnTextSize, scene.getStringUpper("toggle_rotation_enabled"), Color.BLACK);
        rotationOnLabel.alignTo(0.5f, 0.5f, rotationButton, 0.5f, 0.5f);
        rotationGroup.addChild(rotationOnLabel);
        rotationOffLabel = new TextBitmapView(scene, btnTextSize, scene.getStringUpper("toggle_rotation_disabled"), 0xffeeeeee);
        rotationOffLabel.alignTo(0.5f, 0.5f, rotationButton, 0.5f, 0.5f);
        rotationGroup.addChild(rotationOffLabel);
        rotationGroup.fitToChildren();
        optionsGroup.addChild(rotationGroup);
        bombsGroup = new SceneNode(scene);
        SceneNode bombsHeader = new TextBitmapView(scene, lineTextSize, scene.getStringUpper("header_bombs"), Color.WHITE);
        SceneNode bombsBorder = new BitmapView(scene, headerBitmap);
        bombsHeader.alignTo(0.5f, 0.5f, bombsBorder, 0.5f, 0.5f);
        bombsBorder.addChild(bombsHeader);
        bombsBorder.alignTo(0.5f, 0f, optionsGroup, 0.5f, 1f);
        bombsBorder.move(0, context.getMargin());
        bombsGroup.addChild(bombsBorder);
        bombsButton = new BitmapView(scene, textureCache.get(R.id.GLASS_BUTTON_WHITE));
        bombsButton.alignTo(0.5f, 0f, bombsBorder, 0.5f, 1f);
        bombsButton.move(0, context.getMargin());
        bombsGroup.addChild(bombsButton);
        bombsOnLabel = new TextBitmapView(scene, btnTextSize, scene.getStringUpper("toggle_bombs_enabled"), Color.BLACK);
        bombsOnLabel.alignTo(0.5f, 0.5f, bombsButton, 0.5f, 0.5f);
        bombsGroup.addChild(bombsOnLabel);
        bombsOffLabel = new TextBitmapView(scene, btnTextSize, scene.getStringUpper("toggle_bombs_disabled"), 0xffeeeeee);
        bombsOffLabel.alignTo(0.5f, 0.5f, bombsButton, 0.5f, 0.5f);
        bombsGroup.addChild(bombsOffLabel);
        bombsGroup.fitToChildren();
        optionsGroup.addChild(bombsGroup);
        optionsGroup.fitToChildren();
        // Starts with the options directly under the score block, before the centring shift below.
        optionsGroup.alignTo(0.5f, 0f, scoreGroup, 0.5f, 1f);
        // center the options between the score group and the start button
        optionsGroup.move(0, (startButton.getY() - scoreGroup.getY() - scoreGroup.getHeight() - optionsGroup.getHeight()) / 2f);
        optionsGroup.snapToPixel();
        contentGroup.addChild(optionsGroup);
        rootGroup.addChild(contentGroup);
    }

    @Override
    public void onStop() {
        // Only the texture cache is trimmed here; the nodes built in onStart are kept.
        textureCache.evictUnused();
    }

    /**
     * Moves a node horizontally from its current x to destX, keeping its y, with an
     * accelerate-decelerate curve that starts at the given time and hides the node at its end.
     */
    private void slideIn(SceneNode node, float destX, long startTime, long duration) {
        Animation animation = animationHelper.obtainTranslate(node, node.getX(), node.getY(), destX, node.getY(), duration, Interpolators.getAccelerateDecelerate());
        animation.setStartTime(startTime);
        animation.setHideOnEnd(true);
        scene.addAnimation(animation);
    }

    /**
     * Switches to a new preview: scales the chosen one to 1 and all others to 0.7, loads that
     * game's size table and progress, refreshes every label and section, and brings the panel in
     * if it is hidden. The caller must set GameState2's level index first, as onTouch does.
     * Passing the already selected preview starts the game instead.
     */
    private void selectPreview(PhotoFrames.FrameSet entry, boolean animate) {
        if (selectedPreview != entry) {
            long now = clock.getTime();
            selectedPreview = entry;

            for (SceneNode node : previewList) {
                if (node == selectedPreview) {
                    // A preview already at scale 1 is left alone, so reselecting does not replay
                    // its animation.
                    if (selectedPreview.getScale() != 1f) {
                        if (animate) {
                            // All scale animations in this pass share the same start time, now, so
                            // they run together.
                            scaleTo(selectedPreview, 1f, now, 300);
                        } else {
                            selectedPreview.setScale(1f);
                        }
                    }
                } else {
                    if (animate) {
                        scaleTo(node, 0.7f, now, 300);
                    } else {
                        node.setScale(0.7f);
                    }
                }
            }
            // boardSizes and sizeIndex must be set before refreshSizeLabel, which indexes one with
            // the other.
            sizeIndex = GameState2.getLevelProgress();
            boardSizes = GameState2.stepTable[GameState2.getLevelIndex()];
            refreshSizeLabel();
            // Each refresh shows or hides its own section for the new game, so the option sections
            // left visible always match it.
            refreshControlsToggle();
            refreshRotationToggle();
            refreshBombsToggle();

            if (!contentGroup.isVisible()) {
                if (animate) {
                    // The grid is centred in the space left of the panel. With the root at x 0 and
                    // width 1280, a panel 320 wide and a grid 900 wide, the grid goes to 30 and
                    // the panel to 960.
                    float endX = rootGroup.getX() + (rootGroup.getWidth() - contentGroup.getWidth() - previewRow.getWidth()) / 2;
                    slideIn(previewRow, endX, now, 300);
                    endX = rootGroup.getX() + rootGroup.getWidth() - contentGroup.getWidth();
                    slideIn(contentGroup, endX, now, 300);
                } else {
                    previewRow.setPosition(rootGroup.getX() + (rootGroup.getWidth() - contentGroup.getWidth() - previewRow.getWidth()) / 2, previewRow.getY());
                    contentGroup.setPosition(rootGroup.getX() + rootGroup.getWidth() - contentGroup.getWidth(), contentGroup.getY());
                    contentGroup.setVisible(true);
                }
            }
        } else {
            startSelectedGame();
        }
    }

    /**
     * Animates scale from the node's current value to the target, using an overshoot curve.
     */
    private void scaleTo(SceneNode node, float scale, long startTime, long duration) {
        Animation animation = animationHelper.obtainFloat(node, node.getScale(), scale, duration, Interpolators.getOvershoot());
        animation.setStartTime(startTime);
        scene.addAnimation(animation);
    }

    @Override
    public boolean onTouch(MotionEvent motion) {
        // Returns true for every event, handled or not. Only ACTION_DOWN is acted on, and nothing
        // is acted on while inactive or blocked.
        if (active && !isBlocked()) {
            float x = motion.getX();
            float y = motion.getY();
            int action = motion.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                // The chain is checked in order, so the first hit wins: back button, the nine
                // previews, start, the size row and then the option sections.
                if (backButton.containsPoint(x, y)) {
                    context.goBack();
                } else if (fifteenPreview.containsPoint(x, y)) {
                    // The level index is written before selectPreview, which reads it to choose
                    // the size table.
                    GameState2.setLevelIndex(3);
                    selectPreview(fifteenPreview, true);
                } else if (jigsawPreview.containsPoint(x, y)) {
                    GameState2.setLevelIndex(0);
                    selectPreview(jigsawPreview, true);
                } else if (memoryPreview.containsPoint(x, y)) {
                    GameState2.setLevelIndex(2);
                    selectPreview(memoryPreview, true);
                } else if (sliderPreview.containsPoint(x, y)) {
                    GameState2.setLevelIndex(1);
                    selectPreview(sliderPreview, true);
                } else if (circlesPreview.containsPoint(x, y)) {
                    GameState2.setLevelIndex(4);
                    selectPreview(circlesPreview, true);
                } else if (swapPreview.containsPoint(x, y)) {
                    GameState2.setLevelIndex(5);
                    selectPreview(swapPreview, true);
                } else if (discsPreview.containsPoint(x, y)) {
                    GameState2.setLevelIndex(6);
                    selectPreview(discsPreview, true);
                } else if (segtorPreview.containsPoint(x, y)) {
                    GameState2.setLevelIndex(7);
                    selectPreview(segtorPreview, true);
                } else if (blocksPreview.containsPoint(x, y)) {
                    GameState2.setLevelIndex(8);
                    selectPreview(blocksPreview, true);
                } else if (startButton.containsPoint(x, y)) {
                    startSelectedGame();
                } else if (sizeRow.containsPoint(x, y)) {
                    // Left half steps back and right half steps forward, both wrapping. With four
                    // sizes, index 0 going back becomes 3 and index 3 going forward becomes 0.
                    // Each step is written to GameState2 before the label is refreshed.
                    if (x < sizeRow.getBounds().centerX()) {
                        if (sizeIndex > 0) {
                            sizeIndex--;
                            GameState2.setLevelProgress(sizeIndex);
                        } else {
                            sizeIndex = boardSizes.length - 1;
                            GameState2.setLevelProgress(sizeIndex);
                        }
                        refreshSizeLabel();
                    } else {
                        if (sizeIndex < boardSizes.length - 1) {
                            sizeIndex++;
                            GameState2.setLevelProgress(sizeIndex);
                        } else {
                            sizeIndex = 0;
                            GameState2.setLevelProgress(sizeIndex);
                        }
                        refreshSizeLabel();
                    }
                } else if (controlsGroup.isVisible() && controlsRow.containsPoint(x, y)) {
                    if (x < controlsRow.getBounds().centerX()) {
                        // The controls value cycles between 0 and 1, so either half flips it: 0
                        // becomes 1 and 1 becomes 0.
                        if (GameState2.getDiscsControls() > 0) {
                            GameState2.setDiscsControls(GameState2.getDiscsControls() - 1);
                        } else {
                            GameState2.setDiscsControls(1);
                        }
                        refreshControlsToggle();
                    } else {
                        if (GameState2.getDiscsControls() < 1) {
                            GameState2.setDiscsControls(GameState2.getDiscsControls() + 1);
                        } else {
                            GameState2.setDiscsControls(0);
                        }
                        refreshControlsToggle();
                    }
                } else if (rotationGroup.isVisible() && rotationButton.containsPoint(x, y)) {
                    int level = GameState2.getLevelIndex();

                    // Flips only the flag of the current game. The section is visible only for 0
                    // and 8, so no other index reaches here.
                    if (level == 0) {
                        GameState2.setJigsawRotation(!GameState2.hasJigsawRotation());
                    } else if (level == 8) {
                        GameState2.setBlocksRotation(!GameState2.hasBlocksRotation());
                    }
                    refreshRotationToggle();
                } else if (bombsGroup.isVisible() && bombsButton.containsPoint(x, y)) {
                    // Flips the memory bombs flag. refreshBombsToggle then updates the button, the
                    // labels and the stats.
                    GameState2.setMemoryBombs(!GameState2.hasMemoryBombs());
                    refreshBombsToggle();
                }
            }
        }
        return true;
    }
}
