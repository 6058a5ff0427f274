/*
 * Builds and runs the challenge picker shown for one level: a framed preview photo on one side,
 * and on the other a panel with three challenge buttons, a rules panel for each challenge, and a
 * play button. onStart caches every nine-patch bitmap first, then builds the scene tree, and then
 * picks an initial state: a locked notice, a final congratulations panel, an auto-selected
 * unfinished challenge, or a pulsing glow hint with a video tutorial button. selectChallenge swaps
 * the visible rules panel and the highlighted button, and shows the play and tutorial controls on
 * the first pick. onTouch sends taps to back, play (startChallenge, which writes GameState2 and
 * opens the matching game screen), video, or the challenge buttons.
 */
package se.rx.imageine.jigsaw;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.view.MotionEvent;

import com.google.android.youtube.player.YouTubeStandalonePlayer;

import se.rx.render.Interpolators;
import se.rx.gl.animation.AlphaAnimation;
import se.rx.gl.animation.AnimationPool;
import se.rx.gl.display.Ticker;
import se.rx.gl.image.BitmapCache;
import se.rx.gl.image.BitmapLoader;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.gl.input.TextBitmapView;
import se.rx.imageine.ImageEditorScreen;
import se.rx.imageine.ResultScreen;
import se.rx.imageine.frame.FrameSpec;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.LevelData;
import se.rx.imageine.frame.PhotoFrames;
import se.rx.imageine.frame.WorldManager;
import se.rx.imageine.jigsaw2.GlassPreview;
import se.rx.imageine.jigsaw2.TextPanel;
import se.rx.imageine.jigsaw2.ToggleButton;
import se.rx.imageine.premium.R;

/**
 * Relies on JigsawScreenBase for the scene, context, fadeIn, fadeOut and isBlocked members used
 * throughout; none of the nodes exist until onStart runs.
 */
public class ChallengeSelectScreen extends JigsawScreenBase {

    private SceneNode panel;
    private GlassPreview backButton;
    private GlassPreview tutorialButton;
    private ToggleButton playButton;
    private ToggleButton videoTutorialButton;
    /**
     * Node that the video tap test in onTouch checks: tutorialButton by default,
     * videoTutorialButton while the glow hint is showing, and tutorialButton again after the first
     * selection.
     */
    private SceneNode videoLink;
    private BitmapView challengeButtonFirst;
    private BitmapView challengeButtonSecond;
    private BitmapView challengeButtonThird;
    private BitmapView glowFirst;
    private BitmapView glowSecond;
    private BitmapView glowThird;
    private SceneNode divider;
    private TextPanel infoPanel;
    private TextPanel rulesFirst;
    private TextPanel rulesSecond;
    private TextPanel rulesThird;
    /**
     * -1 means nothing picked yet; selectChallenge stores 0, 1 or 2 here, and startChallenge reads
     * it to build the board and set the mode.
     */
    private int selectedChallenge = -1;
    private int previewSize;
    /**
     * Stays null until the first selectChallenge call that hits a known index, so selectChallenge
     * uses null to detect the first pick and reveal the play, tutorial and divider nodes.
     */
    private BitmapView currentButton;
    /**
     * The one text panel currently visible over the bottom area; it can be infoPanel (locked
     * notice or tutorial hint) before any challenge has been picked.
     */
    private TextPanel currentPanel = null;
    /**
     * Set in onExit and cleared in onEnter; onTouch ignores all input while it is false.
     */
    private boolean shown;

    /**
     * Non-null only when onStart started the looping glow hint, which is why selectChallenge tests
     * fadeFirst before stopping them.
     */
    private AlphaAnimation fadeFirst;
    private AlphaAnimation fadeSecond;
    private AlphaAnimation fadeThird;

    private final Ticker clock;
    private final BitmapCache imageCache;
    private final BitmapLoader bitmapLoader;
    private final AnimationPool animator;
    /**
     * Snapshots of GameState2.getLimit and getCount taken in the constructor; other code reads
     * GameState2 again directly, so both views agree only if that state does not change between
     * construction and use.
     */
    private final int packIndex;
    private final int levelIndex;

    /**
     * Grabs the shared ticker, bitmap cache, loader and animation pool once so later methods need
     * not look them up again; builds no scene nodes.
     */
    public ChallengeSelectScreen(ImageEditorScreen parent) {
        super(parent);
        Resources resources = parent.getContext().getResources();
        clock = scene.getTicker();
        imageCache = scene.getResourceCache();
        bitmapLoader = BitmapLoader.getInstance(resources);
        animator = AnimationPool.getInstance();
        packIndex = GameState2.getLimit();
        levelIndex = GameState2.getCount();
    }

