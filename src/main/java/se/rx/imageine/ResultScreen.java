/*
 * Builds the play-time counter panel and the end-of-round result panel for a puzzle, and saves or
 * shares a PNG of the finished image. The constructor picks a mode (0 time limit, 1 move limit, 4
 * counting elapsed time and moves upward), restores counters from the saved game when resuming,
 * and prebuilds the buttons. During play, startTimer, stopTimer and onMoveTaken update those
 * counters and call onFinished when a limit runs out. showFailure or showSuccess then builds a
 * slide-in panel, records statistics, level flags and analytics, and wires button touches. The
 * share and save buttons call host.requestStoragePermission with an id, and handleAction(id)
 * writes the image through MediaStore on API 29+ or to a file on older versions.
 */
package se.rx.imageine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUriExposedException;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import se.rx.render.Interpolators;
import se.rx.render.Scene;
import se.rx.gl.animation.Animation;
import se.rx.gl.animation.AnimationPool;
import se.rx.gl.animation.TranslateAnimation;
import se.rx.gl.display.TouchListener;
import se.rx.gl.image.BitmapCache;
import se.rx.gl.image.BitmapLoader;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.gl.input.TextBitmapView;
import se.rx.imageine.frame.GameState;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.LevelData;
import se.rx.imageine.frame.StatsRegistry;
import se.rx.imageine.io.Preloader;
import se.rx.imageine.jigsaw.GameScreen;
import se.rx.imageine.jigsaw2.GlassPreview;
import se.rx.imageine.jigsaw2.LabelPanel;
import se.rx.imageine.premium.R;

/**
 * Result screen management.
 *
 * <p>Shows success or failure messages, the timed/move mode counter,
 * screenshot capture and sharing.</p>
 */
public class ResultScreen {
	/**
	 * These ids are handed to host.requestStoragePermission and come back through handleAction;
	 * saveScreenshot shares only for SHARE_ID and treats any other id as a save.
	 */
	private static int SHARE_ID = 43;
	private static int SAVE_ID = 44;

	private final Scene gameView;
	private final Runnable onFinished;
	private final ImageEditorScreen session;
	private final BitmapLoader bitmapLoader;

	private SceneNode rootGroup;
	private LabelPanel resultPanel;
	private GameScreen host;
	private GlassPreview backButton;

	private GlassPreview playButton;
	private GlassPreview saveButton;
	private GlassPreview jigsawButton;

	private BitmapView glassSprite;				/**< glass panel background */
	private BitmapView starSprite;				/**< star achievement icon */
	private TextBitmapView timerText;			/**< countdown display */
	private GlassPreview shareButton;                /**< share button */

	private int timeLimit;					/**< seconds for timed challenge */
	/**
	 * Seconds left in mode 0; counts down from timeLimit and is the value saveState stores as
	 * state.time.
	 */
	private int remainingTime;
	private int maxMoves;						/**< moves allowed at start */
	/**
	 * Moves left in mode 1; onMoveTaken lowers it only while it is above zero, so it never goes
	 * negative.
	 */
	private int remainingMoves;

	private int elapsed;						/**< seconds elapsed (mode 4) */
	private int moveCount;					/**< moves made */
	private int mode;
	/**
	 * Tick time used as the countdown's zero, back-dated by seconds already used, so remaining =
	 * timeLimit - (now - timerStart) / 1000.
	 */
	private long timerStart;
	private CountdownTimer countdownTimer;
	private Animation elapsedTimer;
	/**
	 * Keeps the stress-music boost and red text to a single trigger per screen instance.
	 */
	private boolean lowTimeWarned = false;

	private int tileSize;
	/**
	 * Fetched lazily from host.getPreview() on the first save or share, then reused.
	 */
	private Bitmap screenshot;
	/**
	 * Built once per screen, so repeated saves from the same result screen reuse one name and
	 * replace the earlier image.
	 */
	private String screenshotName;
	/**
	 * Set by triggerExplosion; makes showFailure show the bomb text whatever the mode.
	 */
	private boolean exploded = false;
	/**
	 * Set only when the image was written through FileProvider; shareImage then adds the read-URI
	 * grant.
	 */
	private boolean grantUriRead = false;


