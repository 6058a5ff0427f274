package se.rx.imageine.jigsaw;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import se.rx.render.Interpolators;
import se.rx.render.Scene;
import se.rx.gl.animation.AlphaAnimation;
import se.rx.gl.animation.Animation;
import se.rx.gl.animation.AnimationPool;
import se.rx.gl.image.BitmapCache;
import se.rx.gl.image.BitmapLoader;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.gl.input.TextBitmapView;
import se.rx.gl.display.Ticker;
import se.rx.imageine.ImageEditorScreen;
import se.rx.imageine.Imageine;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.LevelData;
import se.rx.imageine.frame.PhotoFrames;
import se.rx.imageine.frame.WorldManager;
import se.rx.imageine.premium.R;
import se.rx.imageine.jigsaw2.GlassPreview;

/**
 * Lets the user select a level to play.
 */

public class LevelSelectScreen extends JigsawScreenBase {

	/**
	 * Shows a world of level thumbnails including their star goals.
	 */
	private class StarRow extends SceneNode {

		/**
		 * 15 levels per world, laid out as 3 rows of 5; each cell carries 3 challenge stars.
		 */
		private PhotoFrames.FrameSet[] stars = new PhotoFrames.FrameSet[15];
		private SceneNode[] starBlocks = new SceneNode[15];
		private BitmapView[][] starIcons = new BitmapView[15][3];

		private BitmapView titleSprite;
		private TextBitmapView titleText;

		private int level;

		private final AtomicBoolean loaded = new AtomicBoolean(false), cancelled = new AtomicBoolean(false);
		private boolean hidden = false;

		/**
		 * Create row.
		 *
		 * @param scene Root scene instance
		 */
		public StarRow(Scene scene) {
			super(scene);
			buildRow();
		}

		/**
		 * Construct display objects to hold row data.
		 */
		private void buildRow() {
			for (int i = 0; i < 15; i++) {
				stars[i] = PhotoFrames.createFrameWithOverlay(sprites, renderer, new BitmapView(renderer));
				starBlocks[i] = new SceneNode(renderer, cellWidth, starSlot);
				starBlocks[i].setBackgroundColor(0xAAFFFFFF);

				if (i != 0) {
					// The cells form a grid five wide. Each cell starting a new row (5, 10) sits
					// under the cell five back, and every other cell sits right of the previous
					// one.
					if (i % 5 == 0) {
						stars[i].alignTo(0, 0, stars[i - 5], 0, 1);
					}
					else {
						stars[i].alignTo(0, 0, stars[i - 1], 1, 0);
					}
				}
				addChild(stars[i]);

				// The star strip hangs below the bottom edge of its thumbnail, so it adds starSlot
				// to each row's height.
				starBlocks[i].alignTo(0, 1, stars[i].getBottomEdge(), 0, 0);
				starIcons[i][0] = new BitmapView(renderer, sprites.get(R.id.CHALLENGE_STAR_SMALL_ON));
				starIcons[i][1] = new BitmapView(renderer, sprites.get(R.id.CHALLENGE_STAR_SMALL_OFF));
				starIcons[i][2] = new BitmapView(renderer, sprites.get(R.id.CHALLENGE_STAR_SMALL_OFF));
				starIcons[i][0].alignTo(0.5f, 0.5f, starBlocks[i], 0.25f, 0.5f);
				starIcons[i][1].alignTo(0.5f, 0.5f, starBlocks[i], 0.5f, 0.5f);
				starIcons[i][2].alignTo(0.5f, 0.5f, starBlocks[i], 0.75f, 0.5f);

				starBlocks[i].addChild(starIcons[i][0]);
				starBlocks[i].addChild(starIcons[i][1]);
				starBlocks[i].addChild(starIcons[i][2]);
				stars[i].addChild(starBlocks[i]);
			}
			fitToChildren();
			setVisible(false);
		}

		/** Alpha animation instance for this object */
		private AlphaAnimation fadeAnimation;