    /**
     * Fills a rules panel from a FrameSpec: a title chosen by game mode, a fixed caption, then one
     * label per active rule flag, added in a fixed order. The showRules argument is not read.
     */
    private void fillRules(TextPanel textPanel, FrameSpec rules, boolean showRules) {
        // Modes 0 to 8 each get an upper-case title; any other mode leaves the panel's title
        // unset.
        switch (rules.mode) {
            case 0:
                textPanel.setDefaultTitle(scene.getStringUpper("label_jigsaw"));
                break;
            case 1:
                textPanel.setDefaultTitle(scene.getStringUpper("label_slider"));
                break;
            case 2:
                textPanel.setDefaultTitle(scene.getStringUpper("label_memory"));
                break;
            case 3:
                textPanel.setDefaultTitle(scene.getStringUpper("label_fifteen"));
                break;
            case 4:
                textPanel.setDefaultTitle(scene.getStringUpper("label_circles"));
                break;
            case 5:
                textPanel.setDefaultTitle(scene.getStringUpper("label_swap"));
                break;
            case 6:
                textPanel.setDefaultTitle(scene.getStringUpper("label_discs"));
                break;
            case 7:
                textPanel.setDefaultTitle(scene.getStringUpper("label_segtor"));
                break;
            case 8:
                textPanel.setDefaultTitle(scene.getStringUpper("label_blocks"));
                break;
        }
        // Caption is added for every spec, even when no rule label follows it.
        textPanel.addCaption(scene.getStringUpper("challenge_special_rules"));

        // Time limit and move limit are exclusive here: when both flags are set, only the time
        // limit label appears.
        if (rules.slotZeroFlag) {
            textPanel.addDefaultLabel(scene.getFormattedString("challenge_time_limit", ResultScreen.formatTime(rules.zeroSlotParam)));
        } else if (rules.slotOneFlag) {
            textPanel.addDefaultLabel(scene.getFormattedString("challenge_move_limit", rules.oneSlotParam));
        }
        if (rules.flagBit2) {
            textPanel.addDefaultLabel(scene.getString("challenge_no_preview"));
        }
        // Sepia wins over black-and-white when both flags are set.
        if (rules.flagBit0) {
            textPanel.addDefaultLabel(scene.getString("challenge_sepia"));
        } else if (rules.flagBit1) {
            textPanel.addDefaultLabel(scene.getString("challenge_black_and_white"));
        }
        if (rules.flagBit3) {
            textPanel.addDefaultLabel(scene.getString("challenge_rotation"));
        }
        if (rules.mode0Bit9) {
            textPanel.addDefaultLabel(scene.getString("challenge_one_piece"));
        }
        if (rules.mode0Bit10) {
            textPanel.addDefaultLabel(scene.getString("challenge_solved_borders"));
        }
        if (rules.mode0Bit11) {
            textPanel.addDefaultLabel(scene.getString("challenge_solved_center"));
        }
        if (rules.mode0Bit12) {
            textPanel.addDefaultLabel(scene.getString("challenge_equal_pieces"));
        }
        if (rules.mode4Bit9) {
            textPanel.addDefaultLabel(scene.getString("challenge_no_hint"));
        }
        if (rules.mode4Bit10) {
            textPanel.addDefaultLabel(scene.getString("challenge_mixed_sizes"));
        }
        if (rules.mode2Bit9) {
            textPanel.addDefaultLabel(scene.getString("challenge_see_all"));
        }
        if (rules.flagBit4) {
            textPanel.addDefaultLabel(scene.getString("challenge_last_piece_stays"));
        }
        if (rules.mode2Bit10) {
            textPanel.addDefaultLabel(scene.getString("challenge_shapes_only"));
        }
        if (rules.mode2Bit11) {
            textPanel.addDefaultLabel(scene.getString("challenge_multiple_copies"));
        }
        // Bomb and link labels need both the flag and a count above zero; for example mode2Bit12
        // with mode2Param 0 adds nothing.
        if (rules.mode2Bit12) {
            int bombCount = rules.mode2Param;
            if (bombCount > 0) {
                textPanel.addDefaultLabel(scene.getFormattedString("challenge_bombs", bombCount));
            }
        }
        if (rules.flagBit7) {
            int linkCount = rules.bit7Param;
            if (linkCount > 0) {
                textPanel.addDefaultLabel(scene.getFormattedString("challenge_links", linkCount));
            }
        }
        if (rules.mode3Bit9) {
            textPanel.addDefaultLabel(scene.getString("challenge_min_two_pieces"));
        }
        if (rules.mode8Bit9) {
            textPanel.addDefaultLabel(scene.getString("challenge_no_skip"));
        }
        if (rules.mode8Bit10) {
            textPanel.addDefaultLabel(scene.getString("challenge_small_pieces"));
        }
        if (rules.mode8Bit11) {
            textPanel.addDefaultLabel(scene.getString("challenge_medium_pieces"));
        }
        if (rules.mode8Bit12) {
            textPanel.addDefaultLabel(scene.getString("challenge_large_pieces"));
        }
        if (rules.mode1Bit10) {
            textPanel.addDefaultLabel(scene.getString("challenge_only_up"));
        }
        if (rules.mode1Bit9) {
            textPanel.addDefaultLabel(scene.getString("challenge_only_down"));
        }
        // flagBit5 and flagBit6 mean different labels per mode: left/right moves for mode 1,
        // left/right rotation for mode 6 (checked right-first), and nothing for any other mode.
        switch (rules.mode) {
            case 1:
                if (rules.flagBit5) {
                    textPanel.addDefaultLabel(scene.getString("challenge_only_left"));
                }
                if (rules.flagBit6) {
                    textPanel.addDefaultLabel(scene.getString("challenge_only_right"));
                }
                break;
            case 6:
                if (rules.flagBit6) {
                    textPanel.addDefaultLabel(scene.getString("challenge_only_right_rotation"));
                }
                if (rules.flagBit5) {
                    textPanel.addDefaultLabel(scene.getString("challenge_only_left_rotation"));
                }
                break;
        }
    }

    /**
     * Maps the challenge's game kind from LevelData to a cached icon id, with the dot icon as the
     * fallback for unknown kinds. It reads the level from GameState2 and not from levelIndex, and
     * the ids it returns must already be put in imageCache (onStart does this before creating the
     * buttons).
     */
    private static int buttonIdFor(int challengeIndex) {
        int level = GameState2.getCount();
        int kind = LevelData.getKind(level, challengeIndex);
        switch (kind) {
            case 0: return R.id.SETUP_GAME_JIGSAW_HOLO;
            case 1: return R.id.SETUP_GAME_SLIDE_HOLO;
            case 2: return R.id.SETUP_GAME_MEMORY_HOLO;
            case 3: return R.id.SETUP_GAME_FIFTEEN_HOLO;
            case 4: return R.id.SETUP_GAME_CIRCLES_HOLO;
            case 5: return R.id.SETUP_GAME_SWAP_HOLO;
            case 6: return R.id.SETUP_GAME_DISCS_HOLO;
            case 7: return R.id.SETUP_GAME_SEGTOR_HOLO;
            case 8: return R.id.SETUP_GAME_BLOCKS_HOLO;
            default: return R.id.CHALLENGE_DOT_HOLO;
        }
    }