	/**
	 * Creates the result screen.
	 *
	 * @param gameView  the scene for this screen
	 * @param session   the session controller
	 * @param host  the hosting game screen
	 * @param tileSize  base tile size in pixels
	 * @param onFinished  called when time or moves run out or the bomb explodes
	 * @param wasBackgrounded  true if the app was backgrounded (restore from save)
	 */
	public ResultScreen(Scene gameView, ImageEditorScreen session, GameScreen host, int tileSize, Runnable onFinished, boolean wasBackgrounded) {
		this.host = host;
		this.onFinished = onFinished;
		this.gameView = gameView;
		this.session = session;
		this.tileSize = tileSize;
		bitmapLoader = BitmapLoader.getInstance(gameView.getContext().getResources());
		rootGroup = new SceneNode(gameView);
		// Icon edge is just under half a tile, e.g. tileSize 100 gives (int) 49.0 = 49 pixels.
		int smallTile = (int) (tileSize * 0.49f);
		// Mode 4 counts elapsed time and moves upward and is chosen whenever vibrate is enabled.
		// Otherwise the mode comes from getLimitType: 0 is the time limit and 1 is the move limit.
		// saveState, startTimer, stopTimer and both result methods all branch on this value.
		mode = GameState2.isVibrateEnabled() ? 4 : GameState2.getLimitType();

		// Play statistics are counted only when the mode comes from the limit type (vibrate off) and
		// getMode() is 0.
		if (!GameState2.isVibrateEnabled() && GameState2.getMode() == 0) {
			StatsRegistry.incrementCountAt(GameState2.getLevelIndex(), GameState2.getOffsetX(), GameState2.getOffsetY(), GameState2.getLevelValue(), GameState2.getLimitType(), GameState2.getItemFlag());
		}

		GameState state = GameState2.getSavedGame();

		if (mode == 4) {
			if (wasBackgrounded) {
				elapsed = state.time;
				moveCount = state.moves;
			} else {
				elapsed = 0;
				moveCount = 0;
			}
			// Mode 4 gets no counter panel, only this back button, which getActiveGroup then
			// returns in place of rootGroup.
			backButton = new GlassPreview(gameView, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO);
			rootGroup.addChild(backButton);
		} else {
			// Glass panel background
			glassSprite = new BitmapView(gameView, bitmapLoader.decodeResource(R.drawable.glass_text_white_small, 2 * tileSize, tileSize));
			int icon = mode == 0 ? R.drawable.time_holo : R.drawable.moves_holo;
			BitmapView iconSprite = new BitmapView(gameView, bitmapLoader.decodeResource(icon, smallTile, smallTile));
			iconSprite.alignTo(-0.5f, -0.5f, glassSprite, 0.0f, 0.0f);
			glassSprite.addChild(iconSprite);

			if (mode == 0) {
				// The limits come from getTimeLimit and getMoveLimit. Resuming takes the saved
				// remaining value, but the limit itself is always recomputed.
				timeLimit = GameState2.getTimeLimit();
				if (wasBackgrounded) {
					remainingTime = state.time;
				} else {
					remainingTime = timeLimit;
				}
			} else {
				maxMoves = GameState2.getMoveLimit();
				if (wasBackgrounded) {
					remainingMoves = state.moves;
				} else {
					remainingMoves = maxMoves;
				}
			}

			// Mode 0 shows minutes and seconds (90 gives "1:30"); mode 1 shows the plain move
			// count.
			String displayText = mode == 0 ? formatTime(remainingTime) : "" + remainingMoves;
			timerText = new TextBitmapView(gameView, (int) (tileSize * 0.35f), displayText, Color.BLACK);
			timerText.alignToRounded(0.5f, 0.5f, glassSprite, 0.6f, 0.5f, true);
			glassSprite.addChild(timerText);
			rootGroup.addChild(glassSprite);
		}

		// Sizes the root group around whichever children the mode branch added.
		rootGroup.fitToChildren();

		// Play and jigsaw buttons are created here but placed and wired only when a result panel
		// is shown.
		playButton = new GlassPreview(gameView, true, R.id.GLASS_PREVIEW_GREEN, R.id.SETUP_PLAY_HOLO);

		jigsawButton = new GlassPreview(gameView, false, R.id.GLASS_PREVIEW_GREEN, R.id.JIGSAW_PREVIEW_BUTTON);

		// Share and save exist only when a preview is ready at construction; showSuccess uses them
		// only when isPreviewReady() returns true.
		if (host.isPreviewReady()) {
			shareButton = new GlassPreview(gameView, false, true, R.id.GLASS_PREVIEW_BLUE, R.id.MAIN_MENU_SHARE_HOLO);
			saveButton = new GlassPreview(gameView, false, R.id.GLASS_PREVIEW_GREEN, R.id.SAVE_HOLO);
		}

		screenshotName = "IMAGEine_" + System.currentTimeMillis() + ".png";
	}