		/** Fade in view. */
		private void fadeIn() {
			// Any running fade is removed first, so only one alpha animation drives this row at a
			// time.
			if (fadeAnimation != null) {
				renderer.removeAnimation(fadeAnimation);
			}
			hidden = false;
			fadeAnimation = animator.obtainAlpha(this, getAlpha(), 255, 150, Interpolators.getAccelerate());
			fadeAnimation.setEndAction(onFadeDone);
			fadeAnimation.setHideOnEnd(true);
			renderer.addAnimation(fadeAnimation);
		}

		/** Fade out view. */
		private void fadeOut() {
			if (fadeAnimation != null) {
				renderer.removeAnimation(fadeAnimation);
			}
			hidden = true;
			fadeAnimation = animator.obtainAlpha(this, getAlpha(), 0, 150, Interpolators.getAccelerate());
			fadeAnimation.setEndAction(onFadeDone);
			fadeAnimation.setFillAfter(false);
			renderer.addAnimation(fadeAnimation);
		}

		/** Runs when fade animation ends */
		private Runnable onFadeDone = new Runnable() {
			public void run() {
				fadeAnimation = null;
				// hidden only marks a fade-out in progress and is cleared when the fade ends.
				hidden = false;
			}
		};

		/**
		 * Check if row is hidden.
		 *
		 * @return True if row is scheduled to fade out
		 */
		private boolean isHidden() {
			return hidden;
		}

		/**
		 * Check if level data was fully loaded.
		 *
		 * @return True if world data and star flags are ready
		 */
		public boolean isLoaded() {
			return loaded.get();
		}

		/** Cancel world load request */
		public void cancelLoading() {
			cancelled.set(true);
			for (int i = 0; i < 15; i++) {
				if (stars[i] != null) {
					stars[i].recycleImage();
				}
			}
		}

		/** Allow world to be loaded */
		public void resetCancel() {
			cancelled.set(false);
		}

		/**
		 * Hit test if given point lies on any level frame, and remember the frame hit.
		 *
		 * @param x X position of hit location
		 * @param y Y position of hit location
		 * @return True if given point is on a level frame, false otherwise
		 */
		public boolean hitTestStar(float x, float y) {
			for (int i = 0; i < 15; i++) {
				if (stars[i].containsPoint(x, y)) {
					pressedStar = stars[i];
					pressedIndex = i;
					return true;
				}
			}
			return false;
		}

		/**
		 * Get stage ID for this row.
		 *
		 * @return ID of loaded stage
		 */
		public int getLevel() {
			return level;
		}

		/**
		 * Apply a heading title to the row.
		 *
		 * @param text Title to apply
		 */
		public void setTitle(String text) {
			if (titleText == null) {
				titleText = new TextBitmapView(renderer, titleTextSize, text, Color.BLACK);
			}
			else {
				titleText.setText(text);
			}

			if (titleSprite == null) {
				titleSprite = new BitmapView(renderer, bitmapLoader.createNinePatch(R.drawable.title_white, (int) (titleText.getWidth() + 1.5f * titleTextSize), tileHeight));
				addChild(titleSprite);
				titleSprite.addChild(titleText);
			}
			else {
				titleSprite.setBitmap(bitmapLoader.createNinePatch(R.drawable.title_white, (int) (titleText.getWidth() + 1.5f * titleTextSize), tileHeight));
			}

			titleSprite.alignTo(0.5f, 1, this, 0.5f, 0);
			titleSprite.move(0, -context.getMargin());
			titleText.alignTo(0.5f, 0.5f, titleSprite, 0.5f, 0.5f);
		}

