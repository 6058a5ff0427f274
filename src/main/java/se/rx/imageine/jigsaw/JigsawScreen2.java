/*
 * Runs a ring-rotation picture puzzle screen. onStart cuts a picture into concentric rings of
 * wedge tiles held in tileGrid, then either restores them from save slot 7 or scrambles them with
 * silent random moves. onTouch maps button presses to ring turns and half-board flips. Each player
 * move starts a spin animation with input blocked; the animation's end action permutes tileGrid to
 * match, refreshes the tiles, checks whether every tile is at rest and releases the block.
 * selectedTile, selectedRing and the two half flags pick which ring or half a move acts on, and
 * onDestroy writes them with the grid order so loadState can rebuild the board.
 */
package se.rx.imageine.jigsaw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Random;

import se.rx.render.Interpolators;
import se.rx.gl.animation.Animation;
import se.rx.gl.animation.AnimationSet;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.imageine.ImageEditorScreen;
import se.rx.imageine.ResultScreen;
import se.rx.imageine.frame.FrameSpec;
import se.rx.imageine.frame.GameState;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.LevelData;
import se.rx.imageine.frame.PhotoFrames;
import se.rx.imageine.frame.WorldManager;
import se.rx.imageine.graphics.BitmapUtil;
import se.rx.imageine.io.SaveGameManager;
import se.rx.imageine.jigsaw2.GlassPreview;
import se.rx.imageine.jigsaw2.RotatingTile;
import se.rx.imageine.premium.R;

public class JigsawScreen2 extends GameScreen {

	private final int world;
	private final int level;
	/**
	 * Paint in CLEAR mode, which erases the pixels it covers; drawRingFrame uses it to cut a
	 * 2-pixel strip off a segment edge.
	 */
	private final Paint clearPaint;
	private final FrameSpec settings;

	/**
	 * When true, onStart tries loadState before falling back to a fresh scramble.
	 */
	private boolean restore;

	/**
	 * Seeded from the constructor's seed and read only by randomStep, so the same seed and tile
	 * count give the same scramble.
	 */
	private Random random;

	private SceneNode menuSprite;
	private SceneNode leftPanel;
	private SceneNode rightPanel;
	private GlassPreview rotateCwButton;
	private GlassPreview glassPreviewOff;
	private GlassPreview rotateCcwButton;

	private GlassPreview rotateHorizontalButton;
	private GlassPreview rotateVerticalButton;
	private int previewSize;
	/**
	 * Set by onIntroEnd and cleared by onEnter; while false, onTouch ignores input and onDestroy
	 * does not save.
	 */
	private boolean ready;
	/**
	 * Set when a non-silent move leaves every tile at rest before the game has finished.
	 */
	private boolean solved;
	/**
	 * Set by the timer callback passed to ResultScreen when time runs out before a solve; the move
	 * methods then no longer report a success.
	 */
	private boolean finished;
	private BitmapView background;
	private SceneNode board;
	private int tileSize;
	private int centerX;
	private int centerY;

	/**
	 * Tiles in creation order (ring by ring, index by index as built in onStart). The order never
	 * changes afterwards, so a tile's position in this list is its identity in save data.
	 */
	private ArrayList<RotatingTile> tiles = new ArrayList<>();
	private int ringCount;
	/**
	 * Current arrangement, tileGrid[ring][index]. Moves permute these references while the tile
	 * objects stay the same; index 0 of each ring is its first top-left segment, and the indices
	 * run through the quadrants as laid out in onStart.
	 */
	private RotatingTile[][] tileGrid;
	/**
	 * Tile count of each ring, from the constructor: 4, 8, 12, … capped by the tiles left over.
	 */
	private int[] ringSizes;
	private RotatingTile selectedTile = null;
	/**
	 * Ring of selectedTile; -1 until the first selectTile call, and updateSelectedFlags needs it
	 * to be a valid ring.
	 */
	private int selectedRing = -1;
	/**
	 * True when the selected tile's index lies in the first half of its ring. It picks which half
	 * rotateTiles spins and reverseRings reverses, in every ring.
	 */
	private boolean selectedInFirstHalf = false;
	/**
	 * True when the selected index lies in the first or last quarter of its ring. It picks which
	 * half, centred on index 0 or centred opposite it, flipRingTiles spins and reverseRingsMirror
	 * mirrors.
	 */
	private boolean selectedFromEnd = false;
	/**
	 * Cleared when the frame settings set flagBit2; without it the preview toggle button is never
	 * created.
	 */
	private boolean previewEnabled = true;

	private ResultScreen menu;
	/**
	 * Button held down since the last press, compared on release so the preview toggles only when
	 * the press started on it.
	 */
	private GlassPreview pressedButton;

	/**
	 * End action of the animated flipRingTiles: swaps the grid entries to match the X spin, then
	 * checks for a solve and unblocks.
	 */
	private Runnable onFlipEnd = new Runnable() {
		@Override
		public void run() {
			reverseRingsMirror(false);
		}
	};

	/**
	 * Runs when the 230 ms delay inside an animated flip finishes, partway through the spin, so
	 * every tile redraws its frame.
	 */
	private Runnable onRotateEnd = new Runnable() {
		@Override
		public void run() {
			resetTileStates();
		}
	};

	/**
	 * End action of the animated rotateTiles: reverses the chosen half of every ring in the grid
	 * to match the Y spin.
	 */
	private Runnable onReverseEnd = new Runnable() {
		@Override
		public void run() {
			reverseRings(false);
		}
	};

	/**
	 * End action of a clockwise ring spin: moves each tile of the selected ring up one index so
	 * the grid matches what is shown.
	 */
	private Runnable onShiftRightEnd = new Runnable() {
		@Override
		public void run() {
			shiftRing(true, false);
		}
	};

	private Runnable onShiftLeftEnd = new Runnable() {
		@Override
		public void run() {
			shiftRing(false, false);
		}
	};

	/**
	 * End of the fade-in started by onExit: the game timer starts and touches are accepted from
	 * here on.
	 */
	private Runnable onIntroEnd = new Runnable() {
		@Override
		public void run() {
			menu.startTimer();
			ready = true;
		}
	};

	private Runnable onExitDone = new Runnable() {
		@Override
		public void run() {
			scene.applyCameraZ();
		}
	};

	public JigsawScreen2(ImageEditorScreen context, long seed, int tiles,
	                     int world, int level, boolean restore) {
		super(context);
		// Writes this game's parameters into the shared saved-game record before the board is
		// built.
		GameState cfg = GameState2.getSavedGame();
		cfg.difficulty = GameState2.getLevelProgress();
		cfg.boardSize = tiles;
		cfg.level = level;
		cfg.world = world;
		cfg.seed = seed;
		cfg.mode = GameState2.getLimitType();
		// Save slot 7 is used only when restoring; onDestroy and loadState read and write the
		// same slot 7.
		cfg.setGame(restore ? 7 : -1);
		this.settings = LevelData.createCurrentBoard();
		this.clearPaint = new Paint();
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		this.random = new Random(seed);
		this.world = world;
		this.level = level;
		// Only these tile counts have a ring layout; any other count throws before any field that
		// onStart needs is allocated.
		switch (tiles) {
			case 8:
				this.ringCount = 2;
				break;
			case 12:
				this.ringCount = 2;
				break;
			case 24:
				this.ringCount = 3;
				break;
			case 40:
				this.ringCount = 4;
				break;
			case 60:
				this.ringCount = 5;
				break;
			default:
				throw new IllegalArgumentException(
						"Wrong number of tiles! " + tiles);
		}
		this.tileGrid = new RotatingTile[ringCount][];
		this.ringSizes = new int[ringCount];
		int remaining = tiles;
		// Ring r wants 4 + 4r tiles, and the last ring takes whatever remains. For 8 tiles the
		// sizes are 4 and 4; for 12 they are 4, 8; for 24 they are 4, 8, 12; for 40 they are 4, 8,
		// 12, 16; for 60 they are 4, 8, 12, 16, 20.
		for (int ring = 0; ring < ringCount; ring++) {
			int size = 4 + ring * 4;
			if (remaining < size) {
				size = remaining;
			}
			remaining -= size;
			ringSizes[ring] = size;
			tileGrid[ring] = new RotatingTile[size];
		}
		this.restore = restore;
	}