	/**
	 * Needs resultPanel to be built, so it is only called from showFailure or showSuccess. The
	 * press animation plays on down, and session.advance runs only if the finger is released
	 * inside the button, so dragging off cancels.
	 */
	private void setupPlayButton() {
		resultPanel.addChild(playButton);
		gameView.registerTouchTarget(playButton, new TouchListener() {
			@Override
			public void onDown(float x, float y) {
				playButton.playEntrance();
			}

			@Override
			public void onUp(float x, float y) {
				playButton.swapBitmap(null);
				if (playButton.containsPoint(x, y)) {
					session.advance();
				}
			}

			@Override
			public void onMove(float x, float y) {
			}
		});
	}

	/**
	 * Same press pattern as the play button; a release inside hides the result panel and leaves
	 * the puzzle visible.
	 */
	private void setupJigsawButton() {
		resultPanel.addChild(jigsawButton);
		gameView.registerTouchTarget(jigsawButton, new TouchListener() {
			@Override
			public void onDown(float x, float y) {
				jigsawButton.playEntrance();
			}

			@Override
			public void onUp(float x, float y) {
				jigsawButton.swapBitmap(null);
				if (jigsawButton.containsPoint(x, y)) {
					resultPanel.setVisible(false);
				}
			}

			@Override
			public void onMove(float x, float y) {
			}
		});
	}

	/**
	 * Mode 4 returns its back button; the other modes return the counter group.
	 */
	public SceneNode getActiveGroup() {
		return backButton != null ? backButton : rootGroup;
	}

	public GlassPreview getPlayButton() {
		return playButton;
	}

	public GlassPreview getJigsawButton() {
		return jigsawButton;
	}

	public SceneNode getMessagePanel() {
		return resultPanel;
	}

	public SceneNode getRootGroup() {
		return rootGroup;
	}

	/** Persists game state so the app can resume this screen after backgrounding. */
	public void saveState() {
		// Writes into the shared saved-game object. The constructor reads time and moves back from
		// it when wasBackgrounded is true.
		GameState state = GameState2.getSavedGame();
		state.gameType = GameState2.getMode();
		state.typeData = GameState2.getModeArg();
		state.challengeDifficulty = GameState2.getDifficulty();
		state.version = 3;
		// Only the current mode's fields are overwritten; mode 4 stores both elapsed seconds and
		// the move count.
		switch (mode) {
			case 0:
				state.time = remainingTime;
				break;
			case 1:
				state.moves = remainingMoves;
				break;
			case 4:
				state.time = elapsed;
				state.moves = moveCount;
				break;
		}
	}

