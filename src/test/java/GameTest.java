/*
 * Drives SLIDER end to end through Phone. Each test starts the MIDlet in the emulator, waits for a
 * screen or a field value by polling, presses keys or picks commands, and then checks what the
 * game holds or paints. Fields such as state, countdown, board and levelNumber are read by name
 * through Phone.get and the helpers at the end, since the emulator's class loader supplies the
 * game classes. Timing checks measure wall-clock gaps around these waits and only assert lower
 * bounds.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** One test a job of SLIDER, each on the MIDlet as MicroEmulator starts it. */
public class GameTest
{
  /**
   * Colours are given as 0xRRGGBB, because Phone.shows masks each painted pixel down to those 24
   * bits before comparing.
   */
  private static final int GREEN = 0x00FF00;
  private static final int WHITE = 0xFFFFFF;

  @Test
  public void splashShowsItsPictureThenTheStartScreen() throws Exception
  {
    Phone.start();
    Displayable splash = Phone.awaitScreen("SplashCanvas");
    // The clock starts only once the logo field is set, so the time taken to load the logo does
    // not count toward the 1400 ms measured below.
    Phone.await(() -> Phone.get(splash, "logo") != null, 2000);
    long shown = System.currentTimeMillis();

    Displayable start = Phone.awaitScreen("StartScreen");
    assertTrue(System.currentTimeMillis() - shown >= 1400);
    assertEquals("SLIDER", start.getTitle());
    assertNotNull(Phone.command("Start"));
    assertNotNull(Phone.command("Ende"));
  }

  @Test
  public void startOpensTheGameAndEndeEndsTheMidlet() throws Exception
  {
    Phone.openGame();

    Phone.start();
    Phone.awaitScreen("StartScreen");
    Phone.pick("Ende");
    // Ended means the current MIDlet's class is no longer Application.
    assertTrue(Phone.ended());
  }

  @Test
  public void levelIntroCountsDownThenShowsTheShuffledBoard() throws Exception
  {
    Displayable game = Phone.openGame();
    // Level 1's intro is expected to begin its countdown at 5.
    Phone.await(() -> countdown(game) == 5, 2000);
    assertEquals(1, Phone.get(game, "levelNumber"));

    StringBuffer counted = new StringBuffer();
    // The test treats state 3 as the countdown phase and samples it every 20 ms.
    while (state(game) == 3)
    {
      long c = countdown(game);
      // Each value is seen on many polls but is recorded once, and negative values are skipped, so
      // a full countdown gives "543210".
      if (c >= 0 && !counted.toString().endsWith(String.valueOf(c)))
      {
        counted.append(c);
      }
      Thread.sleep(20);
    }
    assertEquals("543210", counted.toString());
    assertEquals(5, state(game));
    // At level 1 the board is expected to have 3 rows.
    assertEquals(3, tiles(game).length);
    Object board = Phone.get(game, "board");
    assertEquals(Boolean.FALSE, board.getClass().getMethod("isSolved").invoke(board));
  }

  @Test
  public void arrowAndDigitKeysSlideTheTileNextToTheGap() throws Exception
  {
    Displayable game = Phone.play();
    Canvas canvas = (Canvas) game;
    // A key and where the gap goes: pressing up slides the tile below the gap up into it.
    int[][] keys = {{Canvas.KEY_NUM2, 1, 0}, {canvas.getKeyCode(Canvas.DOWN), -1, 0},
      {canvas.getKeyCode(Canvas.UP), 1, 0}, {Canvas.KEY_NUM8, -1, 0},
      {Canvas.KEY_NUM4, 0, 1}, {canvas.getKeyCode(Canvas.RIGHT), 0, -1},
      {canvas.getKeyCode(Canvas.LEFT), 0, 1}, {Canvas.KEY_NUM6, 0, -1}};

    for (int[] key : keys)
    {
      // Three presses one way on a 3x3 board reach its edge, where nothing moves.
      for (int i = 0; i < 3; i++)
      {
        int[][] expected = tiles(game);
        int[] gap = gap(expected);
        // The neighbour the key moves into the gap. For example, with the gap at (2,2), KEY_NUM2
        // gives row 3, which is off the board, so expected stays unchanged and the press must
        // change nothing.
        int row = gap[0] + key[1];
        int col = gap[1] + key[2];
        if (row >= 0 && row < 3 && col >= 0 && col < 3)
        {
          expected[gap[0]][gap[1]] = expected[row][col];
          expected[row][col] = -1;
        }
        Phone.press(key[0]);
        assertArrayEquals(expected, tiles(game));
      }
    }
  }

  @Test
  public void nineShowsAndHidesTheTileNumbers() throws Exception
  {
    Phone.play();
    // At the start of play no white pixel is expected, so the numbers begin hidden.
    Phone.await(() -> !Phone.shows(WHITE), 1000);
    Phone.press(Canvas.KEY_NUM9);
    Phone.await(() -> Phone.shows(WHITE), 1000);
    Phone.press(Canvas.KEY_NUM9);
    Phone.await(() -> !Phone.shows(WHITE), 1000);
  }