		/**
		 * Load the level thumbnails and star goals of a world.
		 *
		 * @param worldIdx World identifier
		 * @return True if loaded successfully, false if cancelled
		 */
		public boolean loadLevel(int worldIdx) {
			setVisible(false);
			level = -1;

			// Cancellation is checked before each of the 15 thumbnails. A cancelled load returns
			// false with level still -1 and loaded still false.
			for (int i = 0; i < 15; i++) {
				if (cancelled.get()) {
					return false;
				}

				Bitmap puzzle = WorldManager.getWorldPreview(context, bitmapLoader, worldIdx, i, cellWidth);

				if (WorldManager.isLocked(worldIdx, i)) {
					stars[i].loadEdges(sprites, PhotoFrames.premiumFrameIds);
				}
				else {
					stars[i].loadEdges(sprites, PhotoFrames.frameIds);
				}
				// The new image is attached before the old one is recycled, so the frame never
				// holds a recycled bitmap.
				Bitmap toRecycle = stars[i].getImage();
				stars[i].setImage(puzzle);
				if (toRecycle != null) {
					toRecycle.recycle();
				}

				// Index 14, the last cell, never gets a star strip. Other cells show stars only
				// while LevelData.isWithinLimit allows it for the current difficulty.
				if (i < 14 && LevelData.isWithinLimit(i, GameState2.getDifficulty())) {
					starIcons[i][0].setBitmap(sprites.get(LevelData.isFlagged(worldIdx, i, 0, GameState2.getDifficulty()) ? R.id.CHALLENGE_STAR_SMALL_ON : R.id.CHALLENGE_STAR_SMALL_OFF));
					starIcons[i][1].setBitmap(sprites.get(LevelData.isFlagged(worldIdx, i, 1, GameState2.getDifficulty()) ? R.id.CHALLENGE_STAR_SMALL_ON : R.id.CHALLENGE_STAR_SMALL_OFF));
					starIcons[i][2].setBitmap(sprites.get(LevelData.isFlagged(worldIdx, i, 2, GameState2.getDifficulty()) ? R.id.CHALLENGE_STAR_SMALL_ON : R.id.CHALLENGE_STAR_SMALL_OFF));
					starBlocks[i].setVisible(true);
				}
				else {
					starBlocks[i].setVisible(false);
				}
			}

			setTitle(WorldManager.getWorldTitle(renderer, worldIdx));

			level = worldIdx;
			loaded.set(true);
			return true;
		}

		/**
		 * Load a level asynchronously.
		 *
		 * @param force Force to reload [data must have changed]
		 * @param next Level to load
		 * @param endAction Runs on UI thread when new level is ready
		 */
		public void loadAsync(boolean force, int next, Runnable endAction) {
			// getAndSet clears the loaded flag before a reload starts, so isLoaded() stays false
			// while the row's contents change. A row that is not loaded is only reloaded when
			// force is set.
			if (loaded.getAndSet(false) || force) {
				// A negative world index means there is no neighbour in that direction, so nothing
				// is queued and the row stays unloaded.
				if (next >= 0) {
					// This stops a load that is already running for this row at its next thumbnail
					// check. onPreExecute clears the flag again for the new task.
					cancelled.set(true);
					new LevelLoadTask(this, endAction, next).executeOnExecutor(executor, new Void[0]);
				}
			}
		}
	}

	/**
	 * Load a level in background.
	 */
	private class LevelLoadTask extends AsyncTask<Void, Void, Boolean> {

		private final StarRow row;
		private final Runnable onDone;
		private final int level;

		/**
		 * Create load task instance.
		 *
		 * @param target Row to be updated
		 * @param endAction Runs when data is ready
		 * @param stage Level to load
		 */
		public LevelLoadTask(StarRow target, Runnable endAction, int stage) {
			row = target;
			onDone = endAction;
			level = stage;
		}

