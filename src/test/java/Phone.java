import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helper: runs SLIDER in MicroEmulator without a window, as the phone runs it, and reads what
 * the game shows or holds. The MIDlet's classes come from MicroEmulator's own class loader, so
 * their members are reached by name.
 */
final class Phone
{
  /**
   * Starts SLIDER and waits for its first screen. MicroEmulator finds a MIDlet's resources only
   * once that MIDlet is current, and the splash loads a01 from a thread that its constructor
   * starts: where that thread wins the race (about one start in four) the splash closes unseen, so
   * the start is made again, ten times at most.
   */
  static void start() throws Exception
  {
    // Each try calls Headless.main anew, for at most ten tries.
    for (int tries = 0; tries < 10; tries++)
    {
      Headless.main(new String[] {"Application"});
      // Either screen ends the wait. Only the splash shows the start was seen in full; the start
      // screen alone means the splash closed unseen.
      await(() -> screenName().matches("SplashCanvas|StartScreen"), 5000);
      if (screenName().equals("SplashCanvas"))
      {
        return;
      }
    }
  }

  /** Starts SLIDER, picks Start on the start screen and returns the game once it is shown. */
  static Displayable openGame() throws Exception
  {
    start();
    awaitScreen("StartScreen");
    pick("Start");
    return awaitScreen("PuzzleCanvas");
  }

  /** Opens the game and waits until it has run its first frame of play in level 1. */
  static Displayable play() throws Exception
  {
    Displayable game = openGame();
    // Waiting on lastState as well as state is what the doc above calls the first frame run in
    // play.
    await(() -> get(game, "state").equals(5) && get(game, "lastState").equals(5), 10000);
    return game;
  }

  static MIDletAccess midlet()
  {
    return MIDletBridge.getMIDletAccess();
  }

  static DisplayAccess display()
  {
    return midlet().getDisplayAccess();
  }

  static Displayable current()
  {
    return display().getCurrent();
  }

  static Displayable awaitScreen(String className) throws Exception
  {
    await(() -> className.equals(screenName()), 5000);
    return current();
  }

  static void await(Callable<Boolean> condition, long millis) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while (!condition.call())
    {
      if (System.currentTimeMillis() > end)
      {
        fail("not reached within " + millis + " ms");
      }
      Thread.sleep(20);
    }
  }

  /** Presses the keys and waits until the phone has handed them to the screen. */
  static void press(int... keys) throws Exception
  {
    for (int key : keys)
    {
      display().keyPressed(key);
      display().keyReleased(key);
    }
    // callSerially runs only after the events already queued, so when the latch opens both presses
    // and releases have been handled.
    CountDownLatch done = new CountDownLatch(1);
    Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
    assertTrue(done.await(2, TimeUnit.SECONDS));
  }

  /** The current screen's command with this label, or null. */
  static Command command(String label)
  {
    Vector commands = display().getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++)
    {
      Command c = ((CommandUI) commands.elementAt(i)).getCommand();
      if (c.getLabel().equals(label))
      {
        return c;
      }
    }
    return null;
  }

  /** Picks a command of the current screen, as the phone does for a soft key. */
  static void pick(String label)
  {
    display().commandAction(command(label), current());
  }

  static boolean ended()
  {
    // Once the MIDlet has ended, the emulator's current MIDlet is no longer Application.
    return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Application");
  }

  /** Whether the current screen, painted as the phone paints it, shows this colour (0xRRGGBB). */
  static boolean shows(int rgb)
  {
    int width = current().getWidth();
    int height = current().getHeight();
    Image screen = Image.createImage(width, height);
    display().paint(screen.getGraphics());
    int[] pixels = new int[width * height];
    screen.getRGB(pixels, 0, width, 0, 0, width, height);
    for (int pixel : pixels)
    {
      // The alpha byte is masked off so only 0xRRGGBB is compared.
      if ((pixel & 0xFFFFFF) == rgb)
      {
        return true;
      }
    }
    return false;
  }

  static Object get(Object o, String name) throws Exception
  {
    // Walks up the superclasses until one declares the field. A name no class declares reaches
    // Object's null superclass and throws a NullPointerException.
    for (Class c = o.getClass(); ; c = c.getSuperclass())
    {
      try
      {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      }
      catch (NoSuchFieldException e)
      {
      }
    }
  }

  static int moveCount(Object board) throws Exception
  {
    return ((Integer) get(board, "moveCount")).intValue();
  }

  private static String screenName()
  {
    // Gives an empty name when nothing is shown, so callers never match against null.
    return current() == null ? "" : current().getClass().getName();
  }

  private Phone()
  {
  }
}
