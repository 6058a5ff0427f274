/*
 * Runs a sliding-tile picture puzzle. The level photo is cut into a gridSize by gridSize grid of
 * TilePiece objects, with the bottom-right cell left empty. The grid is then either shuffled by
 * legal slides from a seeded Random or restored from save slot 3. A tap on a piece in the gap's
 * row or column goes through tryMove, isPathClear and slidePiece, which move that piece and all
 * pieces between it and the gap one cell toward the gap. On some levels, pairs of neighbouring
 * pieces are joined into chains that move together and refuse slides in one direction. Each move
 * is reported to a ResultScreen, and once isSolved finds every piece home, the board is hidden and
 * the success panel shown; the ready flag, set only after the fade-in, gates touch input, saving
 * and animated placement.
 */
package se.rx.imageine.jigsaw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.Random;

import se.rx.render.Interpolators;
import se.rx.gl.animation.Animation;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.imageine.ImageEditorScreen;
import se.rx.imageine.ResultScreen;
import se.rx.imageine.TileSelection;
import se.rx.imageine.graphics.BitmapUtil;
import se.rx.imageine.frame.FrameSpec;
import se.rx.imageine.frame.GameState;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.LevelData;
import se.rx.imageine.frame.PhotoFrames;
import se.rx.imageine.frame.WorldManager;
import se.rx.imageine.io.SaveGameManager;
import se.rx.imageine.jigsaw2.GlassPreview;
import se.rx.imageine.jigsaw2.TilePiece;
import se.rx.imageine.premium.R;

public class JigsawScene2 extends GameScreen {
    /**
     * Runs when the fade-in started by onExit ends; until then ready stays false, so onTouch
     * ignores input and onDestroy saves nothing.
     */
    private Runnable onAnimationEnd = new Runnable() {

        @Override
        public void run() {
            puzzleControls.startTimer();
            ready = true;
        }
    };
    private final int gridSize;
    private final int world;
    private final int level;
    private Random random;
    /**
     * Indexed [row][col], with null at the empty cell, whose coordinates emptyRow and emptyCol
     * must mirror.
     */
    private TilePiece[][] pieceGrid;
    private int emptyRow;
    private int emptyCol;
    private boolean ready;
    private boolean solved;
    private BitmapView previewToggle;
    private TilePiece selectedPiece;
    private int selectedRow;
    private int selectedCol;
    /**
     * Holds gridSize + 1 spare pieces inside the clipped boardGroup; finishDrag copies gridSize of
     * them back, starting at index 0 or 1.
     */
    private TilePiece[] stagingPieces;
    /**
     * 0 means a plain tap selection; 1 and 2 tell finishDrag to commit the staging pieces to the
     * selected row or the selected column.
     */
    private int dragMode;
    private int tileSize;
    private final FrameSpec levelInfo;
    /**
     * Indexed by the tile index stored on each chained TilePiece; createChains fills all
     * chainCount slots.
     */
    private TileSelection[] chains;
    private boolean hasSliderHighlights = false;
    private int chainCount = 0;
    private boolean failed;
    private ResultScreen puzzleControls;
    private SceneNode boardNode;
    private GlassPreview activeButton;
    private boolean allowRestore;

    public JigsawScene2(ImageEditorScreen context, long seed, int gridSize, int world, int level, boolean allowRestore) {
        super(context);

        // The shared saved-game record is updated first; setGame receives 3, the slot used by
        // onDestroy and loadState, only when restoring is allowed.
        GameState gameState = GameState2.getSavedGame();
        gameState.difficulty = GameState2.getLevelProgress();
        gameState.boardSize = gridSize;
        gameState.level = level;
        gameState.world = world;
        gameState.seed = seed;
        gameState.mode = GameState2.getLimitType();
        gameState.setGame(allowRestore ? 3 : -1);
        levelInfo = LevelData.createCurrentBoard();
        // With fewer than two cells per side there is no piece to slide.
        if (gridSize < 2) {
            throw new IllegalArgumentException();
        }
        random = new Random(seed);
        this.gridSize = gridSize;
        this.world = world;
        this.level = level;
        // The gap starts in the bottom-right corner, the same cell buildPieces leaves null.
        this.emptyRow = this.gridSize - 1;
        this.emptyCol = this.gridSize - 1;
        this.allowRestore = allowRestore;
    }