	/** Shows the failure UI (explosion or out of time/moves). */
	public void showFailure() {
		// Panel text height is 0.35 tile, e.g. tileSize 100 gives 35 and a first size argument of
		// (int) 38.5 = 38.
		int panelHeight = (int) (tileSize * 0.35f);
		resultPanel = new LabelPanel(gameView, (int) (panelHeight * 1.1f), panelHeight, gameView.getWidth(), true);

		int limit = GameState2.getLimit();
		int count = GameState2.getCount();
		int mapMode = GameState2.getModeCode();
		int diff = GameState2.getDifficulty();

		// Analytics failures are recorded only in play mode and only while LevelData.isFlagged is
		// false; showSuccess sets that flag on a first solve.
		if (exploded) {
			resultPanel.addLine(gameView.getString("text_bomb_exploded"));
			resultPanel.addLine(gameView.getString("text_try_again"));
			if (GameState2.isInPlayMode() && !LevelData.isFlagged(limit, count, mapMode, diff)) {
				session.getAnalyticsTracker().recordFailure(limit, count, mapMode, diff, "bomb");
			}
		} else {
			switch (mode) {
				case 0:
					resultPanel.addHeading(gameView.getString("text_challenge_out_of_time"));
					if (GameState2.isHintsEnabled()) {
						GameState2.getEngine().applyReward(0);
						throw null;
					}
					resultPanel.addLine(gameView.getString("text_try_again"));
					if (GameState2.isInPlayMode() && !LevelData.isFlagged(limit, count, mapMode, diff)) {
						session.getAnalyticsTracker().recordFailure(limit, count, mapMode, diff, "time_limit");
					}
					break;
				case 1:
					resultPanel.addHeading(gameView.getString("text_challenge_out_of_moves"));
					if (GameState2.isHintsEnabled()) {
						GameState2.getEngine().applyReward(0);
						throw null;
					}
					resultPanel.addLine(gameView.getString("text_try_again"));
					if (GameState2.isInPlayMode() && !LevelData.isFlagged(limit, count, mapMode, diff)) {
						session.getAnalyticsTracker().recordFailure(limit, count, mapMode, diff, "move_limit");
					}
					break;
				case 4:
					resultPanel.addLine("You failed to solve the puzzle. Please try again...");
					break;
			}
		}

		// The panel is aligned to the view, then slid in by a 500 ms overshoot translate that
		// starts one view width to the left.
		resultPanel.alignTo(0.0f, 0.5f, gameView, 1.0f, 0.5f);
		host.getRootNode().addChild(resultPanel);

		// A single play button is centred under the panel.
		playButton.alignToRounded(0.5f, 0.0f, resultPanel, 0.5f, 1.0f, true);
		setupPlayButton();

		TranslateAnimation entrance = AnimationPool.getInstance().obtainTranslate(resultPanel, -gameView.getWidth(), 0.0f, 500L, Interpolators.getOvershoot());
		gameView.addAnimation(entrance);

		// Marks the saved game with -1 once the round has ended, then asks the Preloader to
		// refresh.
		GameState2.getSavedGame().setGame(-1);
		Preloader.getInstance().refresh(gameView.getContext());
	}

