/*
 * Runs one round of a jigsaw-style game: circular pieces taken from a seeded layout of tiles are
 * dragged onto a greyscale copy of a photo, and each piece that snaps is painted into that copy.
 * onStart builds the layout, the ring and glow bitmaps and every piece, and then either restores a
 * saved round or puts three pieces into the slots on the side board. onTouch moves pieces between
 * three lists: spares in unplacedPieces, pieces on screen in placedPieces, and snapped pieces,
 * which leave both lists. The fade-in callback sets ready, which gates input and also gates saving
 * in onDestroy. restoreState reads the records that onDestroy writes, in the order of allPieces.
 */
package se.rx.imageine.jigsaw;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Random;
import java.util.TreeMap;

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
import se.rx.imageine.jigsaw2.ScatteredPiece;
import se.rx.imageine.premium.R;
import se.rx.render.Interpolators;
import se.rx.gl.animation.Animation;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;

public class JigsawScene extends GameScreen {
	private final FrameSpec settings;

	/**
	 * Seeded once in the constructor and shared with nextTile and every ScatteredPiece, so the
	 * same seed and the same order of calls give the same layout.
	 */
	private Random random;
	private final int pieceCount;
	private final int world;
	private final int level;
	private final int difficulty;
	private int pieceSpacing;
	private int edgeMargin;
	private int glowThresholdLow;
	private int glowThresholdMid;
	private int glowThresholdHigh;

	private boolean resumeSaved;
	private boolean failed;
	private boolean solved;
	private boolean ready;
	/**
	 * Non-null only between a touch-down on a piece and the matching release.
	 */
	private ScatteredPiece draggedPiece;
	private float touchOffsetX;
	private float touchOffsetY;

	/**
	 * Twenty-nine candidate tile areas over the photo: a 3x3 grid plus five 2x2 grids shifted by
	 * half or quarter tiles.
	 */
	private SceneNode[] tiles = new SceneNode[29];
	private ArrayList<SceneNode> tilePool = new ArrayList<SceneNode>(29);

	private BitmapView sourceSprite;
	private BitmapView previewSprite;
	private BitmapView miniPreview;
	private SceneNode board;
	private BitmapView slotTop;
	private BitmapView slotMiddle;
	private BitmapView slotBottom;
	private SceneNode photoNode;
	private SceneNode previewNode;
	private GlassPreview pressedButton;

	private Canvas canvas;
	/**
	 * Fixed creation order, which is also the record order in onDestroy and restoreState.
	 */
	private ArrayList<ScatteredPiece> allPieces;
	private ArrayList<ScatteredPiece> unplacedPieces;
	/**
	 * Pieces on screen and not yet snapped, either sitting in a slot or dropped somewhere; the
	 * round is solved when this list is empty right after a snap.
	 */
	private LinkedList<ScatteredPiece> placedPieces = new LinkedList<ScatteredPiece>();

	private Bitmap ringWhite;
	private Bitmap ringGreen;
	private Bitmap ringYellow;
	private Bitmap ringOrange;
	private Bitmap ringRed;
	private Bitmap glowGreen;
	private Bitmap glowYellow;
	private Bitmap glowOrange;
	private Bitmap glowRed;

	private boolean showGlow = true;
	private boolean showPreviewButton = true;
	private GlassPreview previewButton;
	private int previewSize;
	private ResultScreen menu;

	/**
	 * Run once the fade-in started in onExit ends; until then onTouch ignores input and onDestroy
	 * saves nothing.
	 */
	private Runnable onAnimationEnd = new Runnable() {
		@Override
		public void run() {
			menu.startTimer();
			ready = true;
		}
	};