		@Override
		protected Boolean doInBackground(Void... none) {
			try {
				return row.loadLevel(level);
			}
			catch (IllegalArgumentException iae) {
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			row.resetCancel();
		}

		/**
		 * A failed or cancelled load does nothing here. A row that has meanwhile become the
		 * current one is shown and reselected directly; a neighbour row is placed at the home
		 * position and then shifted sideways by its end action.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				if (currentRow == row) {
					currentRow.setPosition(rowX, rowY);
					currentRow.fadeIn();
					selectLevel(GameState2.getLimit());
				}
				else {
					row.setPosition(rowX, rowY);
					onDone.run();
				}
			}
		}
	}

	/** Thread pool for background loading */
	private final ThreadPoolExecutor executor;

	/** Clock of the render view */
	private final Ticker clock;

	/** Image lookup for GUI assets */
	private final BitmapCache sprites;

	/** Image loading source and memory manager */
	private final BitmapLoader bitmapLoader;

	/** Animation manager */
	private final AnimationPool animator;

	/** Root display node */
	private SceneNode rootNode;

	/** Indicates if screen is processing touch events */
	private boolean active;

	/** Main menu navigation button */
	private GlassPreview leftButton;

	/** Shortcut button to check screen */
	private GlassPreview rightButton;

	/** X position of first row on start */
	private int rowX;

	/** Y position of first row on start */
	private int rowY;

	/** Height of buttons and row titles */
	private int tileHeight;

	/** Pixel size of a level thumbnail cell */
	private int cellWidth;

	/** Stage row */
	private StarRow currentRow, leftRow, rightRow;

	/** Runs when the next level row has loaded */
	private Runnable leftScrollEnd = new Runnable() {
		public void run() {
			// This offset matches the one selectLevel uses for leftRow, so the loaded row waits
			// off screen to the right.
			leftRow.move(rootNode.getWidth(), 0);
		}
	};

	/** Runs when the previous level row has loaded */
	private Runnable rightScrollEnd = new Runnable() {
		public void run() {
			rightRow.move(-rootNode.getWidth(), 0);
		}
	};

	/** Runs when tween to next level ends */
	private Runnable swipeLeftDone = new Runnable() {
		public void run() {
			// The three rows rotate after a swipe. The old rightRow is reused as the new leftRow
			// and reloaded with the following world.
			StarRow temp = rightRow;

			rightRow = currentRow;
			currentRow = leftRow;
			leftRow = temp;

			selectLevel(WorldManager.getNextChallenge(GameState2.getLimit()));
			slideLeftRow(true);
		}
	};

	/** Runs when tween to previous level ends */
	private Runnable swipeRightDone = new Runnable() {
		public void run() {
			// This mirrors swipeLeftDone: the old leftRow is reused as the new rightRow and
			// reloaded with the preceding world.
			StarRow temp = leftRow;

			leftRow = currentRow;
			currentRow = rightRow;
			rightRow = temp;

			selectLevel(WorldManager.getPrevChallenge(GameState2.getLimit()));
			slideRightRow(true);
		}
	};

	/** Runs when tween back to current level ends */
	private Runnable selectCurrent = new Runnable() {
		public void run() {
			selectLevel(GameState2.getLimit());
		}
	};

	/** Touch automaton state identifier */
	private boolean dragging, touchActive;

	/** X position of initial touch event */
	private int touchDownX;

	/** Time when finger first touched screen */
	private long touchDownTime;

	/** True if a previous level exists */
	private boolean canSwipeLeft;

	/** True if a next level exists */
	private boolean canSwipeRight;

	/** Selected ninepatch frame currently being pressed */
	private PhotoFrames.FrameSet pressedStar;

	/** Selected star index */
	private int pressedIndex;

	/** Height of the star strip below a thumbnail */
	private int starSlot;

	/** Size of the small star icons */
	private int starSmallSize;

	/** Text size used in level titles and separators */
	private int titleTextSize;

	/** Pixel distance before drag */
	private final int touchSlop;

	/**
	 * Minimum touch velocity for a fling.
	 */
	private final int minFlingVelocity;

	/**
	 * Maximum touch velocity for a fling.
	 */
	private int maxFlingVelocity;

	/**
	 * Create level screen.
	 *
	 * @param root Reference to root screen setup
	 */
	public LevelSelectScreen(ImageEditorScreen root) {
		super(root);

		Context androidContext = root.getContext();
		Resources res = androidContext.getResources();

		// A single worker with an unbounded queue runs row loads one at a time, in the order they
		// were submitted.
		executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		clock = scene.getTicker();

		sprites = scene.getResourceCache();
		bitmapLoader = BitmapLoader.getInstance(res);
		animator = AnimationPool.getInstance();

		final ViewConfiguration config = ViewConfiguration.get(androidContext);

		touchSlop = config.getScaledTouchSlop();
		// The minimum fling speed is doubled from the system value. If that meets or passes the
		// system maximum, the maximum becomes three times the base so the window is not empty. For
		// example, with base 50 and max 80: min 100, max 150.
		minFlingVelocity = 2 * config.getScaledMinimumFlingVelocity();
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();

		if (minFlingVelocity >= maxFlingVelocity) {
			maxFlingVelocity = 3 * config.getScaledMinimumFlingVelocity();
		}
	}

	@Override
	public void onStop() {
		sprites.evictUnused();
		if (currentRow != null) {
			currentRow.cancelLoading();
		}
	}

	@Override
	public void onStart() {
		rootNode = new SceneNode(scene, context.getCropRect(12));
		rootNode.setVisible(false);

		// 240/740 is the button aspect ratio applied to a quarter of the width less two margins.
		// For example, width 1480 and margin 10 give 350, so the tile is 240*350/740 = 113.
		tileHeight = 240 * ((int) (rootNode.getWidth() / 4f - 2 * context.getMargin())) / 740; // Default button aspect ratio
		int buttonSize = (int) (tileHeight * 0.5f);
		int navButtonSize = (int) (tileHeight * 0.5f);
		titleTextSize = (int) (tileHeight * scene.getDimen("select_level_header_multiplier"));

		sprites.putNinePatch(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, tileHeight, tileHeight);
		sprites.putNinePatch(R.id.GLASS_PREVIEW_GREEN, R.drawable.glass_preview_green, tileHeight, tileHeight);
		sprites.putNinePatch(R.id.GLASS_PREVIEW_ORANGE, R.drawable.glass_preview_orange, tileHeight, tileHeight);
		sprites.putNinePatch(R.id.GLASS_PREVIEW_RED, R.drawable.glass_preview_red, tileHeight, tileHeight);

		sprites.putNinePatch(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, navButtonSize, navButtonSize);
		sprites.putNinePatch(R.id.CHALLENGE_EASY_HOLO, R.drawable.challenge_easy_holo, navButtonSize, navButtonSize);
		sprites.putNinePatch(R.id.CHALLENGE_NORMAL_HOLO, R.drawable.challenge_normal_holo, navButtonSize, navButtonSize);
		sprites.putNinePatch(R.id.CHALLENGE_HARD_HOLO, R.drawable.challenge_hard_holo, navButtonSize, navButtonSize);
		sprites.putNinePatch(R.id.MAIN_MENU_DELETE_HOLO, R.drawable.delete_holo, navButtonSize, navButtonSize);
		sprites.putNinePatch(R.id.CHALLENGE_STAR_COUNTER_BACKGROUND, R.drawable.glass_text_white_small, 2 * tileHeight, tileHeight);
		sprites.putNinePatch(R.id.CHALLENGE_STAR_COUNTER, R.drawable.star_on, navButtonSize, navButtonSize);

		leftButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO);
		leftButton.alignToOffset(0, 0, rootNode, 0, 0, context.getMargin(), context.getMargin(), true);
		rootNode.addChild(leftButton);

		rightButton = new GlassPreview(scene, false, true, R.id.GLASS_PREVIEW_RED, R.id.CHALLENGE_HARD_HOLO);
		rightButton.alignToRounded(0, 0, leftButton, 1.1f, 0, true);
		rootNode.addChild(rightButton);
		applyDifficultyColors();

		SceneNode starCounterBack = new BitmapView(scene, sprites.get(R.id.CHALLENGE_STAR_COUNTER_BACKGROUND));
		starCounterBack.alignToOffset(1, 0, rootNode, 1, 0, -context.getMargin(), context.getMargin(), true);
		rootNode.addChild(starCounterBack);

		SceneNode starCounter, starCounterText = new TextBitmapView(scene, buttonSize, String.valueOf(GameState2.getCounter(GameState2.getLimit(), GameState2.getDifficulty())), Color.BLACK);
		starCounterText.alignTo(0.5f, 0.5f, starCounterBack, 0.33f, 0.5f);
		starCounterBack.addChild(starCounterText);

		starCounter = new BitmapView(scene, sprites.get(R.id.CHALLENGE_STAR_COUNTER));
		starCounter.alignTo(0.5f, 0.5f, starCounterBack, 0.67f, 0.5f);
		starCounterBack.addChild(starCounter);

		int columnWidth = (int) ((rootNode.getWidth() - 2 * context.getMargin()) / 5f);
		// The thumbnail size is the smaller of a third of the height left under the buttons and a
		// fifth of the width, so 3 rows of 5 fit both ways.
		int frameSize = Math.min((int) ((rootNode.getHeight() - leftButton.getHeight() - 3 * context.getMargin()) / 3f), columnWidth);
		cellWidth = PhotoFrames.applyDefaultFrame(sprites, frameSize, 1);
		// For example, cellWidth 180 gives a 40 px star strip.
		starSlot = (int) (cellWidth / 4.5);

		// The icon is inset by a 7.5% margin on each side, rounded down. For example, a 40 px
		// strip gives 40 - 2*3 = 34.
		starSmallSize = starSlot - 2 * (int) (starSlot * 0.15f / 2f);
		sprites.putNinePatch(R.id.CHALLENGE_STAR_SMALL_ON, R.drawable.star_on, starSmallSize, starSmallSize);
		sprites.putNinePatch(R.id.CHALLENGE_STAR_SMALL_OFF, R.drawable.star_off, starSmallSize, starSmallSize);

		PhotoFrames.applyFrameSlices(sprites, R.drawable.frame_gold, frameSize, frameSize, 1, PhotoFrames.premiumFrameIds);

		int stage = GameState2.getLimit();

		rowY = (int) (rootNode.getY() + tileHeight + 2 * context.getMargin());
		// This centres the five-column grid horizontally within the root node.
		rowX = (int) (rootNode.getX() + (rootNode.getWidth() - 5 * frameSize) / 2f);

		currentRow = new StarRow(scene);
		leftRow = new StarRow(scene);
		rightRow = new StarRow(scene);

		// The first row loads synchronously so the screen opens with content. Only the neighbours
		// load in the background.
		currentRow.loadLevel(stage);
		currentRow.setPosition(rowX, rowY);
		currentRow.setVisible(true);

		// Forced, because the neighbour rows are new and not yet loaded.
		slideLeftRow(true);
		slideRightRow(true);

		rootNode.addChild(currentRow);
		rootNode.addChild(leftRow);
		rootNode.addChild(rightRow);
	}