	/** Shows the success UI with time/moves record messages. */
	public void showSuccess() {
		// Panel height scales with a dimension resource instead of the fixed 0.35 used on failure.
		float heightMultiplier = gameView.getDimen("score_text_size_multiplier");
		int panelHeight = (int) (tileSize * heightMultiplier);
		resultPanel = new LabelPanel(gameView, (int) (panelHeight * 1.1f), panelHeight, gameView.getWidth(), true);

		boolean firstSolve = false;
		int score = 0;

		if (GameState2.isInPlayMode()) {
			// A first solve is one where the level was not yet flagged; it decides the star, the
			// extra panel height and the recorded result below.
			firstSolve = !LevelData.isFlagged(GameState2.getLimit(), GameState2.getCount(), GameState2.getModeCode(), GameState2.getDifficulty());
			resultPanel.addHeading(gameView.getString("header_challenge_solved"));
		} else {
			resultPanel.addHeading(gameView.getString("header_congratulations"));
		}

		boolean newRecord = false;
		switch (mode) {
			case 0:
				// E.g. limit 120 s with 45 s left gives 75 used, shown as "1:15 (0:45 remaining)".
				int timeUsed = timeLimit - remainingTime;
				if (GameState2.isHintsEnabled()) {
					GameState2.getEngine().applyReward(timeUsed);
					throw null;
				}
				// Statistics and the record check run only when getMode() is 0; offerLimitAt
				// returns whether this is a new record.
				if (GameState2.getMode() == 0) {
					GameState2.incrementTickCount();
					newRecord = StatsRegistry.offerLimitAt(GameState2.getLevelIndex(), GameState2.getOffsetX(), GameState2.getOffsetY(), GameState2.getLevelValue(), GameState2.getLimitType(), GameState2.getItemFlag(), timeUsed);
				}
				if (GameState2.getMode() == 0) {
					resultPanel.addLine("You solved the puzzle in " + formatTime(timeUsed) + " (" + formatTime(remainingTime) + " remaining).");
				} else if (GameState2.isInPlayMode()) {
					// score stays 0 outside this play-mode branch, and that is the value
					// LevelData.setCount stores on a first solve.
					score = timeUsed;
					resultPanel.addLine(gameView.getFormattedString("text_challenge_solved_time", formatTime(timeUsed), formatTime(remainingTime)));
				}
				break;
			case 1:
				// E.g. 50 allowed with 12 left gives 38 moves used.
				int movesUsed = maxMoves - remainingMoves;
				if (GameState2.isHintsEnabled()) {
					GameState2.getEngine().applyReward(movesUsed);
					throw null;
				}
				if (GameState2.getMode() == 0) {
					GameState2.incrementTickCount();
					newRecord = StatsRegistry.offerLimitAt(GameState2.getLevelIndex(), GameState2.getOffsetX(), GameState2.getOffsetY(), GameState2.getLevelValue(), GameState2.getLimitType(), GameState2.getItemFlag(), movesUsed);
				}
				if (GameState2.getMode() == 0) {
					resultPanel.addLine("You solved the puzzle in " + movesUsed + " moves (" + remainingMoves + " moves remaining).");
				} else if (GameState2.isInPlayMode()) {
					score = movesUsed;
					resultPanel.addLine(gameView.getFormattedString("text_challenge_solved_moves", score, remainingMoves));
				}
				break;
			case 4:
				if (GameState2.getMode() == 0) {
					GameState2.incrementTickCount();
					// Records for moves and time are stored under the fixed values 3 and 2 in
					// place of getLimitType(), so mode 4 keeps separate moves and time records.
					boolean moveRecord = StatsRegistry.offerLimitAt(GameState2.getLevelIndex(), GameState2.getOffsetX(), GameState2.getOffsetY(), GameState2.getLevelValue(), 3, GameState2.getItemFlag(), moveCount);
					boolean timeRecord = StatsRegistry.offerLimitAt(GameState2.getLevelIndex(), GameState2.getOffsetX(), GameState2.getOffsetY(), GameState2.getLevelValue(), 2, GameState2.getItemFlag(), elapsed);
					resultPanel.addLine(gameView.getFormattedString(timeRecord ? "text_level_solved_time_record" : "text_level_solved_time", formatTime(elapsed)));
					resultPanel.addLine(gameView.getFormattedString(moveRecord ? "text_level_solved_moves_record" : "text_level_solved_moves", moveCount));
				} else {
					GameState2.isInPlayMode();
				}
				break;
		}

		if (newRecord) {
			resultPanel.addLine("Your new record!");
		}

		// Adds a tile of height so the star sprite added further down has room.
		if (firstSolve) {
			resultPanel.extendBy(tileSize);
		}

		resultPanel.alignTo(0.0f, 0.5f, gameView, 1.0f, 0.5f);
		host.getRootNode().addChild(resultPanel);

		boolean canShare = host.isPreviewReady();
		// Level index 2 shows only a centred play button, with no jigsaw button.
		boolean singleButton = GameState2.getLevelIndex() == 2;

		if (singleButton) {
			playButton.alignToRounded(0.5f, 0.0f, resultPanel, 0.5f, 1.0f, true);
			setupPlayButton();
		} else {
			// Play sits to the right of the panel centre and jigsaw to the left, the two meeting
			// at the centre line.
			playButton.alignToRounded(0.0f, 0.0f, resultPanel, 0.5f, 1.0f, true);
			setupPlayButton();

			jigsawButton.alignToRounded(1.0f, 0.0f, resultPanel, 0.5f, 1.0f, true);
			setupJigsawButton();
		}

		if (canShare) {
			// Share is placed against play's right edge, and save against the left edge of play
			// (single button) or of jigsaw.
			shareButton.alignToRounded(0.0f, 0.0f, playButton, 1.0f, 0.0f, true);
			resultPanel.addChild(shareButton);

			if (singleButton) {
				saveButton.alignToRounded(1.0f, 0.0f, playButton, 0.0f, 0.0f, true);
			} else {
				saveButton.alignToRounded(1.0f, 0.0f, jigsawButton, 0.0f, 0.0f, true);
			}
			resultPanel.addChild(saveButton);

			gameView.registerTouchTarget(shareButton, new TouchListener() {
				@Override
				public void onDown(float x, float y) {
					shareButton.playEntrance();
				}

				@Override
				public void onUp(float x, float y) {
					shareButton.swapBitmap(null);
					if (shareButton.containsPoint(x, y)) {
						// The permission request carries SHARE_ID, which later selects the share
						// path in saveScreenshot.
						host.requestStoragePermission(SHARE_ID);
					}
				}

				@Override
				public void onMove(float x, float y) {
				}
			});

			gameView.registerTouchTarget(saveButton, new TouchListener() {
				@Override
				public void onDown(float x, float y) {
					saveButton.playEntrance();
				}

				@Override
				public void onUp(float x, float y) {
					saveButton.swapBitmap(null);
					if (saveButton.containsPoint(x, y)) {
						// Carries SAVE_ID, so saveScreenshot writes under screenshotName and shows
						// a toast instead of sharing.
						host.requestStoragePermission(SAVE_ID);
					}
				}

				@Override
				public void onMove(float x, float y) {
				}
			});
		}

		AnimationPool pool = AnimationPool.getInstance();
		TranslateAnimation entrance = pool.obtainTranslate(resultPanel, -gameView.getWidth(), 0.0f, 500L, Interpolators.getOvershoot());
		gameView.addAnimation(entrance);

		// A first solve sets the level flag, stores the score, reports the result with the visit
		// count, and bumps the per-limit counter before the star appears.
		if (GameState2.isInPlayMode()) {
			if (firstSolve) {
				int limit = GameState2.getLimit();
				int count = GameState2.getCount();
				int mapMode = GameState2.getModeCode();
				int diff = GameState2.getDifficulty();

				LevelData.setFlag(limit, count, mapMode, diff, true);
				LevelData.setCount(limit, count, mapMode, diff, score);
				session.getAnalyticsTracker().recordResult(limit, count, mapMode, diff, score, LevelData.getVisits(limit, count, mapMode, diff));
				GameState2.incrementCounter(GameState2.getLimit(), GameState2.getDifficulty());

				BitmapCache cache = gameView.getResourceCache();
				// The star bitmap is put into the shared resource cache under R.id.STAR_ON and
				// read back from there.
				cache.putNinePatch(R.id.STAR_ON, R.drawable.star_on, tileSize, tileSize);
				starSprite = new BitmapView(gameView, cache.get(R.id.STAR_ON));
				starSprite.alignToOffset(0.5f, 1.0f, resultPanel, 0.5f, 1.0f, 0, -(session.getMargin() / 2), true);
				starSprite.setVisible(false);
				resultPanel.addChild(starSprite);

				// The star grows from 0 to 1 over 750 ms, starting 300 ms after now.
				Animation starEntrance = pool.obtainFloat(starSprite, 0, 1, 750L, Interpolators.getWeakOvershoot());
				starEntrance.setStartTime(gameView.getTicker().getTime() + 300L);
				starEntrance.setHideOnEnd(true);
				gameView.addAnimation(starEntrance);

				// The pulse starts when the entrance ends and swings between 1 and 0.8 with no end
				// (repeat count -1).
				Animation pulse = pool.obtainFloat(starSprite, 1, 0.8f, 1500L, Interpolators.getWeakOvershoot());
				pulse.setSpeed(0.5f, true);
				pulse.setStartTime(starEntrance.getEndTime());
				pulse.setRepeatCount(-1);
				gameView.addAnimation(pulse);
			}
			// After any play-mode result the mode is set to (1, 0), so later showSuccess calls on
			// other screens take the non-play branches.
			GameState2.setMode(1, 0);
		}

		GameState2.getSavedGame().setGame(-1);
		Preloader.getInstance().refresh(gameView.getContext());
	}

