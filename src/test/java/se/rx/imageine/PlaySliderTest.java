/*
 * Plays the sliding picture puzzle. It starts from the main menu on the pack world's open picture
 * and checks the 3 x 3 board with two movable lines. It then checks that a tap is no move while a
 * one-tile drag rolls its line, and that solving shows the result panel and records the move
 * count. The test keeps its own model of the board. layout() flattens the tiles into home indices,
 * roll() applies one move to that array, and solution() searches breadth first over rolls of the
 * movable lines for the shortest solving sequence. drag() turns one such move into a finger drag,
 * so a test can compare the game's tiles after a drag with roll() applied to the layout before it.
 */
package se.rx.imageine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.rx.gl.input.SceneNode;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.StatsRegistry;
import se.rx.imageine.jigsaw.SelectGamePage;
import se.rx.imageine.jigsaw.SlidingPuzzleScreen;
import se.rx.imageine.jigsaw2.ImageTile;

@RunWith(RobolectricTestRunner.class)
public class PlaySliderTest {

    /** Expansion pack one's first world: its first picture is open, the others stay locked without the pack. */
    private static final int PACK_WORLD = 15;

    private Driver driver;

    @Before
    public void start() {
        // Vibration off and level state reset before the Driver starts the app, since GameState2
        // is static and carries over between tests.
        GameState2.setMode(0, 0);
        GameState2.setVibrateEnabled(false);
        GameState2.setLevelIndex(1);
        GameState2.setLevelProgress(0);
        GameState2.setLevelIndex(0);
        GameState2.setOffset(PACK_WORLD, 0);
        driver = new Driver();
    }

    /** Main menu Play, the carousel's open picture, the slider's preview, Start; waits for the game to run. */
    private SlidingPuzzleScreen startSlider() {
        return driver.playFromMenu(0, "sliderPreview", SlidingPuzzleScreen.class, "started");
    }

    @Test
    public void playOpensTheChosenPictureInTheSlider() {
        SlidingPuzzleScreen game = startSlider();
        // Starting the game stores level index 1 and a saved game for picture 0 of the pack world.
        assertEquals(1, GameState2.getLevelIndex());
        assertEquals(PACK_WORLD, GameState2.getSavedGame().world);
        assertEquals(0, GameState2.getSavedGame().level);
        // the smallest slider: 3 x 3 with two movable lines, tiles only on those lines
        ImageTile[][] tiles = Driver.field(game, "tiles");
        assertEquals(3, tiles.length);
        boolean[] rows = Driver.field(game, "rowShuffled");
        boolean[] cols = Driver.field(game, "colShuffled");
        int lines = 0;
        for (int i = 0; i < 3; i++) {
            // Counts the movable rows and columns together.
            lines += (rows[i] ? 1 : 0) + (cols[i] ? 1 : 0);
            for (int j = 0; j < 3; j++) {
                // A cell holds a tile exactly when its row or its column moves; e.g. with row 0
                // and column 2 movable, five cells hold tiles and cell (1,1) stays empty.
                assertEquals(rows[i] || cols[j], tiles[i][j] != null);
            }
        }
        assertEquals(2, lines);
        // The shuffle left at least one tile away from home.
        assertFalse(isSolved(tiles));
    }

