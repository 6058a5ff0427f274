/*
 * Runs a tile-swap picture puzzle. The constructor writes the level settings into the shared
 * saved-game record and seeds a Random. onStart builds the photo, frame, preview widgets and a
 * grid of SwapTile objects cut from the photo, then either restores tile positions from save slot
 * 5 or shuffles them. onTouch selects a tile on one tap and swaps it with the tile hit on the next
 * tap, lifting tiles that reach their home cell and scanning the grid for a solved board.
 * onDestroy writes positions to slot 5 only while a started game is neither solved nor failed, and
 * restoreState reads them back in the same order.
 */
package se.rx.imageine.jigsaw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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
import se.rx.imageine.frame.FrameSpec;
import se.rx.imageine.frame.GameState;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.LevelData;
import se.rx.imageine.frame.PhotoFrames;
import se.rx.imageine.frame.WorldManager;
import se.rx.imageine.graphics.BitmapUtil;
import se.rx.imageine.io.SaveGameManager;
import se.rx.imageine.jigsaw2.GlassPreview;
import se.rx.imageine.jigsaw2.SwapTile;
import se.rx.imageine.premium.R;

public class JigsawScreen3 extends GameScreen
{
    //region Constructor and Fields

    public JigsawScreen3(ImageEditorScreen driver,
                         long seed,
                         int gridSize,
                         int world,
                         int level,
                         boolean restore)
    {
        super(driver);
        // Settings go onto the shared saved-game record first; restoreState later validates slot 5
        // against this record's checksum.
        GameState saver = GameState2.getSavedGame();
        saver.difficulty = GameState2.getLevelProgress();
        saver.boardSize = gridSize;
        saver.level = level;
        saver.world = world;

        saver.seed = seed;
        saver.mode = GameState2.getLimitType();
        // Passes 5 when resuming and -1 otherwise; 5 is the same slot number that onDestroy and
        // restoreState use.
        saver.setGame(restore ? 5 : -1);

        boardSpec = LevelData.createCurrentBoard();

        // Every random index in shuffle comes from this generator, so the same seed always yields
        // the same starting layout.
        random = new Random(seed);

        this.gridSize = gridSize;
        this.world = world;
        this.level = level;
        resumeSaved = restore;
    }

    //endregion