	/**
	 * Select another level.
	 *
	 * @param next Level index to switch to
	 */
	private void selectLevel(int next) {
		GameState2.setLimit(next, 0);

		// These flags gate both flings and revealing a neighbour during a drag.
		canSwipeRight = WorldManager.getNextChallenge(next) >= 0;
		canSwipeLeft = WorldManager.getPrevChallenge(next) >= 0;

		// The row names are swapped relative to their side: leftRow holds the next world one
		// screen width to the right, and rightRow holds the previous world one width to the left.
		leftRow.setPosition(rowX + rootNode.getWidth(), rowY);
		rightRow.setPosition(rowX - rootNode.getWidth(), rowY);

		leftRow.fadeOut();
		rightRow.fadeOut();
		currentRow.fadeIn();
	}

	/**
	 * Load the next level into the left row.
	 *
	 * @param force Force calculation in case screen was hidden
	 */
	private void slideLeftRow(boolean force) {
		leftRow.loadAsync(force, WorldManager.getNextChallenge(GameState2.getLimit()), leftScrollEnd);
	}

	/**
	 * Load the previous level into the right row.
	 *
	 * @param force Force calculation in case screen was hidden
	 */
	private void slideRightRow(boolean force) {
		rightRow.loadAsync(force, WorldManager.getPrevChallenge(GameState2.getLimit()), rightScrollEnd);
	}

