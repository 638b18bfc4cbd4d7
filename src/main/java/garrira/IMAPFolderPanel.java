/*
 * Builds a toolbar of four rollover buttons for an IMAP folder: check mail, expunge, connect or
 * disconnect, and configure. Each slow server call runs on its own long-lived worker thread, which
 * sleeps in wait() on its own monitor until a button press or the check-mail Timer wakes it with
 * notifyAll. The worker's volatile InProgress flag lets the Swing thread drop presses while a call
 * is running. Settings live in the shared Preferences object, which is read at construction and
 * rewritten by the preferences window and the password prompt. Folder status callbacks swap the
 * connect button's icon.
 */
package garrira;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IMAPFolderPanel extends InterfaceJPanel implements ActionListener, IMAPListener
{
	/**
	 * Assigned in the constructor only after the worker threads have started; the workers read it
	 * only once woken, and nothing wakes them before actionPerformed runs.
	 */
	IMAPFolder Target;
	Preferences TargetPrefs;
	JButton ConnectTab;
	ToggleConnectThread ToggleConnect;
	TrashThread Trash;
	CheckThread Check;
	/**
	 * Fires every CheckMailInterval minutes, and runs only while that setting is present and not
	 * "0".
	 */
	Timer CheckMailTimer;

	/**
	 * Connects when the folder is offline and disconnects when it is online, doing one toggle per
	 * wake-up.
	 */
	static class ToggleConnectThread extends Thread
	{
		private IMAPFolderPanel owner;
		/**
		 * False only while the thread is parked in wait(). The panel skips notifyAll while it is
		 * true, so presses during a connect are dropped rather than queued.
		 */
		public volatile boolean InProgress;

		public void run()
		{
			while(true)
			{
				synchronized(this)
				{
					InProgress=false;
					try
					{
						// Blocks until the panel calls notifyAll on this thread object; an
						// interrupt is logged and also leads to one toggle.
						wait();
					}
					catch(InterruptedException e)
					{
						Garrira.getActivityLog().append(e);
					}
				}
				InProgress=true;
				try
				{
					if(owner.Target.isOnline())
					{
						owner.Target.disconnect();
					}
					else
					{
						// An empty stored password means none was saved, so the user is asked for
						// one before connecting.
						if(Garrira.decodePassword(owner.TargetPrefs.getValue("Password", "")).equals("")==true)
						{
							// The modal dialog blocks this worker thread until the user answers;
							// on OK it has already written the encoded password to TargetPrefs.
							PromptDialog prompt=new PromptDialog(owner);
							if(prompt.Result!=0)
							{
								// Cancel skips the connect, but the finally block below still runs
								// before the loop waits again.
								continue;
							}
						}
						owner.Target.connect();
					}
				}
				catch(Exception e)
				{
					// Any failure of connect or disconnect is shown to the user, and the loop then
					// goes back to waiting.
					new MessageDialog("IMAP Folder", "Unable to connect to server.\nPlease make sure you are online/your IMAP server configuration is correct.", Garrira.getResourceImageIcon("Exclaim.gif"), e);
				}
				finally
				{
					// When the user chose not to save the password, it is wiped after every
					// attempt, so the next connect prompts again.
					if(owner.TargetPrefs.getValue("SavePassword", "true").equals("false")==true)
					{
						owner.TargetPrefs.setValue("Password", "");
					}
				}
			}
		}

		ToggleConnectThread(IMAPFolderPanel panel)
		{
			owner=panel;
		}
	}

	/**
	 * Expunges the folder once per wake-up, using the same wait, notify and InProgress handshake
	 * as the toggle thread.
	 */
	static class TrashThread extends Thread
	{
		private IMAPFolderPanel owner;
		public volatile boolean InProgress;

		public void run()
		{
			while(true)
			{
				synchronized(this)
				{
					InProgress=false;
					try
					{
						wait();
					}
					catch(Exception e)
					{
						Garrira.getActivityLog().append(e);
					}
				}
				InProgress=true;
				try
				{
					owner.Target.expunge();
				}
				catch(Exception e)
				{
					new MessageDialog("IMAP Folder", "Error occured while trying to expunge Message(s).\nPlease ensure you are online.", Garrira.getResourceImageIcon("Exclaim.gif"), e);
				}
			}
		}

		TrashThread(IMAPFolderPanel panel)
		{
			owner=panel;
		}
	}

	/**
	 * Sends an IMAP NOOP once per wake-up; catching Throwable keeps even an Error from ending the
	 * loop.
	 */
	static class CheckThread extends Thread
	{
		private IMAPFolderPanel owner;
		public volatile boolean InProgress;

		public void run()
		{
			while(true)
			{
				synchronized(this)
				{
					InProgress=false;
					try
					{
						wait();
					}
					catch(Exception e)
					{
						Garrira.getActivityLog().append(e);
					}
				}
				InProgress=true;
				try
				{
					owner.Target.sendNoop();
				}
				catch(Throwable e)
				{
					new MessageDialog("IMAP Folder", "Error occured while sending NOOP command to the IMAP server.\nPlease ensure you are online.", Garrira.getResourceImageIcon("Exclaim.gif"), e);
				}
			}
		}

		CheckThread(IMAPFolderPanel panel)
		{
			owner=panel;
		}
	}

	/**
	 * Editor for this folder's settings. The constructor builds, centres and shows the window, and
	 * only Save writes back to TargetPrefs and reconfigures the owner's timer.
	 */
	public static class PreferencesWindow extends JFrame implements ActionListener
	{
		private IMAPFolderPanel owner;
		JTextField IMAPServer, Mailbox, UserName, Password;
		JCheckBox ConnectOnOpen, UseFilter;
		JComboBox IncomingMailFilter;
		CheckMailPeriod CheckMail;
		JButton Save, Cancel;

		/**
		 * Keeps a minutes text field and a 0 to 360 slider in step; the slider's value is what
		 * Save stores.
		 */
		static class CheckMailPeriod extends JPanel implements ChangeListener, ActionListener
		{
			private PreferencesWindow owner;
			public JTextField Period;
			public JSlider Slider;

			public CheckMailPeriod(PreferencesWindow window, int interval)
			{
				super(new BorderLayout());
				owner=window;
				JPanel panel=new JPanel(new FlowLayout());
				// The range is 0 to 360 minutes, and 0 means no periodic check, because Save stops
				// the timer for it.
				Slider=new JSlider(JSlider.HORIZONTAL, 0, 360, interval);
				panel.add(new JLabel("Check for new mail every "));
				panel.add(Period=new JTextField(3));
				panel.add(new JLabel(" minutes"));
				add(panel, BorderLayout.NORTH);
				add(Slider, BorderLayout.CENTER);
				setBorder(new EtchedBorder(EtchedBorder.LOWERED));
				Period.setHorizontalAlignment(JTextField.RIGHT);
				Period.setText(String.valueOf(Slider.getValue()));
				Period.addActionListener(this);
				Slider.addChangeListener(this);
				Slider.setMajorTickSpacing(60);
				Slider.setMinorTickSpacing(30);
				Slider.setPaintTicks(true);
			}

			public void stateChanged(ChangeEvent event)
			{
				// Carries the slider value into the text; actionPerformed below handles the other
				// direction.
				Period.setText(String.valueOf(Slider.getValue()));
			}

			public void actionPerformed(ActionEvent event)
			{
				// Typing a number and pressing Enter moves the slider. Text that is not a number
				// is replaced by the slider's value. Values out of range are clamped by the slider
				// model.
				try { Slider.setValue(Integer.parseInt(Period.getText())); }
				catch (NumberFormatException ex) { Period.setText(Integer.toString(Slider.getValue())); }
			}
		}

		public PreferencesWindow(IMAPFolderPanel panel)
		{
			owner=panel;
			setTitle("Preferences for IMAP Folder: " + panel.Target.getFolderName());
			GridBagLayout gridbag=new GridBagLayout();
			JPanel panels=new JPanel(gridbag);
			JPanel buttons=new JPanel(new FlowLayout());
			JPanel form=new JPanel(new BorderLayout());
			setIconImage(Garrira.getResourceImageIcon("PrefIcon.gif").getImage());
			Garrira.addComponent(new JLabel("IMAP Server:", JLabel.RIGHT), panels, 0, 0, 1, 1, GridBagConstraints.BOTH, 2, 2, 2, 2, GridBagConstraints.CENTER, 0, 0);
			Garrira.addComponent(IMAPServer=new JTextField(panel.TargetPrefs.getValue("Server", "")), panels, 1, 0, 1, 1, GridBagConstraints.BOTH, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
			Garrira.addComponent(new JLabel("IMAP Mailbox:", JLabel.RIGHT), panels, 0, 1, 1, 1, GridBagConstraints.BOTH, 2, 2, 2, 2, GridBagConstraints.CENTER, 0, 0);
			Garrira.addComponent(Mailbox=new JTextField(panel.TargetPrefs.getValue("Mailbox", "INBOX")), panels, 1, 1, 1, 1, GridBagConstraints.BOTH, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
			Garrira.addComponent(new JLabel("Username:", JLabel.RIGHT), panels, 0, 2, 1, 1, GridBagConstraints.BOTH, 2, 2, 2, 2, GridBagConstraints.CENTER, 0, 0);
			Garrira.addComponent(UserName=new JTextField(panel.TargetPrefs.getValue("Username", "")), panels, 1, 2, 1, 1, GridBagConstraints.BOTH, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
			Garrira.addComponent(new JLabel("Password:", JLabel.RIGHT), panels, 0, 3, 1, 1, GridBagConstraints.BOTH, 0, 3, 2, 2, GridBagConstraints.CENTER, 0, 0);
			// The stored password is kept encoded, so it is decoded for display here and encoded
			// again on Save.
			Garrira.addComponent(Password=new JPasswordField(Garrira.decodePassword(panel.TargetPrefs.getValue("Password", ""))), panels, 1, 3, 1, 1, GridBagConstraints.BOTH, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
			Garrira.addComponent(UseFilter=new JCheckBox("Filter new Mail:", panel.TargetPrefs.getValue("UseFilter", "false").equals("true")), panels, 0, 4, 1, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.EAST, 0, 0);
			UseFilter.setHorizontalAlignment(JCheckBox.RIGHT);
			// Gives the checkbox text the same colour as a plain label, so it reads like the other
			// row captions.
			UseFilter.setForeground(new JLabel().getForeground());
			UseFilter.setFocusPainted(false);
			Garrira.addComponent(IncomingMailFilter=new JComboBox(FilterManager.getFilters()), panels, 1, 4, 1, 1, GridBagConstraints.BOTH, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
			// Selects the saved filter name; a name not in FilterManager's list leaves the
			// selection unchanged.
			IncomingMailFilter.setSelectedItem(panel.TargetPrefs.getValue("IncomingMailFilter", ""));
			Garrira.addComponent(ConnectOnOpen=new JCheckBox("Connect when Folder is Opened", panel.TargetPrefs.getValue("ConnectOnOpen", "No").equals("Yes")), panels, 0, 5, 2, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.CENTER, 2, 1);
			// The stored interval must be numeric text from 0 to 360: parseInt rejects anything
			// else, and the slider rejects values outside its range.
			Garrira.addComponent(CheckMail=new CheckMailPeriod(this, Integer.parseInt(panel.TargetPrefs.getValue("CheckMailInterval", "5"))), panels, 0, 6, 2, 1, GridBagConstraints.BOTH, 2, 2, 2, 2, GridBagConstraints.CENTER, 2, 1);
			buttons.add(Save=new JButton("Save"));
			buttons.add(Cancel=new JButton("Cancel"));
			Save.addActionListener(this);
			Cancel.addActionListener(this);
			addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent event)
				{
					setVisible(false);
					dispose();
				}
			});
			form.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED), new EmptyBorder(1, 1, 1, 1)));
			form.add(panels, BorderLayout.CENTER);
			form.add(buttons, BorderLayout.SOUTH);
			Box horizontal=new Box(BoxLayout.X_AXIS);
			// A 300 pixel strut across the top sets a minimum width for the packed form.
			horizontal.add(Box.createHorizontalStrut(300));
			form.add(horizontal, BorderLayout.NORTH);
			getContentPane().add(form, BorderLayout.CENTER);
			pack();
			setResizable(false);
			Garrira.centerWindow(this);
			// The window is shown from the constructor, so creating the object is enough to open
			// it.
			setVisible(true);
		}

		/**
		 * Cancel writes nothing; both buttons fall through to close the window.
		 */
		public void actionPerformed(ActionEvent event)
		{
			if(event.getSource()==Cancel)
			{

			}
			else if(event.getSource()==Save)
			{
				owner.TargetPrefs.setValue("Server", IMAPServer.getText());
				owner.TargetPrefs.setValue("Mailbox", Mailbox.getText());
				owner.TargetPrefs.setValue("Username", UserName.getText());
				// Whitespace around the typed password is dropped before encoding.
				owner.TargetPrefs.setValue("Password", Garrira.encodePassword(Password.getText().trim()));
				// Reads the slider rather than the text field, so typed minutes count only after
				// Enter has moved the slider.
				owner.TargetPrefs.setValue("CheckMailInterval", Integer.toString(CheckMail.Slider.getValue()));
				owner.TargetPrefs.setValue("ConnectOnOpen", (ConnectOnOpen.getModel().isSelected()==true)?"Yes":"No");
				owner.TargetPrefs.setValue("UseFilter", UseFilter.getModel().isSelected()?"true":"false");
				owner.TargetPrefs.setValue("IncomingMailFilter", (String)IncomingMailFilter.getSelectedItem());
				// Converts minutes to milliseconds: 5 becomes 5*60*1000 = 300000.
				owner.CheckMailTimer.setDelay(Integer.parseInt(owner.TargetPrefs.getValue("CheckMailInterval", "5"))*60*1000);
				// The value was just written, so in effect a saved 0 stops checks instead of
				// leaving the timer running with a zero delay.
				if(owner.TargetPrefs.getValue("CheckMailInterval", null)!=null&&!"0".equals(owner.TargetPrefs.getValue("CheckMailInterval", null)))
				{
					owner.CheckMailTimer.start();
				}
				else
				{
					owner.CheckMailTimer.stop();
				}
			}
			setVisible(false);
			dispose();
		}
	}

	/**
	 * Modal password prompt used by the toggle thread; constructing it shows the dialog and
	 * returns only after the user answers.
	 */
	static class PromptDialog extends JDialog implements ActionListener
	{
		private IMAPFolderPanel owner;
		JTextField Password;
		JCheckBox Save;
		JButton Ok, Cancel;
		// Cancel, unless OK sets it; closing the window cancels too
		public int Result=1;

		public PromptDialog(IMAPFolderPanel panel)
		{
			owner=panel;
			setTitle(panel.TargetPrefs.getValue("Server", ""));
			setModal(true);
			getContentPane().setLayout(new GridBagLayout());
			Garrira.addComponent(new JLabel("Enter Password for \"" + panel.TargetPrefs.getValue("Username", "") + "\":"), getContentPane(), 0, 0, 2, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.CENTER, 0, 0);
			Garrira.addComponent(Password=new JPasswordField(panel.TargetPrefs.getValue("Password", "")), getContentPane(), 0, 1, 2, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.CENTER, 0, 0);
			// Pressing Enter in the password field acts like OK.
			Password.addActionListener(this);
			Garrira.addComponent(Save=new JCheckBox("Save Password", panel.TargetPrefs.getValue("SavePassword", "true").equals("true")), getContentPane(), 0, 2, 2, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
			Garrira.addComponent(Ok=new JButton("OK"), getContentPane(), 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
			Ok.addActionListener(this);
			Garrira.addComponent(Cancel=new JButton("Cancel"), getContentPane(), 1, 3, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
			Cancel.addActionListener(this);
			pack();
			Garrira.centerWindow(this);
			setVisible(true);
		}

		public void actionPerformed(ActionEvent event)
		{
			if(event.getSource()==Ok||event.getSource()==Password)
			{
				// Stores the password encoded, plus whether to keep it; the toggle thread clears
				// it after the attempt when SavePassword is false.
				owner.TargetPrefs.setValue("Password", Garrira.encodePassword(Password.getText()));
				owner.TargetPrefs.setValue("SavePassword", Save.getModel().isSelected()?"true":"false");
				Result=0;
				setVisible(false);
				dispose();
			}
			else if(event.getSource()==Cancel)
			{
				Result=1;
				setVisible(false);
				dispose();
			}
		}
	}

	public IMAPFolderPanel(Folder folder, Preferences preferences)
	{
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		AbstractButton button;
		add(button=new RollOverButton(Garrira.getResourceImageIcon("Check-0.JPG"), Garrira.getResourceImageIcon("Check-1.JPG"), "CheckEmail", "Check Email"));
		button.addActionListener(this);
		add(button=new RollOverButton(Garrira.getResourceImageIcon("Trash-0.JPG"), Garrira.getResourceImageIcon("Trash-1.JPG"), "Trash", "Expunge Deleted Messages"));
		button.addActionListener(this);
		button=ConnectTab=new RollOverButton(Garrira.getResourceImageIcon("Disconnected-0.JPG"), Garrira.getResourceImageIcon("Disconnected-1.JPG"), "ConnectTab", "Connect/Disconnect");
		add(button);
		button.addActionListener(this);
		add(button=new RollOverButton(Garrira.getResourceImageIcon("Config-0.JPG"), Garrira.getResourceImageIcon("Config-1.JPG"), "Config", "Configure"));
		button.addActionListener(this);
		(ToggleConnect=new ToggleConnectThread(this)).start();
		(Trash=new TrashThread(this)).start();
		(Check=new CheckThread(this)).start();
		// The workers started just above dereference Target only once woken, so it is assigned
		// here before any button press can reach them.
		Target=(IMAPFolder)folder;
		TargetPrefs=preferences;
		// Registers for connect and disconnect callbacks; flush removes the registration.
		Target.addIMAPListener(this);
		// Sets the initial icon from the current state, because no status callback has fired yet
		// for this panel.
		if(Target.isOnline())
		{
			status(CONNECTED);
		}
		else
		{
			status(DISCONNECTED);
		}
		// The delay is in milliseconds, from the interval in minutes; the default of 5 gives
		// 300000.
		CheckMailTimer=new Timer(Integer.parseInt(TargetPrefs.getValue("CheckMailInterval", "5"))*60*1000, this);
		CheckMailTimer.addActionListener(this);
		// A stored 0 leaves the timer stopped; Save restarts it when a non-zero interval is saved.
		if(TargetPrefs.getValue("CheckMailInterval", null)!=null&&!"0".equals(TargetPrefs.getValue("CheckMailInterval", null)))
		{
			CheckMailTimer.start();
		}
	}

	/**
	 * Detaches the panel: it unregisters from the folder, then stops the timer and all three
	 * worker threads.
	 */
	public void flush()
	{
		Target.removeIMAPListener(this);
		CheckMailTimer.stop();
		Trash.stop();
		ToggleConnect.stop();
		Check.stop();
	}

	/**
	 * Called by the folder with CONNECTED or DISCONNECTED; any other value leaves the icons
	 * unchanged.
	 */
	public void status(int state)
	{
		if(state==CONNECTED)
		{
			ConnectTab.setIcon(Garrira.getResourceImageIcon("Connected-0.JPG"));
			ConnectTab.setRolloverIcon(Garrira.getResourceImageIcon("Connected-1.JPG"));
		}
		else if(state==DISCONNECTED)
		{
			ConnectTab.setIcon(Garrira.getResourceImageIcon("Disconnected-0.JPG"));
			ConnectTab.setRolloverIcon(Garrira.getResourceImageIcon("Disconnected-1.JPG"));
		}
	}

	public void actionPerformed(ActionEvent event)
	{
		// Timer events are tested first, because they carry no button command to compare.
		if(event.getSource()==CheckMailTimer)
		{
			// Timed checks run only when the folder is online, unlike the Check Email button
			// below.
			if(Target.isOnline()&&!Check.InProgress)
			{
				synchronized(Check)
				{
					Check.notifyAll();
				}
			}
		}
		else if(event.getActionCommand().equals("Config"))
		{
			new PreferencesWindow(this);
		}
		else if(event.getActionCommand().equals("ConnectTab"))
		{
			// Drops the press while a toggle is still running.
			if(!ToggleConnect.InProgress)
			{
				synchronized(ToggleConnect)
				{
					ToggleConnect.notifyAll();
				}
			}
		}
		else if(event.getActionCommand().equals("Trash"))
		{
			if(!Trash.InProgress)
			{
				synchronized(Trash)
				{
					Trash.notifyAll();
				}
			}
		}
		else if(event.getActionCommand().equals("CheckEmail"))
		{
			if(!Check.InProgress)
			{
				synchronized(Check)
				{
					Check.notifyAll();
				}
			}
		}
	}
}