	/**
	 * Slides the top menu above the scene and both side panels below it over 400 ms with
	 * acceleration. It runs on both success and failure.
	 */
	private void startPanelAnimations() {
		Animation slideTop = animator.obtainTranslate(menuSprite,
				menuSprite.getX(), menuSprite.getY(),
				menuSprite.getX(), -menuSprite.getHeight() - 1, 400,
				Interpolators.getAccelerate());
		slideTop.setFillAfter(false);
		scene.addAnimation(slideTop);

		Animation slideLeft = animator.obtainTranslate(leftPanel,
				leftPanel.getX(), leftPanel.getY(),
				leftPanel.getX(), scene.getHeight() + 1, 400,
				Interpolators.getAccelerate());
		slideLeft.setFillAfter(false);
		scene.addAnimation(slideLeft);

		Animation slideRight = animator.obtainTranslate(rightPanel,
				rightPanel.getX(), rightPanel.getY(),
				rightPanel.getX(), scene.getHeight() + 1, 400,
				Interpolators.getAccelerate());
		slideRight.setFillAfter(false);
		scene.addAnimation(slideRight);

	}

	/**
	 * True when at least one tile's reversed flag differs from the first tile's; tiles must not be
	 * empty because of get(0).
	 */
	private boolean hasMixedOrientation() {
		boolean reversed = tiles.get(0).isReversed();
		for (RotatingTile tile : tiles) {
			if (tile.isReversed() != reversed) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The puzzle counts as solved when every tile reports it is at rest, which is RotatingTile's
	 * own judgement of its position.
	 */
	private boolean allTilesPlaced() {
		for (RotatingTile tile : tiles) {
			if (!tile.isAtRest()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Applies one silent move to a random tile. nextInt(6) gives 0 a Y flip, 1 an X flip, 2 a
	 * counter-clockwise ring step, and 3 to 5 a clockwise step, so clockwise turns get half of all
	 * moves. No animation, refresh or solve check happens here.
	 */
	private void randomStep() {
		int action = random.nextInt(6);
		selectTile(tiles.get(random.nextInt(tiles.size())));
		updateSelectedFlags();
		switch (action) {
			case 0:
				rotateTiles(false);
				break;
			case 1:
				flipRingTiles(false);
				break;
			case 2:
				rotateRing(-1, false);
				break;
			default:
				rotateRing(1, false);
				break;
		}
	}

	// Repeats random moves until the board is neither solved nor uniformly oriented.
	private void scramble() {
		// Each round runs 32768 random moves and then refreshes every tile once so their shown
		// state catches up with the silent permutations; the loop repeats while the result is
		// still solved or has every tile facing the same way.
		do {
			for (int i = 0; i < 32768; i++) {
				randomStep();
			}
			for (RotatingTile tile : tiles) {
				tile.refresh();
			}
		} while (allTilesPlaced() || !hasMixedOrientation());
	}

	/**
	 * Redraws every tile's frame, but only once a tile has been selected, so calls during setup
	 * before the first selectTile do nothing.
	 */
	private void resetTileStates() {
		if (selectedTile != null) {
			for (int ring = 0; ring < ringCount; ring++) {
				for (int i = 0; i < ringSizes[ring]; i++) {
					tileGrid[ring][i].redrawFrame();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Saves only a game in progress that has passed its intro. Each tile is written as: its
		// index in tiles, frame index, reversed flag and three angles, in ring and index order.
		// The selection follows, with -1 written for no tile. loadState must read exactly this
		// order.
		if (ready && !finished && !solved) {
			menu.saveState();
			SaveGameManager saver = new SaveGameManager(context);
			saver.startSave(7);
			for (int ring = 0; ring < ringCount; ring++) {
				for (int i = 0; i < ringSizes[ring]; i++) {
					RotatingTile tile = tileGrid[ring][i];
					saver.writeInt(tiles.indexOf(tile));
					saver.writeInt(tile.getFrameIndex());
					saver.writeFlag(tile.isReversed());
					saver.writeFloat(tile.getAngleX());
					saver.writeFloat(tile.getAngleY());
					saver.writeFloat(tile.getAngleZ());
				}
			}
			saver.writeInt(tiles.indexOf(selectedTile));
			saver.writeInt(selectedRing);
			saver.writeFlag(selectedInFirstHalf);
			saver.writeFlag(selectedFromEnd);
			saver.finishSave();
		}
	}

	/**
	 * Rebuilds tileGrid from slot 7 and returns false when the save fails to load against the
	 * current game's checksum, in which case onStart scrambles instead. Ring sizes are not stored,
	 * so the save is only read correctly with the same tile count that wrote it.
	 */
	public boolean loadState() {
		SaveGameManager loader = new SaveGameManager(context);
		if (!loader
				.loadSave(7, GameState2.getSavedGame().checksum)) {
			return false;
		}
		for (int ring = 0; ring < ringCount; ring++) {
			for (int i = 0; i < ringSizes[ring]; i++) {
				RotatingTile tile = tiles.get(loader.readInt());
				tile.setState(loader.readInt(), loader.readFlag(),
						loader.readFloat(), loader.readFloat(),
						loader.readFloat());
				tileGrid[ring][i] = tile;
			}
		}
		int selectIndex = loader.readInt();
		selectedTile = selectIndex < 0 ? null : tiles.get(selectIndex);
		selectedRing = loader.readInt();
		selectedInFirstHalf = loader.readFlag();
		selectedFromEnd = loader.readFlag();
		loader.clearLoaded();
		return true;
	}

	/**
	 * Finds the selected tile's current index in its ring and derives both half flags from it. For
	 * a ring of 12 (half 6, quarter 3), index 2 gives firstHalf true and fromEnd true, while index
	 * 7 gives firstHalf false and fromEnd false, since 7 is below 9. If the tile is not found, the
	 * flags keep their old values.
	 */
	public void updateSelectedFlags() {
		int index = -1;
		for (int i = 0; i < ringSizes[selectedRing]; i++) {
			if (tileGrid[selectedRing][i] == selectedTile) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			return;
		}
		selectedInFirstHalf = index < ringSizes[selectedRing] / 2;
		selectedFromEnd = index < ringSizes[selectedRing] / 4
				|| index >= ringSizes[selectedRing] / 4 * 3;
	}

	/**
	 * Reverses one half of every ring, not only the selected ring, so the grid matches the 180° Y
	 * spin of the same tiles in rotateTiles. With a ring of 8 and the first half chosen, it swaps
	 * 0↔3 and 1↔2. Silent mode only permutes; otherwise the moved tiles refresh, the solve check
	 * runs and input is unblocked.
	 */
	private void reverseRings(boolean silent) {
		if (selectedTile != null) {
			for (int ring = 0; ring < ringCount; ring++) {
				int half = ringSizes[ring] / 2;
				int quarter = ringSizes[ring] / 4;
				int base = selectedInFirstHalf ? 0 : half;
				for (int i = 0; i < quarter; i++) {
					int a = base + i;
					int b = base + half - 1 - i;
					RotatingTile mem = tileGrid[ring][a];
					tileGrid[ring][a] = tileGrid[ring][b];
					tileGrid[ring][b] = mem;
					if (!silent) {
						tileGrid[ring][a].refresh();
						tileGrid[ring][b].refresh();
					}
				}
			}
			if (!silent) {
				// The finished guard stops a move that ends after the timer has run out from
				// counting as a solve.
				if (allTilesPlaced() && !finished) {
					solved = true;
					board.setVisible(false);
					menu.stopTimer();
					menu.onMoveTaken();
					startPanelAnimations();
					menu.showSuccess();
				} else {
					menu.onMoveTaken();
				}
				stopBlocking();
			}
		}
	}

	/**
	 * Turns the selected ring by one segment. For a ring of 12 the angle is 90 / 3 = 30°, or -30°
	 * for direction -1. Animated, the shift of the grid waits for the set's end action; silent,
	 * the spin is applied and the grid shifted at once.
	 */
	private void rotateRing(int direction, boolean animate) {
		float segmentAngle = 90.0F / (ringSizes[selectedRing] / 4);
		if (direction == -1) {
			segmentAngle *= -1.0F;
		}
		if (animate) {
			AnimationSet set = animator.obtainSet();
			if (direction == 1) {
				set.setEndAction(onShiftRightEnd);
			} else {
				set.setEndAction(onShiftLeftEnd);
			}
			for (int i = 0; i < ringSizes[selectedRing]; i++) {
				RotatingTile tile = tileGrid[selectedRing][i];
				set.addAnimation(tile.spinZ(segmentAngle, direction, true));
			}
			// Input stays blocked until the end action's shiftRing calls stopBlocking.
			startBlocking();
			scene.addAnimation(set);
		} else {
			for (int i = 0; i < ringSizes[selectedRing]; i++) {
				RotatingTile tile = tileGrid[selectedRing][i];
				tile.spinZ(segmentAngle, direction, false);
			}
			if (direction == 1) {
				shiftRing(true, true);
			} else {
				shiftRing(false, true);
			}
		}
	}

	/**
	 * Spins half of every ring 180° about Y, the first or second half according to
	 * selectedInFirstHalf. The animated group also holds a 230 ms delay whose end redraws frames;
	 * the grid reversal happens only when the whole group ends.
	 */
	private void rotateTiles(boolean animate) {
		if (animate) {
			AnimationSet group = animator.obtainSet();
			Animation delay = new Animation(null, 230L,
					Interpolators.getAccelerateDecelerate());
			delay.setEndAction(onRotateEnd);
			group.addAnimation(delay);
			group.setEndAction(onReverseEnd);
			for (int ring = 0; ring < ringCount; ring++) {
				int half = ringSizes[ring] / 2;
				int start = selectedInFirstHalf ? 0 : half;
				for (int i = start; i < start + half; i++) {
					RotatingTile tile = tileGrid[ring][i];
					group.addAnimation(tile.spinY(180.0F, true));
				}
			}
			startBlocking();
			scene.addAnimation(group);
		} else {
			for (int ring = 0; ring < ringCount; ring++) {
				int half = ringSizes[ring] / 2;
				int start = selectedInFirstHalf ? 0 : half;
				for (int i = start; i < start + half; i++) {
					RotatingTile tile = tileGrid[ring][i];
					tile.spinY(180.0F, false);
				}
			}
			// Silent path used by scrambling: frames are redrawn and the grid reversed directly,
			// without a solve check or unblocking.
			resetTileStates();
			reverseRings(true);
		}
	}

	@Override
	public void onStart() {
		rootNode = new SceneNode(scene, context.getCropRect(18));
		rootNode.setVisible(false);
		int frameThickness;
		Bitmap source;
		// frameThickness is the root height rounded down to a multiple of 4.
		frameThickness = (int) (rootNode.getHeight() / 4.0F * 4.0F);
		// The preview size is the smaller of a quarter of the width left beside the frame (minus
		// the margin) and an eighth of the height. Buttons are 49% of it.
		previewSize = Math.min(
				((int) rootNode.getWidth() - frameThickness) / 4 - margin,
				(int) rootNode.getHeight() / 8);
		int buttonSize = (int) (previewSize * 0.49F);
		bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_BUTTON,
				R.drawable.button_push_preview, buttonSize, buttonSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_OFF_BUTTON,
				R.drawable.button_push_preview_off, buttonSize, buttonSize);
		bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GREEN,
				R.drawable.glass_preview_green, previewSize, previewSize);
		bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_OFF,
				R.drawable.glass_preview_white, previewSize, previewSize);
		bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GLOW,
				R.drawable.glass_preview_white_glow, previewSize, previewSize);
		bitmapStore.putNinePatch(R.id.SETUP_PLAY_HOLO,
				R.drawable.play_holo, buttonSize, buttonSize);
		bitmapStore.putNinePatch(R.id.MAIN_MENU_BACK_HOLO,
				R.drawable.back_holo, buttonSize, buttonSize);
		bitmapStore.putNinePatch(R.id.DISCS_ROTATE_CCW_HOLO,
				R.drawable.rotate_ccw_holo, previewSize, previewSize);
		bitmapStore.putNinePatch(R.id.DISCS_ROTATE_CW_HOLO,
				R.drawable.rotate_cw_holo, previewSize, previewSize);
		bitmapStore.putNinePatch(R.id.SEGTOR_ROTATE_HORIZONTALLY_HOLO,
				R.drawable.rotate_horizontally_holo, previewSize, previewSize);
		bitmapStore.putNinePatch(R.id.SEGTOR_ROTATE_VERTICALLY_HOLO,
				R.drawable.rotate_vertically_holo, previewSize, previewSize);
		// Board size is the root height rounded down to a multiple of 4; biteSize returned by the
		// frame helper is the side length the picture is loaded at.
		int boardSize = (int) rootNode.getHeight() / 4 * 4;
		int biteSize = PhotoFrames.applyDefaultFrame(bitmapStore,
				boardSize, 4);
		source = WorldManager.getWorldPreview(context,
				resourceInfo, world, level, biteSize);
		// At most one colour filter applies, with sepia winning over black-and-white. The
		// unfiltered bitmap is recycled once replaced.
		if (settings != null) {
			if (settings.flagBit0) {
				Bitmap flipped = BitmapUtil.toSepia(source);
				source.recycle();
				source = flipped;
			} else if (settings.flagBit1) {
				Bitmap filtered = BitmapUtil.toBlackAndWhite(source,
						biteSize, biteSize, true);
				source.recycle();
				source = filtered;
			}
			previewEnabled = !settings.flagBit2;
		}
		PhotoFrames.FrameSet frame = PhotoFrames
				.createFrame(bitmapStore, scene);
		frame.alignToRounded(0.5F, 0.5F, rootNode, 0.5F, 0.5F, true);
		rootNode.addChild(frame);
		menu = new ResultScreen(scene, context, this, previewSize,
				new Runnable() {

					@Override
					public void run() {
						if (!solved) {
							startPanelAnimations();
							menu.showFailure();
							finished = true;
						}
					}
				}, restore);
		menuSprite = menu.getRootGroup();
		menuSprite.setPositionRelative((frame.getX() - rootNode.getX()) / 2.0F
				+ rootNode.getX(), rootNode.getY() + margin, 0.5F, 0.0F);
		// Each side panel gets half of the width beside the frame, minus two margins, and is two
		// previews tall.
		int panelWidth = ((int) rootNode.getWidth() - frameThickness) / 2 - margin
				* 2;
		leftPanel = new SceneNode(scene, panelWidth, previewSize * 2);
		leftPanel.alignTo(0.0F, 1.0F, rootNode, 0.0F, 1.0F);
		leftPanel.move(margin, -margin);
		Bitmap previewBg = resourceInfo.decodeResource(R.drawable.glass_preview_white,
				previewSize * 2, previewSize * 2);
		rotateCwButton = new GlassPreview(scene, false, previewBg, previewBg,
				R.id.DISCS_ROTATE_CW_HOLO);
		rotateCwButton.alignTo(0.5F, 0.5F, leftPanel, 0.5F, 0.5F);
		rotateCwButton.snapToPixel();
		leftPanel.addChild(rotateCwButton);
		rotateHorizontalButton = new GlassPreview(scene, false, previewBg, previewBg,
				R.id.SEGTOR_ROTATE_HORIZONTALLY_HOLO);
		rotateHorizontalButton.alignTo(0.0F, 1.0F, rotateCwButton, 0.0F, 0.0F);
		rotateHorizontalButton.setRotation3D(-60.0F, 0.0F, 0.0F);
		rotateHorizontalButton.snapToPixel();
		SceneNode gridH = new BitmapView(scene,
				createGridBitmap((int) (previewSize * 1.35F), false));
		gridH.alignTo(0.5F, 0.5F, rotateHorizontalButton, 0.5F, 0.5F);
		rotateHorizontalButton.addChild(gridH);
		leftPanel.addChild(rotateHorizontalButton);
		rightPanel = new SceneNode(scene, panelWidth, previewSize * 2);
		rightPanel.alignTo(1.0F, 1.0F, rootNode, 1.0F, 1.0F);
		rightPanel.move(-margin, -margin);
		rotateCcwButton = new GlassPreview(scene, false, previewBg, previewBg,
				R.id.DISCS_ROTATE_CCW_HOLO);
		rotateCcwButton.alignTo(0.5F, 0.5F, rightPanel, 0.5F, 0.5F);
		rotateCcwButton.snapToPixel();
		rightPanel.addChild(rotateCcwButton);
		rotateVerticalButton = new GlassPreview(scene, false, previewBg, previewBg,
				R.id.SEGTOR_ROTATE_VERTICALLY_HOLO);
		rotateVerticalButton.alignTo(0.0F, 1.0F, rotateCcwButton, 0.0F, 0.0F);
		rotateVerticalButton.setRotation3D(0.0F, -60.0F, 0.0F);
		rotateVerticalButton.snapToPixel();
		leftPanel.addChild(rotateVerticalButton);
		SceneNode gridV = new BitmapView(scene,
				createGridBitmap((int) (previewSize * 1.35F), true));
		gridV.alignTo(0.5F, 0.5F, rotateVerticalButton, 0.5F, 0.5F);
		rotateVerticalButton.addChild(gridV);
		if (previewEnabled) {
			glassPreviewOff = new GlassPreview(scene, false,
					R.id.GLASS_PREVIEW_OFF, R.id.JIGSAW_PREVIEW_OFF_BUTTON);
			glassPreviewOff.alignTo(0.5F, 1.0F, rotateVerticalButton, 0.5F, 0.0F);
			glassPreviewOff.snapToPixel();
			rightPanel.addChild(glassPreviewOff);
		}
		rightPanel.fitToChildren();
		rootNode.addChild(leftPanel);
		rootNode.addChild(rightPanel);
		rootNode.addChild(menuSprite);
		background = new BitmapView(scene, source);
		background.alignToRounded(0.0F, 0.0F, frame.getTopEdge(), 0.0F, 1.0F,
				true);
		rootNode.addChild(background);
		// Ring width: 90% of the picture split over 2 × ringCount radii, rounded down to an even
		// number. With biteSize 400 and 3 rings, 400 × 0.9 / 3 / 2 = 60, so the board is 2 × 60 ×
		// 3 = 360 pixels across.
		tileSize = ((int) (biteSize * 0.9F / ringCount / 2.0F)) / 2 * 2;
		int discSize = tileSize * ringCount;
		board = new SceneNode(scene, discSize * 2, discSize * 2);
		board.alignToRounded(0.5F, 0.5F, background, 0.5F, 0.5F, true);
		// Touch selection measures distances from this centre, so it must match where the tiles
		// are aligned below.
		centerX = (int) board.getBounds().centerX();
		centerY = (int) board.getBounds().centerY();
		// Rings are built from the outermost inward. Each quadrant tile uses the same bitmaps
		// rotated by 0, 90, 180 or 270° and is aligned with one corner at the board centre;
		// buildFrames receives the tile's offset within the picture so it shows the matching part.
		for (int ring = ringCount - 1; ring >= 0; ring--) {
			// A 4-tile ring is one tile per quadrant: index 0 top-left, 1 top-right, 2
			// bottom-right, 3 bottom-left.
			if (ringSizes[ring] == 4) {
				Bitmap[] frames = createTileBitmaps(ring, tileSize);
				RotatingTile t1 = new RotatingTile(scene, resourceInfo
						.rotateAll(frames, 90), ring, 0.0F, 1.0F);
				t1.alignTo(0.0F, 1.0F, board, 0.5F, 0.5F);
				t1.buildFrames(source,
						(int) (t1.getX() - background.getX()),
						(int) (t1.getY() - background.getY()));
				board.addChild(t1);
				tileGrid[ring][1] = t1;
				RotatingTile t2 = new RotatingTile(scene, resourceInfo
						.rotateAll(frames, 180), ring, 0.0F, 0.0F);
				t2.alignTo(0.0F, 0.0F, board, 0.5F, 0.5F);
				t2.buildFrames(source,
						(int) (t2.getX() - background.getX()),
						(int) (t2.getY() - background.getY()));
				board.addChild(t2);
				tileGrid[ring][2] = t2;
				RotatingTile t3 = new RotatingTile(scene, resourceInfo
						.rotateAll(frames, 270), ring, 1.0F, 0.0F);
				t3.alignTo(1.0F, 0.0F, board, 0.5F, 0.5F);
				t3.buildFrames(source,
						(int) (t3.getX() - background.getX()),
						(int) (t3.getY() - background.getY()));
				board.addChild(t3);
				tileGrid[ring][3] = t3;
				RotatingTile t0 = new RotatingTile(scene, frames, ring, 1.0F,
						1.0F);
				t0.alignTo(1.0F, 1.0F, board, 0.5F, 0.5F);
				t0.buildFrames(source,
						(int) (t0.getX() - background.getX()),
						(int) (t0.getY() - background.getY()));
				board.addChild(t0);
				tileGrid[ring][0] = t0;
			} else {
				// Larger rings split each quadrant into quarter segments of 90 / quarter degrees.
				// Segment s of quadrant q is stored at q × quarter + s, so indices run through the
				// top-left, top-right, bottom-right and bottom-left quadrants in that order.
				int quarter = ringSizes[ring] / 4;
				float rotationStep = 90.0F / quarter;
				for (int segment = 0; segment < quarter; segment++) {
					float angle = segment * rotationStep;
					Bitmap[] frames = createRingBitmaps(ring, tileSize,
							rotationStep, angle, segment);
					RotatingTile t1 = new RotatingTile(scene, resourceInfo
							.rotateAll(frames, 90), ring, 0.0F, 1.0F);
					t1.alignTo(0.0F, 1.0F, board, 0.5F, 0.5F);
					t1.buildFrames(source,
							(int) (t1.getX() - background.getX()),
							(int) (t1.getY() - background.getY()));
					board.addChild(t1);
					tileGrid[ring][quarter + segment] = t1;
					RotatingTile t2 = new RotatingTile(scene, resourceInfo
							.rotateAll(frames, 180), ring, 0.0F, 0.0F);
					t2.alignTo(0.0F, 0.0F, board, 0.5F, 0.5F);
					t2.buildFrames(source,
							(int) (t2.getX() - background.getX()),
							(int) (t2.getY() - background.getY()));
					board.addChild(t2);
					tileGrid[ring][quarter * 2 + segment] = t2;
					RotatingTile t3 = new RotatingTile(scene, resourceInfo
							.rotateAll(frames, 270), ring, 1.0F, 0.0F);
					t3.alignTo(1.0F, 0.0F, board, 0.5F, 0.5F);
					t3.buildFrames(source,
							(int) (t3.getX() - background.getX()),
							(int) (t3.getY() - background.getY()));
					board.addChild(t3);
					tileGrid[ring][quarter * 3 + segment] = t3;
					RotatingTile t0 = new RotatingTile(scene, frames, ring,
							1.0F, 1.0F);
					t0.alignTo(1.0F, 1.0F, board, 0.5F, 0.5F);
					t0.buildFrames(source,
							(int) (t0.getX() - background.getX()),
							(int) (t0.getY() - background.getY()));
					board.addChild(t0);
					tileGrid[ring][segment] = t0;
				}
			}
		}
		// The tiles list is filled from the untouched grid, so its order is the solved order and
		// stays fixed for save indices.
		for (int ring = 0; ring < ringCount; ring++) {
			for (int i = 0; i < ringSizes[ring]; i++) {
				tiles.add(tileGrid[ring][i]);
			}
		}
		rootNode.addChild(board);
		// When restoring and a save loads, the saved layout is kept; otherwise the board is
		// scrambled and the first inner tile is selected.
		if (!restore || !loadState()) {
			scramble();
			selectTile(tileGrid[0][0]);
		}
	}

	/**
	 * Switches the previous tile back to its idle frame, then marks the new one and takes its ring
	 * as the selected ring. tile must not be null.
	 */
	private void selectTile(RotatingTile tile) {
		if (selectedTile != null) {
			selectedTile.applyIdleFrame();
		}
		selectedTile = tile;
		selectedRing = tile.getRing();
		selectedTile.applyFlipFrame();
	}

	/**
	 * Builds the bitmaps for one wedge of a ring, drawn in a square of side outerRadius with the
	 * disc centre at its bottom-right corner. The wedge is cut for segment 0 and then turned by
	 * offsetAngle around that corner. Index 5 is the wedge mask, 6 its shadow, 3 and 4 stripe
	 * layers, and 0 to 2 outlines in three colour schemes; createTileBitmaps uses a different
	 * order for 3 to 6.
	 */
	private Bitmap[] createRingBitmaps(int ring, int tileSize,
	                                   float rotationStep, float offsetAngle,
	                                   int index) {
		int baseRadius = tileSize * ring;
		int outerRadius = baseRadius + tileSize;
		Bitmap maskImg = Bitmap.createBitmap(outerRadius, outerRadius,
				Bitmap.Config.ARGB_8888);
		Bitmap shadowImg = Bitmap.createBitmap(outerRadius, outerRadius,
				Bitmap.Config.ARGB_8888);
		Bitmap strokeImg = Bitmap.createBitmap(outerRadius, outerRadius,
				Bitmap.Config.ARGB_8888);
		Bitmap highlightImg = Bitmap.createBitmap(outerRadius, outerRadius,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(maskImg);
		Paint fillPaint = new Paint();
		fillPaint.setColor(0xFF000000);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		// The triangle from the corner to the top edge at x = limit spans 90 − rotationStep
		// degrees from the vertical. Clipping it and the inner circle away leaves a slice of
		// rotationStep degrees between the two radii. For a step of 30°, tan 60° ≈ 1.73, so limit
		// is negative and the triangle reaches past the left edge.
		double tan = Math.tan(Math.toRadians(90.0F - rotationStep));
		double xAtFull = outerRadius * tan;
		Path triPath = new Path();
		triPath.moveTo(outerRadius, 0.0F);
		triPath.lineTo(outerRadius, outerRadius + 3);
		int limit = outerRadius - (int) xAtFull;
		triPath.lineTo(limit - 3, 0.0F);
		triPath.close();
		Path pieTri = new Path();
		pieTri.moveTo(outerRadius, 0.0F);
		pieTri.lineTo(outerRadius, outerRadius);
		pieTri.lineTo(limit, 0.0F);
		pieTri.close();
		Path geared = new Path();
		geared.addCircle(outerRadius, outerRadius, baseRadius - 2,
				Path.Direction.CW);
		canvas.setBitmap(maskImg);
		canvas.save();
		canvas.clipPath(geared, Region.Op.DIFFERENCE);
		canvas.clipPath(pieTri, Region.Op.DIFFERENCE);
		canvas.drawCircle(outerRadius, outerRadius, outerRadius, fillPaint);
		canvas.restore();
		Bitmap maskR = resourceInfo.rotateAround(maskImg, offsetAngle,
				outerRadius, outerRadius);
		// The shadow shape repeats the cut with a circle and triangle slightly enlarged by 2 and 3
		// pixels, is rotated like the mask, and is drawn offset by −3 pixels.
		geared.reset();
		geared.addCircle(outerRadius + 2, outerRadius + 2, baseRadius + 2,
				Path.Direction.CW);
		maskImg.eraseColor(0);
		canvas.setBitmap(maskImg);
		canvas.save();
		canvas.clipRect(0, 0, outerRadius, outerRadius - 2);
		canvas.clipPath(geared, Region.Op.DIFFERENCE);
		canvas.clipPath(triPath, Region.Op.DIFFERENCE);
		fillPaint.setColor(0xFF000000);
		canvas.drawCircle(outerRadius + 4, outerRadius + 4, outerRadius - 4,
				fillPaint);
		canvas.restore();
		canvas.setBitmap(shadowImg);
		canvas.save();
		Bitmap shadowTmp = resourceInfo.rotateAround(maskImg, offsetAngle,
				outerRadius, outerRadius);
		canvas.drawBitmap(shadowTmp, -3.0F, -3.0F, null);
		canvas.restore();
		maskImg.eraseColor(0xFF000000);
		canvas.setBitmap(maskImg);
		fillPaint.setColor(0xFFFFFFFF);
		// Stripe width is a seventh of the ring width. tileSize must be at least 7, or thick is 0
		// and the segment count below divides by zero.
		int thick = tileSize / 7;
		fillPaint.setStrokeWidth(thick);
		canvas.drawLine(-thick, outerRadius + thick, outerRadius + thick,
				-thick, fillPaint);
		// Diagonal lines are drawn every 3 × thick across the square, first in one direction and
		// then crossed, into two separate layers.
		int segments = outerRadius / thick / 2;
		for (int i = 0; i < segments; i++) {
			int pos = thick * (3 + 3 * i);
			int a = pos - thick;
			int b = pos + thick;
			canvas.drawLine(a, outerRadius + thick, outerRadius + b, -thick,
					fillPaint);
			canvas.drawLine(-thick, outerRadius - a, outerRadius + thick, -b,
					fillPaint);
		}
		canvas.setBitmap(highlightImg);
		canvas.drawBitmap(maskImg, 0.0F, 0.0F, null);
		maskImg.eraseColor(0xFF000000);
		canvas.setBitmap(maskImg);
		fillPaint.setColor(0xFFFFFFFF);
		fillPaint.setStrokeWidth(thick);
		canvas.drawLine(-thick, -thick, outerRadius + thick, outerRadius + thick,
				fillPaint);
		canvas.drawLine(-thick, outerRadius + thick, outerRadius + thick,
				-thick, fillPaint);
		for (int i = 0; i < segments; i++) {
			int pos = thick * (3 + 3 * i);
			int a = pos - thick;
			int b = pos + thick;
			canvas.drawLine(a, -thick, outerRadius + b, outerRadius + thick,
					fillPaint);
			canvas.drawLine(-thick, a, outerRadius + thick, outerRadius + b,
					fillPaint);
			canvas.drawLine(a, outerRadius + thick, outerRadius + b, -thick,
					fillPaint);
			canvas.drawLine(-thick, outerRadius - a, outerRadius + thick, -b,
					fillPaint);
		}
		canvas.setBitmap(strokeImg);
		canvas.drawBitmap(maskImg, 0.0F, 0.0F, null);
		Bitmap[] result = new Bitmap[7];
		Paint aa = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		// A segment's edge is trimmed by 2 pixels on a side that meets another segment of the same
		// quadrant: on the left for every segment after the first, and on the right unless the
		// slice reaches the quadrant edge. With a 30° step, segment 2 sums to 90°, which is not
		// below 88°, so it keeps its right edge.
		float extendedAngle = (index + 1) * rotationStep;
		result[0] = drawRingFrame(maskImg, canvas, fillPaint, aa, outerRadius,
				baseRadius, rotationStep, offsetAngle, 0xFFF0FFDD, 0xFFB6FF00,
				0xFF176500, index > 0, extendedAngle < 88.0F);
		result[1] = drawRingFrame(maskImg, canvas, fillPaint, aa, outerRadius,
				baseRadius, rotationStep, offsetAngle, 0xFFFF9999, 0xFFFF0000,
				0xFF590000, index > 0, extendedAngle < 88.0F);
		result[2] = drawRingFrame(maskImg, canvas, fillPaint, aa, outerRadius,
				baseRadius, rotationStep, offsetAngle, 0xFFFFFFFF, 0xFFDDDDDD,
				0xFF444444, index > 0, extendedAngle < 88.0F);
		result[3] = highlightImg;
		result[4] = strokeImg;
		result[5] = maskR;
		result[6] = shadowImg;
		return result;
	}

	@Override
	public void onExit(boolean animate) {
		scene.setCameraZ(-20.0F);
		scene.addElement(rootNode);
		fadeInThen(rootNode, clock.getTime(), onIntroEnd);
	}

	/**
	 * Mirrors the grid to match flipRingTiles in every ring. With fromEnd set, it swaps i with
	 * size−1−i across the half centred on index 0; otherwise it swaps within the middle half. For
	 * a ring of 8, that is 0↔7 and 1↔6, or else 2↔5 and 3↔4.
	 */
	private void reverseRingsMirror(boolean silent) {
		if (selectedTile != null) {
			for (int ring = 0; ring < ringCount; ring++) {
				int half = ringSizes[ring] / 2;
				int quarter = ringSizes[ring] / 4;
				int base = selectedFromEnd ? 0 : quarter;
				int end = selectedFromEnd ? ringSizes[ring] : base + half;
				for (int i = 0; i < quarter; i++) {
					int a = base + i;
					int b = end - 1 - i;
					RotatingTile mem = tileGrid[ring][a];
					tileGrid[ring][a] = tileGrid[ring][b];
					tileGrid[ring][b] = mem;
					if (!silent) {
						tileGrid[ring][a].refresh();
						tileGrid[ring][b].refresh();
					}
				}
			}
			if (!silent) {
				if (allTilesPlaced() && !finished) {
					solved = true;
					menu.onMoveTaken();
					board.setVisible(false);
					menu.stopTimer();
					startPanelAnimations();
					menu.showSuccess();
				} else {
					menu.onMoveTaken();
				}
				stopBlocking();
			}
		}
	}

	@Override
	public void onStop() {
		bitmapStore.evictUnused();
	}

	/**
	 * Draws the outline of one wedge. Three strokes (a 4-pixel shadow, then light and dark 1-pixel
	 * lines) trace the outer and inner rims and a horizontal radial edge. The mask is then turned
	 * by 90 − rotationStep, the vertical edge is drawn, and the result is turned by offsetAngle
	 * less that amount and copied into a new layer shifted by −2 pixels. mask and canvas are
	 * reused scratch objects, and mask is erased first.
	 */
	private Bitmap drawRingFrame(Bitmap mask, Canvas canvas, Paint fillPaint,
	                             Paint antiPaint, int size, int baseRadius,
	                             float rotationStep, float offsetAngle,
	                             int lightColor, int shadowColor,
	                             int darkColor, boolean obscureLeft,
	                             boolean obscureRight) {
		int out = size;
		int in = baseRadius;
		Bitmap layer = Bitmap.createBitmap(out, out, Bitmap.Config.ARGB_8888);
		float summed = 90.0F - rotationStep;
		mask.eraseColor(0);
		canvas.setBitmap(mask);
		fillPaint.setColor(shadowColor);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(4.0F);
		int outerR = out - 4 - 1;
		int innerR = in + 1 + 1;
		canvas.drawCircle(out, out, outerR - 1, fillPaint);
		canvas.drawCircle(out, out, innerR + 1, fillPaint);
		fillPaint.setColor(lightColor);
		fillPaint.setStrokeWidth(1.0F);
		canvas.drawCircle(out, out, outerR, fillPaint);
		canvas.drawCircle(out, out, innerR, fillPaint);
		fillPaint.setColor(darkColor);
		fillPaint.setStrokeWidth(1.0F);
		canvas.drawCircle(out, out, outerR - 2, fillPaint);
		canvas.drawCircle(out, out, innerR + 2, fillPaint);
		// Where an edge meets a neighbour in the same quadrant, a 2-pixel strip is cleared and the
		// edge lines move inward by the same amount.
		int cutRight = obscureLeft ? 2 : 0;
		if (cutRight > 0) {
			canvas.drawRect(0.0F, out - cutRight, out, out, clearPaint);
		}
		fillPaint.setColor(shadowColor);
		fillPaint.setStrokeWidth(4.0F);
		canvas.drawLine(5.0F, out - 1 - 1 - cutRight, out - in - 1,
				out - 1 - 1 - cutRight, fillPaint);
		fillPaint.setColor(lightColor);
		fillPaint.setStrokeWidth(1.0F);
		canvas.drawLine(5.0F, out - 1 - cutRight, out - in - 1, out - 1
				- cutRight, fillPaint);
		fillPaint.setColor(darkColor);
		fillPaint.setStrokeWidth(1.0F);
		canvas.drawLine(7.0F, out - 1 - 2 - cutRight, out - in - 1 - 2, out - 1 - 2
				- cutRight, fillPaint);
		Bitmap rotated = resourceInfo.rotateAround(mask, summed, out, out);
		canvas.setBitmap(rotated);
		cutRight = obscureRight ? 2 : 0;
		if (cutRight > 0) {
			canvas.drawRect(out - cutRight, 0.0F, out, out, clearPaint);
		}
		fillPaint.setColor(shadowColor);
		fillPaint.setStrokeWidth(4.0F);
		canvas.drawLine(out - 1 - 1 - cutRight, 5.0F, out - 1 - 1 - cutRight,
				out - in - 1, fillPaint);
		fillPaint.setColor(lightColor);
		fillPaint.setStrokeWidth(1.0F);
		canvas.drawLine(out - 1 - cutRight, 5.0F, out - 1 - cutRight,
				out - in - 1, fillPaint);
		fillPaint.setColor(darkColor);
		fillPaint.setStrokeWidth(1.0F);
		canvas.drawLine(out - 1 - 2 - cutRight, 7.0F, out - 1 - 2 - cutRight,
				out - in - 1 - 2, fillPaint);
		canvas.setBitmap(layer);
		Bitmap rotLayer = resourceInfo.rotateAround(rotated, -summed + offsetAngle,
				out, out);
		canvas.drawBitmap(rotLayer, -2.0F, -2.0F, null);
		return layer;
	}

	/**
	 * Builds the bitmaps for a whole-quadrant tile of a 4-tile ring. There is no wedge cut, so
	 * only the inner circle is removed. Result indices 0 to 2 are outlines in the same three
	 * colour schemes; 3 to 6 are stripes, crossed stripes, shadow and offset highlight.
	 */
	private Bitmap[] createTileBitmaps(int ring, int tileSize) {
		int baseRadius = tileSize * ring;
		int outerRadius = baseRadius + tileSize;
		Bitmap maskImg = Bitmap.createBitmap(outerRadius, outerRadius,
				Bitmap.Config.ARGB_8888);
		Bitmap shadowImg = Bitmap.createBitmap(outerRadius, outerRadius,
				Bitmap.Config.ARGB_8888);
		Bitmap shineImg = Bitmap.createBitmap(outerRadius, outerRadius,
				Bitmap.Config.ARGB_8888);
		Bitmap strokeImg = Bitmap.createBitmap(outerRadius, outerRadius,
				Bitmap.Config.ARGB_8888);
		Bitmap highlightImg = Bitmap.createBitmap(outerRadius, outerRadius,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(maskImg);
		Paint fillPaint = new Paint();
		fillPaint.setColor(0xFF000000);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		Path geared = new Path();
		geared.addCircle(outerRadius, outerRadius, baseRadius - 2,
				Path.Direction.CW);
		canvas.setBitmap(maskImg);
		canvas.save();
		canvas.clipPath(geared, Region.Op.DIFFERENCE);
		canvas.drawCircle(outerRadius, outerRadius, outerRadius, fillPaint);
		canvas.restore();
		canvas.setBitmap(shadowImg);
		canvas.drawBitmap(maskImg, 0.0F, 0.0F, null);
		geared.reset();
		geared.addCircle(outerRadius + 2, outerRadius + 2, baseRadius + 2,
				Path.Direction.CW);
		maskImg.eraseColor(0);
		canvas.setBitmap(maskImg);
		canvas.save();
		canvas.clipPath(geared, Region.Op.DIFFERENCE);
		fillPaint.setColor(0xFF000000);
		canvas.drawCircle(outerRadius + 4, outerRadius + 4, outerRadius - 4,
				fillPaint);
		canvas.restore();
		canvas.setBitmap(highlightImg);
		canvas.drawBitmap(maskImg, -3.0F, -3.0F, null);
		maskImg.eraseColor(0xFF000000);
		canvas.setBitmap(maskImg);
		fillPaint.setColor(0xFFFFFFFF);
		int thick = tileSize / 7;
		fillPaint.setStrokeWidth(thick);
		canvas.drawLine(-thick, outerRadius + thick, outerRadius + thick,
				-thick, fillPaint);
		int segments = outerRadius / thick / 2;
		for (int i = 0; i < segments; i++) {
			int pos = thick * (3 + 3 * i);
			int a = pos - thick;
			int b = pos + thick;
			canvas.drawLine(a, outerRadius + thick, outerRadius + b, -thick,
					fillPaint);
			canvas.drawLine(-thick, outerRadius - a, outerRadius + thick, -b,
					fillPaint);
		}
		canvas.setBitmap(strokeImg);
		canvas.drawBitmap(maskImg, 0.0F, 0.0F, null);
		maskImg.eraseColor(0xFF000000);
		canvas.setBitmap(maskImg);
		fillPaint.setColor(0xFFFFFFFF);
		fillPaint.setStrokeWidth(thick);
		canvas.drawLine(-thick, -thick, outerRadius + thick, outerRadius + thick,
				fillPaint);
		canvas.drawLine(-thick, outerRadius + thick, outerRadius + thick,
				-thick, fillPaint);
		for (int i = 0; i < segments; i++) {
			int pos = thick * (3 + 3 * i);
			int a = pos - thick;
			int b = pos + thick;
			canvas.drawLine(a, -thick, outerRadius + b, outerRadius + thick,
					fillPaint);
			canvas.drawLine(-thick, a, outerRadius + thick, outerRadius + b,
					fillPaint);
			canvas.drawLine(a, outerRadius + thick, outerRadius + b, -thick,
					fillPaint);
			canvas.drawLine(-thick, outerRadius - a, outerRadius + thick, -b,
					fillPaint);
		}
		canvas.setBitmap(shineImg);
		canvas.drawBitmap(maskImg, 0.0F, 0.0F, null);
		Bitmap[] result = new Bitmap[7];
		result[0] = drawPlainRingFrame(maskImg, canvas, fillPaint, outerRadius,
				baseRadius, 0xFFF0FFDD, 0xFFB6FF00, 0xFF176500);
		result[1] = drawPlainRingFrame(maskImg, canvas, fillPaint, outerRadius,
				baseRadius, 0xFFFF9999, 0xFFFF0000, 0xFF590000);
		result[2] = drawPlainRingFrame(maskImg, canvas, fillPaint, outerRadius,
				baseRadius, 0xFFFFFFFF, 0xFFDDDDDD, 0xFF444444);
		result[3] = strokeImg;
		result[4] = shineImg;
		result[5] = shadowImg;
		result[6] = highlightImg;
		return result;
	}

	/**
	 * Spins half of every ring 180° about X. The test selects indices below a quarter or from
	 * three quarters up when selectedFromEnd is set, and the middle half otherwise. The grid is
	 * mirrored only when the animated group ends, or at once on the silent path.
	 */
	private void flipRingTiles(boolean animate) {
		if (animate) {
			AnimationSet group = animator.obtainSet();
			Animation delay = new Animation(null, 230L,
					Interpolators.getAccelerateDecelerate());
			delay.setEndAction(onRotateEnd);
			group.addAnimation(delay);
			group.setEndAction(onFlipEnd);
			for (int ring = 0; ring < ringCount; ring++) {
				int quarter = ringSizes[ring] / 4;
				for (int i = 0; i < ringSizes[ring]; i++) {
					if ((!selectedFromEnd || i < quarter || i >= quarter * 3)
							&& (selectedFromEnd || i >= quarter
							&& i < quarter * 3)) {
						RotatingTile tile = tileGrid[ring][i];
						group.addAnimation(tile.spinX(180.0F, true));
					}
				}
			}
			startBlocking();
			scene.addAnimation(group);
		} else {
			for (int ring = 0; ring < ringCount; ring++) {
				int quarter = ringSizes[ring] / 4;
				for (int i = 0; i < ringSizes[ring]; i++) {
					if ((!selectedFromEnd || i < quarter || i >= quarter * 3)
							&& (selectedFromEnd || i >= quarter
							&& i < quarter * 3)) {
						RotatingTile tile = tileGrid[ring][i];
						tile.spinX(180.0F, false);
					}
				}
			}
			resetTileStates();
			reverseRingsMirror(true);
		}
	}

	/**
	 * Draws a dashed line through the middle of a square for a flip button. The square is split
	 * into 9 slots of 2 × cell, and dashes of length cell are drawn only in slots 0, 1, 4, 7 and
	 * 8. For size 135: cell = 7, offset = (135 − 112 − 7) / 2 = 8, and the stroke width is max(3,
	 * 1) = 3.
	 */
	private Bitmap createGridBitmap(int size, boolean horizontal) {
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint p = new Paint();
		p.setColor(0xFF000000);
		p.setStyle(Paint.Style.STROKE);
		p.setAntiAlias(true);
		int cell = size / 9 / 2;
		int mid = size / 2;
		int offset = (size - cell * 8 * 2 - cell) / 2;
		p.setStrokeWidth(Math.max(3, cell / 5));
		for (int i = 0; i < 9; i++) {
			if (i < 2 || i == 4 || i > 6) {
				if (horizontal) {
					int pos = cell * i * 2 + offset;
					canvas.drawLine(pos, mid, pos + cell, mid, p);
				} else {
					int pos = cell * i * 2 + offset;
					canvas.drawLine(mid, pos, mid, pos + cell, p);
				}
			}
		}
		return bmp;
	}

	/**
	 * Outline for a whole-quadrant tile: rims and both straight edges (bottom and right) are drawn
	 * around a centre 2 pixels past the corner. The final copy at −2 pixels brings it back to the
	 * corner, so no rotation is needed.
	 */
	private Bitmap drawPlainRingFrame(Bitmap mask, Canvas canvas,
	                                  Paint fillPaint, int size, int baseRadius,
	                                  int lightColor, int shadowColor,
	                                  int darkColor) {
		int out = size;
		int in = baseRadius;
		Bitmap layer = Bitmap.createBitmap(out, out, Bitmap.Config.ARGB_8888);
		mask.eraseColor(0);
		canvas.setBitmap(mask);
		fillPaint.setColor(shadowColor);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(4.0F);
		int outerR = out - 2 - 1;
		int innerR = in + 2 + 1;
		canvas.drawCircle(out + 2, out + 2, outerR - 1, fillPaint);
		canvas.drawCircle(out + 2, out + 2, innerR + 1, fillPaint);
		fillPaint.setColor(lightColor);
		fillPaint.setStrokeWidth(1.0F);
		canvas.drawCircle(out + 2, out + 2, outerR, fillPaint);
		canvas.drawCircle(out + 2, out + 2, innerR + 2, fillPaint);
		fillPaint.setColor(darkColor);
		fillPaint.setStrokeWidth(1.0F);
		canvas.drawCircle(out + 2, out + 2, outerR - 2, fillPaint);
		canvas.drawCircle(out + 2, out + 2, innerR, fillPaint);
		fillPaint.setColor(shadowColor);
		fillPaint.setStrokeWidth(4.0F);
		canvas.drawLine(5.0F, out - 1 - 1, out - in - 1, out - 1 - 1, fillPaint);
		canvas.drawLine(out - 1 - 1, 5.0F, out - 1 - 1, out - in - 1, fillPaint);
		fillPaint.setColor(lightColor);
		fillPaint.setStrokeWidth(1.0F);
		canvas.drawLine(5.0F, out - 1, out - in - 1, out - 1, fillPaint);
		canvas.drawLine(out - 1, 5.0F, out - 1, out - in - 1, fillPaint);
		fillPaint.setColor(darkColor);
		fillPaint.setStrokeWidth(1.0F);
		canvas.drawLine(7.0F, out - 1 - 2, out - in - 1 - 2, out - 1 - 2, fillPaint);
		canvas.drawLine(out - 1 - 2, 7.0F, out - 1 - 2, out - in - 1 - 2, fillPaint);
		canvas.setBitmap(layer);
		canvas.drawBitmap(mask, -2.0F, -2.0F, null);
		return layer;
	}

	/**
	 * Rotates the selected ring's slots by one. Left moves every tile down an index and wraps
	 * index 0 to the end; right does the reverse. For a ring of 4 [A,B,C,D], right gives
	 * [D,A,B,C]. The non-silent path then refreshes the moved tiles, runs the solve check and
	 * unblocks input.
	 */
	private void shiftRing(boolean right, boolean silent) {
		if (selectedTile != null) {
			if (!right) {
				RotatingTile mem = tileGrid[selectedRing][0];
				for (int i = 0; i < ringSizes[selectedRing] - 1; i++) {
					tileGrid[selectedRing][i] = tileGrid[selectedRing][i + 1];
					if (!silent) {
						tileGrid[selectedRing][i].refresh();
					}
				}
				tileGrid[selectedRing][ringSizes[selectedRing] - 1] = mem;
				if (!silent) {
					tileGrid[selectedRing][ringSizes[selectedRing] - 1]
							.refresh();
				}
			} else {
				RotatingTile mem = tileGrid[selectedRing][ringSizes[selectedRing] - 1];
				for (int i = ringSizes[selectedRing] - 1; i > 0; i--) {
					tileGrid[selectedRing][i] = tileGrid[selectedRing][i - 1];
					if (!silent) {
						tileGrid[selectedRing][i].refresh();
					}
				}
				tileGrid[selectedRing][0] = mem;
				if (!silent) {
					tileGrid[selectedRing][0].refresh();
				}
			}
			if (!silent) {
				if (allTilesPlaced() && !finished) {
					solved = true;
					menu.onMoveTaken();
					board.setVisible(false);
					menu.stopTimer();
					startPanelAnimations();
					menu.showSuccess();
				} else {
					menu.onMoveTaken();
				}
				stopBlocking();
			}
		}
	}

	@Override
	public void onEnter(boolean animate) {
		ready = false;
		fadeOutThen(rootNode, true, clock.getTime(), onExitDone);
	}

	@Override
	public boolean onTouch(MotionEvent event) {
		// Touches are ignored until the intro ends and while a move animation holds the block. The
		// method returns true whether or not it acts on the event.
		if (ready && !isBlocked()) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN: {
					// After time runs out, only the play button responds. After a solve, the first
					// tap reopens a hidden message panel, and the play and jigsaw buttons either
					// advance or hide it.
					if (finished) {
						if (menu.getPlayButton().containsPoint(x, y)) {
							context.advance();
						}
					} else if (solved) {
						if (!menu.getMessagePanel().isVisible()) {
							menu.getMessagePanel().setVisible(true);
						} else if (menu.getPlayButton().containsPoint(x, y)) {
							context.advance();
						} else if (menu.getJigsawButton().containsPoint(x, y)) {
							menu.getMessagePanel().setVisible(false);
						}
					} else {
						if (menu.getActiveGroup().containsPoint(x, y)) {
							context.goBack();
						} else if (previewEnabled
								&& glassPreviewOff.containsPoint(x, y)) {
							// The preview toggle is only remembered here; the board's visibility
							// flips on release.
							if (glassPreviewOff.playEntrance()) {
								pressedButton = glassPreviewOff;
							}
						} else if (rotateCwButton.containsPoint(x, y)) {
							// Each move button first makes the board visible again if the preview
							// had hidden it, and refreshes the half flags from the selected tile's
							// current index, because earlier moves may have shifted it.
							if (selectedTile != null) {
								if (!board.isVisible()) {
									board.setVisible(true);
									glassPreviewOff
											.swapBitmap(bitmapStore.get(
													R.id.JIGSAW_PREVIEW_OFF_BUTTON));
								}
								updateSelectedFlags();
								rotateCwButton.pulseBy(1);
								rotateRing(1, true);
							}
						} else if (rotateCcwButton.containsPoint(x, y)) {
							if (selectedTile != null) {
								if (!board.isVisible()) {
									board.setVisible(true);
									glassPreviewOff
											.swapBitmap(bitmapStore.get(
													R.id.JIGSAW_PREVIEW_OFF_BUTTON));
								}
								updateSelectedFlags();
								rotateCcwButton.pulseBy(-1);
								rotateRing(-1, true);
							}
						} else if (rotateHorizontalButton.containsPoint(x, y)) {
							if (selectedTile != null) {
								if (!board.isVisible()) {
									board.setVisible(true);
									glassPreviewOff
											.swapBitmap(bitmapStore.get(
													R.id.JIGSAW_PREVIEW_OFF_BUTTON));
								}
								updateSelectedFlags();
								rotateHorizontalButton.pulseBy(-1);
								rotateTiles(true);
							}
						} else if (rotateVerticalButton.containsPoint(x, y)) {
							if (selectedTile != null) {
								if (!board.isVisible()) {
									board.setVisible(true);
									glassPreviewOff
											.swapBitmap(bitmapStore.get(
													R.id.JIGSAW_PREVIEW_OFF_BUTTON));
								}
								updateSelectedFlags();
								rotateVerticalButton.pulseBy(1);
								flipRingTiles(true);
							}
						}
						// Select the tile under the touch: distance from the centre gives the ring, angle the segment.
						float dx = Math.abs(centerX - x);
						float dy = Math.abs(centerY - y);
						int ring = dx == 0.0F ? (int) dy
								: dy == 0.0F ? (int) dx
								: (int) Math.hypot(dx, dy);
						ring /= tileSize;
						if (ring < ringCount) {
							double angle = Math.atan2(centerY - y, centerX - x)
									* 57.29577951308232D;
							if (angle < 0.0D) {
								angle += 360.0D;
							}
							int segment = Math.min(
									(int) (angle / (360.0D / ringSizes[ring])),
									ringSizes[ring] - 1);
							selectTile(tileGrid[ring][segment]);
						}
					}
				}
				// ACTION_DOWN falls through to here and stops at this break.
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					// On release, a press that began on the preview toggle flips the board's
					// visibility and swaps the button image to match; any release clears the
					// pressed button.
					if (previewEnabled && pressedButton == glassPreviewOff) {
						if (!board.isVisible()) {
							board.setVisible(true);
							pressedButton
									.swapBitmap(
											bitmapStore.get(
													R.id.JIGSAW_PREVIEW_OFF_BUTTON));
						} else {
							board.setVisible(false);
							pressedButton
									.swapBitmap(bitmapStore
											.get(R.id.JIGSAW_PREVIEW_BUTTON));
						}
					}
					pressedButton = null;
					break;
			}
		}
		return true;
	}
}
