/*
 * Shows a sequence of logo images centred on black, switching every 1.5 s, then hands over to the
 * start screen. Its thread runs twice. At construction it only creates and preloads the image
 * sequence and exits. After resume it loops, advancing when an image is ready and preloading the
 * next one once the current logo has been painted. When the sequence is not ready at a switch
 * time, finish drops all references and calls SplashScreenClosed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas extends GameCanvas implements Runnable
{

  private Application owner;

  private Thread thread;
  private volatile boolean threadRun;

  private boolean startingUp;
  private ImageSequence imageLoader;
  private Image logo;

  private volatile boolean logoRendered;
  
  private boolean skipLoad;

  public SplashCanvas(Application owner)
  {
    super (false);
    setFullScreenMode(true);
    this.owner = owner;
    this.logo = null;

    this.skipLoad = false;
    this.startingUp = true;
    this.threadRun = true;
    
    this.thread = new Thread(this);
    this.thread.start();
  }

  public final void resume()
  {
    try
    {
      this.thread.join();
    }
    catch (InterruptedException e) {}

    // Once a logo exists, a pause leaves skipLoad set, which skips this check and redisplays that
    // logo.
    if (!this.skipLoad && !this.imageLoader.isReady())
    {
      finish();
      return;
    }
    
    Display.getDisplay (this.owner).setCurrent(this);
    this.threadRun = true;

    this.thread = new Thread(this);
    this.thread.start();
  }

  public final void pause()
  {
    if (this.threadRun)
    {
      this.threadRun = false;
      
      try
      {
        this.thread.join();
      }
      catch (InterruptedException e) {}
    }

    if (this.logo!=null)
    {
      // Makes the next loop pass redisplay the current logo instead of advancing.
      this.skipLoad = true;
    }
  }

  public final void run()
  {
    long now, lastDrawTime = 0, delay = 0;
    
    if (this.startingUp)
    {
      this.imageLoader = new ImageSequence("a", false);
      this.imageLoader.preload();
      this.startingUp = false;

      return;
    }

    while (this.threadRun)
    {
      now = System.currentTimeMillis();

      if (now - lastDrawTime > 1500)
      {
        if (!this.skipLoad && !this.imageLoader.isReady())
        {
          this.threadRun = false;
          finish();
        }
        else
        {
          if (this.skipLoad)
          {
            this.skipLoad = false;
          }
          else
          {
            this.imageLoader.advance();
            this.logo = this.imageLoader.getImage();
          }

          this.logoRendered = false;
          repaint();
          lastDrawTime = now;
          delay = 500;
        }
      }
      else
      {
        // Preloads only after paint has set logoRendered, polling every 250 ms until then; if the
        // next image is already ready, sleeps out the rest of the 1500 ms.
        if (!this.imageLoader.nextReady)
        {
          if (this.logoRendered)
          {
            this.imageLoader.preload();
            delay = 0;

          }
          else
          {
            delay = 250;
          }

        }
        else
        {
          delay = 1500 - (now - lastDrawTime);
        }
      }

      if (this.threadRun && delay > 0)
      {
        try
        {
          Thread.sleep(delay);
        }
        catch (InterruptedException e) {}
      }
    }
  }

  /**
   * Drops the thread, logo, loader and owner references; the owner is cleared after the hand-over
   * call.
   */
  private void finish()
  {
    this.thread = null;
    this.logo = null;

    this.imageLoader.clearImages();
    this.imageLoader = null;

    this.owner.SplashScreenClosed();
    this.owner = null;
  }

  public final void paint(Graphics g)
  {
    int sw = getWidth();
    int sh = getHeight();

    g.setColor(0, 0, 0);
    g.fillRect(0, 0, sw, sh);

    if (this.logo != null)
    {
      int x = (sw - this.logo.getWidth()) / 2;
      int y = (sh - this.logo.getHeight()) / 2;
      
      g.drawImage(this.logo, x, y, 0);
      this.logoRendered = true;
    }
  }

}
