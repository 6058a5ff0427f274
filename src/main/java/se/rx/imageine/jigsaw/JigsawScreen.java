/*
 * Runs a rotating-ring picture puzzle. onStart lays out the side panels and a framed picture,
 * grows a connected shape of targetCount rings on a 3x3 grid, cuts the lens-shaped overlaps
 * between rings out of the picture as edge pieces, and then scrambles them or restores them from a
 * save. Each ring (RotatingBoard) has four edge slots, and touching rings hold the same
 * RotatingPiece in facing slots, so after any turn updateNeighborEdges copies the moved edges into
 * the neighbours. onTouch turns the selected ring, and onPieceSettled then tests for a solved
 * board. onDestroy writes edge indices and angles that restoreState reads back in the same order.
 */
package se.rx.imageine.jigsaw;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Random;

import se.rx.render.Interpolators;
import se.rx.gl.animation.Animation;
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
import se.rx.imageine.jigsaw2.RotatingBoard;
import se.rx.imageine.jigsaw2.RotatingPiece;
import se.rx.imageine.premium.R;

public class JigsawScreen extends GameScreen {
	/**
	 * Set only when the intro fade finishes; until then touches are ignored and onDestroy writes
	 * no save.
	 */
	private boolean ready;
	/**
	 * Set by the controller's failure callback; afterwards only the play button responds and no
	 * save is written.
	 */
	private boolean panelOpen;
	private boolean puzzleComplete;

	private BitmapView miniPreviewSprite;
	private BitmapView boardImage;

	/**
	 * The ring the rotate buttons act on; it carries highlightBitmap and is kept last among
	 * board's children.
	 */
	private RotatingBoard selectedPiece = null;
	/**
	 * Filled in grid scan order in onStart; its indices are what the save file refers to, as are
	 * those of edgeList.
	 */
	private ArrayList<RotatingBoard> pieceList = new ArrayList<RotatingBoard>();
	private ArrayList<RotatingPiece> edgeList = new ArrayList<RotatingPiece>();
	private GlassPreview rotateCwButton;
	private GlassPreview rotateCcwButton;
	private GlassPreview offButton;

	/**
	 * columns and rows are the span of the occupied 3x3 cells, not the full grid.
	 */
	private int columns = 0, rows = 0, cellSize;
	private SceneNode board, leftPreviewSprite, previewRightSprite;
	private SceneNode controlsSprite;

	private ResultScreen controller;
	private GlassPreview pressedButton;

	private Random random;
	/**
	 * Passed to every RotatingBoard and run after an animated turn. It pushes the turned ring's
	 * edges to its neighbours before testing for completion, and it releases the input block taken
	 * when the turn started.
	 */
	private Runnable onPieceSettled = new Runnable() {
		public void run() {
			if (selectedPiece != null) {
				updateNeighborEdges(selectedPiece);
				if (allPiecesPlaced() && !panelOpen) {
					puzzleComplete = true;
					board.setVisible(false);
					if (showExtraButtons)
						miniPreviewSprite.setVisible(false);
					controller.onMoveTaken();
					controller.stopTimer();
					// Hiding the board and mini preview leaves the whole picture visible as the
					// panels slide off.
					slidePanelsAway();
					controller.showSuccess();
				} else controller.onMoveTaken();
				stopBlocking();
			}
		}
	};

	private final int world;
	private final int level;
	private int targetCount;
	private boolean restoreSave;
	private FrameSpec settings;
	private final boolean showExtraButtons;

	private Runnable onIntroDone = new Runnable() {
		public void run() {
			controller.startTimer();
			ready = true;
		}
	};


