/*
 * Plays the sliding fifteen puzzle and the swap puzzle on real screens, started either from the
 * menu or from a save written just before launch, and checks grid contents, tile positions, move
 * counts and solved state read from the screens' fields. The setup resets shared GameState2
 * settings. resume writes a save slot, launches the screen, then waits first for the screen to
 * change and then for its started flag, so no assertion sees a half-built game. fifteenSave builds
 * a fifteen layout that is one move from solved, or solved, so a single tap decides the outcome.
 */
package se.rx.imageine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.rx.gl.input.SceneNode;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.io.SaveGameManager;
import se.rx.imageine.jigsaw.JigsawScene2;
import se.rx.imageine.jigsaw.JigsawScreen3;
import se.rx.imageine.jigsaw2.SwapTile;
import se.rx.imageine.jigsaw2.TilePiece;
import se.rx.render.Screen;

@RunWith(RobolectricTestRunner.class)
public class FifteenSwapTest {

    private Driver driver;

    @Before
    public void start() {
        GameState2.setMode(0, 0);
        GameState2.setLimitType(4);
        GameState2.setVibrateEnabled(false);
        // Level progress is kept per level index, so indexes 3 and 5 (the same numbers as the save
        // slots used below) are each selected in turn and reset to 0.
        for (int game : new int[] {3, 5}) {
            GameState2.setLevelIndex(game);
            GameState2.setLevelProgress(0);
        }
        driver = new Driver();
    }

    /** Resumes a game from a save written in the game's own slot layout. */
    private Screen resume(int slot, Consumer<SaveGameManager> write, Runnable launch, String startedFlag) {
        // startSave and finishSave bracket the writes, and the launch runs only after finishSave,
        // so the new screen starts after the slot is complete.
        SaveGameManager save = new SaveGameManager(driver.editor());
        save.startSave(slot);
        write.accept(save);
        save.finishSave();
        // The current screen is captured first so the wait can detect the switch by identity;
        // testing the started flag alone could read it off the old screen.
        Screen before = driver.screen();
        launch.run();
        driver.until(() -> driver.screen() != before);
        Screen game = driver.screen();
        // The flag is read from the new screen on each poll, so resume returns only once that
        // screen reports it has started.
        driver.until(() -> Driver.<Boolean>field(game, startedFlag));
        return game;
    }