	/** Animate finger drag left with fling gesture */
	private void flingRight(float x) {
		final Animation anim = new ScrollTween(x, touchDownX - rootNode.getWidth());
		startBlocking();
		anim.setEndAction(swipeLeftDone);
		scene.addAnimation(anim);
	}

	/** Animate finger drag right with fling gesture */
	private void flingLeft(float x) {
		final Animation anim = new ScrollTween(x, touchDownX + rootNode.getWidth());
		startBlocking();
		anim.setEndAction(swipeRightDone);
		scene.addAnimation(anim);
	}

	/** Animated snap back to home position */
	private void snapBack(float x) {
		final Animation anim = new ScrollTween(x, touchDownX);
		startBlocking();
		anim.setEndAction(selectCurrent);
		scene.addAnimation(anim);
	}

	/** Follow finger drag to new position */
	private void dragTo(float x) {
		// All three rows move together by the finger's displacement. A neighbour is faded in only
		// once it is loaded and holds the world expected next to the current one, so a stale row
		// is never dragged into view.
		final float displacement = x - touchDownX;
		final float delta = rowX + displacement;

		int stage = GameState2.getLimit();

		if (displacement < 0) {
			if (leftRow.isVisible() && !leftRow.isHidden()) { // Left row already showing
				leftRow.setPosition(delta + rootNode.getWidth(), rowY);
			}
			else if (canSwipeRight && leftRow.isLoaded() && WorldManager.getNextChallenge(stage) == leftRow.getLevel()) {
				leftRow.fadeIn();
				leftRow.setPosition(delta + rootNode.getWidth(), rowY);
			}
			// The row on the opposite side follows the drag but fades out.
			if (rightRow.isVisible()) {
				rightRow.setPosition(delta - rootNode.getWidth(), rowY);
				if (!rightRow.isHidden()) {
					rightRow.fadeOut();
				}
			}
		}
		else {
			if (rightRow.isVisible() && !rightRow.isHidden()) { // Right row already showing
				rightRow.setPosition(delta - rootNode.getWidth(), rowY);
			}
			else if (canSwipeLeft && rightRow.isLoaded() && WorldManager.getPrevChallenge(stage) == rightRow.getLevel()) {
				rightRow.fadeIn();
				rightRow.setPosition(delta - rootNode.getWidth(), rowY);
			}
			if (leftRow.isVisible()) {
				leftRow.setPosition(delta + rootNode.getWidth(), rowY);
				if (!leftRow.isHidden()) {
					leftRow.fadeOut();
				}
			}
		}
		currentRow.setPosition(delta, rowY);
	}