	/**
	 * Fills the shared saved-game record before the screen starts; slot 6 is marked only when
	 * restoring, matching the slot used by loadSave and startSave. The seeded Random drives both
	 * the shape and the scramble, so the same seed rebuilds the same layout and pieceList order
	 * that a save depends on.
	 */
	public JigsawScreen(ImageEditorScreen context, long seed, int pieces, int world, int level, boolean restoreSave) {
		super(context);
		GameState s = GameState2.getSavedGame();
		s.difficulty = GameState2.getLevelProgress();
		s.boardSize = pieces;
		s.level = level;
		s.world = world;
		s.seed = seed;
		s.mode = GameState2.getLimitType();
		s.setGame(restoreSave ? 6 : -1);
		random = new Random(seed);
		this.world = world;
		this.level = level;
		targetCount = pieces;
		this.restoreSave = restoreSave;
		settings = LevelData.createCurrentBoard();
		// The preview toggle button and mini preview exist only when there are no settings or
		// flagBit2 is clear; every later use checks this flag first.
		showExtraButtons = settings == null || !settings.flagBit2;
	}

	private void slidePanelsAway() {
		// Moves the controller group up past the top edge and both side panels down past the
		// bottom, each over 400 ms.
		Animation a = animator.obtainTranslate(controlsSprite, controlsSprite.getX(), controlsSprite.getY(), controlsSprite.getX(), -controlsSprite.getHeight() - 1, 400L, Interpolators.getAccelerate());
		a.setFillAfter(false);
		scene.addAnimation(a);

		a = animator.obtainTranslate(leftPreviewSprite, leftPreviewSprite.getX(), leftPreviewSprite.getY(), leftPreviewSprite.getX(), scene.getHeight() + 1, 400L, Interpolators.getAccelerate());
		a.setFillAfter(false);
		scene.addAnimation(a);

		a = animator.obtainTranslate(previewRightSprite, previewRightSprite.getX(), previewRightSprite.getY(), previewRightSprite.getX(), scene.getHeight() + 1, 400L, Interpolators.getAccelerate());
		a.setFillAfter(false);
		scene.addAnimation(a);
	}

	private boolean allPiecesPlaced() {
		for (RotatingBoard p: pieceList) {
			if (!p.isSolved()) return false;
		}
		return true;
	}

	// Shuffles until at least one piece is out of place.
	private void scramblePieces() {
		// Each pass turns every ring 128 times at random, then makes 32768 turns on randomly
		// picked rings. Every turn also rewrites the neighbour slots, so shared edges stay
		// consistent. snapParity and updateSolvedState then refresh each ring before the solved
		// test.
		do {
			for (int i = 0; i < 128; i++) {
				for (RotatingBoard p: pieceList) {
					if (random.nextBoolean()) rotateCw(p);
					else rotateCcw(p);
				}
			}

			int p = pieceList.size();
			for (int i = 0; i < 32768; i++) {
				if (random.nextBoolean()) rotateCw(pieceList.get(random.nextInt(p))); 
				else rotateCcw(pieceList.get(random.nextInt(p)));
			}

			for (RotatingBoard k: pieceList) {
				k.snapParity();
				k.updateSolvedState();
			}
		}  while (allPiecesPlaced());
	}

	/**
	 * Reads four (edge index, angle) pairs per ring in pieceList order, exactly as onDestroy
	 * writes them. Because neighbours saved the same edge index in their facing slots, the sharing
	 * comes back by itself. Returns false when slot 6 does not load with the current checksum, and
	 * onStart then scrambles instead.
	 */
	public boolean restoreState() {
		SaveGameManager s = new SaveGameManager(context);
		if (s.loadSave(6, GameState2.getSavedGame().checksum)) {
			for (RotatingBoard b: pieceList) {
				for (int i = 0; i < 4; i++) {
					RotatingPiece e = edgeList.get(s.readInt());
					e.setAngle(s.readInt());
					b.setPiece(i, e);
				}
				b.snapParity();
				b.updateSolvedState();
			}

			int p = s.readInt();
			// A saved selection of -1, written when indexOf found no selected ring, falls back to
			// ring 0.
			selectPiece(pieceList.get(p < 0? 0: p));
			s.clearLoaded();
			return true;
		} else return false;
	}

