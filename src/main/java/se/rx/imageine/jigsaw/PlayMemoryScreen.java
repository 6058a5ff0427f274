/*
 * Runs a seeded memory (pair-matching) game on a square board, with optional bomb tiles. The
 * constructor records the round's parameters in the saved game state and sizes the collections.
 * onStart then renders tile faces, builds the pairs and bombs, shuffles them into the grid and
 * lays out the board beside a ResultScreen. One Random seeded from the seed drives the shape
 * order, the tile colours and the tile order, so the same seed rebuilds the same board. onTouch
 * turns taps into flips, matches and bomb explosions. onDestroy saves unfinished progress tile by
 * tile, and loadState reads it back in the same order.
 */
package se.rx.imageine.jigsaw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import se.rx.render.Interpolators;
import se.rx.gl.animation.Animation;
import se.rx.gl.input.SceneNode;
import se.rx.imageine.ImageEditorScreen;
import se.rx.imageine.ResultScreen;
import se.rx.imageine.frame.FrameSpec;
import se.rx.imageine.frame.GameState;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.LevelData;
import se.rx.imageine.frame.WorldManager;
import se.rx.imageine.io.SaveGameManager;
import se.rx.imageine.jigsaw2.MemoryTile;
import se.rx.imageine.premium.R;

/**
 * Game screen for the memory mode: owns the board, the open-pair selection and the result panel,
 * and ends the round when remaining reaches zero.
 */
public class PlayMemoryScreen extends GameScreen {

    /**
     * The open selection: firstTile is the face-up tile waiting for a partner; secondTile is set
     * only while a mismatched second tile is still face up.
     */
    private MemoryTile firstTile;
    private MemoryTile secondTile;

    private ResultScreen results;
    private SceneNode resultNode;
    /**
     * finished and failed are each set once per round; either one switches onTouch from playing
     * tiles to watching the play button.
     */
    private boolean finished;
    private boolean failed;

    /**
     * Nothing is drawn here; bitmaps, tiles and layout wait for onStart, where the screen size is
     * known.
     */
    public PlayMemoryScreen(
            ImageEditorScreen context,
            final long seed, int boardSize, int world, int level, boolean withBombs, final boolean restore) {
        super(context);

        // Copies this round's parameters into the shared saved-game record; gs.extra stores the
        // bomb option as 1 or 0.
        GameState gs = GameState2.getSavedGame();
        gs.difficulty = GameState2.getLevelProgress();
        gs.boardSize = boardSize;
        gs.level = level;
        gs.world = world;
        gs.seed = seed;
        gs.extra = withBombs ? 1 : 0;
        gs.mode = GameState2.getLimitType();
        gs.setGame(restore ? 2 : -1);

        // Seeded once here and shared by every random step that follows, so a given seed always
        // gives the same sequence of draws.
        random = new Random(seed);
        frameSpec = LevelData.createCurrentBoard();
        // A current board spec overrides withBombs: its flags choose bombs, bomb count and a
        // single tile colour, and withBombs only matters when no spec exists.
        if(frameSpec != null) {
            hasBombs = frameSpec.mode2Bit12;
            if(hasBombs) {
                bombCount = frameSpec.mode2Param;
            }
            fixedColor = frameSpec.mode2Bit10;
            if(fixedColor) {
                // Drawn before onStart shuffles anything, so this one draw shifts every later
                // random step whenever fixedColor is on.
                tileColor = random.nextInt(0x00FFFFFF) | 0xFF000000;
            }
        } else if(withBombs) {
            hasBombs = true;
            // Always even. For example, boardSize 6 gives ((6 - 2) / 2) * 2 = 4 bombs, and
            // boardSize 5 gives (3 / 2) * 2 = 2.
            bombCount = ((boardSize - 2) / 2) * 2;
        }
        this.boardSize = boardSize;
        tiles = new ArrayList<MemoryTile>(boardSize * boardSize);
        bombs = new ArrayList<MemoryTile>(bombCount);
        grid = new MemoryTile[boardSize][boardSize];
        this.world = world;
        this.level = level;
        // Cells left for pair tiles after the bombs. For example, 6 * 6 - 4 = 32 tiles, which
        // makes 16 pairs; remaining counts down from this value by 2 per match.
        tileCount = (boardSize * boardSize) - bombCount;
        remaining = (boardSize * boardSize) - bombCount;
        this.restore = restore;
    }

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap bombBitmap;

