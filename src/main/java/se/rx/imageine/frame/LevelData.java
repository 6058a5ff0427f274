/*
 * Holds a static table of worlds, each made of a row of three limit thresholds followed by up to
 * three level rows, and offers static accessors that read or change single entries by world, level
 * and index. Level rows are reached at level + 1 because row 0 of every world is the limits row.
 * Flag, visit and count writes change the same static arrays the readers use, so they persist for
 * the life of the class. Methods that take a type argument accept only 20000. Boards are built by
 * handing one whole row to FrameSpec, either for given arguments or for the mode GameState2
 * reports.
 */
package se.rx.imageine.frame;

public class LevelData {
  /**
   * empty is 0 by default and filled is 1; flag slots hold one of these two values, and isFlagged
   * tests only for filled.
   */
  public static int empty;
  public static int filled = 1;
  // Row 0 of each world holds its limits; every other row holds one level:
  // [1] kind, [3] limit type, [4 + index] cell data, [8 + index] flags,
  // [11 + index*2] visits, [12 + index*2] counts.
  private static int levels[][][] = {
      /*0*/ {{0, 0, 0},
          {1001, 0, 5, 0, 142, 106, 71, 1,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0},
          {1301, 2, 4, 4, 0, 0, 0, 4096,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0,
              6, 6, 6},
          {1001, 3, 3, 4, 0, 0, 0, 4,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0}
      }, {
      /*1*/ {1, 1, 1},
          {2001, 8, 8, 1, 42, 31, 21, 512,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0},
          {2001, 4, 8, 0, 64, 48, 32, 1,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0,
              4, 4, 4},
          {2001, 5, 5, 1, 36, 27, 18, 4,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0}
      }, {
      /*2*/ {2, 2, 2},
          {3001, 0, 5, 1, 66, 48, 33, 4096,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0},
          {3101, 1, 4, 0, 118, 88, 59, 0,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0,
              3, 3, 3},
          {3001, 6, 3, 4, 0, 0, 0, 1,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0}
      }, {
      /*3*/ {3, 3, 3},
          {4001, 2, 4, 1, 30, 22, 15, 1024,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0,
              0, 0, 0},
          {4001, 5, 6, 0, 166, 121, 83, 2,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0},
          {4001, 8, 8, 0, 142, 106, 71, 520,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0}
      }, {
      /*4*/ {4, 5, 5},
          {5001, 0, 6, 0, 110, 82, 55, 1028,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0},
          {5001, 3, 5, 4, 0, 0, 0, 128,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0,
              5, 5, 5},
          {5001, 4, 28, 1, 60, 45, 30, 516,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0,
              0, 0, 0}
      }, {
      /*5*/ {6, 7, 7},
          {6001, 8, 8, 0, 124, 93, 62, 522,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0},
          {6001, 1, 4, 1, 30, 22, 15, 1,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0,
              3, 3, 3},
          {6001, 6, 3, 0, 140, 105, 70, 0,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0}
      }, {
      /*6*/ {8, 9, 9},
          {7001, 0, 7, 1, 60, 45, 30, 5124,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0},
          {7001, 2, 5, 0, 90, 67, 45, 4096,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0,
              5, 5, 5},
          {7301, 7, 8, 1, 8, 6, 4, 4,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0}
      }, {
      /*7*/ {10, 11, 12},
          {8001, 8, 10, 1, 66, 49, 33, 521,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0},
          {8001, 5, 8, 0, 366, 274, 183, 4,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0},
          {8001, 4, 30, 0, 180, 135, 90, 4,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0,
              5, 5, 5}
      }, {
      /*8*/ {12, 14, 15},
          {9001, 0, 11, 0, 284, 211, 142, 2052,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0},
          {9001, 3, 5, 0, 568, 422, 284, 128,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0,
              2, 2, 2},
          {9001, 6, 4, 1, 84, 63, 42, 4,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0}
      }, {
      /*9*/ {15, 17, 18},
          {10001, 2, 7, 4, 0, 0, 0, 4096,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0,
              15, 15, 15},
          {10001, 4, 30, 1, 66, 49, 33, 517,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0,
              5, 5, 5},
          {10001, 1, 6, 1, 400, 300, 200, 4,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0,
              4, 4, 4}
      }, {
      /*10*/ {18, 20, 22},
          {11001, 0, 8, 1, 148, 111, 74, 6,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0},
          {11001, 6, 5, 0, 520, 390, 260, 0,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0},
          {11001, 7, 12, 4, 0, 0, 0, 4,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0}
      }, {
      /*11*/ {21, 24, 26},
          {12001, 8, 10, 0, 480, 360, 240, 521,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0},
          {12001, 1, 7, 0, 960, 760, 480, 0,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0,
              5, 5, 5},
          {12001, 4, 50, 0, 430, 322, 215, 1,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0,
              6, 6, 6}
      }, {
      /*12*/ {25, 28, 31},
          {13001, 0, 10, 0, 932, 699, 466, 5124,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0},
          {13001, 2, 7, 1, 70, 52, 35, 5120,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0,
              9, 9, 9},
          {13001, 3, 7, 1, 1998, 1498, 999, 133,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0,
              4, 4, 4}
      }, {
      /*13*/ {30, 33, 36},
          {14001, 8, 12, 1, 96, 72, 48, 520,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0},
          {14001, 7, 12, 4, 0, 0, 0, 5,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0},
          {14001, 5, 10, 1, 270, 202, 135, 5,
              //flags
              empty, empty, empty,
              //visits, counts
              0, 0, 0, 0, 0, 0}
      }, {
      /*14*/ {36, 38, 42}
      }
  };
  /**
   * Writes filled or empty at position index + 8 of the level row; index 0 to 2 covers the three
   * flag slots.
   */
  public static void setFlag(int type,int world,int level,int index,boolean flag){
    if (!(type == 20000))
      throw new IllegalArgumentException();

    levels[world][level + 1][index + 8] = flag?filled:empty;
  }
  /**
   * Counts are interleaved with visits: index 0 reads position 12, index 1 position 14, index 2
   * position 16.
   */
  public static int getCount(int type,int world,int level,int index){
    if(!(type == 20000))
      throw new IllegalArgumentException();

    return levels[world][level + 1][index*2 + 12];
  }

