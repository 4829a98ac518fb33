/*
 * Drives one puzzle game on a full-screen GameCanvas. A background thread steps the state machine
 * about five times a second, while key presses on the UI thread move tiles and switch states. Both
 * sides signal through needsRepaint: paint redraws the back buffer only when it is set, then
 * clears it, and always copies the buffer to the screen. Application controls the thread through
 * resumeGame and pauseGame. The init state runs once at construction to build the board and start
 * the picture preload before the first resume.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PuzzleCanvas extends GameCanvas implements Runnable, CommandListener
{

  private Application application;
  private Thread thread;

  private volatile boolean running;

  private Command exitCommand;
  private Command continueCommand;

  /**
   * Holds the last four digits typed, in decimal; see keyPressed.
   */
  private int typedNumber = 0;

  private long lastFrameTime;
  private long lastActionTime;
  private boolean endSequenceStarted;

  /**
   * Holds the state seen on the previous loop pass; a difference marks the first pass in a new
   * state.
   */
  private int lastState;

  private int canvasWidth;
  private int canvasHeight;

  private Image backBuffer;

  private Image picture;

  private int boardWidth;

  private int boardHeight;

  private int tileWidth;

  private int tileHeight;

  private int boardY;

  private int boardX;

  /**
   * Offset of the board's top-left corner inside the picture, so a board smaller than the picture
   * shows its centre.
   */
  private int pictureY;

  private int pictureX;

  private int levelNumber;
  private Font font;
  private boolean showTileNumbers;

  // states: 1 = init, 3 = level intro, 5 = playing, 6 = undoing, 7 = level won, 8 = waiting to continue
  private int state;
  private long stateStartTime;
  private long countdown;
  private long lastCountdownTime;

  private PuzzleBoard board;

  private boolean needsRepaint;


  public PuzzleCanvas(Application application)
  {
    super(false);
    setFullScreenMode(true);
    this.application = application;

    this.board = null;

    this.lastFrameTime = 0;
    this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    this.state = 1;
    this.lastActionTime = 0;
    this.endSequenceStarted = false;
    this.lastState = 0;

    initCommands();
    startThread();

  }

  private void initCommands()
  {
    continueCommand = new Command("Weiter", Command.SCREEN, 1);
    exitCommand = new Command("Ende", Command.EXIT, 2);
  }

  /**
   * Only the construction-time init pass starts a thread here; resumeGame starts the later ones.
   */
  private void startThread()
  {
    if (state==1)
    {
      running = true;
      thread = new Thread(this);
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.start();
    }
  }

  /**
   * Waits for the init thread to end before showing the canvas. If a game thread is still marked
   * running, it waits 100 ms and checks once more. The commands and a new thread are added only
   * when running is false.
   */
  public final void resumeGame()
  {
    if (state==1)
    {
      try
      {
        thread.join();
      }
      catch (InterruptedException e)
      {
      }
    }

    setCommandListener(this);
    Display.getDisplay(application).setCurrent(this);

    if (running)
    {
      try
      {
        Thread.sleep (100);
      }
      catch(InterruptedException ie)
      {
      }
    }

    if (!running)
    {
      addCommand(continueCommand);
      addCommand(exitCommand);

      running = true;
      thread = new Thread(this);
      thread.start();
    }
  }

  /**
   * Clears running so the run loop exits after its current pass, then joins so that no pass runs
   * after this method returns.
   */
  public final void pauseGame()
  {
    if (running==true)
    {
      running = false;
      try
      {
        thread.join();
      }
      catch (InterruptedException e) {}
    }
  }

  private void createBackBuffer()
  {
    canvasWidth = getWidth();
    canvasHeight = getHeight();

    backBuffer = null;

    backBuffer = Image.createImage(canvasWidth,canvasHeight);
  }

  /**
   * Sizes the board to the picture, capped at the canvas and rounded down to whole tiles, then
   * centres it on screen and within the picture. Example: picture 176 wide, canvas 240 and 3
   * columns give tileWidth 58, boardWidth 174, boardX 33 and pictureX 1.
   */
  private void updateLayout()
  {
    picture = board.getPicture();

    int boardCols = board.cols;
    int boardRows = board.rows;
    levelNumber = board.level;

    int pictureWidth = picture.getWidth();

    boardWidth = pictureWidth;
    if (boardWidth>canvasWidth)
    {
      boardWidth = canvasWidth;
    }

    tileWidth = boardWidth / boardCols;
    boardWidth = tileWidth * boardCols;

    int pictureHeight = picture.getHeight();
    boardHeight = pictureHeight;
    if (boardHeight>canvasHeight)
    {
      boardHeight = canvasHeight;
    }

    tileHeight = boardHeight / boardRows;
    boardHeight = tileHeight * boardRows;

    boardY = (canvasHeight - boardHeight) / 2;
    boardX = (canvasWidth - boardWidth) / 2;

    pictureY = (picture.getHeight()-boardHeight)/2;
    pictureX = (picture.getWidth()-boardWidth)/2;
  }

  public final void keyPressed(int keyCode)
  {
    int action;

    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
    {
      action = keyCode;
      // Keeps the last four digits: 1234 followed by 5 gives 234*10+5 = 2345. When this reaches
      // 1397, paint overlays the canvas size.
      typedNumber = typedNumber % 1000 * 10 + (keyCode - Canvas.KEY_NUM0);
    }
    else
    {
      action = getGameAction (keyCode);
    }

    // Number keys use their key code as the action and other keys use their game action, so one
    // switch handles both.
    switch (state)
    {
      case 5:
      {
      boolean moved = false;

      switch (action)
      {

        // Each direction slides the tile next to the gap toward it, so the gap moves the opposite
        // way; up slides the tile below the gap upward.
        case Canvas.UP:
        case Canvas.KEY_NUM2:
        {
          moved = board.moveDown();
          break;
        }

        case Canvas.LEFT:
        case Canvas.KEY_NUM4:
        {
          moved = board.moveRight();
          break;
        }

        case Canvas.RIGHT:
        case Canvas.KEY_NUM6:
        {
          moved = board.moveLeft();
          break;
        }

        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
        {
          moved = board.moveUp();
          break;
        }

        // Hands control to the run loop, which undoes one move per step until undo fails.
        case Canvas.KEY_NUM7:
        {
          state = 6;
          break;
        }

        case Canvas.KEY_NUM9:
        {
          showTileNumbers = !showTileNumbers;
          needsRepaint = true;
          break;
        }

      }

      if (moved)
      {
        if (board.isSolved())
        {
          state = 7;
        }

        needsRepaint = true;
      }

      break;
      }

      case 8:
      {
      switch (action)
      {
        case Canvas.FIRE:
        case Canvas.KEY_NUM5:
        {
          state = 3;
          break;
        }
      }
      }

    }
  }

  /**
   * Continue restarts from level 1 in any state except init and level intro; newGame resets the
   * level to 0 and the intro's nextLevel raises it to 1.
   */
  public final void commandAction(Command c,Displayable d)
  {
    if (c==continueCommand && state!=1 &&
        state!=3)
    {
      newGame();
      state = 3;
    }

    if (c==exitCommand)
    {
      application.CloseApplication();
    }
  }

  private void newGame()
  {
    if (this.board==null)
    {
      this.board = new PuzzleBoard();
    }
    else
    {
      this.board.reset();
    }

    createBackBuffer();
    board.startImageLoader();
  }
  
  public final void run()
  {
    while (running)
    {
      long currentTime = System.currentTimeMillis();
      boolean stateChanged = false;

      // The first pass in a new state sets stateChanged and stamps stateStartTime, so each case
      // can do its entry work once.
      if (this.lastState != state)
      {
        this.lastState = state;
        this.stateStartTime = currentTime;
        stateChanged = true;
      }

      switch (state)
      {

        // Runs on the construction-time thread. It builds the board and the back buffer and starts
        // the picture preload, then ends the loop so that resumeGame can start the game thread.
        case 1:
        {
          newGame();
          board = new PuzzleBoard();
          createBackBuffer();
          board.startImageLoader();
          state = 3;
          running = false;
          break;
        }

        case 3:
        {
          // Entering the intro starts the next level, which reshuffles the board, and begins a
          // countdown from 5.
          if (stateChanged )
          {
            board.nextLevel();
            showTileNumbers = false;
            updateLayout();
            countdown = 5;
            lastCountdownTime = currentTime;
            needsRepaint = true;
          } else
          if (countdown >= 0 && currentTime - lastCountdownTime > 700)
          {
            // drawLevelIntro resets lastCountdownTime when it paints, so each step comes 700 ms
            // after the last painted number.
            needsRepaint = true;
            countdown -= 1;
          }

          // The intro shows 5 down to 0, six steps. At -1 it switches to playing without painting,
          // and the playing state's entry repaint draws the board.
          if (countdown < 0)
          {
            needsRepaint = false;
            state = 5;
          }

          break;
        }

        case 5:
        {
          if (stateChanged)
          {
            needsRepaint = true;
          }

          break;
        }

        case 6:
        {
          if (stateChanged)
          {
            lastActionTime = 0;
          }

          // Waits for paint to clear needsRepaint so each undone move is shown, and spaces steps
          // at least 200 ms apart; lastActionTime 0 lets the first step run at once.
          if (!needsRepaint)
          {
            if (currentTime - lastActionTime > 200)
            {
              if (board.undo())
              {
                needsRepaint = true;
              }
              else
              {
                state = 5;
              }
              lastActionTime = currentTime;
            }
          }

          break;
        }

        case 7:
        {
          if (stateChanged)
          {
            needsRepaint = true;
            endSequenceStarted = false;
          }
          else
          {
            // On the second pass of the win state the board's picture preload is restarted; 2 s
            // after entering the state, the continue prompt follows.
            if (!endSequenceStarted)
            {
              board.startImageLoader();
              endSequenceStarted = true;
            }

            if (currentTime - stateStartTime > 2000)
            {
              state = 8;
            }
          }
          break;
        }

        case 8:
        {
          if (stateChanged)
          {
            needsRepaint = true;
          }

          break;
        }
      }

      if (needsRepaint)
      {
        repaint();
      }

      if (running)
      {
        // Aims for 200 ms per pass but never sleeps less than 100 ms: a pass whose work took 30 ms
        // sleeps 170 ms, and one that took 150 ms sleeps 100 ms.
        long delay = 200 - (System.currentTimeMillis() - lastFrameTime);

        if (delay < 100)
        {
           delay = 100;
        }

        try
        {
          Thread.sleep(delay);
        }
        catch (InterruptedException e) {}
      }

      lastFrameTime = System.currentTimeMillis();
    }
  }

  private void clearScreen(Graphics g)
  {
    g.setColor (0x000000);
    g.fillRect(0,0,canvasWidth,canvasHeight);
  }

  /**
   * Clips to the board and shifts the picture by pictureX and pictureY so the board area shows the
   * picture's centre.
   */
  private void drawPicture(Graphics g)
  {
    int rows = board.rows;
    int cols = board.cols;

    g.setClip (boardX, boardY, tileWidth*cols, tileHeight*rows);
    g.drawImage (picture, boardX-pictureX, boardY-pictureY, Graphics.LEFT|Graphics.TOP);
  }

  private void drawLevelIntro(Graphics g)
  {
    clearScreen(g);
    drawPicture(g);
    g.setClip(0,0,canvasWidth,canvasHeight);
    drawShadowedText (g, "Level " + String.valueOf(levelNumber), 10, 5,  Graphics.LEFT|Graphics.TOP, 255, 255, 255, 0, 0, 0);
    drawShadowedText (g, "Start in " + String.valueOf(countdown), 10, 25, Graphics.LEFT|Graphics.TOP, 255, 255, 255, 0, 0, 0);
    lastCountdownTime = System.currentTimeMillis();
  }

  private void drawBoard(Graphics g)
  {
    clearScreen(g);

    int rows = board.rows;
    int cols = board.cols;

    for (int r = 0; r < rows; r++)
    {
      for (int c = 0; c < cols; c++)
      {
        int tile = board.getTile(r, c);

        if (tile != -1)
        {
          // A tile's value is its home index, so homeRow/homeCol locate its part of the picture.
          // -1 is the gap, left black.
          int homeRow = tile / cols;
          int homeCol = tile % cols;
          int x = boardX + c * tileWidth;
          int y = boardY + r * tileHeight;

          g.setClip (x, y, tileWidth, tileHeight);
          // Shifts the picture so the tile's home region lands in the clipped cell at row r,
          // column c.
          g.drawImage (picture, boardX + c * tileWidth-(pictureX+homeCol*tileWidth), boardY + r * tileHeight-(pictureY+homeRow*tileHeight), Graphics.LEFT|Graphics.TOP);

          // Light top and left edges and dark bottom and right edges give each tile a raised look.
          g.setColor (0xDCDCDC);
          g.drawLine (x, y, x+tileWidth, y);
          g.drawLine (x, y, x, y+tileHeight);
          g.setColor (0x323232);
          g.drawLine (x+tileWidth-1, y-1, x+tileWidth-1, y+tileHeight-1);
          g.drawLine (x-1, y+tileHeight-1, x+tileWidth-1, y+tileHeight-1);

          if (showTileNumbers)
          {
            drawShadowedText(g, String.valueOf(tile + 1), x + 5, y + 5, Graphics.LEFT | Graphics.TOP, 255, 255, 255, 0, 0, 0);
          }
        }
      }
    }
  }

  /**
   * Draws the text four times in the outline colour at diagonal one-pixel offsets, then once in
   * the fill colour on top.
   */
  private void drawShadowedText(Graphics g,String s,int x,int y,int anchor,int insideRed,int insideGreen,int insideBlue,int outsideRed,int outsideGreen,int outsideBlue)
  {
    g.setFont (font);

    g.setColor (outsideRed,outsideGreen,outsideBlue);
    g.drawString(s, x-1, y-1, anchor);
    g.drawString(s, x + 1, y + 1, anchor);
    g.drawString(s, x - 1, y + 1, anchor);
    g.drawString(s, x + 1, y - 1, anchor);

    g.setColor(insideRed,insideGreen,insideBlue);
    g.drawString (s, x, y, anchor);
  }

  private void drawWinScreen(Graphics g)
  {
    clearScreen(g);
    drawPicture(g);

    g.setClip(0,0,canvasWidth, canvasHeight);

    drawShadowedText (g, "Gratulation!", 10, 5, Graphics.LEFT | Graphics.TOP, 255, 255, 255, 0, 0, 0);
    drawShadowedText (g, "Level  " + String.valueOf(levelNumber) + "  beendet !!!", 10, 25, Graphics.LEFT | Graphics.TOP, 255, 255, 255, 0, 0, 0);
  }

  private void drawContinuePrompt(Graphics g)
  {
    drawWinScreen(g);
    g.setClip(0,0,canvasWidth, canvasHeight);

    String msg = "Druecken Sie 5 zum Weiterspielen!";
    int[] lines = TextWrapper.wrapLines (font, msg, canvasWidth - 10*2);
    int lineHeight = font.getHeight();

    // lines[0] holds the line count. Lines are bottom-anchored, so the last sits 5 pixels above
    // the bottom edge and each earlier one sits one font height higher.
    for (int i=1;i<=lines[0];i++)
    {
      TextWrapper.drawOutlinedText(g, font,TextWrapper.getLine(msg, lines, i), 10, canvasHeight - 5 - lineHeight*(lines[0]-i), Graphics.BOTTOM | Graphics.LEFT, 0xFF00,0x0);
    }
  }

  public final void paint(Graphics g)
  {
    if (needsRepaint)
    {
      // A size change rebuilds the buffer and the layout before drawing.
      if (canvasWidth!=getWidth() || canvasHeight!=getHeight())
      {
        createBackBuffer();
        updateLayout();
      }

      Graphics bufferGraphics = backBuffer.getGraphics();

      switch (state)
      {
        case 3:
        {
          drawLevelIntro(bufferGraphics);
          break;
        }

        case 5:
        case 6:
        {
          drawBoard(bufferGraphics);
          break;
        }

        case 7:
        {
          drawWinScreen(bufferGraphics);
          break;
        }

        case 8:
        {
          drawContinuePrompt(bufferGraphics);
          break;
        }
      }

      needsRepaint = false;
    }

    // The copy runs on every paint, so repaints requested by the system reuse the last drawn
    // frame.
    g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

    if (typedNumber == 1397)
    {
      g.setClip(0,0,canvasWidth, canvasHeight);
      drawShadowedText (g, String.valueOf(canvasWidth) + " x " + String.valueOf(canvasHeight), 10, 10, Graphics.LEFT | Graphics.TOP,  0, 255, 0, 0, 0, 0);
    }

  }

}