	@Override
	public void onExit(boolean ignored) {
		scene.addElement(rootNode);
		fadeIn(rootNode, clock.getTime());
		active = true;
	}

	@Override
	public void onEnter(boolean ignored) {
		active = false;
		fadeOut(rootNode, true, clock.getTime());
	}

	/** Horizontal scroll animation between rows */
	private class ScrollTween extends Animation {

		private final float startValue, delta;

		/**
		 * Create scrolling animation with fixed motion speed.
		 *
		 * @param x0 Original starting position
		 * @param x1 Ending position
		 */
		public ScrollTween(float x0, float x1) {
			// Duration scales with distance, 300 ms per full screen width with a 16 ms floor. For
			// example, half a width takes 150 ms.
			super(null, Math.max(16L, (long) (Math.abs(x0 - x1) / rootNode.getWidth() * 300)), Interpolators.getDecelerate());
			startValue = x0;
			delta = x1 - x0;
		}

		@Override
		protected void applyProgress(float p) {
			dragTo(startValue + p * delta);
		}

		@Override
		public void runEndAction() {
			// Blocking ends only after the end action has rotated and reselected the rows, so
			// touches stay ignored during that work.
			super.runEndAction();
			stopBlocking();
		}
	}

	@Override
	public void onPermissionResult(int resultCode) {
		if (resultCode == 42) {
			launchPhotoPicker();
		}
	}

