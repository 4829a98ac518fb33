/*
 * Start form that shows the German control instructions with Start and Ende commands. show
 * registers the form as its own command listener and puts it on the application's display;
 * commandAction then hands Start to ActivateGameScreen and Ende to CloseApplication.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class StartScreen extends Form implements CommandListener 
{
	private Application app;
	private Command startCommand;
	private Command exitCommand;
	
	public StartScreen (Application app)
	{
		super ("SLIDER");
		
		this.app = app;

		append ("Mit jedem Level, den Du beendest, schaltest Du einen weiteren Bildausschnitt frei bis das Bild komplett aufgedeckt ist.\n\nSteuerung:\nKlick links, rechts, oben und unten oder auf 4, 6, 2 und 8 um die Bildausschnitte zu bewegen.\nKlick auf 9 fur die Nummer der Bildausschnitte.\nKlick auf 7 fur Hilfe.");
		
		addCommand (startCommand = new Command ("Start", Command.OK, 1));
		addCommand (exitCommand = new Command ("Ende", Command.EXIT, 2));
	}
	
	public final void show ()
	{
		// The listener is set here rather than in the constructor, so commands only react once the
		// form is shown.
		setCommandListener (this);
		Display.getDisplay (app).setCurrent (this);
	}

	public final void commandAction (Command c, Displayable d)
	{
		if (c == startCommand)
		{
			app.ActivateGameScreen ();
		}

		if (c == exitCommand)
		{
			app.CloseApplication ();
		}
    }
}
