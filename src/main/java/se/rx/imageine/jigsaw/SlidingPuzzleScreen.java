/*
 * Runs a sliding picture puzzle on a square grid where only some seeded-random rows and columns
 * hold tiles, and the player drags a movable row sideways or a movable column up and down, with
 * tiles wrapping round the ends. onStart sizes the photo and tiles, then buildTiles cuts each
 * tiled cell into a black-and-white front image and a back image from the source photo, after
 * which restoreState or shuffle scrambles the grid. A touch copies the touched line into a clipped
 * strip that slides under the finger, and finishDrag snaps it back into the grid. A tile that
 * returns to its own cell switches to its back image. An unfinished game is written to save slot 1
 * when the screen is destroyed.
 */
package se.rx.imageine.jigsaw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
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
import se.rx.imageine.jigsaw2.ImageTile;
import se.rx.imageine.premium.R;

public class SlidingPuzzleScreen extends GameScreen
{
    /**
     * Side length of the square grid in cells; the tile array, the line flags and the strip are
     * all sized from it.
     */
    private final int columns;
    private final int movableLines;
    /**
     * How many rows and how many columns become movable; the two add up to movableLines, and each
     * must be at most columns because buildTiles picks that many distinct indices.
     */
    private final int shuffleRows;
    private final int shuffleCols;
    private final int world;
    private final int level;
    private final boolean restoreSaved;

    private Random random;
    /**
     * When set, buildTiles replaces the cached source photo with a sepia copy before cutting back
     * images.
     */
    private boolean recycleSource = false;

    private PhotoFrames.FrameSet frameSet;

    /**
     * Indexed [row][column]; cells outside every movable row and column stay null, and the source
     * photo view is what shows there.
     */
    private ImageTile[][] tiles;
    private ArrayList<ImageTile> tileList;
    private boolean[] rowShuffled;
    private boolean[] colShuffled;

    private int tileSize;

    private boolean started;
    private boolean gameOver;
    private boolean solved;

    private ResultScreen menu;

    private SceneNode sliderNode;

    private FrameSpec settings;

    /**
     * movableLines is split between rows and columns; both it
     * and columns must be at least 2. The same seed reproduces the same split, line choice and
     * shuffle.
     */
    public SlidingPuzzleScreen(ImageEditorScreen context, long seed, int columns, int world, int level, int movableLines, boolean restore)
    {
        super(context);

        // The shared saved-game record is filled in first so it describes this board; restoreState
        // later loads the save with this record's checksum.
        GameState gs = GameState2.getSavedGame();
        gs.difficulty = GameState2.getLevelProgress();
        gs.boardSize = columns;
        gs.extra = movableLines;
        gs.level = level;
        gs.world = world;
        gs.seed = seed;
        gs.mode = GameState2.getLimitType();
        gs.setGame(restore? 1:-1);


        if(columns < 2 || movableLines < 2)
            throw new IllegalArgumentException();

        random = new Random(seed);
        this.columns = columns;
        this.movableLines = movableLines;

        // The first draw from the seeded Random decides which direction gets the larger half: with
        // movableLines 5 it is either 2 rows and 3 columns or 3 rows and 2 columns.
        if(random.nextBoolean())
        {
            shuffleRows = movableLines/2;
            shuffleCols = movableLines - shuffleRows;   //	Note subtraction to avoid rounding errors
        }
        else
        {
            shuffleCols = movableLines/2;
            shuffleRows = movableLines - shuffleCols;
        }

        this.world = world;
        this.level = level;
        this.restoreSaved = restore;

        // A null board leaves recycleSource false.
        settings = LevelData.createCurrentBoard();

        if(settings != null)
            recycleSource = settings.flagBit0;
    }