    /**
     * Joins chainCount random pairs of neighbouring pieces and tags both pieces of each pair with
     * the pair's index. A rejected attempt jumps to the loop test without advancing set, so it
     * retries until every slot is filled. maxPerLine caps chains per line: gridSize 4 allows 1,
     * gridSize 8 allows 2. Needs the freshly built pieceGrid and a chainCount of at least 1, since
     * the do-while stores into chains before its first test.
     */
    private void createChains() {
        chains = new TileSelection[chainCount];
        int[] horizontalTally = new int[gridSize];
        int[] verticalTally = new int[gridSize];
        final int maxPerLine = Math.max(gridSize / 4, 1);

        int set = 0;

        do {
            boolean isRow = random.nextBoolean();

            if (isRow) {
                // Vertically adjacent pair
                int row = random.nextInt(gridSize);
                // verticalTally is keyed by the second grid index, so it counts chains per column.
                if (verticalTally[row] >= maxPerLine) {
                    continue;
                }
                // The first index stops at gridSize - 2, so the upper cell is never the empty
                // corner; only the lower one needs the null check.
                int col = random.nextInt(gridSize - 1);

                // Pieces already in a chain are rejected, so no piece joins two chains.
                if (pieceGrid[col][row].hasTileIndex() ||
                        pieceGrid[col + 1][row] == null ||
                        pieceGrid[col + 1][row].hasTileIndex()) {
                    continue;
                }

                pieceGrid[col][row].setTileIndex(set);
                pieceGrid[col + 1][row].setTileIndex(set);

                chains[set] = new TileSelection();
                chains[set].addTile(pieceGrid[col][row]);
                chains[set].addTile(pieceGrid[col + 1][row]);
                verticalTally[row] += 1;
            } else {
                // Horizontally adjacent pair
                int col = random.nextInt(gridSize);
                // horizontalTally is keyed by the first grid index, counting chains per row; the
                // second index stops at gridSize - 2 so both cells fit in the row.
                if (horizontalTally[col] >= maxPerLine) {
                    continue;
                }
                int row = random.nextInt(gridSize - 1);

                if (pieceGrid[col][row].hasTileIndex() ||
                        pieceGrid[col][row + 1] == null ||
                        pieceGrid[col][row + 1].hasTileIndex()) {
                    continue;
                }
                pieceGrid[col][row].setTileIndex(set);
                pieceGrid[col][row + 1].setTileIndex(set);

                chains[set] = new TileSelection();
                chains[set].addTile(pieceGrid[col][row]);
                chains[set].addTile(pieceGrid[col][row + 1]);
                horizontalTally[col] += 1;
            }

            // Only reached after a pair has been stored.
            set += 1;
        } while (set < chainCount);
    }

    /**
     * Commits a row drag (mode 1) or a column drag (mode 2) by copying staging pieces into that
     * line. The copy is shifted by one slot when the line's first piece lies more than half a tile
     * right of, or below, staging piece 0. With tileSize 100, an offset of 60 uses staging pieces
     * 1 to gridSize and an offset of 40 uses 0 to gridSize-1. It then reports the move and runs
     * the same win check as a tap.
     */
    private void finishDrag() {
        boardGroup.setVisible(false);

        if (dragMode == 0) {
            selectedPiece = null;
            return;
        }

        if (dragMode == 1) {
            boolean shift = pieceGrid[selectedRow][0].getX() - stagingPieces[0].getX() > tileSize / 2;
            int start = shift ? 1 : 0;

            for (int i = 0; i < gridSize; i++) {
                TilePiece a = pieceGrid[selectedRow][i];
                TilePiece b = stagingPieces[i + start];

                a.copyFrom(b, false);
                if (a.gridRow == selectedRow && a.gridCol == i) {
                    a.setBitmap(a.backBitmap);
                }
            }
        } else if (dragMode == 2) {
            boolean shift = pieceGrid[0][selectedCol].getY() - stagingPieces[0].getY() > tileSize / 2;
            int start = shift ? 1 : 0;

            for (int i = 0; i < gridSize; i++) {
                TilePiece a = pieceGrid[i][selectedCol];
                TilePiece b = stagingPieces[i + start];

                a.copyFrom(b, false);

                if (a.gridRow == i && a.gridCol == selectedCol) {
                    a.setBitmap(a.backBitmap);
                }
            }
        }

        dragMode = 0;
        selectedPiece = null;

        // Checking failed keeps a drag that is finished during give-up from turning a lost game
        // into a win.
        if (!failed && isSolved()) {
            solved = true;
            previewToggle.setVisible(true);
            miniPreviewToggle.setVisible(false);

            puzzleControls.onMoveTaken();
            puzzleControls.stopTimer();

            // previewToggle now shows the whole photo, so the pieces are hidden beneath it.
            for (int ty = 0; ty < gridSize; ty++) {
                for (int tx = 0; tx < gridSize; tx++) {
                    pieceGrid[ty][tx].setVisible(false);
                }
            }
            animateReveal();
            puzzleControls.showSuccess();
        } else {
            puzzleControls.onMoveTaken();
        }
    }