    /**
     * Slot 3: the gap, then each cell's home row and column, (-1, -1) for the gap. Every tile is
     * home but the one whose home is the gap, which sits in the bottom-right corner.
     */
    private static Consumer<SaveGameManager> fifteenSave(int size, int gapRow, int gapCol) {
        return save -> {
            save.writeInt(gapRow);
            save.writeInt(gapCol);
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    // For size 3 and gap (2, 1): cell (2, 1) writes -1, -1, the corner (2, 2)
                    // writes 2, 1, and every other cell writes its own row and column. When the
                    // gap is itself the corner, the gap test wins and every tile is written home.
                    boolean gap = row == gapRow && col == gapCol;
                    boolean corner = row == size - 1 && col == size - 1;
                    save.writeInt(gap ? -1 : corner ? gapRow : row);
                    save.writeInt(gap ? -1 : corner ? gapCol : col);
                }
            }
        };
    }

    /**
     * Both games keep moveCount on a results object: the fifteen screen holds it in puzzleControls
     * and the swap screen in puzzleMenu.
     */
    private static int moves(Screen game, String results) {
        return Driver.<Integer>field(Driver.field(game, results), "moveCount");
    }

    @Test
    public void fifteenFromTheMenuSlidesATappedTileIntoTheGap() {
        Screen game = driver.playFromMenu(0, "fifteenPreview", JigsawScene2.class, "ready");
        TilePiece[][] grid = Driver.field(game, "pieceGrid");
        assertEquals(3, grid.length);
        int gapRow = Driver.field(game, "emptyRow");
        int gapCol = Driver.field(game, "emptyCol");
        assertNull(grid[gapRow][gapCol]);
        // Takes the neighbour left of the gap, or the right one when the gap is in column 0, so
        // the tapped tile is always beside the gap in its row.
        int col = gapCol > 0 ? gapCol - 1 : gapCol + 1;
        TilePiece tile = grid[gapRow][col];
        float x = tile.getX();

        driver.tap(tile);
        grid = Driver.field(game, "pieceGrid");
        assertSame(tile, grid[gapRow][gapCol]);
        assertNull(grid[gapRow][col]);
        assertEquals(gapCol, tile.gridCol);
        // The tile moves one width toward the gap: from column 0 to a gap at column 1, x grows by
        // one tile width.
        assertEquals(x + (gapCol - col) * tile.getWidth(), tile.getX(), 0.5f);
        assertEquals(1, moves(game, "puzzleControls"));
        assertFalse(Driver.<Boolean>field(game, "solved"));
    }

    @Test
    public void fifteenIsWonWhenTheLastTileSlidesHomeAndTheGapIsInTheCorner() {
        // every tile home but (2, 1), which sits in the corner, with the gap on its home
        Screen game = resume(3, fifteenSave(3, 2, 1),
                () -> driver.editor().requestFifteenScreen(5, 3, 0, 0, true, false), "ready");
        TilePiece[][] grid = Driver.field(game, "pieceGrid");
        // With the gap at (2, 1), the corner holds the tile whose home column is 1, so one tap
        // slides it left onto its home and leaves the gap in the corner.
        TilePiece last = grid[2][2];
        assertEquals(1, last.homeCol);

        driver.tap(last);
        assertTrue(Driver.<Boolean>field(game, "solved"));
        ResultScreen results = Driver.field(game, "puzzleControls");
        assertNotNull(results.getMessagePanel());
        assertTrue(Driver.<SceneNode>field(game, "previewToggle").isVisible());
        assertFalse(last.isVisible());
    }

    @Test
    public void fifteenLinksMoveAsOneAndBlockMovesThatWouldSplitThem() {
        // challenge world 8's fifteen: 5x5 with two links; seed 52 links (2,4)-(3,4) and (3,1)-(4,1)
        GameState2.setDifficulty(0);
        GameState2.setMode(3, 8);
        // The gap at (4, 4) is the corner, so every tile is written home and only the seed's links
        // make moves fail or drag a partner.
        Screen game = resume(3, fifteenSave(5, 4, 4),
                () -> driver.editor().requestFifteenScreen(52, 5, 20000, 8, true, false), "ready");
        TileSelection[] links = Driver.field(game, "chains");
        assertEquals(2, links.length);
        TilePiece[][] grid = Driver.field(game, "pieceGrid");
        TilePiece upper = grid[2][4];
        TilePiece lower = grid[3][4];
        // chains is indexed by a linked tile's tile index; the upper tile of the vertical link is
        // its first tile and the lower one its second.
        assertSame(upper, links[upper.getTileIndex()].getTile(0));
        assertSame(lower, links[upper.getTileIndex()].getTile(1));
        assertFalse(links[upper.getTileIndex()].isSameColumn());
        TilePiece across = grid[4][1];
        assertTrue(across.hasTileIndex());
        assertEquals(across.getTileIndex(), grid[3][1].getTileIndex());

        // along the gap's row, (4, 1) would leave its link partner behind: nothing moves
        int resumedMoves = moves(game, "puzzleControls");
        float x = across.getX();
        driver.tap(across);
        assertEquals(1, across.gridCol);
        assertEquals(x, across.getX(), 0.5f);
        assertEquals(resumedMoves, moves(game, "puzzleControls"));

        // along the gap's column, tapping the near tile of a link moves both
        float lowerY = lower.getY();
        driver.tap(lower);
        assertEquals(lowerY, upper.getY(), 0.5f);
        grid = Driver.field(game, "pieceGrid");
        assertSame(upper, grid[3][4]);
        assertSame(lower, grid[4][4]);
        assertNull(grid[2][4]);
        assertEquals(resumedMoves + 1, moves(game, "puzzleControls"));
    }

    @Test
    public void swapFromTheMenuSwapsTwoTappedTiles() {
        Screen game = driver.playFromMenu(0, "swapPreview", JigsawScreen3.class, "started");
        SwapTile[][] tiles = Driver.field(game, "tiles");
        SwapTile a = tiles[0][0];
        SwapTile b = tiles[1][2];
        int ax = a.gridX, ay = a.gridY, bx = b.gridX, by = b.gridY;
        float aLeft = a.getX(), bLeft = b.getX();

        // The first tap only selects, so the count stays 0 until the second tap completes the
        // swap.
        driver.tap(a);
        assertEquals(0, moves(game, "puzzleMenu"));
        driver.tap(b);
        assertEquals(bx, a.gridX);
        assertEquals(by, a.gridY);
        assertEquals(ax, b.gridX);
        assertEquals(ay, b.gridY);
        assertEquals(bLeft, a.getX(), 0.5f);
        assertEquals(aLeft, b.getX(), 0.5f);
        assertEquals(1, moves(game, "puzzleMenu"));
    }

    @Test
    public void swapIsWonWhenTheLastTwoTilesSwapHome() {
        // grid size 2: two lines of three tiles; the first two swapped, the rest home and locked
        Consumer<SaveGameManager> data = save -> {
            for (int y = 0; y < 2; y++) {
                for (int x = 0; x < 3; x++) {
                    boolean swapped = y == 0 && x < 2;
                    save.writeInt(swapped ? 1 - x : x);
                    save.writeInt(y);
                    save.writeFlag(!swapped);
                }
            }
        };
        Screen game = resume(5, data,
                () -> driver.editor().requestSwapScreen(5, 2, 0, 0, true, false), "started");
        SwapTile[][] tiles = Driver.field(game, "tiles");
        // tiles[0][2] was written with its flag set: it resumes selected and with no parent,
        // unlike the two swapped tiles.
        assertTrue(tiles[0][2].isSelected());
        assertNull(tiles[0][2].getParent());

        driver.tap(tiles[0][0]);
        assertFalse(Driver.<Boolean>field(game, "solved"));
        driver.tap(tiles[0][1]);
        assertTrue(Driver.<Boolean>field(game, "solved"));
        // After the winning swap both tiles are selected, the state the saved flag gave the tiles
        // that were already home.
        assertTrue(tiles[0][0].isSelected() && tiles[0][1].isSelected());
        ResultScreen results = Driver.field(game, "puzzleMenu");
        assertNotNull(results.getMessagePanel());
    }
}