    private void buildTiles()
    {
        rowShuffled = new boolean[columns];
        colShuffled = new boolean[columns];

        // Redraws until an unused row comes up, which can only finish when shuffleRows is at most
        // columns; the column loop below works the same way.
        for(int i=0;i<shuffleRows;i++)
        {
            int row;
            do
            {
                row = random.nextInt(columns);
            }
            while(rowShuffled[row]);

            rowShuffled[row] = true;
        }

        for(int i=0;i<shuffleCols;i++)
        {
            int col;
            do
            {
                col = random.nextInt(columns);
            }
            while(colShuffled[col]);

            colShuffled[col] = true;
        }

        Bitmap sidebar = bitmapStore.get(R.id.SOURCE_PHOTO);
        // The black-and-white copy becomes each tile's front image; it is made before the optional
        // sepia swap, so fronts always come from the photo as loaded.
        Bitmap scaled = BitmapUtil.toBlackAndWhite(sidebar, sidebar.getWidth(), sidebar.getHeight(), true);

        if(recycleSource)
        {
            // The sepia copy must be made before the original is recycled, and it is stored under
            // the same key so the photo view built in onStart shows it too.
            Bitmap copy = BitmapUtil.toSepia(sidebar);
            sidebar.recycle();
            bitmapStore.put(R.id.SOURCE_PHOTO, copy);
            sidebar = copy;
        }

        Rect slideRect = new Rect(0, 0, tileSize, tileSize);

        // Capacity is an upper bound: a cell in both a movable row and a movable column is counted
        // twice but added once, so 4 columns with 2 movable rows and 2 movable columns reserve 16
        // while 12 tiles are made.
        tileList = new ArrayList<>((shuffleRows*columns) + (shuffleCols*columns));
        tiles = new ImageTile[columns][columns];

        for(int row=0; row < columns; row++)
        {
            for(int col=0; col < columns; col++)
            {
                // A cell gets a tile only if its row or its column is movable; the tile is given
                // this cell as its home column and row.
                if(rowShuffled[row] || colShuffled[col])
                {
                    Bitmap cropFront = cropTile(scaled, slideRect, col, row);
                    Bitmap cropBack = cropTile(sidebar, slideRect, col, row);

                    tiles[row][col] = new ImageTile(scene, cropFront, cropBack, col, row);

                    tileList.add(tiles[row][col]);
                }
            }
        }


        // Each tile holds its own cropped bitmaps, so the black-and-white source can be released;
        // the back source stays in the cache.
        scaled.recycle();
    }

    private int touchRow;
    private int touchCol;

    private float dragOriginX;
    private float dragOriginY;

    private int dragMode;

    /**
     * dragFrame clips its children to the dragged line's bounds; dragLayer inside it is what moves
     * to slide the strip.
     */
    private SceneNode dragFrame;
    private SceneNode dragLayer;
    /**
     * Holds columns + 1 tiles: the line being dragged plus one spare that always shows the same
     * content as strip[0], so a gap opening at either end stays covered.
     */
    private ImageTile[] strip;
    private int stripOffset;

    /**
     * Ends a touch. A tap with no drag only clears the selection; a row or column drag is written
     * back into the grid, then the move is counted and the board is checked for a solve.
     */
    private void finishDrag()
    {
        dragFrame.setVisible(false);

        if(dragMode == 0)
        {
            selectedTile = null;
            return;
        }

        //	Snap the dragged strip to the nearest whole tile
        if(dragMode == 1)
        {
            // offset is how far strip[0] has moved ahead of cell 0. With tileSize 100, an offset
            // of 60 exceeds 50, so shift is 1. Each cell then takes the strip tile after it, and
            // the last cell takes the spare copy of strip[0], which rolls the row left by one.
            float offset = tiles[touchRow][0].getX() - strip[0].getX();
            int shift = offset > tileSize/2? 1:0;

            for(int col=0;col<columns;col++)
            {
                ImageTile tile = tiles[touchRow][col];
                tile.copyFrom(strip[col + shift], false);

                // A tile that is back in its home cell switches to its back image to show it is
                // placed.
                if(tile.row == touchRow && tile.column == col)
                {
                    tile.setBitmap(tile.backImage);
                }
            }
        }
        else if(dragMode == 2)
        {
            // Same snap as for rows, measured along y.
            float offset = tiles[0][touchCol].getY() - strip[0].getY();
            int shift = offset > tileSize/2? 1:0;

            for(int row=0;row<columns;row++)
            {
                ImageTile tile = tiles[row][touchCol];
                tile.copyFrom(strip[row + shift], false);

                if(tile.row == row && tile.column == touchCol)
                {
                    tile.setBitmap(tile.backImage);
                }
            }
        }

        dragMode = 0;
        selectedTile = null;

        // Once gameOver is set, a finished drag only counts as a move and never marks the board
        // solved.
        if(!gameOver && isSolved())
        {
            solved = true;

            menu.onMoveTaken();
            menu.stopTimer();

            //	Hide the tiles
            for(ImageTile tile : tileList)
            {
                // Hiding every tile leaves the source photo view they were laid over as the
                // finished picture.
                tile.setVisible(false);
            }

            animateSlider();
            menu.showSuccess();
        }
        else
        {
            menu.onMoveTaken();
        }
    }

