/*
 * Runs the MIDlet as a small state machine that goes from a splash canvas to a start screen and
 * then to the puzzle game, with a paused state that remembers where to return. changeState creates
 * and shows the screens and records state and previousState; startApp, pauseApp,
 * SplashScreenClosed and ActivateGameScreen all route through it. The game canvas is created as
 * soon as the start screen is first shown, so its setup thread runs before the game is requested.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Application extends MIDlet
{

  private int state;
  private int previousState;
  private StartScreen introScreen = null;
  private PuzzleCanvas gameCanvas = null;
  private SplashCanvas splashCanvas = null;


  public Application()
  {
    introScreen = null;
    gameCanvas = null;

    // Creating the splash canvas here starts its loading thread; the splash is only shown when
    // startApp moves to state 2.
    changeState(1);
  }

  // states: 1 = splash, 2 = splash resumed, 3 = start screen, 4 = in game, 5 = paused
  private synchronized void changeState(int newState)
  {
    switch (newState)
    {
      case 1:
      {
        splashCanvas = new SplashCanvas(this);
        break;
      }

      case 2:
      {
        splashCanvas.resume();
        break;
      }

      case 3:
      {
        if (introScreen==null)
        {
          introScreen = new StartScreen(this);
        }

        introScreen.show();

        if (gameCanvas==null)
        {
          gameCanvas = new PuzzleCanvas(this);
        }

        break;
      }

      case 4:
      {
        if (gameCanvas==null)
        {
          gameCanvas = new PuzzleCanvas(this);
        }

        gameCanvas.resumeGame();

        break;
      }
    }

    switch (newState)
    {
      case 5:
      {
        // previousState keeps the state to return to; pausing while already paused sets it to 5.
        switch (state)
        {
          case 2:
          {
            splashCanvas.pause();

            previousState = state;
            state = newState;
            return;
          }

          case 4:
          {
            gameCanvas.pauseGame();

            previousState = state;
            state = newState;
            return;
          }

          default:
          {
            previousState = state;
            state = newState;
            return;
          }
        }
      }

      default:
      {
        break;
      }
    }

    previousState = state;
    state = newState;
  }

  public synchronized void SplashScreenClosed()
  {
    splashCanvas = null;
    changeState(3);
  }

  public synchronized void ActivateGameScreen()
  {
    changeState(4);
  }

  public synchronized void CloseApplication()
  {
    try
    {
      // If destroyApp throws, notifyDestroyed is skipped and the exception is ignored.
      destroyApp(true);
      notifyDestroyed();
    }
    catch (MIDletStateChangeException e)
    {
    }
  }

  public synchronized void startApp()
    throws MIDletStateChangeException
  {
    switch (state)
    {
      case 1:
      {
        changeState(2);
        break;
      }

      case 5:
      {
        // Example: paused from 4, previousState is 4 and the game resumes; paused twice in a row,
        // previousState is 5 and the start screen is shown instead.
        if (previousState!=5)
        {
          changeState(previousState);
          break;
        }

        changeState(3);
        break;
      }

      default:
      {
        changeState(state);
        break;
      }
    }
  }

  public synchronized void pauseApp()
  {
    changeState(5);
  }

  public synchronized void destroyApp(boolean unconditional)
    throws MIDletStateChangeException
  {
    if (splashCanvas!=null)
     splashCanvas.pause();
    if (gameCanvas!=null)
     gameCanvas.pauseGame();
  }
}