    /**
     * Repeated taps on the already-selected index do nothing. Otherwise it hides the old panel,
     * returns the old button to the inactive bitmap, and highlights the new one.
     */
    private void selectChallenge(int challengeIndex) {
        if (selectedChallenge != challengeIndex) {
            selectedChallenge = challengeIndex;
            // currentButton can be null here while currentPanel is infoPanel, so the notice or
            // hint panel is hidden without any button to reset.
            if (currentPanel != null) {
                currentPanel.setVisible(false);
                if (currentButton != null) {
                    currentButton.setBitmap(imageCache.get(R.id.CHALLENGE_BUTTON_INACTIVE));
                }
            }
            // First pick only: brings back the small tutorial button as the video target, shows
            // the divider, and shows play only when LevelData.isWithinLimit allows the level at
            // this difficulty.
            if (currentButton == null) {
                tutorialButton.setVisible(true);
                videoLink = tutorialButton;
                divider.setVisible(true);
                if (LevelData.isWithinLimit(GameState2.getCount(), GameState2.getDifficulty())) {
                    playButton.setVisible(true);
                }

                // Stop the glow hint once a challenge has been picked
                if (fadeFirst != null) {
                    // Clearing the repeat count ends the endless loop, and clearing fill-after
                    // keeps the glow from staying at its end alpha.
                    fadeFirst.setRepeatCount(0);
                    fadeFirst.setFillAfter(false);
                    fadeSecond.setRepeatCount(0);
                    fadeSecond.setFillAfter(false);
                    fadeThird.setRepeatCount(0);
                    fadeThird.setFillAfter(false);
                }
            }
            // Indices outside 0 to 2 still go into selectedChallenge, but currentPanel and
            // currentButton keep their old values and get shown again below.
            switch (selectedChallenge) {
                case 0:
                    currentPanel = rulesFirst;
                    currentButton = challengeButtonFirst;
                    break;
                case 1:
                    currentPanel = rulesSecond;
                    currentButton = challengeButtonSecond;
                    break;
                case 2:
                    currentPanel = rulesThird;
                    currentButton = challengeButtonThird;
                    break;
            }
            // On the first call with an unknown index, currentPanel may be non-null while
            // currentButton is still null, so the setBitmap call expects a valid 0 to 2 index.
            if (currentPanel != null) {
                currentPanel.setVisible(true);
                currentButton.setBitmap(imageCache.get(R.id.CHALLENGE_BUTTON_ACTIVE));
            }
        }
    }

    /**
     * Runs only from the play tap when the count is not 14, which the play button allows only
     * after a challenge has been selected. It records the visit, writes the mode, limit type and
     * level into GameState2, and then asks the context for the game screen matching the board's
     * mode.
     */
    private void startChallenge() {
        int pack = GameState2.getLimit();
        int level = GameState2.getCount();
        // Analytics fire only when LevelData.tryVisit returns true for this pack, level, challenge
        // and difficulty.
        if (LevelData.tryVisit(pack, level, selectedChallenge, GameState2.getDifficulty())) {
            context.getAnalyticsTracker().trackLevel(pack, level, selectedChallenge,
                    GameState2.getDifficulty());
        }

        // The board is built again from the same level, challenge and difficulty used for the
        // rules panels, so the rules shown match what is played.
        FrameSpec spec = LevelData.createBoard(level, selectedChallenge, GameState2.getDifficulty());
        GameState2.setLevelIndex(spec.mode);
        // Pack and level packed into a single id
        int levelId = (pack - 20000) * 100 + level;
        // levelId example: pack 20002 and level 7 give (2 * 100) + 7 = 207; a level of 100 or more
        // would overlap the next pack. Challenges 0, 1 and 2 map to modes 2, 3 and 4.
        switch (selectedChallenge) {
            case 0:
                GameState2.setMode(2, levelId);
                break;
            case 1:
                GameState2.setMode(3, levelId);
                break;
            case 2:
                GameState2.setMode(4, levelId);
                break;
        }
        // The limit type is set after the mode and before the screen is requested, so the game
        // screen can read both.
        GameState2.setLimitType(LevelData.getLimitType(level, selectedChallenge));
        GameState2.noop(level);
        // spec.mode picks the game; jigsaw and blocks also get flagBit3, slider and circles also
        // get modeParam (in different argument positions), and a mode outside 0 to 8 opens no
        // screen.
        switch (spec.mode) {
            case 0:
                context.requestJigsawScreen(spec.valueZero, spec.valueTwo, pack, level, spec.flagBit3, false, false);
                break;
            case 1:
                context.requestSliderScreen(spec.valueZero, spec.valueTwo, spec.modeParam, pack, level, false, false);
                break;
            case 2:
                context.requestMemoryScreen(spec.valueZero, spec.valueTwo, pack, level, false, false, false);
                break;
            case 3:
                context.requestFifteenScreen(spec.valueZero, spec.valueTwo, pack, level, false, false);
                break;
            case 4:
                context.requestCirclesScreen(spec.valueZero, spec.modeParam, spec.valueTwo, pack, level, false, false);
                break;
            case 5:
                context.requestSwapScreen(spec.valueZero, spec.valueTwo, pack, level, false, false);
                break;
            case 6:
                context.requestDiscsScreen(spec.valueZero, spec.valueTwo, pack, level, false, false);
                break;
            case 7:
                context.requestSegtorScreen(spec.valueZero, spec.valueTwo, pack, level, false, false);
                break;
            case 8:
                context.requestBlocksScreen(spec.valueZero, spec.valueTwo, pack, level, spec.flagBit3, false, false);
                break;
        }
    }