  /**
   * Counts a visit unless the entry is flagged; a flagged entry is left unchanged and reported
   * with false.
   */
  public static boolean tryVisit(int type,int world,int level,int index){
    if(!(type == 20000))
      throw new IllegalArgumentException();

    if(isFlagged(type, world,level,index))
      return false;

    // Example: index 1 increments position 13 of the row at level + 1.
    levels[world][level + 1][index*2 + 11]++;
    return true;
  }

  /**
   * The first argument picks the world and limitLevel one of the three thresholds in its row 0;
   * the result is true once GameState2's counter for type 20000 at limitLevel reaches that
   * threshold. Example: world 4 holds {4, 5, 5}, so limitLevel 1 passes when that counter is 5 or
   * more.
   */
  public static boolean isWithinLimit(int level,int limitLevel){
    return levels[level][0][limitLevel]<=GameState2.getCounter(20000,limitLevel);
  }

  /**
   * Only a stored value of filled counts as flagged; any other number reads as false.
   */
  public static boolean isFlagged(int type,int world,int level,int index){
    if(!(type == 20000))
      throw new IllegalArgumentException();

    return levels[world][level + 1][index + 8] == filled;
  }

  /**
   * Reads position index*2 + 11, the same slot tryVisit increments and setCell overwrites.
   */
  public static int getVisits(int type,int world,int level,int index){
    if(!(type == 20000))
      throw new IllegalArgumentException();

    return levels[world][level + 1][index*2 + 11];
  }

  /**
   * The challenge is used as a row index, shifted by one past the limits row.
   */
  public static int getKind(int world,int challenge){
      // Example: world 6 with challenge 2 reads row 3, whose position 1 holds 7.
      return levels[world][challenge + 1][1];
  }
  /**
   * Position 3 of the level row; like the other level accessors, this throws
   * ArrayIndexOutOfBoundsException for world 14, which holds only its limits row.
   */
  public static int getLimitType(int world,int level){
    return levels[world][level + 1][3];
  }
  /**
   * Cell data occupies positions 4 to 7, so index ranges 0 to 3; index 4 would read the first flag
   * slot instead.
   */
  public static int getCellData(int world,int level,int index){
      return levels[world][level + 1][index + 4];
  }
  /**
   * Returns the same threshold that isWithinLimit compares against; limitLevel ranges 0 to 2.
   */
  public static int getLimit(int level,int limitLevel){
    return levels[level][0][limitLevel];
  }
  /**
   * Overwrites one count without touching the visit slot just before it.
   */
  public static void setCount(int type,int world,int level,int index,int value){
    if(!(type == 20000))
      throw new IllegalArgumentException();

    levels[world][level + 1][index*2 + 12] = value;
  }
  /**
   * Sets a visit and its count together; they sit side by side at index*2 + 11 and index*2 + 12.
   */
  public static void setCell(int type,int world,int level,int index,int numVisits,int count){
    if(!(type == 20000))
      throw new IllegalArgumentException();

    levels[world][level + 1][index*2 + 11] = numVisits;
    levels[world][level + 1][index*2 + 12] = count;
  }
  /**
   * Passes the stored row array itself to FrameSpec rather than a copy, with the first argument
   * serving as the world index.
   */
  public static FrameSpec createBoard(int level, int challenge, int difficulty){
    return new FrameSpec(level, levels[level][challenge + 1], difficulty);
  }
  public static FrameSpec createCurrentBoard(){
    // Modes 2, 3 and 4 select challenge rows 0, 1 and 2 of the world given by
    // GameState2.getModeArg().
    switch(GameState2.getMode()){
      case 2: return createBoard(GameState2.getModeArg(),0,GameState2.getDifficulty());
      case 3: return createBoard(GameState2.getModeArg(),1,GameState2.getDifficulty());
      case 4: return createBoard(GameState2.getModeArg(),2,GameState2.getDifficulty());
    }
    // Any other mode has no board, so callers receive null.
    return null;
  }
}
