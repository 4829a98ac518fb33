/*
 * Loads numbered PNG frames one at a time and keeps a current frame plus one prefetched next
 * frame. preload fills the next slot through loadFrame, advance moves it into the current slot,
 * and getImage does both when no current frame is ready. isReady preloads and reports whether a
 * next frame exists. Every public method is synchronized on the instance.
 */
import javax.microedition.lcdui.Image;

public final class ImageSequence
{
	// Verzeichnis und Sequenznummer
	private String path;
	private int index;
	private boolean looping;

	// der aktuelle Frame
	private Image current;
	private boolean currentReady;

	// der naechste Frame
	private Image next;
	public boolean nextReady;
	
	public ImageSequence (String path, boolean looping)
	{
		this.path = new StringBuffer ().append ("/img/").append (path).toString ();

		this.looping = looping;

		// reset sets index to 0, so the first loadFrame reads frame 1.
		reset ();

		current = null;
		currentReady = false;

		next = null;
		nextReady = false;
	}

	// Bilder freigeben
	public final synchronized void clearImages ()
	{
		current = null;
		next = null;
	}

	public final synchronized void reset ()
	{
		index = 0;

		current = null;
		currentReady = false;

		next = null;
		nextReady = false;
	}

	//  naechster Frame
	public final synchronized void advance ()
	{
		if (nextReady)
		{

			current = next;
			currentReady = true;

			next = null;
			nextReady = false;
		}
		else
		{
			// With nothing preloaded the current frame is cleared, so getImage can return null.
			current = null;
			currentReady = false;
		}
	}

	// aktueller Frame
	public final synchronized Image getImage ()
	{
		if (!currentReady)
		{
			preload ();
			advance ();
		}

		return current;
	}

	// laedt naechsten Frame
	public final synchronized void preload ()
	{
		if (!nextReady)
		{
			next = loadFrame ();
			// Marked ready even if loadFrame returned null, so no reload happens until advance or
			// reset.
			nextReady = true;
		}
	} 

	// naechster Frame bereit
	public final synchronized boolean isReady ()
	{
		if (!nextReady)
		{
			preload ();
		}

		if (next != null)
		{
			return true;
		} 

		return false;
	}

	// neuen Frame laden
	private Image loadFrame ()
	{
		String filename;
		int attempts = 0;

		index ++;
		
		while (attempts < 100)
		{
			// Numbers are padded to two digits, e.g. index 3 gives "/img/<path>03.png".
			filename = new StringBuffer ().append (path).append (index < 10 ? "0" : "").append (String.valueOf (index)).append (".png").toString ();

			try
			{
				return Image.createImage (filename);
			}
			catch (Exception e)
			{
				index ++;

				// Past frame 20 a looping sequence wraps to frame 1; otherwise it ends with null.
				if (index > 20)
				{
					if (!looping)
					{
						return null;
					}
					index = 1;
				}
			}
			attempts ++;
		}

		return null;
	}
}
