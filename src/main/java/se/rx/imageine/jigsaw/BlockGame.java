package se.rx.imageine.jigsaw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Random;

import se.rx.render.Interpolators;
import se.rx.gl.animation.Animation;
import se.rx.gl.animation.RotateAnimation;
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
import se.rx.imageine.jigsaw2.TileGrid;
import se.rx.imageine.premium.R;

/**
 * A set of differently sized blocks have to be placed into a square field.
 */
public class BlockGame extends GameScreen {

    private final int gridSize;
    private final int world;        // passed to the photo loader
    private final int level;        // passed to the photo loader
    private final boolean rotatable;
    // number of blocks to generate (computed from the grid size)
    private int blockTotal;

    // ---- Layout generation ----
    private int[][] levelLimits;
    private int[][] layoutGrid;               // per-cell 1-based block ID (0 = empty)
    private int[] pieceCounts;            // cells per piece ID (index 0 = piece 1)

    // ---- Tile rendering ----
    private TileGrid[] blocks;           // all blocks indexed by ID
    private Rect srcRect, dstRect;           // reusable rects for tile drawing
    private Bitmap tileStrip, cornerTiles;   // tile source bitmaps (15-strip + 11-corner strip)
    private boolean dragMoved;               // true once the block has been dragged since the press
    private float touchDownX, touchDownY;    // press position for drag-distance check
    private final int touchSlop;
    private long touchTime;                  // press time for tap detection

    // ---- Scene hierarchy ----
    private PhotoFrames.FrameSet previewSprite;         // frame around the photo
    private GlassPreview nextArrowSprite;    // "next piece" button
    private GlassPreview rotateCwSprite;     // "rotate clockwise" button
    private GlassPreview rotateCcwSprite;    // "rotate counter-clockwise" button
    private GlassPreview pressedSprite;      // currently pressed button (null = none)

    // ---- Input / interaction ----
    private float touchDx, touchDy;          // drag offset between sprite origin and press point

    private final FrameSpec settings;
    private boolean showNextArrow = true;    // hide "next piece" button in certain modes
    // ---- Misc ----
    private Runnable introRunnable = new Runnable() {
        // Input is accepted only after the fade-in completes and the timer has started.
        @Override
        public void run() {
            controller.startTimer();
            active = true;
        }
    };

    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs at the end of a rotation. It restores the square group and resets the shadow's
            // temporary tilt, then checks placement without counting a move, because a rotation
            // can complete a placement.
            currentGroup.makeSquare();
            currentShadow.setRotation(0);