    private boolean hasBombs = false;
    private int bombCount = 0;
    private boolean fixedColor = false;
    private int tileColor = 0;

    /**
     * Pixel sizes derived in onStart from the root height; frameSize and photoSize are inset
     * squares centred inside each tileSize cell.
     */
    private int tileSize;
    private int frameSize;
    private int photoSize;

    private float frameOffset;
    private float photoOffset;

    private Random random;
    private SceneNode board;
    private final FrameSpec frameSpec;
    private final int boardSize;
    private ArrayList<MemoryTile> tiles;
    private ArrayList<MemoryTile> bombs;

    private MemoryTile[][] grid;

    private boolean started = false;
    private final int world;
    private final int level;
    private final int tileCount;
    private int remaining;
    private boolean restore;

    /**
     * Runs once the fade-in in onExit completes. Touch input is ignored until started becomes true
     * here.
     */
    private Runnable startRunnable = new Runnable() {

        @Override
        public void run() {
            results.startTimer();
            started = true;
        }
    };

    /**
     * Forty pairs of drawable ids, each a face shape and its outline. Pair i uses entry i after
     * the seeded shuffle, so tileCount / 2 may not exceed 40 or shapes.get throws.
     */
    private ArrayList<int[]> shapes = new ArrayList<int[]>() {
        {
            add(new int[] { R.drawable.memory_1, R.drawable.memory_1_highlight });
            add(new int[] { R.drawable.memory_2, R.drawable.memory_2_highlight });
            add(new int[] { R.drawable.memory_3, R.drawable.memory_3_highlight });
            add(new int[] { R.drawable.memory_4, R.drawable.memory_4_highlight });
            add(new int[] { R.drawable.memory_5, R.drawable.memory_5_highlight });
            add(new int[] { R.drawable.memory_6, R.drawable.memory_6_highlight });
            add(new int[] { R.drawable.memory_7, R.drawable.memory_7_highlight });
            add(new int[] { R.drawable.memory_8, R.drawable.memory_8_highlight });
            add(new int[] { R.drawable.memory_9, R.drawable.memory_9_highlight });
            add(new int[] { R.drawable.memory_10, R.drawable.memory_10_highlight });
            add(new int[] { R.drawable.memory_11, R.drawable.memory_11_highlight });
            add(new int[] { R.drawable.memory_12, R.drawable.memory_12_highlight });
            add(new int[] { R.drawable.memory_13, R.drawable.memory_13_highlight });
            add(new int[] { R.drawable.memory_14, R.drawable.memory_14_highlight });
            add(new int[] { R.drawable.memory_15, R.drawable.memory_15_highlight });
            add(new int[] { R.drawable.memory_16, R.drawable.memory_16_highlight });
            add(new int[] { R.drawable.memory_17, R.drawable.memory_17_highlight });
            add(new int[] { R.drawable.memory_18, R.drawable.memory_18_highlight });
            add(new int[] { R.drawable.memory_19, R.drawable.memory_19_highlight });
            add(new int[] { R.drawable.memory_20, R.drawable.memory_20_highlight });
            add(new int[] { R.drawable.memory_21, R.drawable.memory_21_highlight });
            add(new int[] { R.drawable.memory_22, R.drawable.memory_22_highlight });
            add(new int[] { R.drawable.memory_23, R.drawable.memory_23_highlight });
            add(new int[] { R.drawable.memory_24, R.drawable.memory_24_highlight });
            add(new int[] { R.drawable.memory_25, R.drawable.memory_25_highlight });
            add(new int[] { R.drawable.memory_26, R.drawable.memory_26_highlight });
            add(new int[] { R.drawable.memory_27, R.drawable.memory_27_highlight });
            add(new int[] { R.drawable.memory_28, R.drawable.memory_28_highlight });
            add(new int[] { R.drawable.memory_29, R.drawable.memory_29_highlight });
            add(new int[] { R.drawable.memory_30, R.drawable.memory_30_highlight });
            add(new int[] { R.drawable.memory_31, R.drawable.memory_31_highlight });
            add(new int[] { R.drawable.memory_32, R.drawable.memory_32_highlight });
            add(new int[] { R.drawable.memory_33, R.drawable.memory_33_highlight });
            add(new int[] { R.drawable.memory_34, R.drawable.memory_34_highlight });
            add(new int[] { R.drawable.memory_35, R.drawable.memory_35_highlight });
            add(new int[] { R.drawable.memory_36, R.drawable.memory_36_highlight });
            add(new int[] { R.drawable.memory_37, R.drawable.memory_37_highlight });
            add(new int[] { R.drawable.memory_38, R.drawable.memory_38_highlight });
            add(new int[] { R.drawable.memory_39, R.drawable.memory_39_highlight });
            add(new int[] { R.drawable.memory_40, R.drawable.memory_40_highlight });
        }
    };