    private void animateSlider()
    {
        // Slides the menu panel straight up until its bottom edge is one pixel above y 0, speeding
        // up as it goes, over a duration of 400.
        Animation ani = animator.obtainTranslate(sliderNode, sliderNode.getX(), sliderNode.getY(), sliderNode.getX(), -sliderNode.getHeight()-1, 400, Interpolators.getAccelerate());

        ani.setFillAfter(false);

        scene.addAnimation(ani);
    }

    /**
     * Solved when every tile's home cell holds that very tile.
     */
    private boolean isSolved()
    {
        for(ImageTile tile : tileList)
        {
            if(tiles[tile.row][tile.column] != tile)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * All randomness comes from the seeded Random, so one seed always gives one scramble: two
     * passes rolling each tile's line, then 1000 random rolls, then a clean-up of tiles left at
     * home.
     */
    private void shuffle()
    {
        for(ImageTile tile : tileList)
            swapTile(tile);
        for(ImageTile tile : tileList)
            swapTile(tile);

        int size = tileList.size();

        for(int iteration=0;iteration<1000;iteration++)
        {
            ImageTile tile = tileList.get(random.nextInt(size));
            swapTile(tile);
        }

        // stop is the most tiles allowed to remain at home, at least 1; with 12 tiles it is 3, and
        // iter starts at 120.
        int stop = Math.max(1, size/4);

        int iter = size*10;
        boolean work = true;
        int mismatch = 0;

        //	Keep moving tiles that landed in their own place
        while((work && iter > 0) || mismatch > stop)
        {
            // The loop continues while the last pass found a tile at home and budget remains, and
            // it never stops while more than stop tiles sit at home; mismatch counts the tiles in
            // their own cell.
            work = false;

            for(ImageTile tile : tileList)
            {
                if(tiles[tile.row][tile.column] == tile)
                {
                    swapTile(tile);
                    work = true;
                    --iter;
                }
            }

            mismatch = 0;
            for(ImageTile tile : tileList)
            {
                if(tiles[tile.row][tile.column] == tile)
                {
                    ++mismatch;
                }
            }
        }

        // Tiles that are left at home show their back image, the same as after a drag into place.
        if(mismatch > 0)
        {
            for(ImageTile tile : tileList)
            {
                if(tiles[tile.row][tile.column] == tile)
                {
                    tiles[tile.row][tile.column].setBitmap(tiles[tile.row][tile.column].backImage);
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Only a running, unfinished game is saved. Each cell writes its tile's home row and
        // column in row-major order, or -1 twice for an empty cell.
        if(started && !gameOver && !solved)
        {
            menu.saveState();

            SaveGameManager save = new SaveGameManager(context);
            save.startSave(1);

            for(int row=0;row<columns;row++)
            {
                for(int col=0;col<columns;col++)
                {
                    ImageTile tile = tiles[row][col];
                    if(tile != null)
                    {
                        save.writeInt(tile.row);
                        save.writeInt(tile.column);
                    }
                    else
                    {
                        save.writeInt(-1);
                        save.writeInt(-1);
                    }
                }
            }

            save.finishSave();
        }
    }

    public boolean restoreState()
    {
        SaveGameManager state = new SaveGameManager(context);
        // A missing or non-matching save returns false, and onStart then shuffles instead.
        if(!state.loadSave(1, GameState2.getSavedGame().checksum))
        {
            return false;
        }

        //	Instead of replacing each separately, create a completely new layer, then discard the old.
        ImageTile[][] newLayer = new ImageTile[columns][columns];

        // Reads the pairs in the same row-major order that onDestroy wrote them; x is the row and
        // y the column.
        for(int x=0;x<columns;x++)
        {
            for(int y=0;y<columns;y++)
            {
                // Get row and col
                int row = state.readInt();
                int col = state.readInt();

                if(row >= 0)
                {
                    // Looking tiles up by home position works only because this runs straight
                    // after buildTiles, while every tile still sits in its home cell. Filling a
                    // new array keeps earlier placements from overwriting tiles not yet read.
                    ImageTile tile = tiles[row][col];

                    newLayer[x][y] = tile;

                    if(row == x && col ==y)
                    {
                        tile.setBitmap(tile.backImage);
                    }
                }
                else
                {
                    newLayer[x][y] = null;
                }
            }
        }

        tiles = newLayer;

        state.clearLoaded();

        return true;
    }

    @Override
    public void onStart()
    {
        rootNode = new SceneNode(scene, context.getCropRect(4));

        rootNode.setVisible(false);

        // The height is rounded down to a whole number of tiles, so 1000 with 3 columns gives 999.
        // applyDefaultFrame returns the size then used for the photo and the tile size.
        int dim = (int)rootNode.getHeight();
        int skew = PhotoFrames.applyDefaultFrame(bitmapStore, (dim/columns) * columns, columns);
        Bitmap photo = WorldManager.getWorldPreview(context, resourceInfo, world, level, skew);

        bitmapStore.put(R.id.SOURCE_PHOTO, photo);
        tileSize = skew/columns;        //	Knock off excess pixels

        // The highlight must be cached before buildTiles, since cropTile draws it over every tile.
        bitmapStore.putNinePatch(R.id.SLIDER_HIGHLIGHT, R.drawable.slider_highlight, tileSize, tileSize);


        buildTiles();

        // A saved layout is tried only when restoring; the board is shuffled when not restoring or
        // when the load fails.
        if(!restoreSaved || !restoreState())
            shuffle();


        frameSet = PhotoFrames.createFrame(bitmapStore, scene);

        frameSet.alignToRounded(0.5f, 0.5f, rootNode, 0.5f, 0.5f, true);

        // A quarter of the width beside the frame, less the margin, capped at an eighth of the
        // height. Width 1800, frame 1000, margin 16 and height 1000 give min(184, 125) = 125, and
        // buttons of 61.
        int imageSize = (int)(rootNode.getWidth() - frameSet.getWidth());

        imageSize /= 4;
        imageSize = Math.min(imageSize - margin, (int)rootNode.getHeight()/8);

        int button = (int)(imageSize*0.49f);

        bitmapStore.putNinePatch(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, button, button);
        bitmapStore.putNinePatch(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, button, button);


        bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_BUTTON, R.drawable.button_push_preview, button, button);


        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_WHITE, R.drawable.glass_preview_white, imageSize, imageSize);
        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GREEN, R.drawable.glass_preview_green, imageSize, imageSize);

        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, imageSize, imageSize);
        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GLOW, R.drawable.glass_preview_white_glow, imageSize, imageSize);

        // The runnable ends the game in failure. A drag still in progress is snapped first, since
        // that may solve the board, and only if it stays unsolved does the panel slide away and
        // gameOver get set.
        menu = new ResultScreen(scene, context, this, imageSize, new Runnable()
        {
            public void run()
            {
                if(!solved)
                {
                    //	Force the surviving tile to snap
                    ImageTile tmp = selectedTile;
                    selectedTile = null;

                    if(tmp != null)
                    {
                        finishDrag();
                    }

                    if(!solved)
                    {
                        animateSlider();

                        menu.showFailure();
                        gameOver = true;
                    }
                }
            }
        }, restoreSaved);


        sliderNode = menu.getRootGroup();

        // Horizontally midway between the root's left edge and the frame's left edge, one margin
        // below the root's top.
        sliderNode.setPositionRelative((frameSet.getX() - rootNode.getX())/2 + rootNode.getX(), rootNode.getY() + margin, 0.5f, 0);

        rootNode.addChild(frameSet);


        // The full source photo lies under the tile grid and fills every cell that has no tile.
        SceneNode source = new BitmapView(scene, bitmapStore.get(R.id.SOURCE_PHOTO));

        source.alignToRounded(0, 0, frameSet.getTopEdge(), 0, 1, true);

        rootNode.addChild(source);

        for(int row=0;row<columns;row++)
        {
            for(int col=0;col<columns;col++)
            {
                ImageTile tile = tiles[row][col];

                if(tile != null)
                {
                    // Tiles are placed by the cell they occupy, not by their home, so a shuffled
                    // or restored layout is drawn as it stands.
                    tile.setPosition(source.getX() + (tileSize*col), source.getY() + (tileSize*row));

                    rootNode.addChild(tile);
                }
            }
        }


        dragFrame = new SceneNode(scene);
        dragFrame.setClipChildren(true);

        dragLayer = new SceneNode(scene);

        dragFrame.addChild(dragLayer);

        // The one tile beyond the line length is the wrap-around spare.
        strip = new ImageTile[columns+1];

        for(int col=0;col<=columns;col++)
        {
            strip[col] = new ImageTile(scene);
            dragLayer.addChild(strip[col]);
        }

        rootNode.addChild(dragFrame);
        rootNode.addChild(sliderNode);
    }