            checkPlacement(false);
            stopBlocking();
        }
    };

    private Runnable removeRunnable = new Runnable() {

        @Override
        public void run() {
            // Called once per snap animation, so the queue is never empty here and removeFirst
            // never returns null.
            TileGrid block = finishedQueue.removeFirst();

            if (block != null) {
                block.mainSprite.removeChild(block.shadowSprite);
                rootNode.removeChild(block.mainSprite);
                drawBlockToBoard(block);
            }
        }
    };

    private LinkedList<TileGrid> finishedQueue = new LinkedList<TileGrid>();

    /**
     * Draw the block onto the static board canvas, then release its bitmaps.
     */
    private void drawBlockToBoard(TileGrid block) {
        Bitmap base = block.mainSprite.getBitmap();
        // Draws the photo piece first and the border overlay on top, both at the block's home
        // position. The bitmaps are then recycled, so the block cannot be drawn from again.
        boardCanvas.drawBitmap(base, block.originX * tileSize, block.originY * tileSize, null);
        boardCanvas.drawBitmap(block.mainBitmap, block.originX * tileSize, block.originY * tileSize, null);

        base.recycle();
        block.mainSprite.setBitmap(null);

        block.mainBitmap.recycle();

        // Only rotatable blocks have the extra three variants.
        if (rotatable) {
            block.bitmap90.recycle();
            block.bitmap180.recycle();
            block.bitmap270.recycle();
        }
    }

    /**
     * @param seed       Random seed used to reproduce the same block arrangement.
     * @param gridSize   Width/height of the grid in tiles.
     * @param rotatable  If true, blocks can be rotated (3 extra bitmaps needed per block).
     */
    public BlockGame(ImageEditorScreen context, long seed, int gridSize, int world, int level,
                     boolean rotatable, boolean restore) {
        super(context);
        GameState state = GameState2.getSavedGame();
        state.difficulty = GameState2.getLevelProgress();
        state.boardSize = gridSize;
        state.world = world;
        state.level = level;
        state.extra = rotatable ? 1 : 0;
        state.seed = seed;
        state.mode = GameState2.getLimitType();
        state.setGame(restore ? 8 : -1);
        settings = LevelData.createCurrentBoard();

        Context androidContext = context.getContext();
        Resources resources = androidContext.getResources();

        this.random = new Random(seed);
        this.gridSize = gridSize;
        this.world = world;
        this.level = level;
        this.blockTotal = computeBlockCount(this.gridSize);
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, resources.getDisplayMetrics());

        this.rotatable = rotatable;
        this.touchSlop = ViewConfiguration.get(androidContext).getScaledTouchSlop();

        this.restore = restore;
    }


    /**
     * Distribute blocks across the grid.
     */
    private void buildLayout() {
        levelLimits = computeLimits(gridSize);
        int totalCells = gridSize * gridSize;

        int assigned = 0;
        boolean resetNeeded = true;
        boolean relaxConstraints = true;
        int blockId = 1;
        int aborts = 0;
        boolean aborted = false;

        // Each pass picks a random cell. An empty cell either joins a neighbouring block that may
        // still grow, or starts a new block while IDs remain. When neither is possible, the whole
        // layout is either restarted or continued with looser limits.
        while (assigned < totalCells && !aborted) {
            // A reset discards all progress and starts again with minimum-only growth. Because
            // random is not reseeded, each attempt draws new cells, yet the final result is still
            // reproducible from the seed.
            if (resetNeeded) {
                sizeCounts = new int[5];
                layoutGrid = new int[gridSize][gridSize];
                pieceCounts = new int[blockTotal];
                goalReached = false;
                blockId = 1;
                resetNeeded = false;
                relaxConstraints = true;
                assigned = 0;
            }

            // Pick a random cell and a random direction to try first
            int startRow = random.nextInt(gridSize);
            int startCol = random.nextInt(gridSize);
            int startDir = random.nextInt(4);

            // Only empty cells are filled
            if (layoutGrid[startRow][startCol] == 0) {
                // Try to grow a neighbouring block into this cell
                boolean grown = false;

                if (startDir == 0) { // up
                    if (startRow > 0 && tryMove(startRow, startCol, startRow - 1, startCol, relaxConstraints)) grown = true;
                    else if (startRow + 1 < gridSize && tryMove(startRow, startCol, startRow + 1, startCol, relaxConstraints))
                        grown = true;
                    else if (startCol > 0 && tryMove(startRow, startCol, startRow, startCol - 1, relaxConstraints)) grown = true;
                    else if (startCol + 1 < gridSize && tryMove(startRow, startCol, startRow, startCol + 1, relaxConstraints))
                        grown = true;
                }

                if (startDir == 1) { // down
                    // try actual direction + try other dimension + try opposite
                    if (startRow + 1 < gridSize && tryMove(startRow, startCol, startRow + 1, startCol, relaxConstraints)) grown = true;
                    else if (startCol > 0 && tryMove(startRow, startCol, startRow, startCol - 1, relaxConstraints)) grown = true;
                    else if (startCol + 1 < gridSize && tryMove(startRow, startCol, startRow, startCol + 1, relaxConstraints))
                        grown = true;
                    else if (startRow > 0 && tryMove(startRow, startCol, startRow - 1, startCol, relaxConstraints)) grown = true;
                }

                if (startDir == 2) { // left
                    if (startCol > 0 && tryMove(startRow, startCol, startRow, startCol - 1, relaxConstraints)) grown = true;
                    else if (startCol + 1 < gridSize && tryMove(startRow, startCol, startRow, startCol + 1, relaxConstraints))
                        grown = true;
                    else if (startRow > 0 && tryMove(startRow, startCol, startRow - 1, startCol, relaxConstraints)) grown = true;
                    else if (startRow + 1 < gridSize && tryMove(startRow, startCol, startRow + 1, startCol, relaxConstraints))
                        grown = true;
                }

                if (startDir == 3) { // right
                    if (startCol + 1 < gridSize && tryMove(startRow, startCol, startRow, startCol + 1, relaxConstraints)) grown = true;
                    else if (startRow > 0 && tryMove(startRow, startCol, startRow - 1, startCol, relaxConstraints)) grown = true;
                    else if (startRow + 1 < gridSize && tryMove(startRow, startCol, startRow + 1, startCol, relaxConstraints)) grown = true;
                    else if (startCol > 0 && tryMove(startRow, startCol, startRow, startCol - 1, relaxConstraints)) grown = true;
                }

                if (grown) {
                    assigned++;
                } else if (blockId <= blockTotal) {
                    // Start a new block in this cell
                    if (placeBlock(startRow, startCol, blockId)) {
                        assigned++;
                        blockId++;      // move to the next piece ID
                    }
                } else {
                    // If all block IDs are used and a cell cannot be filled, check whether every
                    // size has reached its minimum count. If so, growth up to the maximum is
                    // allowed. If not, this attempt is abandoned.
                    if (!goalReached) {
                        goalReached = true;

                        for (int i = 0; i < 5; i++) {
                            if (sizeCounts[i] < levelLimits[i][0]) {
                                goalReached = false;
                                break;
                            }
                        }

                        if (goalReached) {
                            relaxConstraints = false;
                        } else {
                            resetNeeded = true;
                        }
                    } else {
                        resetNeeded = true;
                    }

                    aborts++;

                    // After more than 10000 dead ends, the loop stops and may leave cells at 0.
                    // The collection loop below would then index blocks[-1].
                    if (aborts > 10000) {
                        aborted = true;
                    }
                }
            }
        }

        // Collect individual cells into merged block objects
        blocks = new TileGrid[blockTotal];

        // Here the outer index is named col and used as the first index of layoutGrid and of
        // TileGrid. The layout is filled with the same first index, so the block coordinates match
        // the grid.
        for (int col = 0; col < gridSize; col++) {
            for (int row = 0; row < gridSize; row++) {
                int blockIndex = layoutGrid[col][row];
                int id = blockIndex - 1;
                TileGrid block = blocks[id];

                if (block != null) { // Exists. Merge.
                    block.addCell(col, row);
                } else { // Doesn't exist. Create.
                    // Keeps 24 random RGB bits and forces the alpha to 0xaa. Every block draws
                    // from the seeded random in the same order, so colours and starting rotations
                    // repeat for the same seed.
                    int color = random.nextInt(0x1000000) | 0xaa000000;

                    // Starting rotation is a random multiple of 90 for rotatable blocks, and
                    // always 0 otherwise.
                    block = new TileGrid(col, row, color, blockIndex, rotatable ? random.nextInt(4) * 90 : 0);
                    blocks[id] = block;
                }
            }
        }
    }

    /**
     * Slide the menu and both button bars off screen.
     */
    private void slidePanelsAway() {
        Animation animation;

        // Off screen up
        animation = animator.obtainTranslate(pieceSprite, pieceSprite.getX(), pieceSprite.getY(), pieceSprite.getX(), -pieceSprite.getHeight() - 1.0f,
                                             400, Interpolators.getAccelerate());
        animation.setFillAfter(false);

        scene.addAnimation(animation);

        // Off screen down
        animation = animator.obtainTranslate(leftSprite, leftSprite.getX(), leftSprite.getY(), leftSprite.getX(), scene.getHeight() + 1, 400,
                                             Interpolators.getAccelerate());
        animation.setFillAfter(false);

        scene.addAnimation(animation);

        // Off screen down
        animation = animator.obtainTranslate(rightSprite, rightSprite.getX(), rightSprite.getY(), rightSprite.getX(), scene.getHeight() + 1, 400,
                                             Interpolators.getAccelerate());
        animation.setFillAfter(false);

        scene.addAnimation(animation);
    }

    /**
     * Generate and store a random queue of blocks to place.
     */
    private void shuffleBlocks() {
        // create new list
        shuffledQueue = new LinkedList<TileGrid>(Arrays.asList(blocks));

        // and shuffle
        Collections.shuffle(shuffledQueue, random);
    }

    private boolean goalReached,
            // The game has ended
    solved;

    /**
     * Check if all blocks have been placed correctly.
     */
    private boolean isComplete() {
        return currentBlock == null && shuffledQueue.size() == 0;
    }

    /**
     * Load a block from the queue when the current block has been placed.
     */
    private synchronized void pickNextBlock() {
        if (currentSprite == null) {
            // Get the next block if there is no current block
            if (currentBlock == null) {
                if (!shuffledQueue.isEmpty()) {
                    currentBlock = shuffledQueue.removeFirst();

                    // Keeps the block two places ahead rendered in the background, so up to three
                    // blocks in the queue hold bitmaps.
                    if (shuffledQueue.size() > 2) {
                        renderBlockAsync(shuffledQueue.get(2));
                    }
                }
            }

            // If block has been rendered, and not freed since
            if (currentBlock != null && currentBlock.mainSprite != null && currentBlock.mainSprite.getBitmap() != null) {
                // Replace the sprite to show
                currentSprite = currentBlock.mainSprite;

                // The block appears centred on anchorSprite, beside the frame, before it is
                // dragged to the board.
                currentSprite.alignToRounded(0.5f, 0.5f, anchorSprite, 0.5f, 0.5f, true);

                currentSprite.setRotation(currentBlock.rotation);

                currentGroup.setBoundsAround(currentSprite, 0);
                currentGroup.setHitMargin(tileSize);

                // At 90 or 270 degrees the width and height swap. Making the group square keeps
                // the rotated sprite inside the group's bounds and hit area.
                if (currentBlock.rotation == 90 || currentBlock.rotation == 270) {
                    currentGroup.makeSquare();
                }

                applyBlockRotation(currentBlock);

                currentShadow = currentBlock.shadowSprite;
                currentShadow.alignTo(0.5f, 0.5f, currentSprite, 0.5f, 0.5f);
                currentGroup.addChild(currentSprite);
                currentGroup.addChild(currentShadow);

                rootNode.addChild(currentGroup);

                // The drop zone takes the block's home rectangle, so containment in it means the
                // block is over its correct position.
                dropZone.getBounds().set(currentBlock.bounds);
            }
        }
    }

    /**
     * Set the sprite bitmap to the correct rotation variant based on the current unit rotation.
     */
    private void applyBlockRotation(TileGrid block) {
        switch (block.rotation) {
            default:
                block.applyShadowBitmap(scene, block.mainBitmap);
                break;
            case 90:
                block.applyShadowBitmap(scene, block.bitmap90);
                break;
            case 180:
                block.applyShadowBitmap(scene, block.bitmap180);
                break;
            case 270:
                block.applyShadowBitmap(scene, block.bitmap270);
                break;
        }
    }

    /**
     * Commit a block to the field if it is upright and inside its drop zone.
     * Ends the game when the puzzle is complete.
     */
    private void checkPlacement(boolean force) {
        draggedBlock = null;

        // add current block to the board if it is upright and within its target area
        if (currentBlock.rotation == 0 && dropZone.getBounds().contains(currentSprite.getBounds())) {
            currentGroup.removeChild(currentSprite);
            currentGroup.removeChild(currentShadow);
            rootNode.removeChild(currentGroup);

            // The shadow is re-parented under the sprite so both leave the moving group together.
            // removeRunnable later detaches it before the sprite is drawn into the board bitmap.
            currentSprite.addChild(currentShadow);
            rootNode.addChild(currentSprite);
            // The block waits in finishedQueue until the snap animation ends. removeRunnable then
            // takes blocks out in the same FIFO order.
            finishedQueue.addLast(currentBlock);
            currentBlock = null;

            currentSprite.alignTo(.5f, .5f, dropZone, .5f, .5f);
            Animation animation = animator.obtainFloat(currentSprite, 1, 1.1f, 200, Interpolators.getDecelerate());

            animation.setEndAction(removeRunnable);
            animation.setSpeed(.5f, true);
            scene.addAnimation(animation);
            // currentBlock is already null, so this only clears the sprite and shows the next
            // block. The placed block is not put back in the queue.
            releaseCurrentBlock();
        }

        // Completion needs currentBlock to be null and the queue to be empty. A block that is
        // rendered but not yet shown still sits in the queue, so it is counted as unplaced.
        if (!stopped && isComplete()) {
            // success
            solved = true;
            controller.onMoveTaken();
            controller.stopTimer();
            // On success the board shows the full photo instead of the tinted board with pasted
            // blocks.
            boardSprite.setBitmap(sourceBitmap);

            slidePanelsAway();

            // Show completion message
            controller.showSuccess();
        } else if (force) {
            controller.onMoveTaken();
        }
    }

    /**
     * Free up unused bitmaps.
     */
    @Override
    public void onStop() {
        bitmapStore.evictUnused();
    }

    @Override
    public void onStart() {
        rootNode = new SceneNode(scene, context.getCropRect(20));
        rootNode.setVisible(false);

        // Create frame and pick a fitting resolution (nearest multiple)
        int unscaledSize = (int) rootNode.getHeight();
        // Rounds down to a multiple of gridSize so every tile gets a whole number of pixels.
        // Example: 725 px high with gridSize 8 gives 720.
        int width = unscaledSize / gridSize * gridSize;
        int resolution = PhotoFrames.applyDefaultFrame(bitmapStore, width, gridSize);

        Bitmap scaledBitmap = WorldManager.getWorldPreview(
                context,
                resourceInfo,
                world,
                level,
                resolution
        );

        if (settings != null) {
            Bitmap previous = null;

            if (settings.flagBit0) {
                previous = scaledBitmap;
                scaledBitmap = BitmapUtil.toSepia(scaledBitmap);
                previous.recycle();
            } else if (settings.flagBit1) {
                previous = scaledBitmap;
                scaledBitmap = BitmapUtil.toBlackAndWhite(scaledBitmap, resolution, resolution, true);
                previous.recycle();
            }

            showNextArrow = !settings.mode8Bit9;
        }

        // Store scaled bitmap in cache
        bitmapStore.put(R.id.SOURCE_PHOTO, scaledBitmap);

        // Calculate the tile size
        tileSize = resolution / gridSize;
        bitmapStore.putNinePatch(R.id.SLIDER_HIGHLIGHT, R.drawable.slider_highlight, tileSize, tileSize);

        buildLayout();

        // Create photo frame preview
        previewSprite = PhotoFrames.createFrame(bitmapStore, scene);
        previewSprite.alignToRounded(0.5f, 0.5f, rootNode, 0.5f, 0.5f, true);

        int maxButtonSize = (int) Math.min((rootNode.getWidth() - previewSprite.getWidth()) / 4.0f - margin, rootNode.getHeight() / 8.0f);
        int smallButtonSize = (int) (maxButtonSize * .49f);

        // Load play/back buttons
        bitmapStore.putNinePatch(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, smallButtonSize, smallButtonSize);
        bitmapStore.putNinePatch(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, smallButtonSize, smallButtonSize);
        bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_BUTTON, R.drawable.button_push_preview, smallButtonSize, smallButtonSize);
        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_WHITE, R.drawable.glass_preview_white, maxButtonSize, maxButtonSize);
        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GREEN, R.drawable.glass_preview_green, maxButtonSize, maxButtonSize);
        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, maxButtonSize, maxButtonSize);
        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GLOW, R.drawable.glass_preview_white_glow, maxButtonSize, maxButtonSize);
        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GLOW_LARGE, R.drawable.glass_preview_white_glow, maxButtonSize * 2, maxButtonSize * 2);
        bitmapStore.putNinePatch(R.id.NEXT_ARROW, R.drawable.next_holo, maxButtonSize, maxButtonSize);
        bitmapStore.putNinePatch(R.id.DISCS_ROTATE_CW_HOLO, R.drawable.rotate_cw_holo, maxButtonSize, maxButtonSize);
        bitmapStore.putNinePatch(R.id.DISCS_ROTATE_CCW_HOLO, R.drawable.rotate_ccw_holo, maxButtonSize, maxButtonSize);

        // Create tile graphics
        Bitmap tileSetBitmap = BitmapFactory.decodeResource(scene.getContext().getResources(), R.drawable.blocks_borders);
        // The tile set is a strip of square tiles, each as wide as the image is tall. The 15 tiles
        // are scaled to tileSize into tileStrip.
        int tileW = tileSetBitmap.getHeight(); // assumed square tiles

        srcRect = new Rect(0, 0, tileW, tileW); // width is assumed to be same as height

        dstRect = new Rect(0, 0, tileSize, tileSize);

        tileStrip = Bitmap.createBitmap(tileSize * 15, tileSize, Bitmap.Config.ARGB_8888);

        Canvas tileCanvas = new Canvas(tileStrip);

        for (int i = 0; i < 15; i++) {
            srcRect.offsetTo(i * tileW, 0);
            dstRect.offsetTo(i * tileSize, 0);
            tileCanvas.drawBitmap(tileSetBitmap, srcRect, dstRect, null);
        }

        tileSetBitmap.recycle();

        // Resets srcRect to the tile size. Later reads from tileStrip, cornerTiles and the photo
        // are all in tileSize units.
        srcRect.set(0, 0, tileSize, tileSize);

        bitmapStore.putNinePatch(R.id.BLOCKS_CORNERS, R.drawable.blocks_corners, tileSize * 11, tileSize);

        cornerTiles = bitmapStore.get(R.id.BLOCKS_CORNERS);

        // Create main menu and buttons
        controller = new ResultScreen(scene, context, this, maxButtonSize, new Runnable() {
            @Override
            public void run() {
                // Runs on failure, likely when time runs out. A block still being dragged is first
                // tried for placement. If that completes the puzzle, solved is set and the failure
                // message is skipped.
                if (!solved) {
                    // Force clear current piece being dragged
                    TileGrid block = draggedBlock;

                    BlockGame.this.draggedBlock = null;

                    if (block != null) {
                        checkPlacement(true);
                    }

                    if (!solved) {
                        BlockGame.this.slidePanelsAway();
                        controller.showFailure();
                        stopped = true;
                    }
                }
            }
        }, restore);

        // Get sprite group for the menu and rearrange at new position
        pieceSprite = controller.getRootGroup();
        pieceSprite.setPositionRelative((previewSprite.getX() - rootNode.getX()) / 2.0f + rootNode.getX(), rootNode.getY() + margin, 0.5f, 0);

        rootNode.addChild(previewSprite);

        sourceBitmap = bitmapStore.get(R.id.SOURCE_PHOTO);

        // Board canvas and bitmap shared with sprites on the grid
        Bitmap boardBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        boardCanvas = new Canvas(boardBitmap);
        boardCanvas.drawColor(0x99ffffff);

        Paint paint = new Paint();

        paint.setColor(0x22000000);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);

        for (int i = 0; i < gridSize; i++) {
            for (int j = 0; j < gridSize; j++) {
                // Draws a faint grid line one pixel inside each tile.
                boardCanvas.drawRect(i * tileSize, j * tileSize, (i + 1) * tileSize - 1, (j + 1) * tileSize - 1, paint);
            }
        }

        boardSprite = new BitmapView(scene, boardBitmap);
        boardSprite.alignToRounded(0, 0, previewSprite.getTopEdge(), 0, 1, true);

        rootNode.addChild(boardSprite);

        rootNode.addChild(pieceSprite);

        // Block display position
        dropZone = new SceneNode(scene, 0, 0);

        anchorSprite = new SceneNode(
                scene,
                previewSprite.getX() + (previewSprite.getX() - rootNode.getX()) * 0.5f + previewSprite.getWidth(),
                previewSprite.getY() + previewSprite.getHeight() / 2.0f,
                0,
                0
        );

        // Create queue of pieces to place
        if (!restore || !restoreState()) {
            shuffleBlocks();
        }

        // Render next block
        if (shuffledQueue.size() > 0) {
            renderBlock(shuffledQueue.get(0));
        }

        if (shuffledQueue.size() > 1) {
            renderBlock(shuffledQueue.get(1));
        }

        if (shuffledQueue.size() > 2) {
            renderBlock(shuffledQueue.get(2));
        }

        rootNode.addChild(dropZone);

        int buttonBarWidth = (int) rootNode.getHeight() / 4 * 4;
        int buttonAreaWidth = (int) rootNode.getWidth();
        int buttonX = (buttonAreaWidth - buttonBarWidth) / 2 - margin * 2;

        leftSprite = new SceneNode(scene, buttonX, maxButtonSize * 2);

        leftSprite.alignToRounded(0, 1, rootNode, 0, 1, true);

        leftSprite.move(margin, -margin);

        rightSprite = new SceneNode(scene, buttonX, maxButtonSize * 2);

        rightSprite.alignTo(1, 1, rootNode, 1, 1);
        rightSprite.move(-margin, -margin);

        Bitmap normalGlassBitmap = resourceInfo.decodeResource(R.drawable.glass_preview_white, maxButtonSize * 2, maxButtonSize * 2);

        if (rotatable) {
            rotateCwSprite = new GlassPreview(
                    scene,
                    false,
                    normalGlassBitmap,
                    normalGlassBitmap,
                    R.id.DISCS_ROTATE_CW_HOLO,
                    R.id.GLASS_PREVIEW_GLOW_LARGE
            );

            rotateCwSprite.alignToRounded(.5f, .5f, leftSprite, .5f, .5f, true);
            leftSprite.addChild(rotateCwSprite);

            rotateCcwSprite = new GlassPreview(
                    scene,
                    false,
                    normalGlassBitmap,
                    normalGlassBitmap,
                    R.id.DISCS_ROTATE_CCW_HOLO,
                    R.id.GLASS_PREVIEW_GLOW_LARGE
            );
            rotateCcwSprite.alignToRounded(.5f, .5f, rightSprite, .5f, .5f, true);
            rightSprite.addChild(rotateCcwSprite);
        }

        if (showNextArrow) {
            nextArrowSprite = new GlassPreview(
                    scene,
                    false,
                    normalGlassBitmap,
                    normalGlassBitmap,
                    R.id.NEXT_ARROW, R.id.GLASS_PREVIEW_GLOW_LARGE
            );

            if (rotatable) {
                // With rotation buttons present, the next-arrow is stacked above the clockwise
                // button.
                nextArrowSprite.alignTo(0, 1, rotateCwSprite, 0, 0);
            } else {
                nextArrowSprite.alignToRounded(.5f, .5f, leftSprite, .5f, .5f, true);
            }

            leftSprite.addChild(nextArrowSprite);
        }

        rootNode.addChild(leftSprite);
        rootNode.addChild(rightSprite);

        currentGroup = new SceneNode(scene);
        currentShadow = new BitmapView(scene);
        // With currentBlock still null, this only shows the first block from the queue.
        releaseCurrentBlock();
    }

    /**
     * Put the current block back at the end of the queue and show the next one.
     */
    private void releaseCurrentBlock() {
        if (currentBlock != null) {
            rootNode.removeChild(currentBlock.mainSprite);

            currentGroup.removeChild(currentBlock.mainSprite);
            currentGroup.removeChild(currentBlock.shadowSprite);

            rootNode.removeChild(currentGroup);
            // The block goes to the back of the queue with its current rotation kept.
            shuffledQueue.add(currentBlock);

            // Free memory from blocks that are not shown soon
            if (shuffledQueue.size() > 3) {
                TileGrid nonCurrent = currentBlock;
                nonCurrent.mainSprite.getBitmap().recycle();
                nonCurrent.mainSprite.setBitmap(null);
                nonCurrent.mainBitmap.recycle();

                if (rotatable) {
                    nonCurrent.bitmap90.recycle();
                    nonCurrent.bitmap180.recycle();
                    nonCurrent.bitmap270.recycle();
                }
            }
        }

        currentSprite = null;
        currentBlock = null;

        pickNextBlock();
    }

    /**
     * Restore the queue of unplaced blocks from a saved game and draw the placed ones.
     *
     * @return false if there is no matching save.
     */
    public boolean restoreState() {
        SaveGameManager store = new SaveGameManager(context);
        GameState newState = GameState2.getSavedGame();
        // The save is tagged 8, the same tag as onDestroy. The checksum comes from the shared
        // state, where finishSave stored it.
        boolean loaded = store.loadSave(8, newState.checksum);

        if (!loaded) {
            return false;
        }

        shuffledQueue = new LinkedList<TileGrid>();

        // reconstruct block list with non-changing identity
        int queueSize = store.readInt();

        for (int i = 0; i < queueSize; i++) {
            int blockIndex = store.readInt();
            // Saved IDs are 1-based block IDs from the layout, which the same seed rebuilds, so
            // each restored block keeps its identity.
            TileGrid block = blocks[blockIndex - 1];
            block.setRotation(store.readInt());
            shuffledQueue.addLast(block);
        }

        // Blocks missing from the saved queue were already placed. They are rendered and drawn
        // straight into the board.
        for (TileGrid block : blocks) {
            if (!shuffledQueue.contains(block)) {
                renderBlock(block);
                drawBlockToBoard(block);
            }
        }

        store.clearLoaded();

        return true;
    }


    /**
     * Rotate current piece counter-clockwise with animation.
     */
    private void rotateCounterClockwise() {
        startBlocking();

        int startAngle1 = currentBlock.rotation;
        // The sprite turns in two halves, each 45 degrees, with angles wrapped into 0..359.
        // Example: from 0 it goes 315, then 270.
        int midAngle1 = startAngle1 - 45;

        if (midAngle1 < 0) {
            midAngle1 += 360;
        }

        final int midAngle2 = startAngle1 - 90;
        int finalAngle = midAngle2 < 0 ? midAngle2 + 360 : midAngle2;

        // The logical rotation is updated at once. SlideAnimation reads it halfway through to swap
        // the shadow bitmap.
        currentBlock.setRotation(currentBlock.rotation == 0 ? 270 : currentBlock.rotation - 90);

        long fullDuration = 230;
        long halfDuration = fullDuration / 2;

        // Starts about one 60 fps frame later. The second half is scheduled exactly when the first
        // ends.
        long midpointTime = (scene.getTicker().getTime() + 16);

        RotateAnimation ccw1 = animator.obtainRotate(currentSprite, 0.5f, 0.5f, halfDuration, Interpolators.getAccelerate());
        ccw1.setStartTime(midpointTime);
        ccw1.setRepeatCount(0);
        ccw1.setRotationZ(startAngle1, midAngle1, -1);
        scene.addAnimation(ccw1);

        RotateAnimation ccw2 = animator.obtainRotate(currentSprite, 0.5f, 0.5f, halfDuration, Interpolators.getDecelerate());
        long finalMidpoint = midpointTime + halfDuration;
        ccw2.setStartTime(finalMidpoint);
        ccw2.setRepeatCount(0);
        ccw2.setRotationZ(midAngle1, finalAngle, -1);
        scene.addAnimation(ccw2);

        Animation swap1 = new SlideAnimation(currentShadow, halfDuration, Interpolators.getAccelerateDecelerate());
        swap1.setStartTime(midpointTime);
        scene.addAnimation(swap1);

        RotateAnimation fade1 = animator.obtainRotate(currentShadow, 0.5f, 0.5f, halfDuration, Interpolators.getAccelerate());
        fade1.setStartTime(midpointTime);
        fade1.setRepeatCount(0);
        // The shadow tilts 45 degrees counter-clockwise and back over the two halves, while its
        // bitmap is swapped at the midpoint. The sprite itself carries the full rotation.
        fade1.setRotationZ(0, 315, -1);
        scene.addAnimation(fade1);

        RotateAnimation fade2 = animator.obtainRotate(currentShadow, 0.5f, 0.5f, halfDuration, Interpolators.getDecelerate());
        fade2.setStartTime(finalMidpoint);
        fade2.setRepeatCount(0);
        fade2.setRotationZ(45, 0, -1);
        fade2.setEndAction(resetRunnable);
        scene.addAnimation(fade2);
    }


    /**
     * Rotate current piece clockwise with animation.
     */
    private void rotateClockwise() {
        startBlocking();

        int startAngle = currentBlock.rotation;
        int midAngle1 = startAngle + 45;

        // Uses > rather than >= because 360 is a valid end angle here. Example: from 270 the
        // sprite goes 315, then 360.
        if (midAngle1 > 360) {
            midAngle1 -= 360;
        }

        final int midAngle2 = startAngle + 90;
        int finalAngle = midAngle2 > 360 ? midAngle2 - 360 : midAngle2;

        // Rotation cycles 0, 90, 180, 270 and back to 0.
        currentBlock.setRotation(currentBlock.rotation == 270 ? 0 : currentBlock.rotation + 90);

        long fullDuration = 230;
        long halfDuration = fullDuration / 2;

        long midpointTime = (scene.getTicker().getTime() + 16);

        RotateAnimation cw1 = animator.obtainRotate(currentSprite, 0.5f, 0.5f, halfDuration, Interpolators.getAccelerate());
        cw1.setStartTime(midpointTime);
        cw1.setRepeatCount(0);
        cw1.setRotationZ(startAngle, midAngle1, 1);
        scene.addAnimation(cw1);

        RotateAnimation cw2 = animator.obtainRotate(currentSprite, 0.5f, 0.5f, halfDuration, Interpolators.getDecelerate());
        long finalMidpoint = midpointTime + halfDuration;
        cw2.setStartTime(finalMidpoint);
        cw2.setRepeatCount(0);
        cw2.setRotationZ(midAngle1, finalAngle, 1);
        scene.addAnimation(cw2);

        Animation swap1 = new SlideAnimation(currentShadow, halfDuration, Interpolators.getAccelerateDecelerate());
        swap1.setStartTime(midpointTime);
        scene.addAnimation(swap1);

        RotateAnimation fade1 = animator.obtainRotate(currentShadow, 0.5f, 0.5f, halfDuration, Interpolators.getAccelerate());
        fade1.setStartTime(midpointTime);
        fade1.setRepeatCount(0);
        fade1.setRotationZ(0, 45, 1);
        scene.addAnimation(fade1);

        RotateAnimation fade2 = animator.obtainRotate(currentShadow, 0.5f, 0.5f, halfDuration, Interpolators.getDecelerate());
        fade2.setStartTime(finalMidpoint);
        fade2.setRepeatCount(0);
        fade2.setRotationZ(-45, 0, 1);
        fade2.setEndAction(resetRunnable);
        scene.addAnimation(fade2);
    }

    public static int computeBlockCount(int gridSize) {
        int[][] levelLimits = computeLimits(gridSize);

        // Cells covered by the minimum number of pieces of each size
        int tileCount = levelLimits[0][0] + levelLimits[1][0] * 2 + levelLimits[2][0] * 3 + levelLimits[3][0] * 4 + levelLimits[4][0] * 5;
        // Minimum number of pieces of all sizes
        int maxCells = levelLimits[0][0] + levelLimits[1][0] + levelLimits[2][0] + levelLimits[3][0] + levelLimits[4][0];

        // The remaining cells are counted in pieces of three
        return maxCells + (gridSize * gridSize - tileCount) / 3;
    }

    /**
     * Save the queue of unplaced blocks and their rotations.
     */
    @Override
    public void onDestroy() {
        if (active && !stopped && !solved) {
            controller.saveState();
            SaveGameManager store = new SaveGameManager(context);
            store.startSave(8);
            // The current block is saved first, so on restore it becomes the front of the queue.
            // It is written as a block ID followed by its rotation.
            store.writeInt(currentBlock == null ? shuffledQueue.size() : shuffledQueue.size() + 1);

            if (currentBlock != null) {
                store.writeInt(currentBlock.blockId);
                store.writeInt(currentBlock.rotation);
            }

            for (TileGrid block : shuffledQueue) {
                store.writeInt(block.blockId);
                store.writeInt(block.rotation);
            }

            store.finishSave();
        }
    }

    /**
     * Per-size min/max piece counts.
     *
     * @return array where index = piece size - 1, value = {min, max} pair
     */
    private static int[][] computeLimits(int gridSize) {
        int totalCells = gridSize * gridSize;
        int[][] limits = new int[5][];
        // Each size gets a share of the cells: a min/max percentage divided by the piece size
        // gives a piece count. Example for 100 cells, size 2: min 16/2 = 8 and max 32/2 = 16. The
        // percentage is applied before the division, so small grids round down to 0.
        limits[0] = new int[]{totalCells * 4 / 100, totalCells * 8 / 100};
        limits[1] = new int[]{totalCells * 16 / 100 / 2, totalCells * 32 / 100 / 2};
        limits[2] = new int[]{totalCells * 24 / 100 / 3, totalCells * 48 / 100 / 3};
        limits[3] = new int[]{totalCells * 32 / 100 / 4, totalCells * 48 / 100 / 4};
        limits[4] = new int[]{totalCells * 20 / 100 / 5, totalCells * 40 / 100 / 5};

        return limits;
    }

    private int[] sizeCounts;             // number of pieces per size (index 0 = size 1)

    /**
     * Try growing the block at the destination cell into the source cell.
     *
     * @param fromRow, fromCol Empty cell to fill.
     * @param toRow, toCol     Neighbouring cell whose block grows.
     * @return true if the move was accepted and constraints are satisfied.
     */
    private boolean tryMove(int fromRow, int fromCol, int toRow, int toCol, boolean relaxConstraints) {
        int blockIndex = layoutGrid[toRow][toCol];

        if (blockIndex == 0) {
            // Growth only extends an existing block. An empty neighbour cannot grow.
            return false;
        }

        int id = blockIndex - 1;

        // Evaluate constraints
        int index = pieceCounts[id] - 1;
        int index2 = index + 1;
        if (index2 >= 5) return false;

        boolean success;

        // While constraints are relaxed, a size may only grow until it reaches its minimum count.
        // Once every minimum is met, growth is allowed up to the maximum count.
        if (relaxConstraints) {
            success = sizeCounts[index2] < levelLimits[index2][0];
        } else {
            success = sizeCounts[index2] < levelLimits[index2][1];
        }

        if (success) {
            layoutGrid[fromRow][fromCol] = blockIndex;
            pieceCounts[id]++;
            // The block moves out of its old size bucket and into the next one. This keeps the sum
            // of sizeCounts equal to the number of blocks placed so far.
            sizeCounts[index]--;
            sizeCounts[index2]++;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Generate bitmap images for a block, one per rotation (4 total, or 1 if not rotatable).
     */
    private synchronized void renderBlock(TileGrid block) {
        // Skips blocks that are already rendered. A block whose sprite bitmap was recycled and set
        // to null by releaseCurrentBlock is rendered again.
        if (block.mainSprite == null || block.mainSprite.getBitmap() == null) {
            block.buildEdges();
            Bitmap blockBitmap = Bitmap.createBitmap(block.width * tileSize, block.height * tileSize, Bitmap.Config.ARGB_8888);
            Canvas blockCanvas = new Canvas(blockBitmap);

            int srcX = block.originX * tileSize;
            int srcY = block.originY * tileSize;

            for (int x = 0; x < block.width; x++) {
                for (int y = 0; y < block.height; y++) {
                    if (block.cells[x][y]) {
                        int dX = x * tileSize;
                        int dY = y * tileSize;

                        // srcRect must be tileSize square here; onStart resets it after building
                        // the tile strip. srcRect and dstRect are shared fields, and
                        // renderBlockAsync also runs renderBlock on a background thread, so
                        // renderBlock and pickNextBlock hold the game's lock.
                        srcRect.offsetTo(srcX + dX, srcY + dY);
                        dstRect.offsetTo(dX, dY);
                        blockCanvas.drawBitmap(sourceBitmap, srcRect, dstRect, null);
                    }
                }
            }

            // The centre of the block's home position on the board, in scene coordinates.
            float originX = boardSprite.getX() + (block.originX * tileSize + (block.width / 2.0f) * tileSize);
            float originY = boardSprite.getY() + (block.originY * tileSize + (block.height / 2.0f) * tileSize);

            // The target area is the block's home rectangle widened by half a tile on each side.
            // This gives checkPlacement a tolerance of about half a tile when testing containment.
            block.setBounds(
                    new RectF(
                            originX - blockBitmap.getWidth() / 2 - tileSize / 2,
                            originY - blockBitmap.getHeight() / 2 - tileSize / 2,
                            originX + blockBitmap.getWidth() / 2 + tileSize / 2,
                            originY + blockBitmap.getHeight() / 2 + tileSize / 2
                    )
            );

            // The photo pixels go to the sprite. mainBitmap holds the border overlay for rotation
            // 0, and the other three fields hold the overlays for 90, 180 and 270.
            block.applyMainBitmap(scene, blockBitmap);
            block.mainBitmap = renderGrid(block.edgeCodes);

            if (rotatable) {
                block.bitmap90 = renderGrid(block.rotated1);
                block.bitmap180 = renderGrid(block.rotated2);
                block.bitmap270 = renderGrid(block.rotated3);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void renderBlockAsync(TileGrid block) {
        new AsyncTask<TileGrid, Void, Void>() {
            @Override
            protected Void doInBackground(TileGrid... blocks) {
                // Only a single block per task is rendered. When the task finishes, onPostExecute
                // retries pickNextBlock on the UI thread, because the block that was next in the
                // queue may not have been rendered yet.
                if (blocks.length == 1) {
                    BlockGame.this.renderBlock(blocks[0]);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                pickNextBlock();
            }
        }.execute(block);
    }

    private Random random;

    @Override
    public void onExit(boolean active) {
        scene.addElement(rootNode);
        fadeInThen(rootNode, clock.getTime(), introRunnable);
    }

    @Override
    public void onEnter(boolean active) {
        // Clears active before the fade-out, so touches stop and onDestroy skips saving.
        this.active = false;
        fadeOut(rootNode, true, clock.getTime());
    }

    /**
     * Assign a piece ID to a grid cell.
     */
    private boolean placeBlock(int column, int row, int blockId) {
        // placeBlock indexes layoutGrid as [column][row], while tryMove and the loop in
        // buildLayout pass (row, col). The same array index is used everywhere, so the grid stays
        // consistent. Only the names differ.
        layoutGrid[column][row] = blockId;
        sizeCounts[0]++;
        // Every new block starts as a single cell, counted in size bucket 0 (size 1).
        pieceCounts[blockId - 1]++;

        return true;
    }

    /**
     * Build a bitmap for one rotation variant of a block.
     * Each cell holds two codes selecting a tile from the border strip and from the corner strip.
     *
     * @param edgeStrings tile codes at each cell of the block.
     */
    private Bitmap renderGrid(int[][][] edgeStrings) {
        // Both dimensions come from the array, so a rotated variant may be wider than tall. An
        // empty outer array would fail at edgeStrings[0].
        int gridW = edgeStrings.length;
        int gridH = edgeStrings[0].length;

        Bitmap gridBitmap = Bitmap.createBitmap(gridW * tileSize, gridH * tileSize, Bitmap.Config.ARGB_8888);

        Canvas gridCanvas = new Canvas(gridBitmap);

        for (int cell0 = 0; cell0 < gridW; cell0++) {
            for (int cell1 = 0; cell1 < gridH; cell1++) {

                dstRect.offsetTo(cell0 * tileSize, cell1 * tileSize);

                int corner1 = edgeStrings[cell0][cell1][0];

                if (corner1 != 0) { // border tile
                    // Code 15 reuses the tile at strip offset 0, so the 15-tile strip only needs
                    // positions 0 to 14. Any other nonzero code selects its own position in the
                    // strip.
                    srcRect.offsetTo(corner1 == 15 ? 0 : corner1 * tileSize, 0);
                    gridCanvas.drawBitmap(tileStrip, srcRect, dstRect, null);
                }

                int corner2 = edgeStrings[cell0][cell1][1];

                if (corner2 != 0) { // corner tile
                    // The corner strip is only 11 tiles wide, so codes 10, 12 and 15 are remapped
                    // to positions 7, 10 and 0. Other nonzero codes are used directly as the
                    // position. A code of 11, 13 or 14 would fall outside the strip.
                    switch (corner2) {
                        case 10:
                            srcRect.offsetTo(tileSize * 7, 0);
                            break;
                        case 12:
                            srcRect.offsetTo(tileSize * 10, 0);
                            break;
                        case 15:
                            srcRect.offsetTo(0, 0);
                            break;
                        default:
                            srcRect.offsetTo(corner2 * tileSize, 0);
                            break;
                    }

                    gridCanvas.drawBitmap(cornerTiles, srcRect, dstRect, null);
                }
            }
        }

        return gridBitmap;
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        if (active && !isBlocked()) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (stopped) {
                        if (controller.getPlayButton().containsPoint(x, y)) {
                            context.advance();
                        }
                    } else if (solved) {
                        if (!controller.getMessagePanel().isVisible()) {
                            controller.getMessagePanel().setVisible(true);
                        } else if (controller.getPlayButton().containsPoint(x, y)) {
                            context.advance();
                        } else if (controller.getJigsawButton().containsPoint(x, y)) {
                            controller.getMessagePanel().setVisible(false);
                        }
                    } else {
                        // A press within the block's normal bounds starts a drag before any button
                        // is checked. A press within the wider margin is tried only after the
                        // buttons.
                        if (currentSprite != null && currentGroup.hitTestWithMargin(x, y, false)) {
                            beginDrag(x, y);
                        } else {
                            if (controller.getActiveGroup().containsPoint(x, y)) {
                                context.goBack();
                            } else {
                                // check if action button is pressed. if so, pulse and perform action. Only when sprite is active
                                if (showNextArrow && nextArrowSprite.containsPoint(x, y) && currentSprite != null) {
                                    if (nextArrowSprite.playEntrance()) {
                                        pressedSprite = nextArrowSprite;
                                    }
                                } else if (rotateCwSprite != null && rotateCwSprite.containsPoint(x, y) && currentSprite != null) {
                                    if (rotateCwSprite.playEntrance()) {
                                        pressedSprite = rotateCwSprite;
                                    }
                                } else if (rotateCcwSprite != null && rotateCcwSprite.containsPoint(x, y) && currentSprite != null) {
                                    if (rotateCcwSprite.playEntrance()) {
                                        pressedSprite = rotateCcwSprite;
                                    }
                                } else if (currentSprite != null && currentGroup.hitTestWithMargin(x, y, true)) {
                                    // Grab again if hitting current block with margin
                                    beginDrag(x, y);
                                }
                            }
                        }
                    }

                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Button actions fire on release only if the same button was pressed.
                    // ACTION_CANCEL also triggers the action.
                    if (showNextArrow && pressedSprite == nextArrowSprite) {
                        // Put the current block back and show the next one
                        releaseCurrentBlock();
                        pressedSprite.swapBitmap(null);
                        pressedSprite = null;
                    } else if (rotateCwSprite != null && pressedSprite == rotateCwSprite) {
                        rotateCwSprite.pulseBy(1);
                        pressedSprite.swapBitmap(null);
                        pressedSprite = null;
                        rotateClockwise();
                    } else if (rotateCcwSprite != null && pressedSprite == rotateCcwSprite) {
                        rotateCcwSprite.pulseBy(-1);
                        pressedSprite.swapBitmap(null);
                        pressedSprite = null;
                        rotateCounterClockwise();
                    }

                    // A short press without dragging rotates a rotatable block
                    if (draggedBlock != null) {
                        // A tap on a rotatable block rotates it only if it was released within 200
                        // ms and never left the touch-slop square around the press. Returning here
                        // skips clampDrag and checkPlacement, so the block stays where it was
                        // grabbed.
                        if (rotatable && !dragMoved && System.currentTimeMillis() - touchTime < 200 && Math.abs(touchDownX - x) < touchSlop && Math
                                .abs(touchDownY - y) < touchSlop) {
                            rotateClockwise();
                            return true;
                        }

                        clampDrag(x - touchDx, y - touchDy);
                        checkPlacement(true);
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    // Drag block once it is clear that the press is not a tap
                    if (draggedBlock != null && (!rotatable || dragMoved || System.currentTimeMillis() - touchTime > 200 || Math.abs(
                            touchDownX - x) > touchSlop || Math.abs(touchDownY - y) > touchSlop)) {
                        clampDrag(x - touchDx, y - touchDy);
                        dragMoved = true;
                    }

                    break;
            }
        }

        return true;
    }

    /**
     * Initialize drag state when a piece is grabbed, recording the grab offset for smooth
     * tracking and noting the start time/position for tap detection.
     */
    private void beginDrag(float x, float y) {
        // Stores the offset from the group's corner, so the block does not jump to the finger.
        touchDx = x - currentGroup.getX();
        touchDy = y - currentGroup.getY();
        touchDownX = x;
        touchDownY = y;
        dragMoved = false;
        touchTime = System.currentTimeMillis();

        clampDrag(currentGroup.getX(), currentGroup.getY());
        draggedBlock = currentBlock;
    }

    /**
     * Position the current block, staying inside the screen.
     */
    private void clampDrag(float targetX, float targetY) {
        // Clamp to screen edges
        if (targetX < 0) {
            targetX = 0;
        } else if (currentGroup.getWidth() + targetX >= scene.getWidth()) {
            targetX = scene.getWidth() - currentGroup.getWidth();
        }

        if (targetY < 0) {
            targetY = 0;
        } else if (currentGroup.getHeight() + targetY >= scene.getHeight()) {
            targetY = scene.getHeight() - currentGroup.getHeight();
        }

        currentGroup.setPosition(targetX, targetY);
    }

    private Bitmap sourceBitmap;

    private SceneNode anchorSprite,          // where the current block is shown
            rightSprite,          // right button container

    currentGroup,         // holds the current block and its shadow
    pieceSprite,          // menu root group

    dropZone;             // target area of the current block on the board

    private TileGrid draggedBlock;         // block currently being dragged
    private BitmapView currentShadow;

    private BitmapView boardSprite; // drawn board
    private Canvas boardCanvas;

    private LinkedList<TileGrid> shuffledQueue; // ordered queue of pieces to place

    private TileGrid currentBlock;          // active piece

    private SceneNode leftSprite;            // left button container

    private ResultScreen controller;
    private BitmapView currentSprite;
    private boolean active, stopped, restore;
    private int tileSize;            // side of one tile in pixels

    /**
     * Swaps the shadow bitmap to the block's new rotation while the block turns.
     */
    private class SlideAnimation extends Animation {
        public SlideAnimation(SceneNode node, long duration, Interpolator interpolator) {
            super(node, duration, interpolator);
        }

        @Override
        protected void begin() {
            super.begin();
            // Runs at the rotation midpoint and applies the overlay for the rotation already set.
            // It then re-centres the shadow on the group.
            applyBlockRotation(currentBlock);
            BlockGame.this.currentShadow.alignTo(0.5f, 0.5f, BlockGame.this.currentGroup, 0.5f, 0.5f);
        }
    }
}