    /**
     * Moves the ResultScreen group up until its bottom is one unit above y 0, and the mini preview
     * down to one unit past the scene's height. Both moves last 400 on an accelerating curve; the
     * same reveal is used on a win and on a give-up.
     */
    private void animateReveal() {
        Animation revealAni = animator.obtainTranslate(boardNode, boardNode.getX(), boardNode.getY(), boardNode.getX(), -boardNode.getHeight() - 1, 400, Interpolators.getAccelerate());
        revealAni.setFillAfter(false);
        scene.addAnimation(revealAni);

        Animation revealSmall = animator.obtainTranslate(miniPreviewFrame, miniPreviewFrame.getX(), miniPreviewFrame.getY(), miniPreviewFrame.getX(), scene.getHeight() + 1, 400, Interpolators.getAccelerate());
        revealSmall.setFillAfter(false);
        scene.addAnimation(revealSmall);
    }

    /**
     * Scans row-major, and reaching the null cell ends the scan. The board counts as solved only
     * when the gap is the last cell, by which point every other piece has been checked against its
     * home.
     */
    private boolean isSolved() {
        for (int row = 0; row < gridSize; row++) {
            for (int col = 0; col < gridSize; col++) {
                if (pieceGrid[row][col] == null) {
                    return (col == gridSize - 1) && (row == gridSize - 1);
                }
                if (pieceGrid[row][col].homeRow != row || pieceGrid[row][col].homeCol != col) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Scrambles only through legal slides, so the result stays reachable from the solved board.
     * The first round makes 1000 attempts, alternating between the gap's row and column; later
     * rounds make 10 each, and each round uses up one of 100 tries.
     */
    private void shuffle() {
        int moves = 1000;
        int maxTries = 100;
        while (true) {
            // Keep shuffling while solved; otherwise stop once the empty cell is back in the corner or tries run out
            if (!isSolved()) {
                if ((emptyRow == gridSize - 1 && emptyCol == gridSize - 1) || maxTries <= 0) {
                    return;
                }
            }
            for (int i = 0; i < moves; i++) {
                if (i % 2 == 0) {
                    tryMove(pieceGrid[emptyRow][random.nextInt(gridSize)]);
                } else {
                    tryMove(pieceGrid[random.nextInt(gridSize)][emptyCol]);
                }
            }
            // These two pulls send the gap to the last column, then down to the last row. On a 4x4
            // grid with the gap at (1,2), the first call slides (1,3) left and the gap moves to
            // (1,3); the second slides column 3 up from row 3 and the gap ends at (3,3). A chain
            // can refuse either slide, which is why rounds repeat.
            tryMove(pieceGrid[emptyRow][gridSize - 1]);
            tryMove(pieceGrid[gridSize - 1][emptyCol]);
            moves = 10;
            maxTries--;
        }
    }

    @Override
    public void onDestroy() {
        // Nothing is saved before play starts, after a give-up, or after a win, so a
        // later load cannot restore a finished board.
        if(!ready || failed || solved) return;
        // Writes what loadState reads back, in the same order: the gap's row and column, then each
        // cell's home row and column in row-major order, with -1,-1 for the gap.
        puzzleControls.saveState();
        SaveGameManager save = new SaveGameManager(context);
        save.startSave(3);

        save.writeInt(emptyRow);
        save.writeInt(emptyCol);

        for(int row = 0; row < gridSize; row ++) {
            for(int col = 0; col < gridSize; col ++) {
                TilePiece p = pieceGrid[row][col];
                if(p != null) {
                    save.writeInt(p.homeRow);
                    save.writeInt(p.homeCol);
                } else {
                    save.writeInt(-1);
                    save.writeInt(-1);
                }
            }
        }

        save.finishSave();
    }

    /**
     * Rebuilds the board from slot 3, returning false when loadSave fails. Each saved cell is
     * resolved with pieceGrid[homeRow][homeCol], which only finds the right piece on the
     * unshuffled grid from buildPieces, so onStart calls this in place of shuffle. Results go into
     * a new array because writing into the old one would overwrite pieces still to be looked up.
     */
    public boolean loadState() {
        SaveGameManager save = new SaveGameManager(context);
        if(!save.loadSave(3, GameState2.getSavedGame().checksum)) {
            return false;
        }

        TilePiece[][] updated = new TilePiece[this.gridSize][this.gridSize];
        emptyRow = save.readInt();
        emptyCol = save.readInt();

        // Restore properties
        for(int row = 0; row < gridSize; row ++) {
            for(int col = 0; col < gridSize; col ++) {
                int homeRow = save.readInt();
                int homeCol = save.readInt();
                // A negative home row is the -1 marker that onDestroy writes for the gap.
                if(homeRow >= 0) {
                    TilePiece p = pieceGrid[homeRow][homeCol];
                    updated[row][col] = p;
                    p.setGridPosition(col, row);
                } else {
                    updated[row][col] = null;
                }
            }
        }
        pieceGrid = updated;
        save.clearLoaded();
        return true;
    }

    /**
     * Builds the scene in dependency order: sizes from rootNode, then bitmaps and pieces, the
     * ResultScreen, restore or shuffle, and finally the previews and node placement relative to
     * previewToggle.
     */
    @Override
    public void onStart() {
        rootNode = new SceneNode(scene, context.getCropRect(6));
        rootNode.setVisible(false);

        // The requested size is rootNode's height rounded down to a multiple of gridSize, so a
        // height of 1000 with gridSize 3 asks for 999; tileSize is the returned size divided by
        // gridSize, rounded down.
        int size = PhotoFrames.applyDefaultFrame(bitmapStore, (int) rootNode.getHeight() / gridSize * gridSize, gridSize);
        tileSize = size / gridSize;

        bitmapStore.putNinePatch(R.id.SLIDER_HIGHLIGHT, R.drawable.slider_highlight, tileSize, tileSize);
        Bitmap sourceImage = WorldManager.getWorldPreview(context, resourceInfo, world, level, size);
        // chainCount and hasSliderHighlights must be set before buildPieces, which calls
        // createChains with them.
        if(levelInfo != null) {
            hasSliderHighlights = levelInfo.flagBit7 && levelInfo.bit7Param > 0;
            chainCount = levelInfo.bit7Param;

            if(hasSliderHighlights) {
                bitmapStore.putNinePatch(R.id.SLIDER_TOP_HIGHLIGHT, R.drawable.slider_top_highlight, tileSize, tileSize);
                bitmapStore.putNinePatch(R.id.SLIDER_VERTICAL_HIGHLIGHT, R.drawable.slider_vertical_highlight, tileSize, tileSize);
                bitmapStore.putNinePatch(R.id.SLIDER_BOTTOM_HIGHLIGHT, R.drawable.slider_bottom_highlight, tileSize, tileSize);
                bitmapStore.putNinePatch(R.id.SLIDER_LEFT_HIGHLIGHT, R.drawable.slider_left_highlight, tileSize, tileSize);
                bitmapStore.putNinePatch(R.id.SLIDER_HORIZONTAL_HIGHLIGHT, R.drawable.slider_horizontal_highlight, tileSize, tileSize);
                bitmapStore.putNinePatch(R.id.SLIDER_RIGHT_HIGHLIGHT, R.drawable.slider_right_highlight, tileSize, tileSize);
            }
            if(levelInfo.flagBit0) {
                // With flagBit0 the front images come from a sepia copy, which also replaces the
                // original as SOURCE_PHOTO for both previews.
                Bitmap mirror = BitmapUtil.toSepia(sourceImage);
                buildPieces(sourceImage, mirror);
                sourceImage.recycle();
                sourceImage = mirror;
            } else {
                buildPieces(sourceImage, sourceImage);
            }

            hasMiniPreview = !levelInfo.flagBit2;
        } else {
            buildPieces(sourceImage, sourceImage);
        }
        bitmapStore.put(R.id.SOURCE_PHOTO, sourceImage);

        photoSprite = PhotoFrames.createFrame(bitmapStore, scene);
        photoSprite.alignToRounded(0.5f, 0.5f, rootNode, 0.5f, 0.5f, true);

        // internal, the glass button size, is a quarter of the width beside the photo minus
        // margin, capped at an eighth of the height. For a 1920x1080 root, a 1000-wide photo and
        // margin 20 that is min(210, 135) = 135, and subicon is 66.
        int internal = (int) Math.min((rootNode.getWidth() - photoSprite.getWidth()) / 4f - margin, (rootNode.getHeight() / 8f));
        int subicon = (int) (internal * 0.49f);
        bitmapStore.putNinePatch(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, subicon, subicon);
        bitmapStore.putNinePatch(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, subicon, subicon);
        bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_BUTTON, R.drawable.button_push_preview, subicon, subicon);

        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_WHITE, R.drawable.glass_preview_white, internal, internal);
        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GREEN, R.drawable.glass_preview_green, internal, internal);
        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, internal, internal);
        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GLOW, R.drawable.glass_preview_white_glow, internal, internal);

        // This runnable is the give-up action. It ends any drag in progress first, then reveals
        // the board and marks the game failed, which also stops saving in onDestroy.
        puzzleControls = new ResultScreen(scene, context, this, internal, new Runnable() {
            @Override
            public void run() {
                // Once the puzzle is won, give-up does nothing.
                if(solved) return;
                TilePiece prevSelected = selectedPiece;
                selectedPiece = null;
                if (prevSelected != null) {
                    finishDrag();
                }
                // Checked again because the finishDrag call above may have just solved the puzzle.
                if(!solved) {
                    animateReveal();
                    puzzleControls.showFailure();
                    failed = true;
                }
            }
        }, allowRestore);
        boardNode = puzzleControls.getRootGroup();
        // Centres the group halfway between rootNode's left edge and the photo's left edge, a
        // margin below the top.
        boardNode.setPositionRelative(rootNode.getX() + (photoSprite.getX() - rootNode.getX()) / 2f, rootNode.getY() + margin, 0.5f, 0.0f);
        previewToggle = new BitmapView(scene, bitmapStore.get(R.id.SOURCE_PHOTO));
        previewToggle.setVisible(false);

        // Shuffling is skipped only after a successful restore.
        if(!allowRestore || !loadState()) {
            shuffle();
        }

        // frameSize is the height rounded down to a multiple of 4, and frameSubsize is half of the
        // remaining width; a 1920x1080 root gives 1080 and 420.
        final int frameSize = (int) rootNode.getHeight() / 4 * 4;
        final int frameSubsize = ((int) rootNode.getWidth() - frameSize) / 2;
        bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_SMALL_BUTTON, R.drawable.button_push_preview_small, subicon, subicon);
        bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_OFF_BUTTON, R.drawable.button_push_preview_off, subicon, subicon);
        bitmapStore.putNinePatch(R.id.JIGSAW_MINI_PREVIEW, R.drawable.frame, frameSubsize, frameSubsize);

        final int w = ((int) rootNode.getWidth() - frameSize)/2 - margin * 2;
        miniPreviewFrame = new SceneNode(scene, w, internal);
        miniPreviewFrame.alignTo(1f, 1f, rootNode, 1f, 1f);
        miniPreviewFrame.move(-margin, -margin);

        if(hasMiniPreview) {
            offPreviewButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.JIGSAW_PREVIEW_OFF_BUTTON);
            offPreviewButton.alignTo(0.5f, 0.5f, miniPreviewFrame, 0.5f, 0.5f);
            offPreviewButton.snapToPixel();
            miniPreviewFrame.addChild(offPreviewButton);
        }

        miniPreviewToggle = new BitmapView(scene, bitmapStore.get(R.id.JIGSAW_MINI_PREVIEW));
        miniPreviewToggle.setPositionRelative(rootNode.getX() + rootNode.getWidth() - (rootNode.getWidth() - frameSize)/4f, rootNode.getY(), 0.5f, 0.0f);
        miniPreviewToggle.setVisible(false);

        // The photo is drawn into the mini-preview bitmap scaled by frameSubsize/frameSize and
        // inset by frameEdge, as if centred in a frameSize square. With frameSize 1080, size 1000
        // and frameSubsize 420, frameEdge is 40 and the photo spans about 15.6 to 404.4.
        final int frameEdge = (frameSize - size) / 2;
        Canvas canvas = new Canvas(bitmapStore.get(R.id.JIGSAW_MINI_PREVIEW));
        float zoom = frameSubsize / (float)frameSize;
        canvas.drawBitmap(bitmapStore.get(R.id.SOURCE_PHOTO), null, new RectF(frameEdge * zoom, frameEdge * zoom, (size + frameEdge) * zoom, (size + frameEdge) * zoom), null);

        rootNode.addChild(photoSprite);
        // previewToggle's top-left corner is the board origin: the pieces below are placed from
        // it, and slidePiece's placeAt calls use it as well.
        previewToggle.alignToRounded(0f, 0f, photoSprite.getTopEdge(), 0f, 1f, true);

        // The gap cell has no piece and is skipped.
        for (int row = 0; row < gridSize; row++) {
            for (int col = 0; col < gridSize; col++) {
                TilePiece p = pieceGrid[row][col];
                if (p != null) {
                    p.setPosition(previewToggle.getX() + tileSize * col, previewToggle.getY() + tileSize * row);
                    rootNode.addChild(p);
                }
            }
        }

        boardGroup = new SceneNode(scene);
        boardGroup.setClipChildren(true);
        pieceGroup = new SceneNode(scene);
        boardGroup.addChild(pieceGroup);
        // finishDrag reads gridSize of these starting at index 0 or 1, so one extra is needed.
        stagingPieces = new TilePiece[gridSize + 1];
        for (int i = 0; i <= gridSize; i++) {
            stagingPieces[i] = new TilePiece(scene);
            pieceGroup.addChild(stagingPieces[i]);
        }
        rootNode.addChild(boardGroup);
        rootNode.addChild(boardNode);
        rootNode.addChild(previewToggle);
        rootNode.addChild(miniPreviewFrame);
        rootNode.addChild(miniPreviewToggle);
    }
    private SceneNode boardGroup;
    private SceneNode pieceGroup;
    private BitmapView miniPreviewToggle;
    private SceneNode miniPreviewFrame;
    private GlassPreview offPreviewButton;
    private boolean hasMiniPreview = true;
    private PhotoFrames.FrameSet photoSprite;

    @Override
    public void onStop() {
        bitmapStore.evictUnused();
    }

    @Override
    public void onExit(boolean next) {
        scene.addElement(rootNode);
        fadeInThen(rootNode, clock.getTime(), onAnimationEnd);
    }

    /**
     * Creates a TilePiece for every cell except the bottom-right one, then gives each piece two
     * tile images, one cut from a black-and-white version of source and one from front, each with
     * a highlight frame drawn over it. Chained pieces get end or middle frames by their position
     * in the chain; the others get the plain highlight.
     */
    private void buildPieces(Bitmap source, Bitmap front) {
        source = BitmapUtil.toBlackAndWhite(source, source.getWidth(), source.getHeight(), true);
        Rect copyRange = new Rect(0, 0, tileSize, tileSize);

        pieceGrid = new TilePiece[gridSize][gridSize];
        for (int y = 0; y < gridSize; y++) {
            for (int x = 0; x < gridSize; x++) {
                if (x == gridSize - 1 && y == gridSize - 1) {
                    // Skip initial empty piece
                    continue;
                }
                pieceGrid[y][x] = new TilePiece(scene, x, y);
            }
        }

        if(hasSliderHighlights) {
            createChains();
            for (TileSelection s : chains) {
                int size = s.getCount();
                // Chains for which isSameColumn is true get the left, horizontal and right frames;
                // the rest get top, vertical and bottom.
                if (s.isSameColumn()) {
                    for (int i = 0; i < size; i++) {
                        TilePiece t = s.getTile(i);
                        if (i == 0) {
                            t.setBitmaps(cropTile(source, copyRange, t.homeCol, t.homeRow, R.id.SLIDER_LEFT_HIGHLIGHT), cropTile(front, copyRange, t.homeCol, t.homeRow, R.id.SLIDER_LEFT_HIGHLIGHT));
                        } else if (i == size - 1) {
                            t.setBitmaps(cropTile(source, copyRange, t.homeCol, t.homeRow, R.id.SLIDER_RIGHT_HIGHLIGHT), cropTile(front, copyRange, t.homeCol, t.homeRow, R.id.SLIDER_RIGHT_HIGHLIGHT));
                        } else {
                            t.setBitmaps(cropTile(source, copyRange, t.homeCol, t.homeRow, R.id.SLIDER_HORIZONTAL_HIGHLIGHT), cropTile(front, copyRange, t.homeCol, t.homeRow, R.id.SLIDER_HORIZONTAL_HIGHLIGHT));
                        }
                    }
                } else {
                    for (int i = 0; i < size; i++) {
                        TilePiece t = s.getTile(i);
                        if (i == 0) {
                            t.setBitmaps(cropTile(source, copyRange, t.homeCol, t.homeRow, R.id.SLIDER_TOP_HIGHLIGHT), cropTile(front, copyRange, t.homeCol, t.homeRow, R.id.SLIDER_TOP_HIGHLIGHT));
                        } else if (i == size - 1) {
                            t.setBitmaps(cropTile(source, copyRange, t.homeCol, t.homeRow, R.id.SLIDER_BOTTOM_HIGHLIGHT), cropTile(front, copyRange, t.homeCol, t.homeRow, R.id.SLIDER_BOTTOM_HIGHLIGHT));
                        } else {
                            t.setBitmaps(cropTile(source, copyRange, t.homeCol, t.homeRow, R.id.SLIDER_VERTICAL_HIGHLIGHT), cropTile(front, copyRange, t.homeCol, t.homeRow, R.id.SLIDER_VERTICAL_HIGHLIGHT));
                        }
                    }
                }
            }
        }

        for (int y = 0; y < gridSize; y++) {
            for (int x = 0; x < gridSize; x++) {
                // Regular slide pieces
                if (x != gridSize - 1 || y != gridSize - 1) {
                    // Chained pieces already received their frames above and are skipped.
                    if (!pieceGrid[y][x].hasTileIndex()) {
                        pieceGrid[y][x].setBitmaps(cropTile(source, copyRange, x, y, R.id.SLIDER_HIGHLIGHT), cropTile(front, copyRange, x, y, R.id.SLIDER_HIGHLIGHT));
                    }
                }
            }
        }

        // Recycles the bitmap that toBlackAndWhite returned, which source now refers to.
        source.recycle();
    }

    /**
     * Moves the gap from (dstRow,dstCol) to the start cell by copying pieces one cell toward the
     * destination, beginning at the destination. For a piece at row 3 with the gap at row 0 in the
     * same column, rowDir is 1, rows 0, 1 and 2 take the pieces from rows 1, 2 and 3, and row 3
     * becomes the gap. The destination must share a row or column with the start, as tryMove
     * ensures; when isPathClear refuses, it returns false without changing anything.
     */
    private boolean slidePiece(int row, int col, int dstRow, int dstCol) {
        boolean clear = isPathClear(row, col, dstRow, dstCol);

        if (!clear) return false;

        // A chained piece moves with its chain, so start from the chain's far end
        if (pieceGrid[row][col].hasTileIndex()) {
            TileSelection selection = chains[pieceGrid[row][col].getTileIndex()];
            // For a downward or rightward move the start becomes the chain's first tile; otherwise
            // it becomes the last tile.
            if (row != dstRow) {
                if (row < dstRow) {
                    row = selection.getTile(0).gridRow;
                } else {
                    row = selection.getTile(selection.getCount() - 1).gridRow;
                }
            } else {
                if (col < dstCol) {
                    col = selection.getTile(0).gridCol;
                } else {
                    col = selection.getTile(selection.getCount() - 1).gridCol;
                }
            }
        }

        int rowOffset = Math.abs(dstRow - row);
        int colOffset = Math.abs(dstCol - col);
        int rowDir = dstRow < row ? 1 : -1;
        int colDir = dstCol < col ? 1 : -1;

        // Move by row
        if (rowOffset > 0) {
            for (int i = 0; i < rowOffset; i++) {
                int offset = dstRow + (i * rowDir);
                pieceGrid[offset][col] = pieceGrid[offset + rowDir][col];
                // While ready is false, pieces only get new grid coordinates; once it is true,
                // placeAt positions them relative to previewToggle.
                if (ready) {
                    pieceGrid[offset][col].placeAt(previewToggle, col, offset);
                } else {
                    pieceGrid[offset][col].setGridPosition(col, offset);
                }
            }
        } else {
            for (int i = 0; i < colOffset; i++) {
                int offset = dstCol + (i * colDir);
                pieceGrid[row][offset] = pieceGrid[row][offset + colDir];

                if (ready) {
                    pieceGrid[row][offset].placeAt(previewToggle, offset, row);
                } else {
                    pieceGrid[row][offset].setGridPosition(offset, row);
                }
            }
        }

        pieceGrid[row][col] = null;
        emptyRow = row;
        emptyCol = col;

        return true;
    }

    /**
     * Copies the tileSize square at (col,row) of source into a new ARGB_8888 bitmap and draws the
     * highlight over it at the origin. With tileSize 100, cell (2,1) reads x from 200 to 300 and y
     * from 100 to 200.
     */
    private Bitmap cropTile(Bitmap source, Rect copyRange, int col, int row, int sliderHighlightResourceId) {
        Bitmap tile = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tile);

        c.drawBitmap(source, new Rect(col * tileSize, row * tileSize, col * tileSize + tileSize, row * tileSize + tileSize), copyRange, null);
        c.drawBitmap(bitmapStore.get(sliderHighlightResourceId), 0, 0, null);
        return tile;
    }

    /**
     * Clears ready so touches are ignored while the scene fades out.
     */
    @Override
    public void onEnter(boolean prev) {
        ready = false;
        fadeOut(rootNode, true, clock.getTime());
    }

    /**
     * Every path returns true, consuming the event. ACTION_MOVE does nothing, so a piece only
     * slides when the finger is released over it.
     */
    @Override
    public boolean onTouch(MotionEvent e) {
        if (!ready || isBlocked()) {
            return true;
        }
        float x = e.getX();
        float y = e.getY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // After a give-up, only the play button responds.
                if (failed) {
                    if(puzzleControls.getPlayButton().containsPoint(x, y)) {
                        context.advance();
                    }
                } else if (solved) {
                    // After a win, the first tap brings back the message panel, and the jigsaw
                    // button hides it again.
                    if (!puzzleControls.getMessagePanel().isVisible()) {
                        puzzleControls.getMessagePanel().setVisible(true);
                        return true;
                    } else if (puzzleControls.getPlayButton().containsPoint(x, y)) {
                        context.advance();
                        return true;
                    } else if (puzzleControls.getJigsawButton().containsPoint(x, y)) {
                        puzzleControls.getMessagePanel().setVisible(false);
                        return true;
                    }
                } else if (puzzleControls.getActiveGroup().containsPoint(x, y)) {
                    context.goBack();
                    return true;
                } else if (hasMiniPreview && offPreviewButton.containsPoint(x, y)) {
                    if(offPreviewButton.playEntrance()) {
                        activeButton = offPreviewButton;
                    }
                    return true;
                } else if(previewToggle.isVisible() && previewToggle.containsPoint(x,y)) {
                    previewToggle.setVisible(false);
                    return true;
                } else {
                    // There is no break, so if pieces overlap, the last one hit becomes the
                    // selection.
                    for (int ty = 0; ty < gridSize; ty++) {
                        for (int tx = 0; tx < gridSize; tx++) {
                            TilePiece p = pieceGrid[ty][tx];
                            if (p != null && p.containsPoint(x, y)) {
                                selectedPiece = p;
                                selectedRow = ty;
                                selectedCol = tx;
                                dragMode = 0;
                            }
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The hasMiniPreview test matters because without a mini preview offPreviewButton
                // is null, and a null activeButton would otherwise match it. Each release cycles
                // through mini preview, full preview and nothing, swapping the button icon to
                // match.
                if(hasMiniPreview && activeButton == offPreviewButton) {
                    if(miniPreviewToggle.isVisible()) {
                        miniPreviewToggle.setVisible(false);
                        previewToggle.setVisible(true);
                        activeButton.swapBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_BUTTON));
                    } else if(previewToggle.isVisible()) {
                        previewToggle.setVisible(false);
                        activeButton.swapBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
                    } else {
                        miniPreviewToggle.setVisible(true);
                        activeButton.swapBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_SMALL_BUTTON));
                    }
                } else if (selectedPiece != null) {
                    // Releasing over the same piece counts as a tap and tries a slide; releasing
                    // elsewhere goes through finishDrag.
                    if (selectedPiece.containsPoint(x, y)) {
                        if (tryMove(selectedPiece)) {
                            dragMode = 0;
                            selectedPiece = null;

                            if (!failed && isSolved()) {
                                solved = true;
                                previewToggle.setVisible(true);
                                miniPreviewToggle.setVisible(false);

                                puzzleControls.onMoveTaken();
                                puzzleControls.stopTimer();

                                for (int ty = 0; ty < gridSize; ty++) {
                                    for (int tx = 0; tx < gridSize; tx++) {
                                        if (pieceGrid[ty][tx] != null) {
                                            pieceGrid[ty][tx].setVisible(false);
                                        }
                                    }
                                }
                                animateReveal();
                                puzzleControls.showSuccess();
                            } else {
                                puzzleControls.onMoveTaken();
                            }
                        }
                    } else {
                        finishDrag();
                    }

                    selectedPiece = null;
                }

                activeButton = null;
                return true;
        }

        return true;
    }

    /**
     * A piece can move only when it shares a row or column with the gap; a null cell returns
     * false.
     */
    private boolean tryMove(TilePiece p) {
        if (p == null || (p.gridRow != emptyRow && p.gridCol != emptyCol)) {
            return false;
        }
        return slidePiece(p.gridRow, p.gridCol, emptyRow, emptyCol);
    }

    /**
     * Checks the cells from the one next to the gap up to and including the start cell; for start
     * row 3 and gap row 0 that is rows 1, 2 and 3. A vertical slide is refused by any chained
     * piece whose chain reports isSameColumn true, and a horizontal slide by any whose chain
     * reports false. An empty start cell always counts as clear.
     */
    private boolean isPathClear(int row, int col, int dstRow, int dstCol) {
        int rowOffset;
        int colOffset;
        int rowDir;
        int colDir;

        TilePiece p = pieceGrid[row][col];
        if (p != null) {
            rowOffset = Math.abs(dstRow - row);
            colOffset = Math.abs(dstCol - col);
            rowDir = dstRow < row ? 1 : -1;
            colDir = dstCol < col ? 1 : -1;
            if (rowOffset > 0) {
                for (int i = 0; i < rowOffset; i++) {
                    int offset = dstRow + (i * rowDir) + rowDir;
                    TilePiece check = pieceGrid[offset][col];
                    if (check.hasTileIndex() && chains[pieceGrid[offset][col].getTileIndex()].isSameColumn()) {
                        return false;
                    }
                }
            } else {
                for (int i = 0; i < colOffset; i++) {
                    int offset = dstCol + (i * colDir) + colDir;

                    if(pieceGrid[row][offset].hasTileIndex()) {
                        if(!chains[pieceGrid[row][offset].getTileIndex()].isSameColumn()) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