    /**
     * Builds the back face of a tile: a white square the size of the frame, the highlight frame,
     * then the level photo on top. It reads MEMORY_TILE_HIGHLIGHT and MEMORY_TILE_PHOTO, so it
     * must run after onStart stores both.
     */
    private Bitmap createBackBitmap() {
        Bitmap tile = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tile);

        paint.setColor(0xFFFFFFFF);
        c.drawRect(frameOffset, frameOffset, frameOffset + frameSize, frameOffset + frameSize, paint);

        // The highlight nine-patch is drawn twice at the same spot, and each pass composites over
        // the one before.
        Bitmap frame = bitmapStore.get(R.id.MEMORY_TILE_HIGHLIGHT);
        c.drawBitmap(frame, frameOffset, frameOffset, null);
        frame = bitmapStore.get(R.id.MEMORY_TILE_HIGHLIGHT);
        c.drawBitmap(frame, frameOffset, frameOffset, null);

        Bitmap mask = bitmapStore.get(R.id.MEMORY_TILE_PHOTO);
        c.drawBitmap(mask, photoOffset, photoOffset, null);

        return tile;
    }

    /**
     * Moves the result panel from its current position to just above the top edge, one pixel past
     * its own height, over 400 ms with an accelerating curve.
     */
    private void slideResultAway()
    {
        Animation slideUp = animator.obtainTranslate(
                resultNode,
                resultNode.getX(), resultNode.getY(),
                resultNode.getX(), -resultNode.getHeight() - 1,
                400,
                Interpolators.getAccelerate());

        slideUp.setFillAfter(false);
        scene.addAnimation(slideUp);
    }

    /**
     * Builds everything in a fixed order. Sizes come first, then the photo and highlight bitmaps,
     * then the back and front faces, then tiles, grid and layout, and last the result panel and
     * any saved state. The seeded random calls happen in a fixed order, and that order reproduces
     * the board that loadState expects.
     */
    @Override
    public void onStart() {

        rootNode = new SceneNode(scene, context.getCropRect(5));
        rootNode.setVisible(false);

        // Worked example: root height 1080 and boardSize 6 give tileSize 180. Then frameSize = 180
        // * 1040 / 1080 = 173 and photoSize = 173 * 250 / 275 = 157.
        tileSize = (int) (rootNode.getHeight() / boardSize);
        frameSize = tileSize * 1040 / 1080;
        photoSize = frameSize * 250 / 275;
        // Integer division happens before the value is widened to float, so (180 - 173) / 2 gives
        // frameOffset 3, and (180 - 157) / 2 gives photoOffset 11.
        frameOffset = (tileSize - frameSize) / 2;
        photoOffset = (tileSize - photoSize) / 2;

        Bitmap t = WorldManager.getWorldPreview(context, resourceInfo, world, level, photoSize);

        bitmapStore.put(R.id.MEMORY_TILE_PHOTO, t);

        bitmapStore.putNinePatch(R.id.MEMORY_TILE_HIGHLIGHT, R.drawable.memory_front, frameSize, frameSize);

        t = createBackBitmap();
        bitmapStore.putScaled(R.id.MEMORY_TILE_BACK, t, null, tileSize, tileSize);

        Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps source pixels only where the destination already has alpha, so
        // createTileFront draws the photo clipped to the shape beneath it.
        framePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Uses the shared Random, so the same seed always picks the same shapes for the pairs.
        Collections.shuffle(shapes, random);

        // Every bomb face, plain or exploding, is rendered as a full tile-sized bitmap with the
        // same white backing and frame as other fronts.
        if (hasBombs) {
            Bitmap bomb;

            bomb = createBombFront(resourceInfo.decodeResource(R.drawable.bomb_exploded, frameSize, frameSize));
            bitmapStore.put(R.id.MEMORY_BOMB_EXPLODED, bomb);

            bomb = createBombFront(resourceInfo.decodeResource(R.drawable.bomb_1, frameSize, frameSize));
            bitmapStore.put(R.id.MEMORY_BOMB_1, bomb);
            bomb = createBombFront(resourceInfo.decodeResource(R.drawable.bomb_2, frameSize, frameSize));
            bitmapStore.put(R.id.MEMORY_BOMB_2, bomb);
            bomb = createBombFront(resourceInfo.decodeResource(R.drawable.bomb_3, frameSize, frameSize));
            bitmapStore.put(R.id.MEMORY_BOMB_3, bomb);
            bomb = createBombFront(resourceInfo.decodeResource(R.drawable.bomb_4, frameSize, frameSize));
            bitmapStore.put(R.id.MEMORY_BOMB_4, bomb);

            bomb = createBombFront(resourceInfo.decodeResource(R.drawable.bomb_1_exploding, frameSize, frameSize));
            bitmapStore.put(R.id.MEMORY_BOMB_EXPLODING_1, bomb);
            bomb = createBombFront(resourceInfo.decodeResource(R.drawable.bomb_2_exploding, frameSize, frameSize));
            bitmapStore.put(R.id.MEMORY_BOMB_EXPLODING_2, bomb);
            bomb = createBombFront(resourceInfo.decodeResource(R.drawable.bomb_3_exploding, frameSize, frameSize));
            bitmapStore.put(R.id.MEMORY_BOMB_EXPLODING_3, bomb);
            bomb = createBombFront(resourceInfo.decodeResource(R.drawable.bomb_4_exploding, frameSize, frameSize));
            bitmapStore.put(R.id.MEMORY_BOMB_EXPLODING_4, bomb);

            // Every bomb tile is created with this first bomb image as its face.
            bombBitmap = bitmapStore.get(R.id.MEMORY_BOMB_1);

            bitmapStore.putNinePatch(R.id.MEMORY_EXPLOSION_1, R.drawable.bomb_explosion_1, frameSize, frameSize);
            bitmapStore.putNinePatch(R.id.MEMORY_EXPLOSION_2, R.drawable.bomb_explosion_2, frameSize, frameSize);
        }

        // value counts the tiles added so far; each pass adds two tiles that share one front
        // bitmap and the pair value i.
        int value = 0;
        for (int i = 0; i < tileCount / 2; i++) {
            if (value < tileCount) {
                // The last pair's shape and outline are dropped before the new ones are stored
                // under the same ids, because createTileFront reads them by id.
                bitmapStore.remove(R.id.MEMORY_TILE_SHAPE);
                bitmapStore.remove(R.id.MEMORY_TILE_OUTLINE);

                int shape = shapes.get(i)[0];
                bitmapStore.putNinePatch(R.id.MEMORY_TILE_SHAPE, shape, frameSize, frameSize);

                int outline = shapes.get(i)[1];
                bitmapStore.putNinePatch(R.id.MEMORY_TILE_OUTLINE, outline, frameSize, frameSize);

                Bitmap front = createTileFront(framePaint);

                // Both tiles of a pair get value i, which runs from 0 to at most 39; onTouch
                // compares these values to detect a match.
                MemoryTile tile1 = new MemoryTile(scene, bitmapStore, front, i, tileSize);
                MemoryTile tile2 = new MemoryTile(scene, bitmapStore, front, i, tileSize);

                tiles.add(tile1);
                tiles.add(tile2);

                value += 2;
            }
        }
        // Logs the expected counts next to the number of pair tiles actually added.
        System.out.println("rxd PlayMemoryScreen load - mTileCount: " + tileCount + " mBombCount: " + bombCount + " mBoardSize: " + boardSize + " squared: " + (boardSize * boardSize) + " added: " + value);
        // Bomb values start at 1000, above every pair value, so a bomb can never equal a pair
        // tile's value.
        int id = 1000;
        for (int i = 0; i < bombCount; i++) {
            final MemoryTile bomb = new MemoryTile(scene, bitmapStore, bombBitmap, id, tileSize);
            id++;
            tiles.add(bomb);
            bombs.add(bomb);
        }

        // Grid order is fixed by this seeded shuffle. onDestroy and loadState walk tiles in this
        // shuffled order, so a restore only lines up when the seed and the earlier random calls
        // are the same.
        Collections.shuffle(tiles, random);
        for (int row = 0; row < boardSize; row++) {
            for (int col = 0; col < boardSize; col++) {
                // Row-major fill: for boardSize 4, row 2, column 1 takes tiles index 4 * 2 + 1 =
                // 9.
                final MemoryTile tile = tiles.get(boardSize * row + col);
                grid[row][col] = tile;
            }
        }

        bitmapStore.remove(R.id.MEMORY_TILE_SHAPE);
        bitmapStore.remove(R.id.MEMORY_TILE_OUTLINE);

        board = new SceneNode(scene);

        // Tiles are placed relative to neighbours already positioned. A tile in column 0 goes
        // under the tile one row up, and any other tile goes to the right of the tile before it in
        // its row. The whole grid therefore hangs off grid[0][0].
        for (int y = 0; y < boardSize; y++) {
            for (int x = 0; x < boardSize; x++) {
                if (x == 0) {
                    if (y != 0) {
                        final MemoryTile top = grid[y][x];
                        final MemoryTile bottom = grid[y - 1][x];
                        top.alignTo(0.f, 0.f, bottom, 0.f, 1.f);
                    }
                } else {
                    final MemoryTile left = grid[y][x];
                    final MemoryTile right = grid[y][x - 1];

                    left.alignTo(0.f, 0.f, right, 1.f, 0.f);
                }
                board.addChild(grid[y][x]);
            }
        }

        // The board takes the bounds of its children and is then centred in the root area.
        board.fitToChildren();

        board.alignTo(0.5f, 0.5f, rootNode, 0.5f, 0.5f);

        // pieceSize takes a quarter of the free width beside the board, less margin, capped at an
        // eighth of the root height. For example, width 1920 with a board of 1080 gives 840 / 4 =
        // 210 - margin. The cap is 1080 / 8 = 135, and 0.49 * 135 gives iconSize 66.
        int pieceSize = (int) (rootNode.getWidth() - board.getWidth());
        pieceSize = Math.min(pieceSize / 4 - margin, (int) (rootNode.getHeight() / 8));
        int iconSize = (int) (pieceSize * .49f);

        bitmapStore.putNinePatch(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, iconSize, iconSize);
        bitmapStore.putNinePatch(R.id.MAIN_MENU_SHARE_HOLO, R.drawable.share_holo, iconSize, iconSize);
        bitmapStore.putNinePatch(R.id.SAVE_HOLO, R.drawable.save_holo, iconSize, iconSize);
        bitmapStore.putNinePatch(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, iconSize, iconSize);
        bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_BUTTON, R.drawable.button_push_preview, iconSize, iconSize);
        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_WHITE, R.drawable.glass_preview_white, pieceSize, pieceSize);
        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GREEN, R.drawable.glass_preview_green, pieceSize, pieceSize);
        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_BLUE, R.drawable.glass_preview_blue, pieceSize, pieceSize);
        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, pieceSize, pieceSize);
        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GLOW, R.drawable.glass_preview_white_glow, pieceSize, pieceSize);

        // The callback marks the round failed only if it has not already finished; it then slides
        // the panel away and shows the failure view.
        results = new ResultScreen(scene, context, this, pieceSize, new Runnable() {

            @Override
            public void run() {
                if(!finished) {
                    failed = true;
                    slideResultAway();
                    results.showFailure();
                }
            }
        }, restore);

        resultNode = results.getRootGroup();
        // Positions the panel midway between the root's left edge and the board's left edge,
        // margin below the root's top edge.
        resultNode.setPositionRelative(
                (board.getX() - rootNode.getX()) / 2.0f + rootNode.getX(),
                rootNode.getY() + margin,
                0.5f, 0f);

        rootNode.addChild(board);
        rootNode.addChild(resultNode);

        // Saved progress can only be applied now, after the tiles exist in their shuffled order.
        if(restore) {
            loadState();
        }
    }

    @Override
    public void onStop() {
        bitmapStore.evictUnused();
    }

    /**
     * Saves only a round that started and has not ended. For each tile in list order it writes the
     * remaining count, then the locked flag and the flipped flag, plus bombLevel for bombs.
     * loadState must read exactly this sequence.
     */
    @Override
    public void onDestroy() {
        if(started && !failed && !finished) {
            results.saveState();
            SaveGameManager sgm = new SaveGameManager(context);
            sgm.startSave(2);
            sgm.writeInt(remaining);
            for(MemoryTile t : tiles) {
                sgm.writeFlag(t.locked);
                sgm.writeFlag(t.flipped);
                if(t.isBomb) {
                    sgm.writeInt(t.bombLevel);
                }
            }
            sgm.finishSave();
        }
    }

    /**
     * Composites each tile's current image into a square of boardSize * w pixels, using
     * grid[0][0]'s width for every cell. For example, 6 tiles of 180 give 1080 x 1080.
     */
    @Override
    public Bitmap getPreview() {
        MemoryTile tile = grid[0][0];
        int w = (int) tile.getWidth();
        Bitmap preview = Bitmap.createBitmap(
                w * boardSize, boardSize * w, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(preview);
        for(int y = 0; y < boardSize; y++) {
            for(int x = 0; x < boardSize; x++) {
                tile = grid[y][x];
                c.drawBitmap(tile.getImage(), x * w, y * w, null);
            }
        }

        return preview;
    }

    @Override
    public boolean isPreviewReady() {
        return true;
    }

    /**
     * Reads the record written by onDestroy in the same order. It returns false and changes
     * nothing when loadSave rejects the slot against the saved checksum.
     */
    public boolean loadState() {
        SaveGameManager sgm = new SaveGameManager(context);
        GameState gs = GameState2.getSavedGame();
        if(sgm.loadSave(2, gs.checksum)) {
            remaining = sgm.readInt();
            for(MemoryTile t : tiles) {
                t.locked = sgm.readFlag();
                boolean both = sgm.readFlag();
                // Matched tiles are hidden rather than removed, so they stay in tiles and keep the
                // read order aligned for the following records.
                if(t.locked) {
                    t.setVisible(false);
                } else if(both) {
                    // An unmatched face-up tile belonged to the open pair
                    if(firstTile == null) {
                        // Face-up tiles fill firstTile first and secondTile second, in list order.
                        firstTile = t;
                    } else if(secondTile == null) {
                        secondTile = t;
                    }
                    t.flip();
                }
                // Only bombs carry the extra integer; reading it for other tiles would shift every
                // later record.
                if(t.isBomb) {
                    t.bombLevel = sgm.readInt();
                }
            }
            sgm.clearLoaded();
            return true;
        }
        return false;
    }

    @Override
    protected void onStorageReady(int code) {
        results.handleAction(code);
    }

    /**
     * Draws the bomb image and frame onto one bitmap. It then switches the same Canvas to a second
     * bitmap, paints the white backing and lays the first bitmap over it. A null photo yields just
     * the frame on white.
     */
    private Bitmap createBombFront(final Bitmap photo) {
        Bitmap front1 = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(front1);
        if(photo != null) {
            c.drawBitmap(photo, frameOffset, frameOffset, null);
        }

        Bitmap frame = bitmapStore.get(R.id.MEMORY_TILE_HIGHLIGHT);
        c.drawBitmap(frame, frameOffset, frameOffset, null);
        frame = bitmapStore.get(R.id.MEMORY_TILE_HIGHLIGHT);
        c.drawBitmap(frame, frameOffset, frameOffset, null);
        frame = bitmapStore.get(R.id.MEMORY_TILE_HIGHLIGHT);
        c.drawBitmap(frame, frameOffset, frameOffset, null);

        Bitmap front2 = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        c.setBitmap(front2);

        paint.setColor(0xFFFFFFFF);
        c.drawRect(frameOffset, frameOffset, frameOffset + frameSize, frameOffset + frameSize, paint);

        c.drawBitmap(front1, 0, 0, null);

        return front2;
    }

    /**
     * Builds a pair's face in layers: the shape, the photo clipped to the shape, the outline, then
     * the frame three times. The result sits over a coloured square.
     */
    private Bitmap createTileFront(final Paint framePaint) {
        Bitmap front1 = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(front1);

        Bitmap shape = bitmapStore.get(R.id.MEMORY_TILE_SHAPE);
        c.drawBitmap(shape, frameOffset, frameOffset, null);

        Bitmap mask = bitmapStore.get(R.id.MEMORY_TILE_PHOTO);
        // Because the shape is already on the canvas, SRC_IN shows the photo only inside that
        // shape's opaque pixels.
        c.drawBitmap(mask, photoOffset, photoOffset, framePaint);

        Bitmap outline = bitmapStore.get(R.id.MEMORY_TILE_OUTLINE);
        c.drawBitmap(outline, frameOffset, frameOffset, null);

        Bitmap frame = bitmapStore.get(R.id.MEMORY_TILE_HIGHLIGHT);
        c.drawBitmap(frame, frameOffset, frameOffset, null);
        frame = bitmapStore.get(R.id.MEMORY_TILE_HIGHLIGHT);
        c.drawBitmap(frame, frameOffset, frameOffset, null);
        frame = bitmapStore.get(R.id.MEMORY_TILE_HIGHLIGHT);
        c.drawBitmap(frame, frameOffset, frameOffset, null);

        Bitmap bg = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);

        c.setBitmap(bg);

        // Forces full alpha on a random RGB value. For example, nextInt returning 0x3A7F10 gives
        // 0xFF3A7F10. Each pair uses one draw unless fixedColor holds.
        int color = fixedColor ? tileColor : random.nextInt(0x00FFFFFF) | 0xFF000000;
        paint.setColor(color);
        c.drawRect(frameOffset, frameOffset, frameOffset + frameSize, frameOffset + frameSize, paint);

        c.drawBitmap(front1, 0, 0, null);
        return bg;
    }

    /**
     * Clears started before fading the root out, so taps stop right away.
     */
    @Override
    public void onEnter(boolean animated) {
        started = false;

        fadeOut(rootNode, true, clock.getTime());
    }

    /**
     * The root is added to the scene before the fade-in; startRunnable then starts the timer and
     * enables touch.
     */
    @Override
    public void onExit(boolean animated) {
        scene.addElement(rootNode);

        fadeInThen(rootNode, clock.getTime(), startRunnable);
    }

    /**
     * Flips the bomb and starts its explosion from the time the flip returns. The neighbours
     * within bounds are then nudged away from it, each in its dx and dy direction; a bomb in a
     * corner moves 3 of its 8 neighbours. The timer stops after that.
     */
    private void explodeBomb(MemoryTile t) {
        long now = t.flip();
        t.explode(now);
        L1:for(int y = 0; y < boardSize; y++) {
            for(int x = 0; x < boardSize; x++) {
                MemoryTile m = grid[y][x];
                if(m == t) {
                    // Neighbouring tiles are moved on top and pushed away from the bomb
                    for(int dy = -1; dy <= 1; dy++) {
                        for(int dx = -1; dx <= 1; dx++) {
                            int tx = x + dx;
                            int ty = y + dy;
                            if(!(dy == 0 && dx == 0)) {
                                if(ty >= 0 && ty < boardSize && tx >= 0 && tx < boardSize) {
                                    m = grid[ty][tx];
                                    board.removeChild(m);
                                    board.addChild(m);
                                    m.nudge(dx, dy, now);
                                }
                            }
                        }
                    }
                    // The bomb's cell is unique in the grid, so the search ends at the first hit.
                    break L1;
                }
            }
        }
        results.stopTimer();
        results.triggerExplosion();
    }

    /**
     * Handles only press events, and only after the fade-in has started the round. It always
     * returns true, so every event counts as consumed.
     */
    @Override
    public boolean onTouch(MotionEvent event) {
        if(started && !isBlocked()) {
            float x = event.getX();
            float y = event.getY();
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    if(!failed && !finished) {
                        // While playing, a press inside the result panel's active group leaves the
                        // screen instead of touching a tile.
                        if(results.getActiveGroup().containsPoint(x, y)) {
                            context.goBack();
                        } else {
                            for(MemoryTile m : tiles) {
                                if(!m.locked && m.containsPoint(x, y)) {
                                    // Two mismatched tiles are face up. Pressing either one just
                                    // turns both down. Pressing any other tile turns both down and
                                    // then handles the new tile as a fresh first pick.
                                    if(secondTile != null) {
                                        if(firstTile == m || secondTile == m) {
                                            firstTile.flip();
                                            secondTile.flip();
                                            firstTile = null;
                                            secondTile = null;
                                        } else {
                                            firstTile.flip();
                                            secondTile.flip();
                                            if(m.hasBombLevel()) {
                                                explodeBomb(m);
                                            } else {
                                                m.flip();
                                                firstTile = m;
                                                secondTile = null;
                                            }
                                        }
                                    } else if(firstTile != null && firstTile != m) {
                                        // A bomb counts as soon as it is opened, even as the
                                        // second pick, and the open first tile stays as it is.
                                        if(m.hasBombLevel()) {
                                            explodeBomb(m);
                                        } else {
                                            long time = m.flip();
                                            // Match: both tiles lock, which makes later presses
                                            // skip them, and both fade out from the flip time.
                                            if(firstTile.value == m.value) {
                                                firstTile.locked = true;
                                                m.locked = true;
                                                firstTile.fadeOut(time);
                                                m.fadeOut(time);
                                                remaining -= 2;
                                                if(remaining == 0) {
                                                    finished = true;
                                                    // On a win, every bomb is flipped and faded 1500 ms
                                                    // after its flip time. The move is then counted and
                                                    // the timer stopped before the success view shows.
                                                    for(MemoryTile bomb : bombs) {
                                                        bomb.fadeOut(bomb.flip() + 1500L);
                                                    }
                                                    results.onMoveTaken();
                                                    results.stopTimer();
                                                    slideResultAway();
                                                    results.showSuccess();
                                                } else {
                                                    results.onMoveTaken();
                                                }
                                                firstTile = null;
                                                secondTile = null;
                                            } else {
                                                // Mismatch: both stay face up until the next press,
                                                // which the secondTile branch handles.
                                                secondTile = m;
                                                results.onMoveTaken();
                                            }
                                        }
                                    } else if(firstTile == null) {
                                        // Pressing the tile that is already firstTile matches none
                                        // of these branches and does nothing.
                                        if(m.hasBombLevel()) {
                                            explodeBomb(m);
                                        } else {
                                            m.flip();
                                            firstTile = m;
                                        }
                                    }
                                }
                            }
                        }
                    } else if(results.getPlayButton().containsPoint(x, y)) {
                        // After the round has ended, only the play button responds, and it
                        // advances to the next screen.
                        context.advance();
                    }
                }
                break;
            }
        }

        return true;
    }
}
