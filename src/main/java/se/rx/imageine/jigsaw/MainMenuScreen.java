/*
 * Menu screen that draws glass buttons from a shared bitmap cache and, when the play button is
 * tapped, starts the puzzle chosen by GameState2's levelIndex. onStart derives button sizes from
 * the scene width and registers nine-patch images under resource ids, and onStop releases unused
 * cache entries. onTouch turns the current level progress into each puzzle's size arguments. Taps
 * are ignored until touchEnabled is set, which happens in onExit when no engine Timer exists.
 */
package se.rx.imageine.jigsaw;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.Random;

import se.rx.gl.animation.AnimationPool;
import se.rx.gl.image.BitmapCache;
import se.rx.gl.image.BitmapLoader;
import se.rx.imageine.ImageEditorScreen;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.Timer;
import se.rx.imageine.jigsaw2.GlassBase;
import se.rx.imageine.premium.R;

public class MainMenuScreen extends JigsawScreenBase {

    private final BitmapCache renderer;
    private final int padding;
    /**
     * Gates onTouch. It is false by default, so taps do nothing until onExit sets it.
     */
    private boolean touchEnabled;
    private int layoutWidth;
    private int buttonSize;
    private int iconInset;
    private int halfSize;
    private GlassBase playButton;
    private GlassBase backButton;
    private long sessionId;

    public MainMenuScreen(ImageEditorScreen context) {
        super(context);

        Resources resources = context.getContext().getResources();

        this.renderer = scene.getResourceCache();
        BitmapLoader.getInstance(resources);
        AnimationPool.getInstance();

        new Random(System.currentTimeMillis());
        // Converts 8 dp to pixels for the screen density, for example 16 px at density 2. onStart
        // subtracts it twice from each column width.
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, resources.getDisplayMetrics());

        GameState2.getEngine().getElapsedMillis();
        throw null;
    }


    @Override
    public void onEnter(boolean wasPaused) {
        context.refresh();

    }

    @Override
    public void onExit(boolean state) {
        Timer gameState = GameState2.getEngine();
        if (gameState != null) {
            gameState.isRunning();
            throw null;
        } else {
            touchEnabled = true;
        }
    }

    @Override
    public void onStart() {
        // A quarter of the scene width minus padding on both sides. Example: a width of 1920 with
        // 16 px padding gives 480 - 32 = 448.
        layoutWidth = scene.getWidth() / 4 - padding * 2;

        int width = layoutWidth;
        // Sizes scale against a base of 480: a layout width of 448 gives a 112 px square button,
        // an icon inset of 39 and a half size of 56.
        buttonSize = width * 120 / 480;
        int height = buttonSize;
        iconInset = (int) ((float) height * 0.35F);
        halfSize = (int) ((float) height * 0.5F);
        // Reused for the wide button: 448 * 370 / 480 = 345 with integer division. buttonSize was
        // computed before this reassignment, so it still uses 448.
        width = width * 370 / 480;
        height = buttonSize;

        renderer.putNinePatch(R.id.GLASS_BUTTON_GREEN, R.drawable.glass_button_green, width, height);
        renderer.putNinePatch(R.id.GLASS_PREVIEW_GREEN, R.drawable.glass_preview_green, buttonSize, buttonSize);
        renderer.putNinePatch(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, halfSize, halfSize);
    }

    @Override
    public void onStop() {
        renderer.evictUnused();
    }

    @Override
    public boolean onTouch(MotionEvent touchEvent) {
        if (touchEnabled) {
            float x = touchEvent.getX();
            float y = touchEvent.getY();
            int action = touchEvent.getAction();
            // Only down and pointer-down actions are handled; moves and releases fall through and
            // are still consumed.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // Play is tested before back and breaks out when hit, so a tap on overlapping
                    // buttons never triggers both.
                    if (playButton != null && playButton.containsPoint(x, y)) {
                        // Each case derives size arguments from progress. With progress 2: index 0
                        // gives 5 (2*2+1), index 1 gives 4 and 3, index 2 gives 4, index 3 gives
                        // 3, index 4 gives 2 and 5, and index 5 gives 4. Indices 6 to 8 have no
                        // case, so play does nothing for them.
                        switch (GameState2.getLevelIndex()) {
                            case 0: {
                                context.requestJigsawScreen(sessionId, GameState2.getLevelProgress() * 2 - 4 + 5, GameState2.getOffsetX(), GameState2.getOffsetY(), false, false, false);
                                break;
                            }
                            case 1: {
                                context.requestSliderScreen(sessionId, GameState2.getLevelProgress() + 4 - 2, GameState2.getLevelProgress() + 3 - 2, GameState2.getOffsetX(), GameState2.getOffsetY(), false, false);
                                break;
                            }
                            case 2: {
                                context.requestMemoryScreen(sessionId, GameState2.getLevelProgress() * 2 - 4 + 4, GameState2.getOffsetX(), GameState2.getOffsetY(), false, false, false);
                                break;
                            }
                            case 3: {
                                context.requestFifteenScreen(sessionId, GameState2.getLevelProgress() + 3 - 2, GameState2.getOffsetX(), GameState2.getOffsetY(), false, false);
                                break;
                            }
                            case 4: {
                                context.requestCirclesScreen(sessionId, GameState2.getLevelProgress(), GameState2.getLevelProgress() * 2 - 4 + 5, GameState2.getOffsetX(), GameState2.getOffsetY(), false, false);
                                break;
                            }
                            case 5: {
                                context.requestSwapScreen(sessionId, GameState2.getLevelProgress() * 2 - 4 + 4, GameState2.getOffsetX(), GameState2.getOffsetY(), false, false);
                                break;
                            }
                        }

                        break;
                    }

                    // Checked only when play was not hit. The null check skips the hit test until
                    // a back button exists.
                    if (backButton != null && backButton.containsPoint(x, y)) {
                        context.goBack();
                    }

                    break;
                }
            }
        }

        // Returns true even while touch is disabled, so every event is consumed here.
        return true;
    }


}