    /**
     * All layout comes from the cropped panel size and the context margin. Bitmaps are put in the
     * cache before any view that reads them, and the branches at the end set which panel, buttons
     * and animations start visible.
     */
    @Override
    public void onStart() {
        // The cropped rectangle from the context sets the size of the whole screen's root node;
        // every other size below derives from it.
        panel = new SceneNode(scene, context.getCropRect(22));
        // Example with a 1600-wide panel and a margin of 20: w = 400 - 40 = 360, titleSize = 90,
        // previewMargin = 86400 / 740 = 116, w2h = 58.
        int w = (int) (panel.getWidth() / 4f - context.getMargin() * 2);
        int titleSize = w * 240 / 960;
        int previewMargin = w * 240 / 740;
        int w2h = (int) (previewMargin * 0.5f);
        float upgradeToPremiumSmallButtonTextMultiplier
            = scene.getDimen("upgrade_to_premium_small_button_text_multiplier");
        float shareOrLikeHeaderMultiplier = scene.getDimen("share_or_like_header_text_multiplier");
        float multiplierSmall = scene.getDimen("share_or_like_title_text_multiplier");
        int w2hSmall = (int) (previewMargin * multiplierSmall);
        
        // Example with a 1600 x 900 panel: previewSizeLarge = min(300, 320) = 300, previewHeight =
        // 345, previewSize = 75000 / 275 = 272, numberPreviewSize = 100.
        int previewSizeLarge = (int) Math.min(panel.getHeight() / 3f, panel.getWidth() / 5f);
        int previewHeight = previewSizeLarge * 1150 / 1000;
        int previewSizeSmall = (int) Math.min(panel.getHeight() / 3f, panel.getWidth() / 3f);
        previewSize = previewSizeLarge * 250 / 275;
        int bgOfs = (previewSizeLarge - previewSize) / 2;
        
        float selectChallengeLabelTextMultiplier
            = scene.getDimen("select_challenge_label_text_multiplier");
        int numberPreviewSize = previewSizeLarge / 3;
        // Solid grey and solid black square bitmaps of previewSize are cached under their own ids
        // for any code that looks them up.
        Bitmap photoPlaceholder = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);
        photoPlaceholder.eraseColor(0xff333333);
        Bitmap blackScreen = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);
        blackScreen.eraseColor(0xff000000);
        
        // Nine-patches are rendered at fixed pixel sizes and stored by id; later views fetch them
        // with imageCache.get, so each must be put before its first get.
        imageCache.putNinePatch(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, previewMargin, previewMargin);
        imageCache.putNinePatch(R.id.CHALLENGE_STAR_COUNTER_BACKGROUND, R.drawable.glass_text_white_small, previewMargin * 2, previewMargin);
        imageCache.putNinePatch(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, w2h, w2h);
        imageCache.putNinePatch(R.id.CHALLENGE_TUTORIAL_HOLO_SMALL, R.drawable.challenge_tutorial_holo, w2h, w2h);
        imageCache.putNinePatch(R.id.CHALLENGE_STAR_COUNTER, R.drawable.star_on, w2h, w2h);
        imageCache.putNinePatch(R.id.CHALLENGE_FRAME_DISABLED, R.drawable.frame_tall_grey, previewSizeLarge, previewHeight);
        imageCache.putNinePatch(R.id.CHALLENGE_FRAME, R.drawable.frame_tall, previewSizeLarge, previewHeight);
        imageCache.putNinePatch(R.id.CHALLENGE_ROUND_BACKGROUND_DISABLED, R.drawable.glass_preview_off, numberPreviewSize, numberPreviewSize);
        imageCache.putNinePatch(R.id.CHALLENGE_ROUND_BACKGROUND, R.drawable.glass_preview_white, numberPreviewSize, numberPreviewSize);
        imageCache.put(R.id.CHALLENGE_NO_PHOTO, photoPlaceholder);
        imageCache.put(R.id.CHALLENGE_BLACK_PHOTO, blackScreen);
        // The SRC_IN filter paints the lock icon's shape with the half-transparent white filter
        // colour.
        imageCache.putNinePatch(R.id.CHALLENGE_LOCKED_HOLO, R.drawable.locked_holo, previewSize, previewSize,
                new PorterDuffColorFilter(0x7fffffff, PorterDuff.Mode.SRC_IN));

        // The back button sits in the top-left corner, offset by one margin; the tutorial button
        // is placed next to it, and videoLink starts out pointing at it.
        backButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO);
        backButton.alignToOffset(0, 0, panel, 0, 0, context.getMargin(), context.getMargin(), true);
        panel.addChild(backButton);
        tutorialButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.CHALLENGE_TUTORIAL_HOLO_SMALL);
        tutorialButton.alignToRounded(0, 0, backButton, 1.1f, 0, true);
        panel.addChild(tutorialButton);
        videoLink = tutorialButton;

        // Star count for the pack at the current difficulty, drawn at one third of the
        // background's width with the star icon at two thirds, in the top-right corner.
        BitmapView starCounterBackground = new BitmapView(scene,
                imageCache.get(R.id.CHALLENGE_STAR_COUNTER_BACKGROUND));
        starCounterBackground.alignToOffset(1, 0, panel, 1, 0, -context.getMargin(), context.getMargin(), true);
        panel.addChild(starCounterBackground);
        TextBitmapView starCounter = new TextBitmapView(scene, w2h,
                String.valueOf(GameState2.getCounter(GameState2.getLimit(), GameState2.getDifficulty())), 0xff000000);
        starCounter.alignTo(0.5f, 0.5f, starCounterBackground, 0.33f, 0.5f);
        starCounterBackground.addChild(starCounter);
        BitmapView starView = new BitmapView(scene, imageCache.get(R.id.CHALLENGE_STAR_COUNTER));
        starView.alignTo(0.5f, 0.5f, starCounterBackground, 0.67f, 0.5f);
        starCounterBackground.addChild(starView);

        // The frame must fit half the width minus three margins and the height left below the back
        // button, and takes the smaller of the two as a square side.
        int maxFrameWidth = (int) ((panel.getWidth() - context.getMargin() * 3) / 2f);
        int maxFrameHeight = (int) (panel.getHeight() - backButton.getHeight() - context.getMargin() * 3);
        int maxFrameSize = Math.min(maxFrameHeight, maxFrameWidth);
        int previewFrameId = PhotoFrames.applyFrameSlices(imageCache, R.drawable.frame,
                maxFrameSize, maxFrameSize, 1, PhotoFrames.frameIds);
        BitmapView previewPhoto = new BitmapView(scene, WorldManager.getWorldPreview(context, bitmapLoader,
                GameState2.getLimit(), GameState2.getCount(), previewFrameId));
        SceneNode frame = PhotoFrames.createFrameWithOverlayIds(imageCache, scene, previewPhoto,
                PhotoFrames.frameIds);
        // The frame's bottom-right corner is pinned to the panel's bottom centre, then moved half
        // a margin left and up so it sits centred in the height left above the bottom margin.
        frame.alignToRounded(1, 1, panel, 0.5f, 1, true);
        frame.move(-context.getMargin() / 2, -((maxFrameHeight - frame.getHeight()) / 2f) - context.getMargin());
        panel.addChild(frame);

        // Example with maxFrameSize 700: photoSize = 689, buttonSize = 11, squareSize = (689 - 40)
        // / 3 = 216, buttonHeight = 108, buttonWidth = 432, movesIconSize = 51, starsIconSize =
        // 59.
        int photoSize = (int) (maxFrameSize * 0.985f);
        int buttonSize = maxFrameSize - photoSize;

        // Three squares plus two margins fit in photoSize: 3 * 216 + 40 = 688, which is at most
        // 689.
        int squareSize = (photoSize - context.getMargin() * 2) / 3;
        int buttonHeight = squareSize / 2;

        int movesIconSize = (int) (buttonHeight * 0.48f);
        int starsIconSize = (int) (buttonHeight * 0.55f);
        int buttonWidth = buttonHeight * 960 / 240;

        // Below count 14 the panel leaves room under it for the row of challenge buttons: 689 -
        // 108 - 20 = 561 in the example; at 14 it is 689 - 11 = 678.
        int contentHeight = GameState2.getCount() < 14
                ? photoSize - buttonHeight - context.getMargin()
                : photoSize - buttonSize;

        int previewSmallLeftDimension = (int) (buttonHeight * 0.65f);

        float previewSmallLeftMagnifiedDiff = buttonHeight * 1f
                * scene.getDimen("upgrade_to_premium_small_button_text_multiplier");
        int previewRightWidth = (int) previewSmallLeftMagnifiedDiff;
        float downloadSmallTextMultiplier
            = scene.getDimen("challenges_video_info_multiplier");
        float previewRightMagnifiedDiff = buttonHeight * 1f * downloadSmallTextMultiplier;
        int topOrLikedHeight = (int) previewRightMagnifiedDiff;

        // Button, icon and star bitmaps are cached at the sizes worked out above, before the
        // challenge buttons and buttonIdFor look them up.
        imageCache.putNinePatch(R.id.GLASS_BUTTON_GREEN, R.drawable.glass_text_window_green, buttonWidth, buttonHeight);
        imageCache.putNinePatch(R.id.GLASS_BUTTON_OFF, R.drawable.glass_text_window_off, buttonWidth, buttonHeight);
        imageCache.putNinePatch(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, previewSmallLeftDimension, previewSmallLeftDimension);
        imageCache.putNinePatch(R.id.CHALLENGE_TUTORIAL_HOLO_LARGE, R.drawable.challenge_tutorial_holo, previewSmallLeftDimension, previewSmallLeftDimension);
        imageCache.putNinePatch(R.id.SETUP_MODE_TIME_HOLO, R.drawable.time_holo, movesIconSize, movesIconSize);
        imageCache.putNinePatch(R.id.SETUP_MODE_MOVES_HOLO, R.drawable.moves_holo, movesIconSize, movesIconSize);
        imageCache.putNinePatch(R.id.CHALLENGE_COMPLETED_HOLO, R.drawable.ok_holo, movesIconSize, movesIconSize,
                new PorterDuffColorFilter(0xff006608, PorterDuff.Mode.SRC_IN));
        imageCache.putNinePatch(R.id.CHALLENGE_DOT_HOLO, R.drawable.dot_holo, movesIconSize, movesIconSize);
        imageCache.putNinePatch(R.id.CHALLENGE_UNLOCKED_HOLO, R.drawable.unlocked_holo, movesIconSize, movesIconSize);
        imageCache.putNinePatch(R.id.SETUP_GAME_JIGSAW_HOLO, R.drawable.jigsaw_holo, movesIconSize, movesIconSize);
        imageCache.putNinePatch(R.id.SETUP_GAME_MEMORY_HOLO, R.drawable.memory_holo, movesIconSize, movesIconSize);
        imageCache.putNinePatch(R.id.SETUP_GAME_FIFTEEN_HOLO, R.drawable.fifteen_holo, movesIconSize, movesIconSize);
        imageCache.putNinePatch(R.id.SETUP_GAME_SLIDE_HOLO, R.drawable.slide_holo, movesIconSize, movesIconSize);
        imageCache.putNinePatch(R.id.SETUP_GAME_CIRCLES_HOLO, R.drawable.circles_holo, movesIconSize, movesIconSize);
        imageCache.putNinePatch(R.id.SETUP_GAME_SWAP_HOLO, R.drawable.swap_holo, movesIconSize, movesIconSize);
        imageCache.putNinePatch(R.id.SETUP_GAME_DISCS_HOLO, R.drawable.discs_holo, movesIconSize, movesIconSize);
        imageCache.putNinePatch(R.id.SETUP_GAME_SEGTOR_HOLO, R.drawable.segtor_holo, movesIconSize, movesIconSize);
        imageCache.putNinePatch(R.id.SETUP_GAME_BLOCKS_HOLO, R.drawable.blocks_holo, movesIconSize, movesIconSize);
        imageCache.putNinePatch(R.id.CHALLENGE_BUTTON_STAR_ON, R.drawable.star_on, starsIconSize, starsIconSize);
        imageCache.putNinePatch(R.id.CHALLENGE_BUTTON_STAR_OFF, R.drawable.star_off, starsIconSize, starsIconSize);
        imageCache.putNinePatch(R.id.CHALLENGE_BUTTON_ACTIVE, R.drawable.glass_text_white_small, squareSize, buttonHeight);
        imageCache.putNinePatch(R.id.CHALLENGE_BUTTON_INACTIVE, R.drawable.glass_text_off_small, squareSize, buttonHeight);
        imageCache.putNinePatch(R.id.CHALLENGE_BUTTON_GLOW, R.drawable.glass_text_glow_small, squareSize, buttonHeight);

        // The dark, stroked bottom panel sits to the right of the frame, offset by a margin plus
        // buttonSize, and anchors the divider, rules panels, play button and challenge buttons.
        SceneNode bottomPanel = new SceneNode(scene, photoSize, contentHeight);
        bottomPanel.alignToOffset(0, 0, frame, 1, 0, context.getMargin() + buttonSize, buttonSize, true);
        bottomPanel.setBackgroundColor(0xbb000000);
        bottomPanel.setStroke(2, 0xffffffff);
        panel.addChild(bottomPanel);

        // Header strip one sixth of photoSize tall (114 in the example); the rule and info panels
        // derive their title heights from it.
        divider = new SceneNode(scene, photoSize, photoSize / 6);
        divider.alignTo(0, 0, bottomPanel, 0, 0);
        divider.setBackgroundColor(0x33ffffff);
        divider.setStroke(2, 0xffffffff);
        bottomPanel.addChild(divider);

        // Play starts hidden; selectChallenge shows it on the first pick when the level is within
        // its limit, and the count-14 branch below shows it directly.
        playButton = new ToggleButton(scene, scene.getStringUpper("button_play"),
                previewRightWidth, true, false, R.id.GLASS_BUTTON_GREEN, R.id.SETUP_PLAY_HOLO);
        playButton.alignToOffset(0.5f, 1, bottomPanel, 0.5f, 1, 0, -context.getMargin(), true);
        playButton.setVisible(false);
        bottomPanel.addChild(playButton);

        // Example with contentHeight 561: 561 - 114 - 108 - 60 = 279, which gives infoTextSize =
        // 32 and infoPadding = 27.
        int rulesHeight = (int) (bottomPanel.getHeight() - divider.getHeight() - buttonHeight - context.getMargin() * 3);
        int titleHeight = (int) ((divider.getHeight() - context.getMargin() * 2) * scene.getDimen("challenges_rule_title_multiplier"));
        int headerTextSize = (int) (1f * rulesHeight / 5 * scene.getDimen("challenges_rule_header_multiplier"));
        int ruleTextSize = (int) (rulesHeight / 6f * scene.getDimen("challenges_rule_text_multiplier"));
        int infoTextSize = (int) (rulesHeight / 8.5f);
        int infoPadding = (int) (rulesHeight / 10f);
        int infoStarSize;

        // Locked level: an "unlocks at" caption plus the required star count from
        // LevelData.getLimit. Play stays hidden and this panel becomes the current one.
        if (!LevelData.isWithinLimit(GameState2.getCount(), GameState2.getDifficulty())) {
            infoStarSize = photoSize / 4;
            imageCache.putNinePatch(R.id.CHALLENGE_STARS_NEEDED, R.drawable.star_on, infoStarSize, infoStarSize);

            infoPanel = new TextPanel(scene, 0, titleHeight, 0, photoSize, (int) bottomPanel.getHeight(),
                    (int) (divider.getHeight() - titleHeight) / 2);
            infoPanel.alignTo(0, 0, bottomPanel, 0, 0);
            infoPanel.addCaption(scene.getStringUpper("challenge_unlocks_at"));
            panel.addChild(infoPanel);

            // The star count and star icon are grouped, sized to their children, and centred in
            // the panel, shifted down by half the divider height.
            SceneNode starPanel = new SceneNode(scene);
            TextBitmapView starCount = new TextBitmapView(scene, infoStarSize,
                    String.valueOf(LevelData.getLimit(GameState2.getCount(), GameState2.getDifficulty())), 0xffffffff);
            starPanel.addChild(starCount);
            BitmapView infoStar = new BitmapView(scene, imageCache.get(R.id.CHALLENGE_STARS_NEEDED));
            infoStar.alignToOffset(0, 0.5f, starCount, 1, 0.5f, context.getMargin(), 0, false);
            starPanel.addChild(infoStar);
            
            starPanel.fitToChildren();
            starPanel.alignToOffset(0.5f, 0.5f, infoPanel, 0.5f, 0.5f, 0, divider.getHeight() / 2, true);
            infoPanel.addChild(starPanel);
            currentPanel = infoPanel;
        } else if (GameState2.getCount() == 14) {
            infoStarSize = (int) (divider.getHeight() - infoTextSize) / 2;
            infoPanel = new TextPanel(scene, infoTextSize, infoTextSize, infoPadding, photoSize, (int) bottomPanel.getHeight(),
                    infoStarSize);
            infoPanel.alignTo(0, 0, bottomPanel, 0, 0);
            infoPanel.setTitle(scene.getStringUpper("header_congratulations"), 0xfff4cc13);
            float bottom = infoPanel.addLabel(scene.getStringUpper("challenge_all_challenges_completed"),
                    photoSize - infoStarSize * 2).getBounds().bottom;
            bottomPanel.addChild(infoPanel);
            playButton.setVisible(true);
        } else {
            // A playable level hides the divider until the first selection shows it.
            divider.setVisible(false);
        }
        
        // One rules panel per challenge index 0, 1 and 2, each filled from its own board and
        // hidden until selectChallenge shows it.
        if (GameState2.getCount() < 14) {
            rulesFirst = new TextPanel(scene, titleHeight, headerTextSize, ruleTextSize, photoSize, (int) bottomPanel.getHeight(),
                    (int) (divider.getHeight() - titleHeight) / 2);
            rulesFirst.alignTo(0, 0, bottomPanel, 0, 0);
            rulesFirst.setVisible(false);
            FrameSpec boardRules0 = LevelData.createBoard(GameState2.getCount(),
                    0, GameState2.getDifficulty());
            fillRules(rulesFirst, boardRules0, true);
            panel.addChild(rulesFirst);

            rulesSecond = new TextPanel(scene, titleHeight, headerTextSize, ruleTextSize, photoSize, (int) bottomPanel.getHeight(),
                    (int) (divider.getHeight() - titleHeight) / 2);
            rulesSecond.alignTo(0, 0, bottomPanel, 0, 0);
            rulesSecond.setVisible(false);
            FrameSpec boardRules1 = LevelData.createBoard(GameState2.getCount(),
                    1, GameState2.getDifficulty());
            fillRules(rulesSecond, boardRules1, true);
            panel.addChild(rulesSecond);

            rulesThird = new TextPanel(scene, titleHeight, headerTextSize, ruleTextSize, photoSize, (int) bottomPanel.getHeight(),
                    (int) (divider.getHeight() - titleHeight) / 2);
            rulesThird.alignTo(0, 0, bottomPanel, 0, 0);
            rulesThird.setVisible(false);
            FrameSpec boardRules2 = LevelData.createBoard(GameState2.getCount(),
                    2, GameState2.getDifficulty());
            fillRules(rulesThird, boardRules2, true);
            panel.addChild(rulesThird);

            // The three buttons hang below the bottom panel at its left, centre and right edges;
            // each carries a glow overlay at alpha 0, a game icon, and a star.
            challengeButtonFirst = new BitmapView(scene, imageCache.get(R.id.CHALLENGE_BUTTON_INACTIVE));
            challengeButtonFirst.alignToOffset(0, 0, bottomPanel, 0, 1, 0, context.getMargin(), true);
            panel.addChild(challengeButtonFirst);
            glowFirst = new BitmapView(scene, imageCache.get(R.id.CHALLENGE_BUTTON_GLOW));
            glowFirst.alignTo(0, 0, challengeButtonFirst, 0, 0);
            glowFirst.setAlpha(0);
            challengeButtonFirst.addChild(glowFirst);
            // Icon comes from buttonIdFor, so the per-kind ids put above must already be in the
            // cache.
            BitmapView buttonIconFirst = new BitmapView(scene, imageCache.get(buttonIdFor(0)));
            buttonIconFirst.alignTo(0.5f, 0.5f, challengeButtonFirst, 0.33f, 0.5f);
            challengeButtonFirst.addChild(buttonIconFirst);
            // The star is on when LevelData flags this challenge at the current difficulty; the
            // same flags drive the auto-selection below.
            BitmapView buttonStarFirst = new BitmapView(scene, imageCache.get(
                    LevelData.isFlagged(packIndex, levelIndex, 0, GameState2.getDifficulty()) ? R.id.CHALLENGE_BUTTON_STAR_ON : R.id.CHALLENGE_BUTTON_STAR_OFF));
            buttonStarFirst.alignTo(0.5f, 0.5f, challengeButtonFirst, 0.67f, 0.5f);
            challengeButtonFirst.addChild(buttonStarFirst);
            
            challengeButtonSecond = new BitmapView(scene, imageCache.get(R.id.CHALLENGE_BUTTON_INACTIVE));
            challengeButtonSecond.alignToOffset(0.5f, 0, bottomPanel, 0.5f, 1, 0, context.getMargin(), true);
            panel.addChild(challengeButtonSecond);
            glowSecond = new BitmapView(scene, imageCache.get(R.id.CHALLENGE_BUTTON_GLOW));
            glowSecond.alignTo(0, 0, challengeButtonSecond, 0, 0);
            glowSecond.setAlpha(0);
            challengeButtonSecond.addChild(glowSecond);
            BitmapView buttonIconSecond = new BitmapView(scene, imageCache.get(buttonIdFor(1)));
            buttonIconSecond.alignTo(0.5f, 0.5f, challengeButtonSecond, 0.33f, 0.5f);
            challengeButtonSecond.addChild(buttonIconSecond);
            BitmapView buttonStarSecond = new BitmapView(scene, imageCache.get(
                    LevelData.isFlagged(packIndex, levelIndex, 1, GameState2.getDifficulty()) ? R.id.CHALLENGE_BUTTON_STAR_ON : R.id.CHALLENGE_BUTTON_STAR_OFF));
            buttonStarSecond.alignTo(0.5f, 0.5f, challengeButtonSecond, 0.67f, 0.5f);
            challengeButtonSecond.addChild(buttonStarSecond);
            
            challengeButtonThird = new BitmapView(scene, imageCache.get(R.id.CHALLENGE_BUTTON_INACTIVE));
            challengeButtonThird.alignToOffset(1, 0, bottomPanel, 1, 1, 0, context.getMargin(), true);
            panel.addChild(challengeButtonThird);
            glowThird = new BitmapView(scene, imageCache.get(R.id.CHALLENGE_BUTTON_GLOW));
            glowThird.alignTo(0, 0, challengeButtonThird, 0, 0);
            glowThird.setAlpha(0);
            challengeButtonThird.addChild(glowThird);
            BitmapView buttonIconThird = new BitmapView(scene, imageCache.get(buttonIdFor(2)));
            buttonIconThird.alignTo(0.5f, 0.5f, challengeButtonThird, 0.33f, 0.5f);
            challengeButtonThird.addChild(buttonIconThird);
            BitmapView buttonStarThird = new BitmapView(scene, imageCache.get(
                    LevelData.isFlagged(packIndex, levelIndex, 2, GameState2.getDifficulty()) ? R.id.CHALLENGE_BUTTON_STAR_ON : R.id.CHALLENGE_BUTTON_STAR_OFF));
            buttonStarThird.alignTo(0.5f, 0.5f, challengeButtonThird, 0.67f, 0.5f);
            challengeButtonThird.addChild(buttonStarThird);

            // GameState2.getModeCode decides the starting state; -1 starts the search below, and
            // any other value is passed straight to selectChallenge.
            int lastCompleted = GameState2.getModeCode();
            if (lastCompleted == -1) {
                boolean completedFirst = LevelData.isFlagged(packIndex, levelIndex, 0, GameState2.getDifficulty());
                boolean completedSecond = LevelData.isFlagged(packIndex, levelIndex, 1, GameState2.getDifficulty());
                boolean completedThird = LevelData.isFlagged(packIndex, levelIndex, 2, GameState2.getDifficulty());
                boolean needTutorial = false;
                // When some challenges are done, the first unfinished one in index order is
                // selected; for example done, not done, done selects 1. When all three are done,
                // the glow hint is shown instead.
                if (completedFirst || completedSecond || completedThird) {
                    if (!completedFirst) {
                        selectChallenge(0);
                    } else if (!completedSecond) {
                        selectChallenge(1);
                    } else if (!completedThird) {
                        selectChallenge(2);
                    } else {
                        needTutorial = true;
                    }
                } else {
                    // With none done, the hint appears only if the level is within its limit, so a
                    // locked level keeps the notice built above.
                    needTutorial = LevelData.isWithinLimit(levelIndex, GameState2.getDifficulty());
                }

                // Each glow fades 0 to 255 over 2000 ms and repeats without end, the three starts
                // 500 ms apart (0, 500, 1000), so the glow moves across the buttons in turn.
                if (needTutorial) {
                    long startTime = scene.getTicker().getTime();
                    fadeFirst = animator.obtainAlpha(glowFirst, 0, 255, 2000, Interpolators.getAccelerate());
                    fadeFirst.setStartTime(startTime);
                    fadeFirst.setSpeed(0.5f, true);
                    fadeFirst.setRepeatCount(-1);
                    scene.addAnimation(fadeFirst);

                    fadeSecond = animator.obtainAlpha(glowSecond, 0, 255, 2000, Interpolators.getAccelerate());
                    fadeSecond.setStartTime(startTime + 500);
                    fadeSecond.setSpeed(0.5f, true);
                    fadeSecond.setRepeatCount(-1);
                    scene.addAnimation(fadeSecond);

                    fadeThird = animator.obtainAlpha(glowThird, 0, 255, 2000, Interpolators.getAccelerate());
                    fadeThird.setStartTime(startTime + 1000);
                    fadeThird.setSpeed(0.5f, true);
                    fadeThird.setRepeatCount(-1);
                    scene.addAnimation(fadeThird);

                    // The hint panel replaces currentPanel, so the first selectChallenge hides it,
                    // together with the video tutorial button added to it as a child.
                    infoPanel = new TextPanel(scene, titleHeight, headerTextSize, ruleTextSize, photoSize, (int) bottomPanel.getHeight(),
                            (int) (divider.getHeight() - titleHeight) / 2);

                    infoPanel.alignTo(0, 0, bottomPanel, 0, 0);
                    infoPanel.addDefaultLabel(scene.getStringUpper("challenge_select_challenge"));
                    panel.addChild(infoPanel);

                    videoTutorialButton = new ToggleButton(scene, scene.getStringUpper("challenges_video_tutorial"),
                            topOrLikedHeight, true, false, R.id.GLASS_BUTTON_GREEN, R.id.CHALLENGE_TUTORIAL_HOLO_LARGE);
                    videoTutorialButton.alignToOffset(0.5f, 1, bottomPanel, 0.5f, 1, 0, -context.getMargin(), true);
                    infoPanel.addChild(videoTutorialButton);
                    // The large video button takes over as the video target, and the small
                    // tutorial button is hidden until the first selection switches them back.
                    videoLink = videoTutorialButton;
                    tutorialButton.setVisible(false);
                    currentPanel = infoPanel;
                }
            } else {
                selectChallenge(lastCompleted);
            }
        }

        // Gold button nine-patch at 1.2 times the w by titleSize size, cached under its own id for
        // lookups by id.
        imageCache.putNinePatch(R.id.GLASS_BUTTON_GOLD, R.drawable.glass_text_window_gold, (int) (w * 1.2f), (int) (titleSize * 1.2f));

        // Title shows pack and level counted from 1: pack 20002 and level 4 read as 3.5 inside the
        // challenges header string.
        TextBitmapView header = new TextBitmapView(scene, w2hSmall, scene.getFormattedString("header_challenges_x",
                (packIndex - 20000 + 1) + "." + (levelIndex + 1)), 0xff000000);
        BitmapView titleBg = new BitmapView(scene, bitmapLoader.createNinePatch(R.drawable.title_white,
                (int) (header.getWidth() + w2hSmall * 1.5f), previewMargin));
        titleBg.alignToOffset(0.5f, 0, panel, 0.5f, 0, 0, context.getMargin(), true);
        header.alignToRounded(0.5f, 0.5f, titleBg, 0.5f, 0.5f, true);
        titleBg.addChild(header);
        panel.addChild(titleBg);
    }

    /**
     * The cache evicts bitmaps it judges unused once the screen stops.
     */
    @Override
    public void onStop() {
        imageCache.evictUnused();
    }

    /**
     * Adds the panel to the scene, fades it in from the current tick, and enables touch input
     * through shown.
     */
    @Override
    public void onExit(boolean directly) {
        scene.addElement(panel);
        fadeIn(panel, clock.getTime());
        shown = true;
    }

    /**
     * Turns off touch input first, then fades the panel out.
     */
    @Override
    public void onEnter(boolean directly) {
        shown = false;
        fadeOut(panel, true, clock.getTime());
    }

    /**
     * Only down and pointer-down events count, and only while shown and not blocked. Tests run in
     * a fixed order, so the first control that contains the point wins.
     */
    @Override
    public boolean onTouch(MotionEvent event) {
        if (shown && !isBlocked()) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Back is tested first, so a tap on it never reaches the other controls.
                    if (backButton.containsPoint(x, y)) {
                        context.goBack();
                    } else if (playButton.isVisible() && playButton.containsPoint(x, y)) {
                        // The play button at count 14 resets this pack's offset to 0 and opens the
                        // main menu instead of starting a game.
                        if (GameState2.getCount() == 14) {
                            GameState2.setOffset(packIndex, 0);
                            context.openMainMenu(false);
                        } else {
                            startChallenge();
                        }
                    } else if (videoLink.isVisible() && videoLink.containsPoint(x, y)) {
                        // First tries the standalone player intent for the fixed video id; any
                        // exception, including a missing player, falls through to the browser
                        // attempt. Each outcome is recorded as a source string in analytics.
                        try {
                            Intent intent = YouTubeStandalonePlayer.createVideoIntent((Activity) scene.getContext(),
                                    "YOUR_YOUTUBE_API_KEY", "QqlwgkTxgoM", 0, true, false);
                            scene.getContext().startActivity(intent);
                            context.getAnalyticsTracker().trackSource("app");
                        } catch (Exception e) {
                            // Browser fallback with a VIEW intent; if that also fails, only the
                            // "none" source is tracked and the tap does nothing else.
                            try {
                                String youtubeUrl = "https://www.youtube.com/watch?v=QqlwgkTxgoM";
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl));
                                scene.getContext().startActivity(intent);
                                context.getAnalyticsTracker().trackSource("web");
                            } catch (Exception e1) {
                                context.getAnalyticsTracker().trackSource("none");
                            }
                        }
                    } else if (challengeButtonFirst != null && challengeButtonFirst.containsPoint(x, y)) {
                        // The buttons are null when onStart skipped them (count 14), hence the
                        // null checks before each hit test.
                        selectChallenge(0);
                    } else if (challengeButtonSecond != null && challengeButtonSecond.containsPoint(x, y)) {
                        selectChallenge(1);
                    } else if (challengeButtonThird != null && challengeButtonThird.containsPoint(x, y)) {
                        selectChallenge(2);
                    }
            }
        }
        // Every event is reported as consumed, even when the screen is hidden or blocked.
        return true;
    }
}