	public void startTimer() {
		// Saved state is cleared first, so a resume only happens if saveState runs again later.
		session.clearSavedState();
		switch (mode) {
			case 0:
				// E.g. limit 120 with 90 left gives used 30, so timerStart is 30 s before now and
				// the 120 s countdown ends after the remaining 90 s.
				int used = timeLimit - remainingTime;
				countdownTimer = new CountdownTimer(timeLimit * 1000);
				timerStart = gameView.getTicker().getTime() + 16L - used * 1000;
				countdownTimer.setStartTime(timerStart);
				countdownTimer.setEndAction(new Runnable() {
					@Override
					public void run() {
						// The field is cleared before onFinished so a later stopTimer does not
						// remove the finished countdown again.
						countdownTimer = null;
						onFinished.run();
					}
				});
				gameView.addAnimation(countdownTimer);
				break;
			case 4:
				// A one-second animation with no target that repeats without end; its end action
				// is the only place elapsed grows. Mode 1 needs no timer because onMoveTaken does
				// the counting.
				elapsedTimer = new Animation(null, 1000L, Interpolators.getLinear()) {
				};
				elapsedTimer.setRepeatCount(-1);
				elapsedTimer.setStartTime(gameView.getTicker().getTime() + 16L);
				elapsedTimer.setEndAction(new Runnable() {
					@Override
					public void run() {
						elapsed++;
					}
				});
				gameView.addAnimation(elapsedTimer);
				break;

		}
	}