  @Test
  public void sevenStepsBackThroughTheHistoryUntilOneMoveIsLeft() throws Exception
  {
    Displayable game = Phone.play();
    Object board = Phone.get(game, "board");
    int recorded = Phone.moveCount(board);
    long pressed = System.currentTimeMillis();
    Phone.press(Canvas.KEY_NUM7);
    // Right after 7 the game is expected to be in state 6, stepping back on its own until state 5
    // returns.
    assertEquals(6, state(game));

    Phone.await(() -> state(game) == 5, 30000);
    assertEquals(1, Phone.moveCount(board));
    // At least 200 ms is expected per undone step. With 36 recorded moves, 35 are undone, so at
    // least 7000 ms must pass.
    assertTrue(System.currentTimeMillis() - pressed >= (recorded - 1) * 200L);
  }

  @Test
  public void solvingTheBoardWinsAndFiveStartsTheNextLevelWithTheNextPicture() throws Exception
  {
    Displayable game = Phone.play();
    Object board = Phone.get(game, "board");
    Object picture = Phone.get(game, "picture");
    char[] moves = (char[]) Phone.get(board, "moves");
    // Each key takes back one recorded move of the gap: u, d, l, r.
    int[] back = {Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6};
    int[] keys = new int[Phone.moveCount(board)];
    for (int i = 0; i < keys.length; i++)
    {
      // The keys replay the recorded gap moves newest first, each reversed. For example, a last
      // move of 'u' becomes KEY_NUM2, which moves the gap down one row.
      keys[i] = back["udlr".indexOf(moves[keys.length - 1 - i])];
    }
    long solved = System.currentTimeMillis();
    Phone.press(keys);
    // The winning press is expected to switch to state 7 at once, while the level number stays 1.
    assertEquals(7, state(game));
    assertEquals(1, Phone.get(game, "levelNumber"));

    Phone.await(() -> Phone.shows(GREEN), 3000);
    // Green appears no sooner than 2000 ms after solving, and the state is then 8.
    assertTrue(System.currentTimeMillis() - solved >= 2000);
    assertEquals(8, state(game));

    Phone.press(Canvas.KEY_NUM5);
    Phone.await(() -> Phone.get(game, "levelNumber").equals(2), 1000);
    // Level 2 is expected to bring a 4-row board and a different picture object.
    assertEquals(4, tiles(game).length);
    assertNotSame(picture, Phone.get(game, "picture"));
  }

  @Test
  public void weiterStartsOverAtLevelOneAndEndeEndsTheMidlet() throws Exception
  {
    Displayable game = Phone.play();
    Object board = Phone.get(game, "board");
    Phone.pick("Weiter");
    Phone.await(() -> countdown(game) == 5, 1000);
    // Weiter resets the same board object back to level 1 rather than making a new one.
    assertEquals(1, Phone.get(board, "level"));

    Phone.pick("Ende");
    assertTrue(Phone.ended());
    assertEquals(Boolean.FALSE, Phone.get(game, "running"));
  }

  @Test
  public void phonePausesAndResumesTheSplashAndTheGame() throws Exception
  {
    Phone.start();
    Displayable splash = Phone.awaitScreen("SplashCanvas");
    Phone.await(() -> Phone.get(splash, "logo") != null, 2000);
    // While the MIDlet is paused, the splash must stay current well past its usual 1400 ms.
    Phone.midlet().pauseApp();
    Thread.sleep(2000);
    assertSame(splash, Phone.current());
    Phone.midlet().startApp();

    Phone.awaitScreen("StartScreen");
    Phone.pick("Start");
    Displayable game = Phone.awaitScreen("PuzzleCanvas");
    Phone.await(() -> countdown(game) == 4, 2000);
    Phone.midlet().pauseApp();
    Thread.sleep(1000);
    // The countdown is frozen during the pause and moves on only after startApp.
    assertEquals(4, countdown(game));
    Phone.midlet().startApp();
    Phone.await(() -> countdown(game) == 3, 2000);

    // Two pauses in a row followed by one start are expected to lead back to the start screen.
    Phone.midlet().pauseApp();
    Phone.midlet().pauseApp();
    Phone.midlet().startApp();
    Phone.awaitScreen("StartScreen");
  }

  @Test
  public void typingTheDigits1397ShowsTheCanvasSize() throws Exception
  {
    Phone.play();
    Phone.press(Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM9);
    Thread.sleep(400);
    // Three of the four digits must not yet paint any green.
    assertFalse(Phone.shows(GREEN));
    Phone.press(Canvas.KEY_NUM7);
    Phone.await(() -> Phone.shows(GREEN), 1000);
  }

  private static int state(Object game) throws Exception
  {
    // The game's fields are reached by name, so the boxed value is unwrapped here.
    return ((Integer) Phone.get(game, "state")).intValue();
  }

  private static long countdown(Object game) throws Exception
  {
    return ((Long) Phone.get(game, "countdown")).longValue();
  }

  /** A copy of the board's tiles row by row, the gap as -1. */
  private static int[][] tiles(Object game) throws Exception
  {
    // Each row is cloned, so a test can edit its expected array without touching the live board.
    int[][] tiles = (int[][]) Phone.get(Phone.get(game, "board"), "tiles");
    int[][] copy = new int[tiles.length][];
    for (int r = 0; r < tiles.length; r++)
    {
      copy[r] = tiles[r].clone();
    }
    return copy;
  }

  private static int[] gap(int[][] tiles)
  {
    for (int r = 0; r < tiles.length; r++)
    {
      for (int c = 0; c < tiles[r].length; c++)
      {
        if (tiles[r][c] == -1)
        {
          return new int[] {r, c};
        }
      }
    }
    // Null is returned when no cell holds -1.
    return null;
  }
}
