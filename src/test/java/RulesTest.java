/*
 * Checks the rules behind the game directly on PuzzleBoard, TextWrapper and ImageSequence, without
 * going through screens or keys. Board tests walk a new board through shuffling, undo, edge moves,
 * the history limit and level growth. TextWrapper results are packed ints whose first entry is the
 * line count, and the test decodes them with worked strings.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on: PuzzleBoard, TextWrapper and ImageSequence. */
public class RulesTest
{
  /**
   * Runs once for the class, before any test.
   */
  @BeforeClass
  public static void startPhone() throws Exception
  {
    // Fonts and images need the phone's device.
    Phone.start();
  }

  @Test
  public void boardIsShuffledFromTheSolvedBoardAndGrowsAfterLevelOne() throws Exception
  {
    PuzzleBoard board = new PuzzleBoard();
    board.nextLevel();
    assertEquals(3, board.rows);
    assertEquals(3, board.cols);
    assertFalse(board.isSolved());

    // 36 gap moves, none taking back the one before it.
    char[] moves = (char[]) Phone.get(board, "moves");
    assertEquals(36, Phone.moveCount(board));
    for (int i = 1; i < 36; i++)
    {
      // XOR with 1 swaps u with d and l with r, so this asserts that no move directly undoes the
      // move before it.
      assertNotEquals("udlr".charAt("udlr".indexOf(moves[i]) ^ 1), moves[i - 1]);
    }

    // Undo stops one move before the solved board; that move solves it.
    int undone = 0;
    while (board.undo())
    {
      undone++;
    }
    assertEquals(35, undone);
    assertFalse(board.isSolved());
    // Only moves[0] is left in the history, and the move called here reverses it.
    assertTrue(moves[0] == 'u' ? board.moveDown() : board.moveRight());
    assertTrue(board.isSolved());

    // The gap back in its corner with three tiles turned round is not solved.
    board.moveUp();
    board.moveLeft();
    board.moveDown();
    board.moveRight();
    assertFalse(board.isSolved());

    board.nextLevel();
    board.nextLevel();
    assertEquals(3, board.level);
    assertEquals(4, board.rows);
    assertEquals(4, board.cols);
    // After reset, the next nextLevel starts again at level 1 with 3 rows.
    board.reset();
    board.nextLevel();
    assertEquals(1, board.level);
    assertEquals(3, board.rows);
  }

  @Test
  public void movesStopAtTheEdgesAndAFullHistoryCannotBeUndone() throws Exception
  {
    PuzzleBoard board = new PuzzleBoard();
    board.nextLevel();
    // Each call returns whether the gap moved. The loop ends with the gap in the top-left corner,
    // and moves that fail add nothing to the history.
    while (board.moveUp() || board.moveLeft())
    {
    }
    int recorded = Phone.moveCount(board);
    assertEquals(-1, board.getTile(0, 0));
    assertFalse(board.moveUp());
    assertFalse(board.moveLeft());
    assertEquals(recorded, Phone.moveCount(board));

    while (Phone.moveCount(board) < 500)
    {
      // The gap moves between rows to fill the history up to 500 moves.
      assertTrue(board.moveDown() || board.moveUp());
    }
    // One move past the limit still succeeds, but the count stays at 500, and a full history then
    // refuses undo.
    assertTrue(board.moveDown() || board.moveUp());
    assertEquals(500, Phone.moveCount(board));
    assertFalse(board.undo());
  }

  @Test
  public void textWrapsAtSpacesAndNewlinesIntoPackedLines()
  {
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    // The first entry is the line count. Each later entry is start << 14 plus length, so {1, 5}
    // means one line starting at 0 with a length of 5.
    assertArrayEquals(new int[] {1, 5}, TextWrapper.wrapLines(font, "Hallo", 1000));

    String prompt = "Druecken Sie 5 zum Weiterspielen!";
    int[] lines = TextWrapper.wrapLines(font, prompt, font.stringWidth("Druecken Sie 5 zum W"));
    assertEquals(2, lines[0]);
    assertEquals(18, lines[1]);
    // The second line starts at index 19, just after "Druecken Sie 5 zum ", and is 14 characters
    // long. Together this is (19 << 14) + 14.
    assertEquals((19 << 14) + 14, lines[2]);
    assertEquals("Druecken Sie 5 zum", TextWrapper.getLine(prompt, lines, 1));
    assertEquals("Weiterspielen!", TextWrapper.getLine(prompt, lines, 2));
    // A line number past the count gives an empty string.
    assertEquals("", TextWrapper.getLine(prompt, lines, 3));

    String text = "Level\n\nbeendet";
    lines = TextWrapper.wrapLines(font, text, 1000);
    assertEquals(3, lines[0]);
    assertEquals("Level", TextWrapper.getLine(text, lines, 1));
    // The blank line between the two newlines is kept as a line of its own, with length 0.
    assertEquals("", TextWrapper.getLine(text, lines, 2));
    assertEquals("beendet", TextWrapper.getLine(text, lines, 3));

    // Only spaces and newlines: no line at all.
    assertArrayEquals(new int[] {0}, TextWrapper.wrapLines(font, " \n ", 1000));
  }

  @Test
  public void aSequenceEndsAfterItsLastFrameUnlessItLoopsBackToTheFirst() throws Exception
  {
    ImageSequence splash = new ImageSequence("a", false);
    assertTrue(splash.isReady());
    splash.advance();
    assertNotNull(splash.getImage());
    // The non-looping sequence still holds an image after one advance, but it no longer reports
    // ready.
    assertFalse(splash.isReady());

    ImageSequence pictures = new ImageSequence("b", true);
    Image first = pictures.getImage();
    pictures.preload();
    pictures.advance();
    assertNotNull(pictures.getImage());
    assertNotSame(first, pictures.getImage());
    // The looping sequence is expected to be at index 1 after one advance, showing a different
    // image.
    assertEquals(1, Phone.get(pictures, "index"));
  }
}