	public void stopTimer() {
		// Mode 0 recomputes the remaining seconds from the ticker at the stop moment, clamped at
		// 0, so saveState stores an up-to-date value.
		switch (mode) {
			case 0:
				if (countdownTimer != null) {
					gameView.removeAnimation(countdownTimer);
					countdownTimer = null;
					int remaining = (int) Math.max(timeLimit - ((gameView.getTicker().getTime() - timerStart) / 1000L), 0L);
					if (remaining != remainingTime) {
						remainingTime = remaining;
						timerText.setText(formatTime(remainingTime));
						timerText.alignToRounded(0.5f, 0.5f, glassSprite, 0.6f, 0.5f, true);
					}
				}
				Music.muteStressLayer();
				break;
			case 1:
				Music.muteStressLayer();
				break;
			case 4:
				gameView.removeAnimation(elapsedTimer);
				elapsedTimer = null;
				break;
		}
	}

	/** Called after each move. */
	public void onMoveTaken() {
		// moveCount always grows and is what mode 4 records. In modes 0 and 4 remainingMoves stays
		// 0, so the guard below skips the label, which mode 4 never creates.
		moveCount++;
		if (remainingMoves > 0) {
			remainingMoves--;
			// At exactly 10 moves left the stress music rises and the counter turns red; at 0,
			// onFinished runs before the label shows "0".
			if (remainingMoves == 10) {
				Music.boostStressLayer();
				timerText.setTextColor(Color.RED, false);
			}
			if (remainingMoves == 0) {
				onFinished.run();
			}
			timerText.setText(remainingMoves + "");
			timerText.alignToRounded(0.5f, 0.5f, glassSprite, 0.6f, 0.5f, true);
		}
	}

	/**
	 * Whole minutes and zero-padded seconds: 75 gives "1:15", 5 gives "0:05", and minutes are not
	 * capped, so 3600 gives "60:00".
	 */
	public static String formatTime(long seconds) {
		long m = seconds / 60;
		long s = seconds % 60;
		return "" + m + ":" + (s < 10 ? "0" + s : Long.valueOf(s));
	}

	public void handleAction(int actionId) {
		// Always starts without forcing FileProvider; shareImage retries with it when needed.
		saveScreenshot(actionId, false);
	}