	@Override
	public void onStart() {
		rootNode = new SceneNode(scene, context.getCropRect(16));
		rootNode.setVisible(false);
		// The board square is the height rounded down to a multiple of 4. Each side border gets
		// half the leftover width, and cellSize is the smaller of a quarter of that leftover minus
		// margin and an eighth of the height. Example: 1280x720 with margin 10 gives size 720,
		// borderWidth 280, cellSize min(130, 90) = 90 and buttonSize 44.
		int size = (int) rootNode.getHeight() / 4 * 4;
		int borderWidth = ((int) rootNode.getWidth() - size) / 2;
		cellSize = Math.min((((int) rootNode.getWidth() - size) / 4) - margin, (int) rootNode.getHeight() / 8);
		int buttonSize = (int) (cellSize * 0.49f);
		bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_BUTTON, R.drawable.button_push_preview, buttonSize, buttonSize);
		if (showExtraButtons) {
			bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_SMALL_BUTTON, R.drawable.button_push_preview_small, buttonSize, buttonSize);
			bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_OFF_BUTTON, R.drawable.button_push_preview_off, buttonSize, buttonSize);
		}
		bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GREEN, R.drawable.glass_preview_green, cellSize, cellSize);
		bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, cellSize, cellSize);
		bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GLOW, R.drawable.glass_preview_white_glow, cellSize, cellSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_MINI_PREVIEW, R.drawable.frame, borderWidth, borderWidth);
		bitmapStore.putNinePatch(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, buttonSize, buttonSize);
		bitmapStore.putNinePatch(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, buttonSize, buttonSize);
		bitmapStore.putNinePatch(R.id.DISCS_ROTATE_CCW_HOLO, R.drawable.rotate_ccw_holo, cellSize, cellSize);
		bitmapStore.putNinePatch(R.id.DISCS_ROTATE_CW_HOLO, R.drawable.rotate_cw_holo, cellSize, cellSize);

		int frameSize = PhotoFrames.applyDefaultFrame(bitmapStore, (int) rootNode.getHeight() / 4 * 4, 4);
		PhotoFrames.FrameSet frame = PhotoFrames.createFrame(bitmapStore, scene);
		frame.alignToRounded(0.5f, 0.5f, rootNode, 0.5f, 0.5f, true);
		rootNode.addChild(frame);

		// The failure callback acts only while the puzzle is unsolved, so a timeout arriving after
		// success is ignored.
		controller = new ResultScreen(scene, context, this, cellSize, new Runnable() {
			public void run() {
				if (!puzzleComplete) {
					slidePanelsAway();
					controller.showFailure();
					panelOpen = true;
				}
			}
		}, restoreSave);
		controlsSprite = controller.getRootGroup();
		// Centres the controller group horizontally in the left border, a margin below the top.
		controlsSprite.setPositionRelative((frame.getX() - rootNode.getX()) / 2 + rootNode.getX(), rootNode.getY() + margin, 0.5f, 0.0f);

		int panelWidth = (((int) rootNode.getWidth() - size) / 2) - margin * 2;
		leftPreviewSprite = new SceneNode(scene, panelWidth, cellSize * 2);
		leftPreviewSprite.alignTo(0.0f, 1.0f, rootNode, 0.0f, 1.0f);
		leftPreviewSprite.move(margin, -margin);
		// Both rotate buttons share one decoded background of twice cellSize.
		Bitmap buttonBmp = resourceInfo.decodeResource(R.drawable.glass_preview_white, cellSize * 2, cellSize * 2);
		rotateCwButton = new GlassPreview(scene, false, buttonBmp, buttonBmp, R.id.DISCS_ROTATE_CW_HOLO);
		rotateCwButton.alignTo(0.5f, 0.5f, leftPreviewSprite, 0.5f, 0.5f);
		rotateCwButton.snapToPixel();
		leftPreviewSprite.addChild(rotateCwButton);

		previewRightSprite = new SceneNode(scene, panelWidth, cellSize * 2);
		previewRightSprite.alignTo(1.0f, 1.0f, rootNode, 1.0f, 1.0f);
		previewRightSprite.move(-margin, -margin);
		rotateCcwButton = new GlassPreview(scene, false, buttonBmp, buttonBmp, R.id.DISCS_ROTATE_CCW_HOLO);
		if (showExtraButtons) 
			offButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.JIGSAW_PREVIEW_OFF_BUTTON);

		// With controls 0 both rotate buttons go in separate side panels. Otherwise both share the
		// left panel and the off button sits alone on the right.
		if (GameState2.getDiscsControls() == 0) {
			rotateCcwButton.alignTo(0.5f, 0.5f, previewRightSprite, 0.5f, 0.5f);
			rotateCcwButton.snapToPixel();
			previewRightSprite.addChild(rotateCcwButton);

			if (showExtraButtons) {
				offButton.alignTo(0.5f, 1.0f, rotateCcwButton, 0.5f, 0.0f);
				offButton.snapToPixel();
				previewRightSprite.addChild(offButton);
			}
		} else {
			rotateCcwButton.alignTo(0.5f, 1.0f, leftPreviewSprite, 0.5f, 0.0f);
			rotateCcwButton.snapToPixel();
			leftPreviewSprite.addChild(rotateCcwButton);

			if (showExtraButtons) {
				offButton.alignTo(0.5f, 1.0f, previewRightSprite, 0.5f, 1.0f);
				offButton.snapToPixel();
				previewRightSprite.addChild(offButton);
			}
		}
		previewRightSprite.fitToChildren();

		if (showExtraButtons) {
			miniPreviewSprite = new BitmapView(scene, bitmapStore.get(R.id.JIGSAW_MINI_PREVIEW));
			// The x value is the middle of the right border, since each border is half the
			// leftover width.
			miniPreviewSprite.setPositionRelative(rootNode.getX() + rootNode.getWidth() - ((rootNode.getWidth() - size) / 4f), rootNode.getY(), 0.5f, 0.0f);
			miniPreviewSprite.setVisible(false);
		}

		rootNode.addChild(leftPreviewSprite);
		rootNode.addChild(previewRightSprite);
		if (showExtraButtons) rootNode.addChild(miniPreviewSprite);

		// fs centres the frameSize picture inside size, and r scales that square down to the
		// borderWidth mini preview. Example: size 720, frameSize 640 and borderWidth 280 give fs
		// 40, r about 0.389, and a destination square from about 15.6 to 264.4.
		int fs = (size - frameSize) / 2;
		Bitmap b = WorldManager.getWorldPreview(context, resourceInfo, world, level, frameSize);
		Canvas c = new Canvas(bitmapStore.get(R.id.JIGSAW_MINI_PREVIEW));
		float r = (float) borderWidth / size;
		c.drawBitmap(b, null, new RectF(fs * r, fs * r, (fs + frameSize) * r, (fs + frameSize) * r), null);

		rootNode.addChild(controlsSprite);
		boardImage = new BitmapView(scene, b);
		boardImage.alignToRounded(0.0f, 0.0f, frame.getTopEdge(), 0.0f, 1.0f, true);
		rootNode.addChild(boardImage);

		// Grow a connected shape of targetCount cells on a 3x3 grid.
		boolean[][] map = new boolean[3][3];
		map[random.nextInt(3)][random.nextInt(3)] = true;
		for (int i = 1; i < targetCount; i++) {
			boolean beingBuilt = true;
			do {
				int x = random.nextInt(3), y = random.nextInt(3);
				// A candidate is taken only if it is empty and orthogonally next to a filled cell,
				// which keeps the shape connected; targetCount must be at most 9 for this search
				// to finish.
				if (!map[x][y] && (x - 1 >= 0 && map[x-1][y] || x +1 < 3 && map[x+1][y] || y - 1 >= 0 && map[x][y - 1] || y +1 < 3 && map[x][y + 1])) {
					map[x][y] = true;
					beingBuilt = false;
				}
			} while (beingBuilt);
		}

		// rows counts occupied grid rows and sy is the topmost one. Because the shape is
		// connected, the occupied rows are contiguous, so rows is also the bounding-box height.
		// Example: cells (0,1), (1,1) and (1,2) give rows 2, sy 1, columns 2 and sx 0.
		int sy = 3;
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 3; x++) {
				if (map[x][y]) {
					rows++;
					if (y < sy) sy = y;
					break;
				}
			}
		}

		int sx = 3;
		for (int x = 0; x < 3; x++) {
			for (int y = 0; y < 3; y++) {
				if (map[x][y]) {
					columns++;
					if (x < sx) sx = x;
					break;
				}
			}
		}

		int ringRadius;
		// Sizes the rings so the larger dimension fits the frame. Example: frameSize 640 with 3
		// columns gives 640 / 0.9 / 6, truncated to 118.
		if (columns > rows) ringRadius = (int) (frameSize / 0.9f / (columns * 2));
		else ringRadius = (int) (frameSize / 0.9f / (rows * 2));

		// diagonal is R·cos 45°, gap is the rest of the radius, and step works out to 2·diagonal.
		// With R 118 this gives diagonal 83, gap 35 and step 166, so centres sit 172 apart and
		// neighbouring disks overlap.
		int diagonal = (int) (Math.cos(Math.toRadians(45)) * ringRadius);
		int gap = ringRadius - diagonal;
		int step = ringRadius + diagonal - gap;
		createRingBitmaps(ringRadius, 6);
		board = new SceneNode(scene);
		// Indexed [column][row]; in the loops below y walks columns and x walks rows.
		pieceGrid = new RotatingBoard[columns][rows];
		// Matches the ringBitmap size of 2R+12 produced with a stroke width of 6.
		int w = ringRadius * 2 + 12, h = w;
		for (int y = 0; y < columns; y++) {
			for (int x = 0; x < rows; x++) {
				if (map[sx + y][sy + x]) {
					RotatingBoard p = new RotatingBoard(scene, ringBitmap, y, x, onPieceSettled);
					pieceGrid[y][x] = p;
					pieceList.add(p);
					p.move(y * (step + 6), x * (step + 6));
					board.addChild(p);
				}
			}
		}
		board.fitToChildren();
		board.alignToRounded(0.5f, 0.5f, boardImage, 0.5f, 0.5f, true);

		Bitmap cut = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		Canvas canvas = new Canvas(cut);
		Paint fillBlack = new Paint(), paint = new Paint();
		fillBlack.setColor(0xff000000);
		fillBlack.setStyle(Style.FILL);
		fillBlack.setAntiAlias(true);
		Bitmap cutE = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		Canvas cw = new Canvas(cutE);
		// cut gets the ring's own disk and cutE the left neighbour's disk, centred step+6 further
		// left. Drawing cutE with DST_IN keeps only their overlap, the lens through which two
		// rings share an edge.
		canvas.drawCircle(ringRadius + 6, ringRadius + 6, ringRadius, fillBlack);
		cw.drawCircle(ringRadius + 6 - step - 6, ringRadius + 6, ringRadius, fillBlack);
		paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
		canvas.drawBitmap(cutE, 0, 0, paint);
		maskPaint = new Paint();
		maskPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));

		Matrix matrix = new Matrix();
		matrix.setRotate(90.0f);
		// Crops that lens from the left side of cut, starting gap pixels down; the rotated copies
		// serve the top and bottom slots.
		pieceShape = Bitmap.createBitmap(cut, 0, gap, gap * 2 + 6, diagonal * 2 + 12);
		pieceShapeRotated = Bitmap.createBitmap(cut, 0, gap, gap * 2 + 6, diagonal * 2 + 12, matrix, false);
		pieceComposite = Bitmap.createBitmap(pieceShape.getWidth(), pieceShape.getHeight(), Config.ARGB_8888);
		canvas = new Canvas(pieceComposite);
		// Draws the ring outline as the left ring and again shifted so ringBitmap's right edge
		// meets the composite's right edge. pieceShape, drawn with the DST_IN paint, then trims
		// both arcs to the lens.
		canvas.drawBitmap(ringBitmap, 0, -gap, null);
		canvas.drawBitmap(ringBitmap, -ringBitmap.getWidth() + pieceComposite.getWidth(), -gap, null);
		canvas.drawBitmap(pieceShape, 0, 0, paint);
		pieceCompositeRotated = Bitmap.createBitmap(pieceComposite, 0, 0, pieceComposite.getWidth(), pieceComposite.getHeight(), matrix, false);

		// Side 3 faces the previous column and side 0 the previous row; when that neighbour exists
		// its side 1 or side 2 edge is reused, otherwise a new edge is made. Sides 1 and 2 are
		// always new and are picked up by the later neighbour, so each shared edge is built once.
		for (int y = 0; y < columns; y++) {
			for (int x = 0; x < rows; x++) {
				RotatingBoard sl = pieceGrid[y][x];
				if (sl != null) {
					if (y > 0 && pieceGrid[y - 1][x] != null) sl.setPiece(3, pieceGrid[y - 1][x].getPiece(1));
					else createEdge(3, sl);
					if (x > 0 && pieceGrid[y][x - 1] != null) sl.setPiece(0, pieceGrid[y][x - 1].getPiece(2));
					else createEdge(0, sl);
					createEdge(1, sl);
					createEdge(2, sl);
				}
			}
		}

		// This runs after createEdge has sampled the colour picture, so only the image behind the
		// rings turns sepia.
		if (settings != null && settings.flagBit0) {
			boardImage.setBitmap(BitmapUtil.toSepia(b));
			b.recycle();
		}

		rootNode.addChild(board);
		// restoreState is tried only when a restore was requested; any failure falls through to a
		// fresh scramble.
		if (!restoreSave || !restoreState()) {
			scramblePieces();
			selectPiece(pieceList.get(0));
		}
	}

	@Override
	public void onStop() {
		bitmapStore.evictUnused();
	}

	@Override
	public void onDestroy() {
		// Saves only a game in progress: after the intro, and neither failed nor solved.
		if (ready && !panelOpen && !puzzleComplete) {
			controller.saveState();

			SaveGameManager s = new SaveGameManager(context);
			s.startSave(6);
			for (RotatingBoard b: pieceList) {
				for (int i = 0; i < 4; i++) {
					RotatingPiece p = b.getPiece(i);
					// Edges are stored by their edgeList index, so shared edges keep their
					// identity on reload.
					s.writeInt(edgeList.indexOf(p));
					s.writeInt(p.getAngle());
				}
			}
			s.writeInt(pieceList.indexOf(selectedPiece));
			s.finishSave();
		}
	}

	private void rotateCcw(RotatingBoard p) {
		// Instant quarter turn used by the scramble, with the neighbour slots refreshed right
		// after.
		p.rotateInstant(-90.0f);
		updateNeighborEdges(p);
	}

	private void selectPiece(RotatingBoard piece) {
		// Restores the previous ring's plain outline, then removes and re-adds the new ring so it
		// is drawn last, above the others.
		if (selectedPiece != null) selectedPiece.setBitmap(ringBitmap);
		selectedPiece = piece;
		board.removeChild(selectedPiece);
		board.addChild(selectedPiece);
		selectedPiece.setBitmap(highlightBitmap);
		piece.snapParity();
	}

	private void rotateCw(RotatingBoard p) {
		p.rotateInstant(90.0f);
		updateNeighborEdges(p);
	}

	@Override
	public void onExit(boolean back) {
		// The screen becomes interactive only once the fade-in ends and onIntroDone runs.
		scene.addElement(rootNode);
		fadeInThen(rootNode, clock.getTime(), onIntroDone);
	}

	private Bitmap ringBitmap, highlightBitmap;
	private void createRingBitmaps(int ringRadius, int width) {
		// Both bitmaps are 2·(R+width) square with the circle centred at R+width. The plain ring
		// lays a wider dark stroke over a faint light one, while the highlight draws the dark
		// stroke first and a brighter, narrower light stroke on top. With R 118 and width 6, the
		// bitmaps are 248 pixels and the stroke radius is 115.
		int r = ringRadius + width, d = ringRadius * 2 + width * 2;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Style.STROKE);
		ringBitmap = Bitmap.createBitmap(d, d, Config.ARGB_8888);
		highlightBitmap = Bitmap.createBitmap(d, d, Config.ARGB_8888);
		Canvas c = new Canvas(ringBitmap);
		paint.setColor(0x70ffffff);
		paint.setStrokeWidth(width - 2);
		c.drawCircle(r, r, ringRadius - width / 2, paint);
		paint.setColor(0x60000000);
		paint.setStrokeWidth(width);
		c.drawCircle(r, r, ringRadius - width / 2, paint);
		c.setBitmap(highlightBitmap);
		c.drawCircle(r, r, ringRadius - width / 2, paint);
		paint.setColor(0xddffffff);
		paint.setStrokeWidth(width - 2);
		c.drawCircle(r, r, ringRadius - width / 2, paint);
	}

	private Bitmap pieceShape, pieceShapeRotated;
	private Bitmap pieceComposite, pieceCompositeRotated;
	private Paint maskPaint;

	/**
	 * Creates the RotatingPiece first so its screen position is known. It then copies the picture
	 * under that position through the lens mask, overlays the arc outlines, converts the result to
	 * black and white, and adds it beneath the rings. Sides 0 and 2 use the rotated shapes, so
	 * width and height swap.
	 */
	private void createEdge(int side, RotatingBoard piece) {
		int w = pieceShape.getWidth(), h = pieceShape.getHeight();
		RotatingPiece p = piece.createPiece(side, w, h);
		Bitmap shape, combo;
		if (side == 0 || side == 2) {
			shape = pieceShapeRotated;
			combo = pieceCompositeRotated;
			int tmp = w;
			w = h;
			h = tmp;
		} else {
			shape = pieceShape;
			combo = pieceComposite;
		}
		Bitmap b = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// The offset is taken relative to boardImage, so board must already be aligned over it, as
		// onStart does before wiring edges.
		int x = (int) (p.getX() - boardImage.getX());
		int y = (int) (p.getY() - boardImage.getY());
		c.drawBitmap(shape, 0, 0, null);
		// SRC_IN keeps the picture only where the lens shape is opaque.
		c.drawBitmap(boardImage.getBitmap(), new Rect(x, y, x + w, y + h), new Rect(0, 0, w, h), maskPaint);
		c.drawBitmap(combo, 0, 0, null);
		p.setBitmap(BitmapUtil.toBlackAndWhite(b, w, h, true));
		edgeList.add(p);
		board.addChildBelow(p);
	}

	private RotatingBoard[][] pieceGrid;
	@Override
	public void onEnter(boolean back) {
		// Clears ready first so no touch acts during the fade-out.
		ready = false;
		fadeOut(rootNode, true, clock.getTime());
	}

	@Override
	public boolean onTouch(MotionEvent e) {
		// isBlocked covers a running animated turn, from startBlocking until onPieceSettled calls
		// stopBlocking.
		if (ready && !isBlocked()) {
			float x = e.getX(), y = e.getY();
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				if (panelOpen) {
					if (controller.getPlayButton().containsPoint(x, y)) context.advance();
				} else if (puzzleComplete) {
					// After success, the first tap shows the message panel; the jigsaw button
					// hides it again so the picture can be viewed.
					if (!controller.getMessagePanel().isVisible()) controller.getMessagePanel().setVisible(true);
					else if (controller.getPlayButton().containsPoint(x, y)) context.advance();
					else if (controller.getJigsawButton().containsPoint(x, y)) controller.getMessagePanel().setVisible(false);
				} else {
					if (controller.getActiveGroup().containsPoint(x, y)) context.goBack();
					else if (showExtraButtons && offButton.containsPoint(x, y)) {
						// The preview button only records the press here; its effect happens on
						// release.
						if (offButton.playEntrance()) pressedButton = offButton;
					} else if (rotateCwButton.containsPoint(x, y)) {
						if (selectedPiece != null) {
							// Turning a ring while the preview hides the board shows the board
							// again and resets the button icon.
							if (!board.isVisible()) {
								board.setVisible(true);
								if (showExtraButtons) offButton.swapBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
							}
							startBlocking();
							rotateCwButton.pulseBy(1);
							selectedPiece.rotateAnimated(90.0f);
						}
					} else if (rotateCcwButton.containsPoint(x, y)) {
						if (selectedPiece != null) {
							if (!board.isVisible()) {
								board.setVisible(true);
								if (showExtraButtons) offButton.swapBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
							}
							startBlocking();
							rotateCcwButton.pulseBy(-1);
							selectedPiece.rotateAnimated(-90.0f);
						}
					}

					// This runs after the button checks as well, so a press on an unselected ring
					// selects it; a press on the current ring changes nothing.
					for (RotatingBoard p: pieceList) {
						if (p.containsPoint(x, y) && p != selectedPiece) {
							selectPiece(p);
							break;
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				// Cycles the preview on release: board shown leads to mini preview shown; mini
				// preview shown leads to both hidden, exposing the picture; board hidden leads to
				// board shown again.
				if (showExtraButtons && pressedButton == offButton) {
					if (miniPreviewSprite.isVisible()) {
						miniPreviewSprite.setVisible(false);
						board.setVisible(false);
						pressedButton.swapBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_BUTTON));
					} else if (!board.isVisible()) {
						board.setVisible(true);
						pressedButton.swapBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
					} else {
						miniPreviewSprite.setVisible(true);
						pressedButton.swapBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_SMALL_BUTTON));
					}
				}
				pressedButton = null;
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			}
		}
		return true;
	}

	/**
	 * getColumn and getRow index pieceGrid as [column][row]. Side 3 faces left, 1 right, 0 up and
	 * 2 down; each existing neighbour receives this ring's facing edge in its opposite slot and
	 * rechecks its solved state.
	 */
	private void updateNeighborEdges(RotatingBoard p) {
		int x = p.getColumn(), y = p.getRow();
		if (x > 0 && pieceGrid[x - 1][y] != null) {
			pieceGrid[x - 1][y].setPiece(1, p.getPiece(3));
			pieceGrid[x - 1][y].updateSolvedState();
		}
		if (x + 1 < columns && pieceGrid[x + 1][y] != null) {
			pieceGrid[x + 1][y].setPiece(3, p.getPiece(1));
			pieceGrid[x + 1][y].updateSolvedState();
		}
		if (y > 0 && pieceGrid[x][y - 1] != null) {
			pieceGrid[x][y - 1].setPiece(2, p.getPiece(0));
			pieceGrid[x][y - 1].updateSolvedState();
		}
		if (y + 1 < rows && pieceGrid[x][y + 1] != null) {
			pieceGrid[x][y + 1].setPiece(0, p.getPiece(2));
			pieceGrid[x][y + 1].updateSolvedState();
		}
	}
}