    @Override
    public void onStop()
    {
        // Frees cached bitmaps that are no longer in use once the screen stops.
        bitmapStore.evictUnused();
    }

    @Override
    public void onExit(boolean endGame)
    {
        // Adds the screen to the scene and fades it in; touches stay ignored until onSettled runs
        // after the fade.
        scene.addElement(rootNode);

        fadeInThen(rootNode, clock.getTime(), onSettled);
    }

    @Override
    public void onEnter(boolean playAnimation)
    {
        // Clearing started blocks touches while the screen fades out.
        started = false;

        fadeOut(rootNode, true, clock.getTime());
    }

    /** Rolls the tile's row or column by one step */
    private void swapTile(ImageTile tile)
    {
        // && binds tighter than ||, so the row is rolled when the coin flip is true and the row is
        // movable, or whenever the tile's column is not movable; otherwise the column is rolled.
        // The coin is drawn on every call, which keeps the Random sequence fixed for a seed.
        if(random.nextBoolean() && rowShuffled[tile.row] || !colShuffled[tile.column])
        {
            boolean forceSwap = random.nextInt(4)==0;

            // One time in four the row rolls left, so [a,b,c,d] becomes [b,c,d,a]; otherwise it
            // rolls right and becomes [d,a,b,c].
            if(forceSwap)
            {
                ImageTile shuffle = tiles[tile.row][0];

                //	Roll the row left
                for(int col=0;col<columns-1;col++)
                {
                    tiles[tile.row][col] = tiles[tile.row][col+1];
                }

                tiles[tile.row][columns-1] = shuffle;
            }
            else
            {
                ImageTile shuffle = tiles[tile.row][columns-1];

                //	Shuffle the row along
                for(int col=columns-1;col > 0;--col)
                {
                    tiles[tile.row][col] = tiles[tile.row][col - 1];
                }

                tiles[tile.row][0] = shuffle;
            }
        }
        else
        {
            boolean forceSwap = random.nextInt(4)==0;

            // The same choice for columns: one time in four up, otherwise down.
            if(forceSwap)
            {
                ImageTile shuffle = tiles[0][tile.column];

                for(int row=0;row<columns-1;row++)
                {
                    tiles[row][tile.column] = tiles[row+1][tile.column];
                }

                tiles[columns-1][tile.column] = shuffle;
            }
            else
            {
                ImageTile shuffle = tiles[columns-1][tile.column];

                for(int row=columns-1;row > 0;--row)
                {
                    tiles[row][tile.column] = tiles[row - 1][tile.column];
                }

                tiles[0][tile.column] = shuffle;
            }
        }
    }