	/**
	 * @param actionId  {@link #SAVE_ID} or {@link #SHARE_ID}
	 * @param forceProvider used by only the Share Screenshot functionality to
	 *                      workaround the 24+ Android safety check for file:// URI's.
	 */
	public void saveScreenshot(int actionId, boolean forceProvider) {
		boolean share = actionId == SHARE_ID;
		// Every share reuses one fixed name, so each share replaces the previous shared image;
		// saves use screenshotName.
		String fileName = actionId == SHARE_ID ? "imageineshare.png" : screenshotName;
		if (screenshot == null) {
			screenshot = host.getPreview();
		}
		if (screenshot != null) {
			Context c = gameView.getContext();

			Uri uri = null;
			OutputStream o = null;
			try {
				// On API 29+ the oldest MediaStore row with this display name is deleted first, so
				// the insert below does not create a duplicate.
				if (Build.VERSION.SDK_INT >= 29) {
					ContentResolver resolver = c.getContentResolver();
					Cursor cur = resolver.query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[]{MediaStore.MediaColumns._ID},
							MediaStore.MediaColumns.DISPLAY_NAME + " = ?",
							new String[]{fileName},
							MediaStore.MediaColumns._ID + " ASC");
					if (cur != null) {
						int column_index_id = cur.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
						if (cur.moveToFirst()) {
							long imageId = cur.getLong(column_index_id);
							Uri items = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
							resolver.delete(items, null, null);
						}
						cur.close();
					}

					// first save as pending
					ContentValues values = new ContentValues();
					// The row is inserted as pending, written, then set to IS_PENDING 0 so other
					// apps see only the complete file.
					values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
					values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
					values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
					values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis());
					uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

					if (uri != null) {
						o = resolver.openOutputStream(uri);
						if (o != null) {
							// PNG is lossless, so the quality value 90 has no effect on the
							// output.
							screenshot.compress(Bitmap.CompressFormat.PNG, 90, o);
							o.flush();
							o.close();
						}
						values.clear();
						values.put(MediaStore.Images.ImageColumns.IS_PENDING, 0);
						resolver.update(uri, values, null, null);
					}
				} else {
					// Sharing a file:// Uri throws a FileUriExposedException on API level 24+,
					// so sharing falls back to our own FileProvider.
					if (share && forceProvider) {
						// Written under the app's private files directory and exposed as a content
						// URI built with the file_provider_authority string.
						String sharePath = "shared_images";
						File sharedFilesDir = new File(c.getFilesDir(), sharePath);
						File file = new File(sharedFilesDir, fileName);
						sharedFilesDir.mkdir();
						uri = FileProvider.getUriForFile(
								c,
								c.getString(R.string.file_provider_authority),
								file);
						o = new FileOutputStream(file);
						screenshot.compress(Bitmap.CompressFormat.PNG, 90, o);
						o.flush();
						o.close();
						grantUriRead = true;
					} else {
						// Older versions write straight into the public Pictures directory,
						// removing any file of the same name first.
						File filesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						File file = new File(filesDir, fileName);
						filesDir.mkdirs();
						if (file.exists()) {
							try {
								file.delete();
							} catch (Exception e) {

							}
						}
						o = new FileOutputStream(file);
						uri = Uri.parse("file://" + file.getPath());
						screenshot.compress(Bitmap.CompressFormat.PNG, 90, o);

						o.flush();
						o.close();

						// The media scan makes the new file visible to gallery apps; its
						// completion callback does nothing.
						MediaScannerConnection.scanFile(c, new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
							}
						});
					}
				}

				// Success is reported only when both a URI and a stream were obtained; if
				// openOutputStream returned null, nothing is shown or shared.
				if (uri != null && o != null) {
					if (share) {
						shareImage(uri);
					} else {
						Toast.makeText(c, gameView.getString("text_save_screenshot"), Toast.LENGTH_LONG).show();
					}
				}
			} catch (IOException e) {
				// Only IOException is caught here; other exceptions from the write propagate to
				// the caller.
				e.printStackTrace();
				Toast.makeText(c, gameView.getString(share ? "text_unable_to_share_screenshot" : "text_unable_to_save_screenshot"), Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * Sends the image through a chooser with text and title extras, and adds the read grant only
	 * for FileProvider URIs.
	 */
	private void shareImage(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_TEXT, gameView.getString("text_share_screenshot"));
		intent.putExtra(Intent.EXTRA_TITLE, gameView.getString("title_share_screenshot"));
		if (grantUriRead) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		try {
			gameView.getContext().startActivity(Intent.createChooser(intent, "Share image"));
		} catch (Exception e) {
			// Jump through hoops that Android forces you to jump through
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && e instanceof FileUriExposedException) {
				saveScreenshot(SHARE_ID, true);
			} else {
				throw e;
			}
		}
	}

	/** Call when the bomb explodes before movecount/time out. */
	public void triggerExplosion() {
		// The flag is set before onFinished runs, so the failure panel shows the bomb text.
		exploded = true;
		onFinished.run();
	}

	/**
	 * A targetless linear animation lasting the full time limit; its end action, set in
	 * startTimer, reports the timeout.
	 */
	private class CountdownTimer extends Animation {

		public CountdownTimer(long duration) {
			setup(null, duration, Interpolators.getLinear());
		}

		@Override
		protected void applyProgress(float progress) {
			// The progress value is ignored; remaining seconds come from the ticker and
			// timerStart, and the label changes only when the whole-second value changes.
			int remaining;
			switch (mode) {
				default:
					break;
				case 0:
					remaining = (int) Math.max(timeLimit - ((gameView.getTicker().getTime() - timerStart) / 1000L), 0L);

					if (remaining != remainingTime) {
						// The first time 20 or fewer seconds remain, the stress music is boosted
						// and the text turns red, once only.
						if (!lowTimeWarned && remaining <= 20) {
							Music.boostStressLayer();
							lowTimeWarned = true;
							timerText.setTextColor(Color.RED, false);
						}
						remainingTime = remaining;
						timerText.setText(formatTime(remainingTime));
						timerText.alignToRounded(0.5f, 0.5f, glassSprite, 0.6f, 0.5f, true);
					}
					break;
			}
		}
	}
}