	/** Pick a new level photo */
	private void launchPhotoPicker() {

		Intent pick = new Intent(Intent.ACTION_PICK);
		pick.setType("image/*");

		Activity activity = (Imageine) context.getContext();
		try {
			activity.startActivityForResult(pick, 19);
		}
		catch (ActivityNotFoundException e) {
			final String error = "Unable to find a photo picker! Please install any photo picker such as Google Photos";
			Toast.makeText(context.getContext(), error, Toast.LENGTH_LONG).show();
		}
	}

	/** Set challenge button icon and color for the selected difficulty */
	private void applyDifficultyColors() {
		// Any difficulty other than 1 or 2 shows the easy icon.
		switch (GameState2.getDifficulty()) {
			default:
				rightButton.setPreviewBitmap(sprites.get(R.id.CHALLENGE_EASY_HOLO));
				rightButton.setOnBitmap(sprites.get(R.id.GLASS_PREVIEW_GREEN));
				break;
			case 1:
				rightButton.setPreviewBitmap(sprites.get(R.id.CHALLENGE_NORMAL_HOLO));
				rightButton.setOnBitmap(sprites.get(R.id.GLASS_PREVIEW_ORANGE));
				break;
			case 2:
				rightButton.setPreviewBitmap(sprites.get(R.id.CHALLENGE_HARD_HOLO));
				rightButton.setOnBitmap(sprites.get(R.id.GLASS_PREVIEW_RED));
				break;
		}
	}

	@Override
	public boolean onTouch(MotionEvent e) {
		if (active && !isBlocked()) {
			final float x = e.getX(), y = e.getY();
			int stage = GameState2.getLimit();

			switch (e.getAction()) {
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_DOWN:
					if (leftButton.containsPoint(x, y)) {
						context.goBack();
					}
					else if (rightButton.containsPoint(x, y)) {
						context.requestChallengeMenu(false);
					}
					else {
						// The drag is not started yet; it begins only once the finger moves past
						// touchSlop.
						touchDownX = (int) x;
						touchDownTime = clock.getTime();
						dragging = false;
						touchActive = true;

						// The swipe flags are recomputed on every touch-down from the current
						// world.
						canSwipeRight = WorldManager.getNextChallenge(stage) >= 0;
						canSwipeLeft = WorldManager.getPrevChallenge(stage) >= 0;

						currentRow.hitTestStar(x, y);
					}
					break;

				case MotionEvent.ACTION_MOVE:
					if (touchActive) {
						if (dragging) {
							dragTo(x);
						}
						else if (Math.abs(touchDownX - x) > touchSlop) {
							dragging = true;
							dragTo(x);
						}
					}
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP: {
					float delta = touchDownX - x;
					long timeSpan = clock.getTime() - touchDownTime;
					// Velocity is in pixels per second. A zero timeSpan gives Infinity, which
					// casts to Long.MAX_VALUE and fails the upper bound, so that release is not
					// treated as a fling.
					long velocity = (long) (Math.abs(delta) / (timeSpan / 1000.0f));

					boolean flingCandidate = touchActive && velocity > minFlingVelocity && velocity < maxFlingVelocity;

					if (flingCandidate && delta > 0 && canSwipeRight) {
						flingRight(x);
					}
					else if (flingCandidate && delta < 0 && canSwipeLeft) {
						flingLeft(x);
					}
					else if (dragging) {
						// A slow drag still commits to the neighbour once it passes a quarter of
						// the screen width. Otherwise the rows snap back.
						if (delta > 0 && delta > rootNode.getWidth() / 4f && canSwipeRight) {
							flingRight(x);
						}
						else if (delta < 0 && delta < -rootNode.getWidth() / 4f && canSwipeLeft) {
							flingLeft(x);
						}
						else {
							snapBack(x);
						}
					}
					else if (pressedStar != null && pressedStar.containsPoint(x, y)) {
						GameState2.setLimit(stage, pressedIndex);
						context.requestChallengeSelectScreen(false);
					}
					// pressedStar is cleared on every release, so a later tap cannot pick up a
					// stale press.
					pressedStar = null;

					this.dragging = false;
					this.touchActive = false;
				}
			}
		}

		// Touches are always reported as consumed, even while inactive or blocked.
		return true;
	}
}