    private ImageTile selectedTile;

    private float touchDownX;
    private float touchDownY;

    /**
     * Moves tiles from one end of the strip to the other, one per step, keeping strip[columns] a
     * copy of strip[0]. A negative shift moves the first tile behind the last; a positive shift
     * moves the last tile in front of the first.
     */
    private void shiftStrip(int shift)
    {
        while(shift != 0)
        {
            if(shift < 0)
            {
                ImageTile front = strip[0];

                // The tile going to the end must repeat the new first tile, which is strip[1]
                // before the array rotates.
                front.copyFrom(strip[1], true);

                if(dragMode == 1)
                    front.alignTo(0, 0, strip[columns], 1, 0);
                else
                    front.alignTo(0, 0, strip[columns], 0, 1);

                for(int i=0;i<columns;i++)
                    strip[i] = strip[i+1];

                strip[columns] = front;

                ++shift;
            }
            else if(shift > 0)
            {
                ImageTile back = strip[columns];

                // The tile going to the front takes the content of the last real tile, and that
                // tile becomes the new spare copy of strip[0].
                back.copyFrom(strip[columns-1], true);

                if(dragMode == 1)
                    back.alignTo(1, 0, strip[0], 0, 0);
                else
                    back.alignTo(0, 1, strip[0], 0, 0);

                for(int i=columns;i>0;i--)
                    strip[i] = strip[i-1];

                strip[0] = back;

                --shift;
            }
        }
    }

