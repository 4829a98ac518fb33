/*
 * Holds the sliding-puzzle state as a rows by cols grid where each cell stores the home index of
 * the tile in it and -1 marks the gap. nextLevel sets the grid size, advances the picture loader
 * and shuffles by making random legal gap moves from the solved layout, so every shuffled board
 * can be solved. The four move methods shift the gap, and each successful move, shuffle moves
 * included, is appended to a bounded history that undo replays in reverse.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class PuzzleBoard
{

  public int level = 0;
  public int cols;
  public int rows;

  private int[][] tiles;
  private int emptyRow;
  private int emptyCol;
  private ImageSequence imageLoader;

  private char[] moves;
  private int moveCount;

  public PuzzleBoard()
  {
    this.imageLoader = new ImageSequence("b", true);
    this.moves = new char[500];
  }

  public final void reset()
  {
    level = 0;
    imageLoader.reset();
  }

  public final void startImageLoader()
  {
    imageLoader.preload();
  }

  public final void nextLevel()
  {
    level++;
    imageLoader.advance();

    switch (level)
    {
      case 1:
      {
        cols = 3;
        rows = 3;        
        break;
      }

      case 2:
      {
        cols = 4;
        rows = 4;
        break;
      }

      default:
      {
        cols = 4;
        rows = 4;  
        break;
      }
    }

    clearHistory();
    shuffle();
  }

  private void shuffle()
  {
    boolean wasAbleToMove = false;
    // -100 keeps the first move from matching either reversal sum.
    int lastMove = -100;
    int move, done;

    Random random = new Random();
    tiles = new int[rows][cols];

    for (int y = 0; y < rows; y++)
    {
      for (int x = 0; x < cols; x++)
      {
        tiles[y][x] = y * cols + x;
      }
    }

    emptyRow = rows - 1;
    emptyCol = cols - 1;
    tiles[emptyRow][emptyCol] = -1;

    done = 0;
    // Counts only successful moves, so a 3 by 3 board makes 36 gap moves and a 4 by 4 one makes
    // 64; lastMove changes only on success, so a blocked move never alters what counts as a
    // reversal.
    while (done < rows * cols * 4)
    {
      move = Math.abs(random.nextInt()) % 4;

      // skip a move that would undo the previous one (up/down = 0/1, left/right = 2/3)
      if (move + lastMove == 1 || move + lastMove == 5)
      {
        continue;
      }

      switch (move)
      {
        case 0:
        {
          wasAbleToMove = moveUp();
          break;
        }
        case 1:
        {
          wasAbleToMove = moveDown();
          break;
        }
        case 2:
        {
          wasAbleToMove = moveLeft();
          break;
        }
        case 3:
        {
          wasAbleToMove = moveRight();
          break;
        }
      }
      if (wasAbleToMove)
      {
        done++;
        lastMove = move;
      }
    }
  }

  /**
   * Swaps the gap with the tile above it; returns false without recording anything when the gap is
   * already in the top row. The other three moves follow the same pattern.
   */
  public final boolean moveUp()
  {
    if (emptyRow==0)
    {
      return false;
    }

    swapTiles(emptyRow,emptyCol,emptyRow-1,emptyCol);
    recordMove('u');
    emptyRow--;

    return true;
  }

  public final boolean moveDown()
  {
    if (emptyRow == rows-1)
    {
      return false;
    }

    swapTiles(emptyRow, emptyCol, emptyRow + 1, emptyCol);
    recordMove('d');
    emptyRow++;

    return true;
  }

  public final boolean moveLeft()
  {
    if (emptyCol==0)
    {
      return false;
    }

    swapTiles(emptyRow,emptyCol,emptyRow,emptyCol - 1);
    recordMove('l');
    emptyCol--;

    return true;
  }

  public final boolean moveRight()
  {
    if (emptyCol == cols-1)
    {
      return false;
    }

    swapTiles(emptyRow, emptyCol, emptyRow, emptyCol+1);
    recordMove('r');
    emptyCol++;

    return true;
  }

  private void swapTiles(int row1,int col1,int row2,int col2)
  {
    int tmp = tiles[row2][col2];
    tiles[row2][col2] = tiles[row1][col1];
    tiles[row1][col1] = tmp;
  }

  /**
   * The gap must sit in the bottom-right cell and every other cell i, read row by row, must hold
   * i.
   */
  public final boolean isSolved()
  {
    if (emptyRow != rows-1)
    {
      return false;
    }

    if (emptyCol != cols-1)
    {
      return false;
    }

    int last = rows * cols - 1;

    for (int i=0;i<last;i++)
    {
      if (tiles[i/cols][i%cols]!=i)
      {
        return false;
      }
    }
    return true;
  }

  private void clearHistory()
  {
    moveCount = 0;
  }

  /**
   * Moves beyond the 500-slot buffer are dropped; undo then refuses to run, because moveCount
   * stays at moves.length.
   */
  private void recordMove(char c)
  {
    if (moveCount < moves.length)
    {
      moves[moveCount] = c;
      moveCount ++;
    }
  }

  /**
   * Each reverse move records itself, so moveCount is decremented twice. Example: moveCount 3 with
   * moves[2] == 'u' drops to 2, moveDown writes 'd' at index 2 and raises it to 3, and the second
   * decrement leaves 2. Returns false while one or no moves remain.
   */
  public final boolean undo()
  {
    if (moveCount <= 1)
    {
      return false;
    }

    if (moveCount>=moves.length)
    {
      return false;
    }

    moveCount--;
    char c = moves[moveCount];

    switch (c)
    {
      case 'u':
      {
        moveDown();
        break;
      }

      case 'd':
      {
        moveUp();
        break;
      }

      case 'l':
      {
        moveRight();
        break;
      }

      case 'r':
      {
        moveLeft();
        break;
      }
    }

    moveCount--;

    return true;
  }

  /**
   * Falls back to a 100 by 100 placeholder when the loader has no image.
   */
  public final Image getPicture()
  {
    Image picture = imageLoader.getImage();
    if (picture == null)
    {
      picture = createPlaceholderImage();
    }

    return picture;
  }

  private static Image createPlaceholderImage()
  {
    Image img = Image.createImage(100, 100);
    img.getGraphics().drawString("No image!", 5, 10, 0);
    return img;
  }

  public final int getTile(int row,int col)
  {
     return tiles[row][col];
  }
}
