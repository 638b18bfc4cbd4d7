/*
 * Shows a borderless window, centered on screen, holding a splash image and a status line.
 * setProgressText and close both hand their Swing work to Garrira.runInAWTThread and log any
 * failure to the activity log rather than throwing. close runs its routine directly when the
 * caller is already on the event dispatch thread.
 */
package garrira;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

/** Splash-Screen contructor for immediate response on startup... */
public class SplashScreen
	extends Window
{
	JPanel WindowPanel;
	JLabel ProgressText;

	/** Internal routine for "easier" updating status/progresstext */
	class TextUpdateRoutine
		implements Runnable
	{
		/**
		 * Text for the next run; null is shown as an empty label. The single TextUpdate instance
		 * is reused for every setProgressText call, with Target overwritten each time.
		 */
		public String Target;
		public void run()
		{
			ProgressText.setText((Target != null) ? Target : "");
		}
	};
	/** Internal routine to call upon close to hide and dispose the window */
	class CloseThread
		implements Runnable
	{
		public void run()
		{
			setVisible(false);
			dispose();
		}
	};
	/** Routine for updating status/progresstext */
	TextUpdateRoutine TextUpdate = new TextUpdateRoutine();

	public SplashScreen()
	{
		// An AWT Window needs an owner Frame; a new Frame that is never shown fills that role.
		super(new Frame());
		WindowPanel = new JPanel(new BorderLayout());
		WindowPanel.add(new JLabel(Garrira.getResourceImageIcon("Splash.JPG")), BorderLayout.CENTER);
		WindowPanel.add(ProgressText = new JLabel("Garrira Splash Screen...           ", JLabel.CENTER), BorderLayout.SOUTH);
		WindowPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		add(WindowPanel, BorderLayout.CENTER);
		pack();
		Dimension size = getSize();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the packed window: a 400x300 splash on a 1920x1080 screen is placed at x=760,
		// y=390.
		setBounds((screen.width - size.width) / 2, (screen.height - size.height) / 2, size.width, size.height);
		setVisible(true);
	}

	/** Sets the current status text */
	public void setProgressText(String text)
	{
		TextUpdate.Target = text;
		try {
			Garrira.runInAWTThread(TextUpdate, true);
		}
		catch (Throwable exc)
		{
			Garrira.getActivityLog().append(exc);
		}
	}

	/** Closes the splashscreen */
	public void close()
	{
		Runnable CloseRoutine = new CloseThread();
		if (SwingUtilities.isEventDispatchThread())
			CloseRoutine.run();
		else
			try { Garrira.runInAWTThread(CloseRoutine, true); }
			catch (Throwable exc) { Garrira.getActivityLog().append(exc); }
	}
};
