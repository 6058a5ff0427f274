/*
 * Describes one puzzle block as a set of grid cells, growing a bounding box (origin plus width and
 * height) as cells are added. buildEdges must run after the last addCell, because it sizes its
 * arrays from the box at that moment. It marks the occupied cells and gives each cell two 4-bit
 * codes, one for exposed edges and one for inner corners. It then precomputes three successive
 * quarter-turn copies with rotateGrid. The class also holds the bitmaps and sprites for the block;
 * the sprites are created on first use and reused afterwards.
 */
package se.rx.imageine.jigsaw2;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.ArrayList;

import se.rx.render.Scene;
import se.rx.gl.input.BitmapView;

// Encapsulates all information about a tile piece in the puzzle.
// i.e. bitmap, sprite and edges
public class TileGrid {
    /**
     * Sixteen entries, so every code passed through it must lie between 0 and 15, which both
     * buildEdges codes do.
     */
    private static final int[] bitOrder = {0, 2, 4, 6, 8, 10, 12, 14, 1, 3,
            5, 7, 9, 11, 13, 15,};

    public int blockId, rotation;
    public int width, height;
    /**
     * Indexed [x][y][layer], where layer 0 is the edge code and layer 1 is the corner code.
     */
    public int[][][] edgeCodes;
    public int[][][] rotated1;
    public int[][][] rotated2;
    public int[][][] rotated3;
    public boolean[][] cells;
    public Bitmap mainBitmap;
    public Bitmap bitmap90;
    public Bitmap bitmap180;
    public Bitmap bitmap270;

    private ArrayList<int[]> points = new ArrayList<int[]>(5);
    public int originX;
    public int originY;
    public BitmapView mainSprite;
    public BitmapView shadowSprite;
    public RectF bounds;


    /**
     * Starts as a 1x1 box holding only the given cell.
     */
    public TileGrid(int x, int y, int color, int blockId, int rotation) {
        originX = x;
        originY = y;
        width = 1;
        height = 1;
        points.add(new int[]{x, y});
        this.blockId = blockId;
        this.rotation = rotation;
    }

    /**
     * The first call creates the sprite; later calls only change its bitmap. The shadow method
     * does the same.
     */
    public void applyMainBitmap(Scene scene, Bitmap bitmap) {
        if (mainSprite != null) {
            mainSprite.setBitmap(bitmap);
        } else {
            mainSprite = new BitmapView(scene, bitmap);
        }
    }

    public void applyShadowBitmap(Scene scene, Bitmap bitmap) {
        if (shadowSprite != null) {
            shadowSprite.setBitmap(bitmap);
        } else {
            shadowSprite = new BitmapView(scene, bitmap);
        }

    }


    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    /**
     * Example: with originX 3 and width 1, addCell(1, y) gives width 3 and originX 1, covering
     * 1..3; a following addCell(5, y) finds the right edge at 3 and adds 2, so width becomes 5.
     * Cells already inside the box leave it unchanged, and a duplicate cell is stored twice, which
     * buildEdges tolerates.
     */
    public void addCell(int pX, int pY) {
        points.add(new int[]{pX, pY});
        if (pX < originX) {
            width += originX - pX;
            originX = pX;
        } else if (originX + width - 1 < pX) {
            width += pX - (originX + width - 1);
        }
        if (pY < originY) {
            height += originY - pY;
            originY = pY;
        } else if (originY + height - 1 < pY) {
            height += pY - (originY + height - 1);
        }
    }

    public void buildEdges() {
        this.cells = new boolean[width][height];
        this.edgeCodes = new int[width][height][2];
        for (int[] p : points) {
            // Points are moved to box-relative indices, so index 0 is the box edge.
            this.cells[p[0] - originX][p[1] - originY] = true;
        }

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int cellValue = 0;
                int shadowValue = 0;
                // Bits 1, 2, 4 and 8 mark the top, right, bottom and left edges that have no
                // occupied neighbour or lie on the box border. A lone cell therefore gets 15, and
                // an empty cell keeps 0 in both layers.
                if (cells[x][y]) {
                    // up
                    if (!(y != 0 && cells[x][y - 1])) {
                        cellValue += 1;
                    }
                    // right
                    if (x == width - 1 || !cells[x + 1][y]) {
                        cellValue += 2;
                    }
                    // down
                    if (y == height - 1 || !cells[x][y + 1]) {
                        cellValue += 4;
                    }
                    // left
                    if (x == 0 || !cells[x - 1][y]) {
                        cellValue += 8;
                    }

                    // left neighbour
                    if (x > 0 && this.cells[x - 1][y]) {
                        if (y > 0 && this.cells[x][y - 1]
                                && !this.cells[x - 1][y - 1]) {
                            shadowValue += 1;
                        }
                        if (y < height - 1 && this.cells[x][y + 1]
                                && !this.cells[x - 1][y + 1]) {
                            shadowValue += 8;
                        }
                    }

                    // right neighbour
                    if (x < width - 1 && this.cells[x + 1][y]) {
                        if (y > 0 && this.cells[x][y - 1]
                                && !this.cells[x + 1][y - 1]) {
                            shadowValue += 2;
                        }
                        if (y < height - 1 && this.cells[x][y + 1]
                                && !this.cells[x + 1][y + 1]) {
                            shadowValue += 4;
                        }
                    }
                }
                this.edgeCodes[x][y][0] = cellValue;
                this.edgeCodes[x][y][1] = shadowValue;
            }
        }

        // Each step turns the previous result, so rotated3 is three quarter turns from edgeCodes.
        // Every turn swaps the width and height of the array.
        rotated1 = rotateGrid(edgeCodes, true);
        rotated2 = rotateGrid(rotated1, true);
        rotated3 = rotateGrid(rotated2, true);
    }

    // Rotates the grid a quarter turn; with spatial set the edge bits are remapped as well.
    private int[][][] rotateGrid(int[][][] source, boolean spatial) {
        // The source must be non-empty in both grid dimensions, because the sizes are read from
        // its first elements.
        int width = source.length;
        int height = source[0].length;
        int layers = source[0][0].length;

        int[][][] scratchBuffer = new int[height][width][layers];
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                for (int q = 0; q < layers; q++) {
                    // Entry [i][j] comes from source[j][height - 1 - i]. For a 1-wide, 2-high
                    // source this gives a 2-wide, 1-high row with the two cells in reverse order.
                    if (spatial)
                        scratchBuffer[i][j][q] = bitOrder[source[j][height
                                - (i)
                                - 1][q]];
                    else
                        scratchBuffer[i][j][q] = source[j][height - (i)
                                - 1][q];
                }
            }
        }
        return scratchBuffer;
    }

}