    @Override
    public void onStart()
    {
        rootNode = new SceneNode(scene, context.getCropRect(8));
        rootNode.setVisible(false);

        PhotoFrames.FrameSet finish;
        SceneNode playNextButton;
        Bitmap loadedbitmap;
        Bitmap final_bitmap;

        // The grid has gridSize columns and one fewer rows, except that gridSize 2 gets 3 rows;
        // for example, 4 gives 4 by 3 and 2 gives 2 by 3.
        columns = gridSize;
        rows = gridSize - 1;
        if(gridSize == 2)
        {
            rows = 3;
        }

        // Rounds the root height down to a multiple of gridSize; for example, a height of 1000
        // with gridSize 3 gives 999.
        int widthheight = (int)rootNode.getHeight() / gridSize * gridSize;

        int jigsawframesize = PhotoFrames.applyDefaultFrame(bitmapStore, widthheight, gridSize);
        loadedbitmap = WorldManager.getWorldPreview(context,
                                                    resourceInfo,
                                                    world,
                                                    level,
                                                    jigsawframesize);

        if(boardSpec != null)
        {
            // Sepia takes precedence over black and white, and the unconverted bitmap is recycled
            // so only the converted one is stored. With a null boardSpec the photo is kept as is
            // and showPreview stays true.
            if (boardSpec.flagBit0)
            {
                final_bitmap = BitmapUtil.toSepia(loadedbitmap);
                loadedbitmap.recycle();
                loadedbitmap = final_bitmap;
            }
            else if (boardSpec.flagBit1)
            {
                final_bitmap = BitmapUtil.toBlackAndWhite(loadedbitmap, jigsawframesize, jigsawframesize, true);
                loadedbitmap.recycle();
                loadedbitmap = final_bitmap;
            }
            showPreview = !boardSpec.flagBit2;
        }

        bitmapStore.put(R.id.SOURCE_PHOTO, loadedbitmap);

        // Tiles fill 94% of the jigsaw image. For gridSize 2 the width is forced even so the
        // height is exactly half: a frame of 500 gives 470/2 = 235, halved to 117, doubled to 234,
        // with a height of 117. Otherwise a frame of 600 with gridSize 4 gives a height of 564/4 =
        // 141 and a width of 282.
        if(gridSize == 2)
        {
            tileWidth = ((int)((jigsawframesize * .94f) / 2f) / 2) * 2;
            tileHeight = tileWidth / 2;
        }
        else
        {
            tileHeight = (int)((jigsawframesize * .94f) / gridSize);
            tileWidth = tileHeight * 2;
        }

        // Neighbouring tiles overlap by half a width, so a row of `rows` tiles spans
        // tileWidth*(rows+1)/2. For a frame of 600, width 282 and 3 rows: (600 - 564)/2 = 18, and
        // offsetY is (600 - 141*4)/2 = 18.
        offsetX = (jigsawframesize - tileWidth * (rows + 1) / 2) / 2;
        offsetY = (jigsawframesize - tileHeight * columns) / 2;

        finish = PhotoFrames.createFrame(bitmapStore, scene);
        finish.alignToRounded(.5f, .5f, rootNode, .5f, .5f, true);
        rootNode.addChild(finish);
        int frameWidth = (int) finish.getWidth();

        // Half the horizontal space left beside the frame; it sizes the mini preview.
        int iPadding = (((int) rootNode.getWidth() - (int) finish.getWidth()) / 2);

        bitmapStore.putNinePatch(R.id.JIGSAW_MINI_PREVIEW, R.drawable.frame, iPadding, iPadding);

        bitmapStore.putNinePatch(R.id.SWAP_UP, R.drawable.swap_up, tileWidth, tileHeight);
        bitmapStore.putNinePatch(R.id.SWAP_DOWN, R.drawable.swap_down, tileWidth, tileHeight);
        bitmapStore.putNinePatch(R.id.SWAP_HIGHLIGHT_UP, R.drawable.swap_up_highlight_normal, tileWidth, tileHeight);
        // The drop highlights are built at twice the tile size in each direction, unlike the other
        // swap bitmaps.
        bitmapStore.putNinePatch(R.id.SWAP_HIGHLIGHT_UP_DROP, R.drawable.swap_up_drop, tileWidth * 2, tileHeight * 2);
        bitmapStore.putNinePatch(R.id.SWAP_HIGHLIGHT_UP_CLICK, R.drawable.swap_up_highlight_click_blue, tileWidth, tileHeight);
        bitmapStore.putNinePatch(R.id.SWAP_HIGHLIGHT_DOWN, R.drawable.swap_down_highlight_normal, tileWidth, tileHeight);
        bitmapStore.putNinePatch(R.id.SWAP_HIGHLIGHT_DOWN_DROP, R.drawable.swap_down_drop, tileWidth * 2, tileHeight * 2);
        bitmapStore.putNinePatch(R.id.SWAP_HIGHLIGHT_DOWN_CLICK, R.drawable.swap_down_highlight_click_blue, tileWidth, tileHeight);

        // Button size is the smaller of a quarter of the free side space minus a margin and an
        // eighth of the root height.
        int widthButton = Math.min(((((int) rootNode.getWidth() - (int) finish.getWidth()) / 4) - context.getMargin()), ((int) rootNode.getHeight() / 8));

        int pos = (int) (widthButton * .5f);
        bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_BUTTON, R.drawable.button_push_preview, pos, pos);
        bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_SMALL_BUTTON, R.drawable.button_push_preview_small, pos, pos);
        bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_OFF_BUTTON, R.drawable.button_push_preview_off, pos, pos);
        bitmapStore.putNinePatch(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, pos, pos);
        bitmapStore.putNinePatch(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, pos, pos);

        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GREEN, R.drawable.glass_preview_green, widthButton, widthButton);
        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, widthButton, widthButton);
        bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GLOW, R.drawable.glass_preview_white_glow, widthButton, widthButton);

        // The callback counts as a failure only while the puzzle is unsolved; it slides the banner
        // and board away and shows the failure panel.
        puzzleMenu = new ResultScreen(scene, context, this, widthButton, new Runnable()
        {
            @Override
            public void run()
            {
                if(!solved)
                {
                    animateFinish();
                    puzzleMenu.showFailure();
                    failed = true;
                }
            }
        }, resumeSaved);

        playNextButton = puzzleMenu.getRootGroup();
        playNextButton.setPositionRelative(((finish.getX() - rootNode.getX()) / 2) + rootNode.getX(), rootNode.getY() + context.getMargin(), 0.5f, 0f);
        rootNode.addChild(playNextButton);

        // The banner is the ResultScreen root group itself, which animateFinish slides off the top
        // of the screen.
        this.completeBanner = playNextButton;

        final int boardHeight = widthButton;
        int boardwidth = ((((int) rootNode.getWidth() - (int) finish.getWidth()) / 2) - context.getMargin() * 2);
        boardGroup = new SceneNode(scene, boardwidth, boardHeight);
        boardGroup.alignTo(1f, 1f, rootNode, 1f, 1f);
        boardGroup.move(-context.getMargin(), -context.getMargin());

        // glassPreview exists only when showPreview is true, and onTouch checks showPreview before
        // each use of it.
        if(showPreview)
        {
            glassPreview = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.JIGSAW_PREVIEW_OFF_BUTTON);
            glassPreview.alignTo(0.5f, 0.5f, boardGroup, 0.5f, 0.5f);
            glassPreview.snapToPixel();
            boardGroup.addChild(glassPreview);
        }

        // Centred in the free space to the right of the frame, and hidden until the preview button
        // cycles to it.
        miniPreviewImage = new BitmapView(scene, bitmapStore.get(R.id.JIGSAW_MINI_PREVIEW));
        miniPreviewImage.setPositionRelative(rootNode.getX() + rootNode.getWidth() - ((rootNode.getWidth() - frameWidth) / 4),
                                             rootNode.getY(),
                                             .5f,
                0f);
        miniPreviewImage.setVisible(false);

        rootNode.addChild(boardGroup);
        rootNode.addChild(miniPreviewImage);

        Bitmap puzzleBitmap = bitmapStore.get(R.id.SOURCE_PHOTO);
        Bitmap frameBitmap;

        Rect sourceRect = new Rect(0, 0, tileWidth, tileHeight);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // offset centres the jigsaw image inside the frame, and scalePreview maps frame pixels
        // onto the mini preview, which is iPadding wide.
        int offset = (frameWidth - jigsawframesize) / 2;
        float scalePreview = iPadding / (float) frameWidth;

        Canvas canvas = new Canvas(bitmapStore.get(R.id.JIGSAW_MINI_PREVIEW));
        canvas.drawBitmap(puzzleBitmap, null, new RectF(offset * scalePreview, (offset) * scalePreview, (offset + jigsawframesize) * scalePreview, (offset + jigsawframesize) * scalePreview), null);

        frameBitmap = bitmapStore.get(R.id.SWAP_UP);
        Bitmap frameDownBitmap = bitmapStore.get(R.id.SWAP_DOWN);

        // The array is indexed [y][x], with y counting up to columns and x up to rows. The
        // shuffle, hit-test and save loops all use this order.
        this.tiles = new SwapTile[columns][rows];
        for(int y = 0; y < columns; ++y)
        {
            for(int x = 0; x < rows; ++x)
            {
                SwapTile tile = new SwapTile(scene, bitmapStore, x, y);
                // The tile's initial phase picks the up or down frame, which acts as the shape
                // mask in composeTile.
                tile.bodySprite.setBitmap(composeTile(puzzleBitmap,
                                                      (tile.initialPhase == SwapTile.DIR_UP ? frameBitmap : frameDownBitmap),
                                                      sourceRect,
                                                      x,
                                                      y,
                                                      paint));
                this.tiles[y][x] = tile;
            }
        }

        swapUpImage = new BitmapView(scene, frameBitmap);
        swapDownImage = new BitmapView(scene, frameDownBitmap);

        // The full photo sits under the frame's top edge; the tiles are positioned relative to it
        // and it shows through when the pieces are hidden.
        BitmapView bv = new BitmapView(scene, bitmapStore.get(R.id.SOURCE_PHOTO));
        bv.alignToRounded(0f, 0f, finish.getTopEdge(), 0f, 1f, true);
        rootNode.addChild(bv);

        piecesGroup = new SceneNode(scene);
        for(int y = 0; y < columns; ++y)
        {
            for(int x = 0; x < rows; ++x)
            {
                SceneNode tile = this.tiles[y][x];
                // The first tile is offset from the photo corner by offsetX and offsetY. Each
                // later row starts under the previous row's first tile, and every other tile
                // starts at the horizontal middle of its left neighbour, which gives the
                // half-width overlap.
                if(x == 0)
                {
                    if(y == 0)
                    {
                        tile.alignTo(0f, 0f, bv, 0f, 0f);
                        tile.move(offsetX, offsetY);
                    }
                    else
                    {
                        tile.alignTo(0f, 0f, this.tiles[y - 1][0], 0f, 1f);
                    }
                }
                else
                {
                    tile.alignTo(0f, 0f, this.tiles[y][x - 1], 0.5f, 0f);
                }
                piecesGroup.addChild(tile);
            }
        }
        rootNode.addChild(piecesGroup);

        // Shuffles when not resuming, or when the save cannot be loaded.
        if(!resumeSaved || !restoreState())
        {
            shuffle();
        }
    }

    @Override
    public void onStop()
    {
        bitmapStore.evictUnused();
    }

    @Override
    public void onDestroy()
    {
        // Writes gridX, gridY and the selected flag for each tile in [y][x] order; restoreState
        // must read them in exactly this sequence.
        if(started && !failed && !solved)
        {
            puzzleMenu.saveState();
            SaveGameManager saveGame = new SaveGameManager(context);
            saveGame.startSave(5);
            for(int y = 0; y < columns; ++y)
            {
                for(int x = 0; x < rows; ++x)
                {
                    SwapTile tile = tiles[y][x];
                    saveGame.writeInt(tile.gridX);
                    saveGame.writeInt(tile.gridY);
                    saveGame.writeFlag(tile.isSelected());
                }
            }
            saveGame.finishSave();
        }
    }

    /**
     * Returns false when slot 5 does not load against the saved game's checksum, leaving tiles at
     * their built positions so onStart shuffles instead.
     */
    public boolean restoreState()
    {
        SaveGameManager saveGame = new SaveGameManager(context);
        if(!saveGame.loadSave(5, GameState2.getSavedGame().checksum))
        {
            return false;
        }
        for(int y = 0; y < columns; ++y)
        {
            for(int x = 0; x < rows; ++x)
            {
                SwapTile tile = tiles[y][x];
                // Java evaluates arguments left to right, so the first read is gridX and the
                // second gridY, matching the write order.
                tile.moveTo(saveGame.readInt(), saveGame.readInt());
                boolean selected = saveGame.readFlag();
                if(selected)
                {
                    tile.release();
                }
            }
        }
        saveGame.clearLoaded();
        return true;
    }


    //region Methods

    private void animateFinish()
    {
        // Both animations run for 400 ms, sending the banner just above the top edge and the board
        // group just below the scene.
        Animation hide = animator.obtainTranslate(completeBanner,
                                              completeBanner.getX(),
                                              completeBanner.getY(),
                                              completeBanner.getX(),
                                              -completeBanner.getHeight() - 1f,
                                              400,
                                              Interpolators.getAccelerate());
        hide.setFillAfter(false);
        scene.addAnimation(hide);

        Animation slideOut = animator.obtainTranslate(boardGroup,
                                                  boardGroup.getX(),
                                                  boardGroup.getY(),
                                                  boardGroup.getX(),
                                                  scene.getHeight() + 1,
                                                  400,
                                                  Interpolators.getAccelerate());
        slideOut.setFillAfter(false);
        scene.addAnimation(slideOut);
    }

    /**
     * Draws the frame shape first, then the photo through the SRC_IN paint, so the photo shows
     * only where the frame has alpha. For x = 2, y = 1, height 141 and offsets 18, it copies the
     * 282 by 141 photo region starting at (300, 159) into the tile.
     */
    private Bitmap composeTile(Bitmap photo, Bitmap frame, Rect source, int x, int y, Paint paint)
    {
        Bitmap tile = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);
        // neighbouring tiles overlap by half a tile width, so columns step by tileHeight
        int x1 = x * tileHeight + offsetX;
        int y1 = y * tileHeight + offsetY;
        canvas.drawBitmap(frame, 0f, 0f, null);
        canvas.drawBitmap(photo, new Rect(x1, y1, x1 + tileWidth, y1 + tileHeight), source, paint);
        return tile;
    }

    /**
     * Runs five passes in which every tile swaps with a random tile, possibly itself. A final pass
     * then swaps each tile still at home with a randomly chosen different tile.
     */
    private void shuffle()
    {
        for(int repeat = 0; repeat < 5; ++repeat)
        {
            for(int x = 0; x < columns; ++x)
            {
                for(int y = 0; y < rows; ++y)
                {
                    tiles[x][y].swapWith(tiles[random.nextInt(columns)][random.nextInt(rows)]);
                }
            }
        }
        for(int x = 0; x < columns; ++x)
        {
            for(int y = 0; y < rows; ++y)
            {
                SwapTile tile = tiles[x][y];
                if(tile.homeY == tile.gridY && tile.homeX == tile.gridX)
                {
                    SwapTile other;
                    do
                    {
                        other = tiles[random.nextInt(columns)][random.nextInt(rows)];
                    } while(other == tiles[x][y]);
                    tiles[x][y].swapWith(other);
                }
            }
        }
    }

    //endregion


    //region Exit/Enter

    @Override
    public void onExit(boolean bAnimate)
    {
        // Adds the root node and fades it in; startedAction then starts the timer and enables
        // touch handling.
        scene.addElement(rootNode);
        fadeInThen(rootNode, clock.getTime(), startedAction);
    }

    @Override
    public void onEnter(boolean bAnimate)
    {
        // Clearing started makes onTouch ignore input during the fade; restart=true makes the base
        // class call context.refresh when it ends.
        started = false;
        fadeOut(rootNode, true, clock.getTime());
    }

    //endregion


    //region Handling

    private SwapTile tileAt(float x, float y)
    {
        // Skips selected tiles and tests the bounding box first. It then samples the up or down
        // frame for the tile's current phase, with coordinates clamped into the bitmap, so a
        // transparent corner falls through to the next overlapping tile.
        for(int i = 0; i < columns; ++i)
        {
            for(int j = 0; j < rows; ++j)
            {
                if(!tiles[i][j].isSelected() && tiles[i][j].containsPoint(x, y))
                {
                    SwapTile tile = tiles[i][j];
                    int px = (int) (x - tile.getX());
                    px = Math.max(0, px);
                    px = Math.min(px, tile.bodySprite.getBitmap().getWidth() - 1);
                    int py = (int) (y - tile.getY());
                    py = Math.max(0, py);
                    py = Math.min(py, tile.bodySprite.getBitmap().getHeight() - 1);
                    int color;
                    if(tile.phase == SwapTile.DIR_UP)
                    {
                        color = swapUpImage.getBitmap().getPixel(px, py);
                    }
                    else
                    {
                        color = swapDownImage.getBitmap().getPixel(px, py);
                    }
                    // only non-transparent pixels of the tile shape count as a hit
                    if((color & 0xff000000) != 0)
                    {
                        return tiles[i][j];
                    }
                }
            }
        }

        return null;
    }

    @Override
    public boolean onTouch(MotionEvent me)
    {
        // All input is swallowed before the fade-in completes or while a transition blocks.
        if(!started || isBlocked())
        {
            return true;
        }

        float x = me.getX();
        float y = me.getY();

        // Only down events fall through to game logic below. Up and cancel complete a
        // preview-button press, and every other action is consumed.
        switch(me.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // The preview button cycles through three states: pieces shown, then mini preview
                // added, then pieces and mini preview hidden so the full photo shows, then pieces
                // shown again. Each step swaps the button bitmap.
                if(showPreview && pressedPreview == glassPreview)
                {
                    if(miniPreviewImage.isVisible())
                    {
                        miniPreviewImage.setVisible(false);
                        piecesGroup.setVisible(false);
                        pressedPreview.swapBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_BUTTON));
                    }
                    else if(!piecesGroup.isVisible())
                    {
                        piecesGroup.setVisible(true);
                        pressedPreview.swapBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
                    }
                    else
                    {
                        miniPreviewImage.setVisible(true);
                        pressedPreview.swapBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_SMALL_BUTTON));
                    }
                }
                pressedPreview = null;
                return true;
            case MotionEvent.ACTION_MOVE:
                return true;
            default:
                return true;
        }

        // After a failure, only the play button responds, and it advances to the next level.
        if(failed)
        {
            if(puzzleMenu.getPlayButton().containsPoint(x, y))
            {
                context.advance();
            }
            return true;
        }

        // After solving, the first tap reveals the message panel and the jigsaw button hides it
        // again to view the picture.
        if(solved)
        {
            if(!puzzleMenu.getMessagePanel().isVisible())
            {
                puzzleMenu.getMessagePanel().setVisible(true);
                return true;
            }
            if(puzzleMenu.getPlayButton().containsPoint(x, y))
            {
                context.advance();
                return true;
            }
            if(puzzleMenu.getJigsawButton().containsPoint(x, y))
            {
                puzzleMenu.getMessagePanel().setVisible(false);
                return true;
            }
            return true;
        }

        // region Handle Back button
        if(puzzleMenu.getActiveGroup().containsPoint(x, y))
        {
            context.goBack();
            return true;
        }
        //endregion

        if(showPreview && glassPreview.containsPoint(x, y))
        {
            if(glassPreview.playEntrance())
            {
                pressedPreview = glassPreview;
            }
            return true;
        }

        // The first tap only selects and highlights a tile. Tapping the same tile or empty space
        // on the second tap keeps that selection.
        if(selectedTile == null)
        {
            selectedTile = tileAt(x, y);
            if(selectedTile != null)
            {
                selectedTile.setHighlighted(true);
            }
            return true;
        }

        SwapTile droppedTile = tileAt(x, y);
        if(droppedTile != selectedTile && droppedTile != null)
        {
            SwapTile sourceTile = selectedTile;
            sourceTile.swapWith(droppedTile);
            // Any tile that lands on its home cell after the swap is lifted.
            if(sourceTile.homeX == sourceTile.gridX && sourceTile.homeY == sourceTile.gridY)
            {
                sourceTile.lift();
            }
            if(droppedTile.homeX == droppedTile.gridX && droppedTile.homeY == droppedTile.gridY)
            {
                droppedTile.lift();
            }
            selectedTile.setHighlighted(false);
            selectedTile = null;

            // The scan stops at the first misplaced tile; every swap that does not solve the board
            // still counts as a move.
            boolean alldone = true;
            for(int i = 0; i < columns; ++i)
            {
                for(int j = 0; j < rows; ++j)
                {
                    SwapTile th = tiles[i][j];
                    if(th.homeY != th.gridY || th.homeX != th.gridX)
                    {
                        alldone = false;
                        break;
                    }
                }
                if(!alldone)
                {
                    break;
                }
            }
            if(!alldone)
            {
                puzzleMenu.onMoveTaken();
                return true;
            }

            // On solve, the move is counted, the timer stops and the success panel shows.
            solved = true;
            miniPreviewImage.setVisible(false);
            animateFinish();
            puzzleMenu.onMoveTaken();
            puzzleMenu.stopTimer();
            puzzleMenu.showSuccess();
            return true;
        }

        return true;
    }

    //endregion


    //region Members

    private boolean resumeSaved;
    /**
     * Cleared only when the board spec sets flagBit2.
     */
    private boolean showPreview = true;
    private Runnable startedAction = new Runnable()
    {
        @Override
        public void run()
        {
            puzzleMenu.startTimer();
            started = true;
        }
    };
    private boolean started;
    private final FrameSpec boardSpec;
    private Random random;
    private final int gridSize;
    private final int world;
    private final int level;
    private ResultScreen puzzleMenu;
    private SceneNode boardGroup;
    private SceneNode piecesGroup;
    private boolean solved;
    private int offsetX;
    private int offsetY;
    private int columns;
    private int rows;
    private GlassPreview glassPreview;
    private GlassPreview pressedPreview;
    private SceneNode completeBanner;
    private boolean failed;
    private BitmapView miniPreviewImage;
    private int tileWidth;
    private int tileHeight;
    /**
     * Indexed [y][x] with the first dimension sized by columns, as built in onStart.
     */
    private SwapTile[][] tiles;
    private SwapTile selectedTile;
    private BitmapView swapUpImage;
    private BitmapView swapDownImage;

    //endregion
}