    private void dragStrip(float x, float y)
    {
        int index;
        if(dragMode == 1)
        {
            // Counts whole tiles moved, plus one for any positive distance so a tile is already in
            // front when the layer slides forward. With tileSize 100, x 50 gives 1, x 150 gives 2,
            // x -50 gives 0 and x -150 gives -1. A gap opening the other way is covered by the
            // spare at the far end.
            index = (int)(x/tileSize);

            if(x > 0)
                index++;
        }
        else
        {
            index = (int)(y/tileSize);

            if(y > 0)
                index++;
        }

        if(index != stripOffset)
        {
            shiftStrip(index - stripOffset);

            stripOffset = index;
        }

        dragLayer.setPosition(dragOriginX + x, dragOriginY + y);
    }

    @Override
    public boolean onTouch(MotionEvent e)
    {
        // Every event is consumed; nothing is handled before onSettled has run or while the screen
        // is blocked.
        if(!started || isBlocked())
            return true;

        float x = e.getX();
        float y = e.getY();

        switch(e.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // After a loss only the play button responds.
                if(gameOver)
                {
                    if(menu.getPlayButton().containsPoint(x, y))
                    {
                        context.advance();
                    }
                }
                else if(solved)
                {
                    // Once solved, the first tap brings the message panel back; after that, the
                    // play button advances and the jigsaw button hides the panel again.
                    if(!menu.getMessagePanel().isVisible())
                    {
                        menu.getMessagePanel().setVisible(true);
                    }
                    else
                    {
                        if(menu.getPlayButton().containsPoint(x, y))
                        {
                            context.advance();
                        }
                        else if(menu.getJigsawButton().containsPoint(x, y))
                        {
                            menu.getMessagePanel().setVisible(false);
                        }
                    }

                }
                else if(menu.getActiveGroup().containsPoint(x, y))
                {
                    context.goBack();
                }
                else
                {
                    // Finds the tile under the finger; if several match, the last one in row-major
                    // order wins. dragMode 0 means no line has been chosen yet.
                    for(int row=0; row < columns; row++)
                    {
                        for(int col=0; col < columns; col++)
                        {
                            ImageTile tile = tiles[row][col];
                            if(tile != null)
                            {
                                if(tile.containsPoint(x, y))       //	Touch point is inside region?
                                {
                                    selectedTile = tile;
                                    touchDownX = x;
                                    touchDownY = y;
                                    touchRow = row;
                                    touchCol = col;
                                    dragMode = 0;
                                }
                            }
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if(selectedTile != null)
                {
                    if(dragMode == 0)
                    {
                        x -= touchDownX;
                        y -= touchDownY;

                        float dx = Math.abs(x);
                        float dy = Math.abs(y);

                        // A drag starts after 10 pixels of travel. A mostly sideways move drags
                        // the row if it is movable; otherwise 10 pixels of vertical travel drags
                        // the column if that is movable.
                        if(dx > dy && dx >= 10 && rowShuffled[touchRow])
                        {

                            for(int col=0;col<columns;col++)
                            {
                                ImageTile tile = strip[col];
                                tile.copyFrom(tiles[touchRow][col], true);

                                //	Set the layer to back
                                tiles[touchRow][col].setBitmap(tiles[touchRow][col].frontImage);
                            }

                            dragMode = 1;
                        }
                        else if(dy >= 10 && colShuffled[touchCol])
                        {
                            for(int row=0;row<columns;row++)
                            {
                                strip[row].copyFrom(tiles[row][touchCol], true);
                                tiles[row][touchCol].setVisible(true);
                            }

                            dragMode = 2;
                        }

                        if(dragMode != 0)
                        {
                            // The clip and layer bounds span the whole line from strip[0] to the
                            // last real tile, and dragOriginX and dragOriginY record where the
                            // layer starts.
                            dragFrame.getBounds().set(strip[0].getBounds().left, strip[0].getBounds().top, strip[columns-1].getBounds().right, strip[columns-1].getBounds().bottom);
                            dragLayer.getBounds().set(dragFrame.getBounds());
                            dragOriginX = strip[0].getX();
                            dragOriginY = strip[0].getY();
                            stripOffset = 0;

                            //	The spare strip tile wraps around past the last one
                            strip[columns].copyFrom(strip[0], true);

                            if(dragMode == 1)
                                strip[columns].alignTo(0, 0, strip[columns-1], 1, 0);
                            else
                                strip[columns].alignTo(0, 0, strip[columns-1], 0, 1);

                            dragFrame.setVisible(true);
                        }
                    }
                    else
                    {
                        //	MOVE LEFT / RIGHT
                        if(dragMode == 1)
                        {
                            dragStrip(x - touchDownX, 0);
                        }
                        //	MOVE UP / DOWN
                        else
                        {
                            dragStrip(0, y - touchDownY);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:

                if(selectedTile != null)
                {
                    finishDrag();
                }

                break;
        }

        return true;
    }

    private Bitmap cropTile(Bitmap picture, final Rect rect, int column, int row)
    {
        // Copies one tileSize square at the cell's pixel offset into a new bitmap of the same
        // size, so nothing is scaled, then draws the highlight over it.
        Bitmap tile = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);

        int left = column*tileSize;
        int top = row*tileSize;

        canvas.drawBitmap(picture, new Rect(left, top, left + tileSize, tileSize + top), rect, null);

        //	Overlay the tile highlight
        canvas.drawBitmap(bitmapStore.get(R.id.SLIDER_HIGHLIGHT), 0, 0, null);

        return tile;
    }

    /**
     * Runs once the screen has faded in: it starts the menu timer and lets touches through.
     */
    private Runnable onSettled = new Runnable()
    {
        @Override
        public void run()
        {
            menu.startTimer();
            started = true;
        }
    };
}