	public JigsawScene(ImageEditorScreen screen, long seed, int pieceCount, int world, int level, int difficulty, boolean resumeSaved) {
		super(screen);

		GameState gs = GameState2.getSavedGame();
		gs.difficulty = GameState2.getLevelProgress();
		gs.boardSize = pieceCount;
		gs.extra = difficulty;
		gs.level = level;
		gs.world = world;
		gs.seed = seed;
		gs.mode = GameState2.getLimitType();
		int state;
		// The same number, 4, is the save slot used by onDestroy and restoreState.
		if (resumeSaved) {
			state = 4;
		} else {
			state = -1;
		}
		gs.setGame(state);

		settings = LevelData.createCurrentBoard();
		Resources res = screen.getContext().getResources();
		random = new Random(seed);
		this.pieceCount = pieceCount;
		this.world = world;
		this.level = level;
		this.difficulty = difficulty;
		pieceSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, res.getDisplayMetrics());
		// Extra spacing shrinks as difficulty rises. With 20dp at 40px: difficulty 0 doubles it to
		// 80, difficulty 2 adds 20 for 60, and difficulty 4 or more adds nothing because the term
		// is zero or negative.
		int extraPadding = (int) ((pieceSpacing) * (1 - difficulty * 0.25f));
		if (extraPadding > 0) {
			pieceSpacing += extraPadding;
		}
		edgeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, res.getDisplayMetrics());
		// These dp thresholds are replaced in onStart by values scaled to the photo size.
		glowThresholdLow = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, res.getDisplayMetrics());
		glowThresholdMid = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, res.getDisplayMetrics());
		glowThresholdHigh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, res.getDisplayMetrics());
		this.resumeSaved = resumeSaved;
	}

	/**
	 * Hands out tiles without repeats until all 29 are used, then refills the pool and reshuffles
	 * it with the seeded Random.
	 */
	private SceneNode nextTile() {
		if (tilePool.isEmpty()) {
			Collections.addAll(tilePool, tiles);
			Collections.shuffle(tilePool, random);
		}
		return tilePool.remove(tilePool.size() - 1);
	}

	/**
	 * Moves the three panels out of view in 400ms: the preview group goes above the top, the photo
	 * panel below the bottom and the board past the left edge.
	 */
	private void slidePanelsAway() {
		Animation slidePreview = animator.obtainTranslate(
				previewNode,
				previewNode.getX(), previewNode.getY(),
				previewNode.getX(), -previewNode.getHeight() - 1,
				400, Interpolators.getAccelerate());
		slidePreview.setFillAfter(false);
		scene.addAnimation(slidePreview);

		Animation slidePhoto = animator.obtainTranslate(
				photoNode,
				photoNode.getX(), photoNode.getY(),
				photoNode.getX(), scene.getHeight() + 1,
				400, Interpolators.getAccelerate());
		slidePhoto.setFillAfter(false);
		scene.addAnimation(slidePhoto);

		Animation slideBoard = animator.obtainTranslate(
				board,
				board.getX(), board.getY(),
				-board.getWidth() - 1, board.getY(),
				400, Interpolators.getAccelerate());
		slideBoard.setFillAfter(false);
		scene.addAnimation(slideBoard);
	}

	@Override
	public void onStart() {
		rootNode = new SceneNode(scene, context.getCropRect(7));
		rootNode.setVisible(false);

		// previewSize is also used as side/glow size for GlassPreview etc.
		previewSize = (int) rootNode.getHeight() / 4 * 4;
		// completeSize keeps the height rounded down to a multiple of 4, and inactiveSpace is the
		// width left on each side of that square. With a 1280x720 root and a small margin,
		// inactiveSpace is 280 and previewSize becomes min(140 - margin, 90) = 90.
		int completeSize = previewSize;
		int inactiveSpace = ((int) rootNode.getWidth() - completeSize) / 2;
		previewSize = (int) Math.min((rootNode.getWidth() - completeSize) / 4f - margin, rootNode.getHeight() / 8f);

		// 0.49 of 90 truncates to a 44px push button.
		int pushSize = (int) (previewSize * 0.49f);
		bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_BUTTON, R.drawable.button_push_preview, pushSize, pushSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_SMALL_BUTTON, R.drawable.button_push_preview_small, pushSize, pushSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_OFF_BUTTON, R.drawable.button_push_preview_off, pushSize, pushSize);

		bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GREEN, R.drawable.glass_preview_green, previewSize, previewSize);
		bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, previewSize, previewSize);
		bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GLOW, R.drawable.glass_preview_white_glow, previewSize, previewSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_MINI_PREVIEW, R.drawable.frame, inactiveSpace, inactiveSpace);
		bitmapStore.putNinePatch(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, pushSize, pushSize);

		bitmapStore.putNinePatch(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, pushSize, pushSize);

		int maxSize = (int) rootNode.getHeight() / 4 * 4;
		int finalSize = PhotoFrames.applyDefaultFrame(bitmapStore, maxSize, 4);
		Bitmap source = WorldManager.getWorldPreview(context, resourceInfo, world, level, finalSize);
		// The greyscale copy is made before any sepia step, so the board always starts grey, and
		// only sourceSprite and the mini preview show sepia.
		previewSprite = new BitmapView(scene, BitmapUtil.toBlackAndWhite(source, finalSize, finalSize, true));
		if (settings != null) {
			if (settings.flagBit0) {
				Bitmap copy = BitmapUtil.toSepia(source);
				source.recycle();
				source = copy;
			}
			showGlow = !settings.mode4Bit9;
			showPreviewButton = !settings.flagBit2;
		}
		bitmapStore.put(R.id.SOURCE_PHOTO, source);
		PhotoFrames.FrameSet frameNode = PhotoFrames.createFrame(bitmapStore, scene);
		frameNode.alignToRounded(0.5f, 0.5f, scene, 0.5f, 0.5f, true);
		rootNode.addChild(frameNode);

		// The callback acts only while unsolved. It hides the panels, shows the failure view and
		// sets failed, so touches then only check the play button and onDestroy skips saving.
		menu = new ResultScreen(scene, context, this, previewSize, new Runnable() {
			@Override
			public void run() {
				if (!solved) {
					slidePanelsAway();
					menu.showFailure();
					failed = true;
				}
			}
		}, resumeSaved);

		previewNode = menu.getRootGroup();
		previewNode.setPositionRelative(
				rootNode.getX() + (frameNode.getX() - rootNode.getX()) / 2,
				rootNode.getY() + margin, 0.5f, 0);

		photoNode = new SceneNode(scene, inactiveSpace - margin * 2, previewSize);
		photoNode.alignTo(1, 1, rootNode, 1, 1);
		photoNode.move(-margin, -margin);

		if (showPreviewButton) {
			previewButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.JIGSAW_PREVIEW_OFF_BUTTON);
			previewButton.alignTo(0.5f, 0.5f, photoNode, 0.5f, 0.5f);
			previewButton.snapToPixel();
			photoNode.addChild(previewButton);
		}
		miniPreview = new BitmapView(scene, bitmapStore.get(R.id.JIGSAW_MINI_PREVIEW));
		miniPreview.setPositionRelative(
				rootNode.getX() + rootNode.getWidth() - (rootNode.getWidth() - completeSize) / 4, rootNode.getY(), 0.5f, 0);
		miniPreview.setVisible(false);

		rootNode.addChild(photoNode);
		rootNode.addChild(miniPreview);

		// Draws the photo into the mini-preview bitmap at the frame's scale. With maxSize 720,
		// finalSize 680 and inactiveSpace 280: diff 20, scale about 0.389, giving a rectangle from
		// about 7.8 to 272.2.
		int diff = (maxSize - finalSize) / 2;
		Canvas smallCanvas = new Canvas(bitmapStore.get(R.id.JIGSAW_MINI_PREVIEW));
		float scale = inactiveSpace / (float) maxSize;
		float l = diff * scale;
		float t = diff * scale;
		float r = (finalSize + diff) * scale;
		float b = (finalSize + diff) * scale;
		smallCanvas.drawBitmap(bitmapStore.get(R.id.SOURCE_PHOTO), null, new RectF(l, t, r, b), null);

		rootNode.addChild(previewNode);

		previewSprite.alignToRounded(0, 0, frameNode.getTopEdge(), 0, 1, true);
		rootNode.addChild(previewSprite);
		// Snapped pieces are painted onto this canvas, which writes into the greyscale preview
		// bitmap.
		canvas = new Canvas(previewSprite.getBitmap());

		int tileSize = (int) (finalSize * 0.9f / 3);
		// Centres the 3x3 tile grid, which covers 90% of the photo, inside the photo.
		int offset = (finalSize - tileSize * 3) / 2;
		int baseX = (int) (previewSprite.getX() + offset);
		int baseY = (int) (previewSprite.getY() + offset);
		for (int i = 0; i < tiles.length; i++) {
			if (i < 9) {
				tiles[i] = new SceneNode(scene, (i % 3) * tileSize + baseX, (i / 3) * tileSize + baseY, tileSize, tileSize);
			} else if (i < 13) {
				tiles[i] = new SceneNode(scene, ((i - 9) % 2) * tileSize + baseX + tileSize / 2, ((i - 9) / 2) * tileSize + baseY + tileSize / 2, tileSize, tileSize);
			} else if (i < 17) {
				tiles[i] = new SceneNode(scene, ((i - 13) % 2) * tileSize + baseX + tileSize / 4, ((i - 13) / 2) * tileSize + baseY + tileSize / 2, tileSize, tileSize);
			} else if (i < 21) {
				tiles[i] = new SceneNode(scene, ((i - 17) % 2) * tileSize + baseX + tileSize / 4 * 3, ((i - 17) / 2) * tileSize + baseY + tileSize / 2, tileSize, tileSize);
			} else if (i < 25) {
				tiles[i] = new SceneNode(scene, ((i - 21) % 2) * tileSize + baseX + tileSize / 2, ((i - 21) / 2) * tileSize + baseY + tileSize / 4, tileSize, tileSize);
			} else {
				tiles[i] = new SceneNode(scene, ((i - 25) % 2) * tileSize + baseX + tileSize / 2, ((i - 25) / 2) * tileSize + baseY + tileSize / 4 * 3, tileSize, tileSize);
			}
		}

		sourceSprite = new BitmapView(scene, source);
		sourceSprite.setVisible(false);
		sourceSprite.alignToRounded(0, 0, frameNode.getTopEdge(), 0, 1, true);

		// Keeps the lift above the finger no larger than the gap between the top of the root and
		// the photo.
		edgeMargin = (int) Math.min(sourceSprite.getY() - rootNode.getY(), edgeMargin);

		// Smaller at higher difficulty and rounded down to an even number. With finalSize 600,
		// difficulty 1 gives 135, stored as 134.
		int pieceSize = (int) (finalSize * 0.25 * (1 - difficulty * 0.1f)) / 2 * 2;

		// makeColoredRing sets no style of its own and relies on STROKE here; makeRing runs after
		// it and restores STROKE before returning.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		ringWhite = makeColoredRing(pieceSize, 0xffffffff, paint);
		ringGreen = makeColoredRing(pieceSize, 0xff86ff00, paint);
		ringYellow = makeColoredRing(pieceSize, 0xffffd800, paint);
		ringOrange = makeColoredRing(pieceSize, 0xffff6a00, paint);
		ringRed = makeColoredRing(pieceSize, 0xffff0000, paint);
		Bitmap spaceRing = makeRing((int) (finalSize * 0.25 * 0.2f) / 2 * 2, paint);
		// The side board fills the area to the left of the frame and below the preview group, and
		// holds three slots at 20%, 50% and 80% of its height.
		board = new SceneNode(scene, rootNode.getX(), previewNode.getY() + previewNode.getHeight(), (int) (frameNode.getX() - rootNode.getX()), (int) (rootNode.getHeight() - previewNode.getHeight() - margin));
		rootNode.addChild(board);
		slotTop = new BitmapView(scene, spaceRing);
		slotTop.alignTo(0.5f, 0.5f, board, 0.5f, 0.2f);
		board.addChild(slotTop);
		slotMiddle = new BitmapView(scene, spaceRing);
		slotMiddle.alignTo(0.5f, 0.5f, board, 0.5f, 0.5f);
		board.addChild(slotMiddle);
		slotBottom = new BitmapView(scene, spaceRing);
		slotBottom.alignTo(0.5f, 0.5f, board, 0.5f, 0.8f);
		board.addChild(slotBottom);

		unplacedPieces = new ArrayList<ScatteredPiece>(pieceCount);
		allPieces = new ArrayList<ScatteredPiece>(pieceCount);
		Bitmap pieceBitmap = resourceInfo.decodeResource(R.drawable.circles_drop, pieceSize * 2, pieceSize * 2);
		for (int i = 0; i < pieceCount; i++) {
			ScatteredPiece piece = new ScatteredPiece(scene, ringWhite, pieceBitmap, sourceSprite, nextTile(), pieceSize, pieceSpacing, random);
			allPieces.add(piece);
		}

		glowGreen = resourceInfo.decodeResource(R.drawable.circles_glow_green, pieceSize, pieceSize);
		glowYellow = resourceInfo.decodeResource(R.drawable.circles_glow_yelow, pieceSize, pieceSize);
		glowOrange = resourceInfo.decodeResource(R.drawable.circles_glow_orange, pieceSize, pieceSize);
		glowRed = resourceInfo.decodeResource(R.drawable.circles_glow_red, pieceSize, pieceSize);

		rootNode.addChild(sourceSprite);

		// Distance bands scale with the photo. At finalSize 652 they are 80, 170 and 280px.
		glowThresholdLow = 80 * finalSize / 652;
		glowThresholdMid = 170 * finalSize / 652;
		glowThresholdHigh = 280 * finalSize / 652;

		// A fresh layout is used when there is nothing to resume or the load fails: the last three
		// pieces fill the slots from top to bottom.
		if (!resumeSaved || !restoreState()) {
			unplacedPieces.addAll(allPieces);
			placedPieces.addLast(takeSparePiece(slotTop));
			placedPieces.addLast(takeSparePiece(slotMiddle));
			placedPieces.addLast(takeSparePiece(slotBottom));
		}
	}

	@Override
	public void onStop() {
		bitmapStore.evictUnused();
	}

	@Override
	public void onDestroy() {
		// Saves only a round that has finished its fade-in and has neither failed nor been solved.
		if (!ready) {
			return;
		}
		if (failed) {
			return;
		}
		if (solved) {
			return;
		}
		menu.saveState();
		SaveGameManager save = new SaveGameManager(context);
		save.startSave(4);
		// Each record holds five values: slot (0 for a spare, 1 to 3 for the snap target, where
		// any target other than the first two writes 3), the index among rootNode's children, the
		// snapped flag, and then x and y.
		for (ScatteredPiece piece : allPieces) {
			if (placedPieces.contains(piece)) {
				int pos;
				SceneNode oldSlot = piece.getSnapTarget();
				if (oldSlot == slotTop) {
					pos = 1;
					save.writeInt(pos);
				} else if (oldSlot == slotMiddle) {
					pos = 2;
					save.writeInt(pos);
				} else {
					pos = 3;
					save.writeInt(pos);
				}
				int z = rootNode.getChildren().indexOf(piece);
				save.writeInt(z);
			} else {
				int pos = 0;
				save.writeInt(pos);
				save.writeInt(pos);
			}
			save.writeFlag(piece.isWithinSnap());
			save.writeFloat(piece.getX());
			save.writeFloat(piece.getY());
		}
		save.finishSave();
	}

	public boolean restoreState() {
		SaveGameManager save = new SaveGameManager(context);
		// Fails if no save is stored in slot 4 or its checksum differs from the current game
		// state.
		if (!save.loadSave(4, GameState2.getSavedGame().checksum)) {
			return false;
		}

		// Orders placed pieces by their saved child index so they are re-added in the same
		// stacking order.
		TreeMap<Integer, ScatteredPiece> positionMap = new TreeMap<Integer, ScatteredPiece>();
		for (ScatteredPiece piece : allPieces) {
			int slot = save.readInt();
			int zIndex = save.readInt();
			boolean done = save.readFlag();
			float x = save.readFloat();
			float y = save.readFloat();
			// A snapped piece is painted straight into the preview and joins neither list.
			if (done) {
				piece.drawPiece(canvas, false);
				continue;
			}
			switch (slot) {
			case 0:
				// Keep in unplacedPieces.
				unplacedPieces.add(piece);
				continue;
			case 1:
				piece.setSnapTarget(slotTop);
				break;
			case 2:
				piece.setSnapTarget(slotMiddle);
				break;
			case 3:
				piece.setSnapTarget(slotBottom);
				break;
			}
			piece.setPosition(x, y);
			placedPieces.add(piece);
			updateGlow(piece);
			positionMap.put(zIndex, piece);
		}
		// TreeMap iteration is in ascending index order, so lower pieces are added first and end
		// up underneath.
		for (ScatteredPiece piece : positionMap.values()) {
			rootNode.addChild(piece);
		}
		save.clearLoaded();
		return true;
	}

	/**
	 * Moves the last spare into the slot and onto the root. It returns null when no spares remain,
	 * which lets the round end.
	 */
	private ScatteredPiece takeSparePiece(SceneNode slot) {
		if (unplacedPieces.isEmpty()) {
			return null;
		}
		ScatteredPiece piece = unplacedPieces.remove(unplacedPieces.size() - 1);
		piece.snapTo(slot);
		rootNode.addChild(piece);
		return piece;
	}

	@Override
	public void onExit(boolean fast) {
		scene.addElement(rootNode);
		fadeInThen(rootNode, clock.getTime(), onAnimationEnd);
	}

	/**
	 * Slot marker: a translucent dark disc, a thick black outline and a thin blue line on the same
	 * radius.
	 */
	private Bitmap makeRing(int size, Paint paint) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		paint.setColor(0x66000000);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(2);
		c.drawCircle(size / 2, size / 2, size / 2 - 2, paint);
		paint.setColor(0xff000000);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		c.drawCircle(size / 2, size / 2, size / 2 - 4, paint);
		paint.setColor(0xff35a2ff);
		paint.setStrokeWidth(2);
		c.drawCircle(size / 2, size / 2, size / 2 - 4, paint);
		return bitmap;
	}

	/**
	 * A 4px black stroke under a 2px coloured stroke on the same circle gives the coloured ring a
	 * dark border.
	 */
	private Bitmap makeColoredRing(int size, int color, Paint paint) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		paint.setColor(0xff000000);
		paint.setStrokeWidth(4);
		c.drawCircle(size / 2, size / 2, size / 2 - 2, paint);
		paint.setColor(color);
		paint.setStrokeWidth(2);
		c.drawCircle(size / 2, size / 2, size / 2 - 2, paint);
		return bitmap;
	}

	@Override
	public void onEnter(boolean fast) {
		ready = false;
		fadeOut(rootNode, true, clock.getTime());
	}

	@Override
	public boolean onTouch(MotionEvent event) {
		if (!ready) {
			return true;
		}
		// In the failed and solved states, presses only drive the result panel.
		if (isBlocked()) {
			return true;
		}

		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			if (failed) {
				if (menu.getPlayButton().containsPoint(x, y)) {
					context.advance();
				}
				break;
			}
			if (solved) {
				// When solved, the first tap reveals the message panel. After that, play advances,
				// and the jigsaw button hides the panel again.
				if (!menu.getMessagePanel().isVisible()) {
					menu.getMessagePanel().setVisible(true);
				} else if (menu.getPlayButton().containsPoint(x, y)) {
					context.advance();
				} else if (menu.getJigsawButton().containsPoint(x, y)) {
					menu.getMessagePanel().setVisible(false);
				}
				break;
			}
			boolean pickedPiece = false;
			if (!placedPieces.isEmpty()) {
				for (ScatteredPiece piece : placedPieces) {
					if (piece.containsPoint(x, y)) {
						// Picking up a piece while the full photo is shown switches back to the
						// greyscale board.
						if (sourceSprite.isVisible()) {
							previewSprite.setVisible(true);
							sourceSprite.setVisible(false);
							if (showPreviewButton) {
								previewButton.swapBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
							}
						}

						pickedPiece = true;
						piece.setImage(ringWhite, true);
						// Removing and re-adding the piece puts it last among the children, so it
						// draws above the others.
						rootNode.removeChild(piece);
						rootNode.addChild(piece);
						draggedPiece = piece;
						touchOffsetX = x - piece.getX();
						touchOffsetY = y - piece.getY();
						// Move piece above touched spot when dragging.
						int extraOffset = (int) (piece.getHeight() - touchOffsetY + edgeMargin);
						touchOffsetY += extraOffset;
						placedPieces.remove(piece);
						moveDragged(piece.getX(), piece.getY() - extraOffset);
						// Only the first hit in list order is picked, and leaving the loop here
						// also avoids changing placedPieces while iterating over it.
						break;
					}
				}
			}
			if (!pickedPiece) {
				if (menu.getActiveGroup().containsPoint(x, y)) {
					context.goBack();
				} else if (showPreviewButton && previewButton.containsPoint(x, y)) {
					if (previewButton.playEntrance()) {
						pressedButton = previewButton;
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (draggedPiece != null) {
				moveDragged(x - touchOffsetX, y - touchOffsetY);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean drop = false;
			if (draggedPiece != null) {
				// A snapped piece is painted into the preview and leaves the lists, and a spare
				// refills the slot it came from.
				if (draggedPiece.isWithinSnap()) {
					draggedPiece.drawPiece(canvas, true);
					ScatteredPiece newPiece = takeSparePiece(draggedPiece.getSnapTarget());
					if (newPiece != null) {
						placedPieces.addLast(newPiece);
					}
					if (placedPieces.size() == 0) {
						solved = true;
						menu.onMoveTaken();
						menu.stopTimer();
						previewSprite.setVisible(false);
						miniPreview.setVisible(false);
						sourceSprite.setVisible(true);
						slidePanelsAway();
						menu.showSuccess();
					}
				} else {
					// A piece dropped fully inside the photo gets a distance hint; any other piece
					// goes back to the plain white ring. Both stay on screen.
					boolean correct = sourceSprite.getBounds().contains(draggedPiece.getBounds());
					if (correct) {
						updateGlow(draggedPiece);
						placedPieces.addLast(draggedPiece);
					} else {
						draggedPiece.setImage(ringWhite, false);
						placedPieces.addLast(draggedPiece);
					}
				}
				if (!solved) {
					menu.onMoveTaken();
				}
				draggedPiece = null;
				drop = true;
			}
			// A release that did not drop a piece cycles the preview button: plain board, then the
			// mini preview, then the full photo, then back to the plain board.
			if (!drop && showPreviewButton && pressedButton == previewButton) {
				if (miniPreview.isVisible()) {
					miniPreview.setVisible(false);
					sourceSprite.setVisible(true);
					previewSprite.setVisible(false);
					pressedButton.swapBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_BUTTON));
				} else if (sourceSprite.isVisible()) {
					previewSprite.setVisible(true);
					sourceSprite.setVisible(false);
					pressedButton.swapBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
				} else {
					miniPreview.setVisible(true);
					pressedButton.swapBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_SMALL_BUTTON));
				}
			}
			pressedButton = null;
			break;
		}
		return true;
	}

	/**
	 * Hints only for pieces fully inside the photo, and only when glow is on. At finalSize 652, a
	 * distance of 100 falls in the second band and shows yellow.
	 */
	private void updateGlow(ScatteredPiece piece) {
		if (showGlow && sourceSprite.getBounds().contains(piece.getBounds())) {
			float distance = piece.distanceToTarget();
			if (distance < glowThresholdLow) {
				piece.showHint(ringGreen, glowGreen);
			} else if (distance < glowThresholdMid) {
				piece.showHint(ringYellow, glowYellow);
			} else if (distance < glowThresholdHigh) {
				piece.showHint(ringOrange, glowOrange);
			} else {
				piece.showHint(ringRed, glowRed);
			}
		} else {
			piece.setImage(ringWhite, false);
		}
	}

	/**
	 * Clamps the piece so it stays fully on screen. With a scene width of 1280 and a piece width
	 * of 80, x = 1250 becomes 1200.
	 */
	private void moveDragged(float x, float y) {
		if (x < 0) {
			x = 0;
		} else if (x + draggedPiece.getWidth() >= scene.getWidth()) {
			x = scene.getWidth() - draggedPiece.getWidth();
		}
		if (y < 0) {
			y = 0;
		} else if (y + draggedPiece.getHeight() >= scene.getHeight()) {
			y = scene.getHeight() - draggedPiece.getHeight();
		}
		draggedPiece.setPosition(x, y);
	}
}