    @Test
    public void aTapIsNoMoveADragRollsItsLineForOneMove() {
        SlidingPuzzleScreen game = startSlider();
        ResultScreen results = Driver.field(game, "menu");
        ImageTile[][] tiles = Driver.field(game, "tiles");
        // The diagonal cell [i][i] lies on both row i and column i, so it is on the move's line
        // whether that line is a row or a column, and it holds a tile because that line moves.
        int[] move = solution(game).get(0);
        ImageTile tile = tiles[move[1]][move[1]];

        // A plain tap must leave the count at 0 and the same tile in its cell.
        driver.tap(tile);
        assertEquals(0, (int) Driver.<Integer>field(results, "moveCount"));
        assertSame(tile, Driver.<ImageTile[][]>field(game, "tiles")[move[1]][move[1]]);

        int[] before = layout(tiles);
        drag(game, move);
        int[] after = layout(Driver.field(game, "tiles"));
        // Compared as strings so a failure prints both layouts.
        assertEquals(Arrays.toString(roll(before, 3, move)), Arrays.toString(after));
        assertEquals(1, (int) Driver.<Integer>field(results, "moveCount"));

        // a tile shows the coloured picture at home and the black-and-white one elsewhere
        tiles = Driver.field(game, "tiles");
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                ImageTile t = tiles[r][c];
                if (t != null) {
                    boolean home = t.row == r && t.column == c;
                    assertSame(home ? t.backImage : t.frontImage, t.getBitmap());
                }
            }
        }
    }

    @Test
    public void solvingShowsTheResultAndPlayReturnsToTheGameSetup() {
        SlidingPuzzleScreen game = startSlider();
        ResultScreen results = Driver.field(game, "menu");
        List<int[]> moves = solution(game);
        for (int i = 0; i < moves.size(); i++) {
            // The path is the shortest, so no board before its last move is solved, and the flag
            // must stay false until then.
            assertFalse(Driver.<Boolean>field(game, "solved"));
            drag(game, moves.get(i));
        }
        assertTrue(isSolved(Driver.field(game, "tiles")));
        assertTrue(Driver.<Boolean>field(game, "solved"));
        assertEquals(moves.size(), (int) Driver.<Integer>field(results, "moveCount"));
        // Frames let the result panel come in before it is checked.
        driver.frames(40);
        SceneNode panel = results.getMessagePanel();
        assertTrue(panel.isVisible());
        // the free-play record of this picture and size is the move count
        assertEquals(moves.size(), StatsRegistry.getLimitAt(1, PACK_WORLD, 0, GameState2.getLevelValue(), 3, 0));

        // the picture button hides the panel to show the whole picture; a tap brings it back
        driver.tap(results.getJigsawButton());
        // The picture button hides the panel without leaving the game.
        assertFalse(panel.isVisible());
        driver.tap(640, 360);
        assertTrue(panel.isVisible());

        driver.tap(results.getPlayButton());
        // Play on the result panel goes back to the game setup page.
        driver.until(() -> driver.screen() instanceof SelectGamePage);
    }

    // ---- the board as the test sees it

    private static boolean isSolved(ImageTile[][] tiles) {
        // Empty cells are skipped; the board is square, so tiles.length bounds both loops.
        for (int r = 0; r < tiles.length; r++) {
            for (int c = 0; c < tiles.length; c++) {
                if (tiles[r][c] != null && (tiles[r][c].row != r || tiles[r][c].column != c)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Each cell's tile as its home cell index, -1 for no tile. */
    private static int[] layout(ImageTile[][] tiles) {
        int n = tiles.length;
        int[] cells = new int[n * n];
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < n; c++) {
                // A tile whose home is row 1, column 2 on a 3 x 3 board is stored as 1 * 3 + 2 =
                // 5.
                cells[r * n + c] = tiles[r][c] == null ? -1 : tiles[r][c].row * n + tiles[r][c].column;
            }
        }
        return cells;
    }

    /** A move is {0 for a row or 1 for a column, its index, +1 right/down or -1 left/up}. */
    private static int[] roll(int[] cells, int n, int[] move) {
        // Starts from a copy so cells off the moved line keep their values.
        int[] next = cells.clone();
        for (int i = 0; i < n; i++) {
            // Each cell on the line takes the value from one step back against the direction; e.g.
            // row move +1 on n = 3 gives next[0] = cells[2], next[1] = cells[0], next[2] =
            // cells[1], so every tile goes one right and the last wraps to the front.
            int from = Math.floorMod(i - move[2], n);
            if (move[0] == 0) {
                next[move[1] * n + i] = cells[move[1] * n + from];
            } else {
                next[i * n + move[1]] = cells[from * n + move[1]];
            }
        }
        return next;
    }

    /** The shortest list of one-cell rolls of the movable lines that solves the board. */
    private static List<int[]> solution(SlidingPuzzleScreen game) {
        ImageTile[][] tiles = Driver.field(game, "tiles");
        boolean[] rows = Driver.field(game, "rowShuffled");
        boolean[] cols = Driver.field(game, "colShuffled");
        int n = tiles.length;
        List<int[]> moves = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Each movable line gives two moves, -1 and +1; the two lines here make four moves in
            // all.
            for (int dir = -1; dir <= 1; dir += 2) {
                if (rows[i]) moves.add(new int[] {0, i, dir});
                if (cols[i]) moves.add(new int[] {1, i, dir});
            }
        }
        int[] start = layout(tiles);
        // Each state string maps to {parent state string, move taken}; the start maps to null,
        // which ends the walk back in the path loop.
        Map<String, Object[]> seen = new HashMap<>();
        seen.put(Arrays.toString(start), null);
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(start);
        while (!queue.isEmpty()) {
            int[] cells = queue.poll();
            boolean home = true;
            for (int i = 0; i < cells.length; i++) {
                // Solved when every cell holds its own index or is empty (-1).
                home &= cells[i] < 0 || cells[i] == i;
            }
            if (home) {
                ArrayList<int[]> path = new ArrayList<>();
                // Walks parent links back from the solved state, adding each move at the front, so
                // the path comes out in playing order; a start already solved gives an empty list.
                for (Object[] step = seen.get(Arrays.toString(cells)); step != null; step = seen.get((String) step[0])) {
                    path.add(0, (int[]) step[1]);
                }
                return path;
            }
            for (int[] move : moves) {
                int[] next = roll(cells, n, move);
                // Only the first visit to a state is kept, and breadth-first order makes that the
                // shortest route to it.
                if (!seen.containsKey(Arrays.toString(next))) {
                    seen.put(Arrays.toString(next), new Object[] {Arrays.toString(cells), move});
                    queue.add(next);
                }
            }
        }
        // Reached only if every reachable layout was tried without a solved one.
        throw new AssertionError("no solution");
    }

    /** A finger drag of one tile along the move's line. */
    private void drag(SlidingPuzzleScreen game, int[] move) {
        // The diagonal tile, which lies on the move's line, as in the test above.
        ImageTile tile = Driver.<ImageTile[][]>field(game, "tiles")[move[1]][move[1]];
        int size = Driver.field(game, "tileSize");
        float x = tile.getCenterX();
        float y = tile.getCenterY();
        // Moves exactly one tile size, along x for a row and along y for a column, with the sign
        // taken from the move's direction.
        driver.drag(x, y, x + (move[0] == 0 ? move[2] * size : 0), y + (move[0] == 1 ? move[2] * size : 0));
    }
}
