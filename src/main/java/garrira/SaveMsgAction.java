/*
 * Saves each filtered message's raw text to disk in one of two modes chosen by the "Mode"
 * preference: appending it to one file followed by a separator, or writing one file per message
 * named from a running counter. init stores the Preferences and resolves the separator, and must
 * run before getName or performAction, which both read Config. The nested ConfigInterface builds a
 * Swing form from the same Preferences and swaps between the two mode panels. On flush it writes
 * the fields back and calls init again, so a changed separator takes effect.
 */
package garrira;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/** Action Class for saving the Message to a file (either appending
to a "MessageList"-file or generating one file per message) */
public class SaveMsgAction
	implements FilterAction
{
	/** Lets you configure where and how messages are saved by this Action */
	static class ConfigInterface
		extends InterfaceJPanel
		implements ActionListener
	{
		private SaveMsgAction owner;
		/**
		 * Choices for the combo box; flush maps index 0 to Overwrite "true" and index 1 to
		 * "false", and the constructor selects index 0 only when the stored value is exactly
		 * "true".
		 */
		String[] SaveBehaviours;
		SaveMsgAction Parent;
		JPanel DynPanel, AppendPanel, SaveToFilesPanel;
		JRadioButton Append, SaveToFiles;
		JCheckBox Overwrite, CustomSeparator;
		JTextField AppendTarget, SaveTarget, CounterValue, SeparatorFile;
		JComboBox SaveBehaviour;
		ButtonGroup ModeSelection;

		/** Initializes the Interface */
		public ConfigInterface(SaveMsgAction owner, SaveMsgAction parent)
		{
			super(new GridBagLayout());
			this.owner = owner;
			SaveBehaviours = new String[] { "Overwrite", "Use next free filename" };
			Parent = parent;
			Garrira.addComponent(Append = new JRadioButton("Append to file"), this, 0, 0, 1, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
			Append.setActionCommand("Append");
			Append.addActionListener(this);
			Garrira.addComponent(SaveToFiles = new JRadioButton("Save to files"), this, 1, 0, 1, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
			SaveToFiles.setActionCommand("SaveToFiles");
			SaveToFiles.addActionListener(this);
			ModeSelection = new ButtonGroup();
			ModeSelection.add(Append);
			ModeSelection.add(SaveToFiles);
			// Exactly one radio button ends up selected: Append when Mode is "Append" or unset,
			// and SaveToFiles for any other stored value, so flush always finds a selection.
			Append.setSelected(parent.Config.getValue("Mode", "Append").equals("Append"));
			SaveToFiles.setSelected(!parent.Config.getValue("Mode", "Append").equals("Append"));
			Garrira.addComponent(DynPanel = new JPanel(new BorderLayout()), this, 0, 1, 2, 1, GridBagConstraints.BOTH, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 1);
			DynPanel.setBorder(new CompoundBorder(new EtchedBorder(EtchedBorder.LOWERED), new EmptyBorder(8, 8, 8, 8)));
			AppendPanel = new JPanel(new GridBagLayout());
			Garrira.addComponent(new JLabel(" Append to file:"), AppendPanel, 0, 0, 1, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.EAST, 0, 0);
			Garrira.addComponent(AppendTarget = new JTextField(15), AppendPanel, 1, 0, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.WEST, 1, 0);
			AppendTarget.setText(parent.Config.getValue("AppendTarget", ""));
			Container tmpContainer = new JPanel(new FlowLayout());
			// The checkbox starts checked only when the stored CustomSeparator value is exactly
			// "true".
			tmpContainer.add(CustomSeparator = new JCheckBox("Separator-String from file:", parent.Config.getValue("CustomSeparator", "false").equals("true")));
			tmpContainer.add(SeparatorFile = new JTextField(12));
			SeparatorFile.setText(parent.Config.getValue("SeparatorFile", ""));
			Garrira.addComponent(tmpContainer, AppendPanel, 0, 1, 2, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
			SaveToFilesPanel = new JPanel(new GridBagLayout());
			Garrira.addComponent(new JLabel(" Working directory:"), SaveToFilesPanel, 0, 0, 1, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.EAST, 0, 0);
			Garrira.addComponent(SaveTarget = new JTextField(), SaveToFilesPanel, 1, 0, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.WEST, 1, 0);
			SaveTarget.setText(parent.Config.getValue("SaveTarget", ""));
			Garrira.addComponent(new JLabel("Counter Value:"), SaveToFilesPanel, 0, 1, 1, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.EAST, 0, 0);
			Garrira.addComponent(CounterValue = new JTextField(6), SaveToFilesPanel, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.WEST, 1, 0);
			CounterValue.setText(parent.Config.getValue("Counter", "0"));
			Garrira.addComponent(new JLabel("If Filename already exists:"), SaveToFilesPanel, 0, 2, 1, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.EAST, 0, 0);
			Garrira.addComponent(SaveBehaviour = new JComboBox<String>(SaveBehaviours), SaveToFilesPanel, 1, 2, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.WEST, 1, 0);
			SaveBehaviour.setSelectedIndex((parent.Config.getValue("Overwrite", "true")).equals("true") ? 0 : 1);
			// Shows the panel that matches the stored mode; after construction only
			// actionPerformed switches panels, when a radio button is clicked.
			load(parent.Config.getValue("Mode", "Append").equals("Append") ? AppendPanel : SaveToFilesPanel);
		}

		/** Loads another JPanel into the dynamic component space on the GUI */
		void load(JPanel newPanel)
		{
			// DynPanel holds at most one panel at a time. revalidate and repaint are needed
			// because its contents can change while the form is already on screen.
			if (DynPanel.getComponentCount() > 0)
				DynPanel.removeAll();
			DynPanel.add(newPanel, BorderLayout.CENTER);
			DynPanel.revalidate();
			DynPanel.repaint();
		}

		/** Flushes all data changes to the configuration and re-initializes all data */
		public void flush()
		{
			// Mode is stored as the selected button's action command, "Append" or "SaveToFiles";
			// getName and performAction treat any value other than "Append" as one file per
			// message.
			Parent.Config.setValue("Mode", ModeSelection.getSelection().getActionCommand());
			Parent.Config.setValue("AppendTarget", AppendTarget.getText());
			Parent.Config.setValue("SeparatorFile", SeparatorFile.getText());
			Parent.Config.setValue("CustomSeparator", CustomSeparator.getModel().isSelected() ? "true" : "false");
			String Target = SaveTarget.getText();
			// Adds a trailing separator so nextMsgFilename can join directory and name directly,
			// e.g. "/home/u/mail" becomes "/home/u/mail/". An empty directory stays empty, so file
			// names resolve against the working directory.
			if ((Target.length() > 0) && (Target.charAt(Target.length() - 1) != FileSeparator))
				Target += FileSeparator;
			Parent.Config.setValue("SaveTarget", Target);
			int iTemp;
			// Counter text that does not parse, such as "abc", is stored as 0.
			try { iTemp = Integer.parseInt(CounterValue.getText()); }
			catch (Exception exc) { iTemp = 0; }
			Parent.Config.setValue("Counter", Integer.toString(iTemp));
			Parent.Config.setValue("Overwrite", (SaveBehaviour.getSelectedIndex() == 0) ? "true" : "false");
			// Re-running init reloads the separator file, so the new settings apply to the next
			// performAction.
			owner.init(Parent.Config);
		}

		/** Processes the ActionEvents on this GUI */
		public void actionPerformed(ActionEvent evt)
		{
			if (evt.getSource() == Append)
				load(AppendPanel);
			else if (evt.getSource() == SaveToFiles)
				load(SaveToFilesPanel);
		}
	};

	/** Mode for Appending the file */
	static final int APPEND = 0;
	/** Mode for saving the message to file */
	static final int MULTI = 1;
	/** This platform's file-separator-string */
	static char FileSeparator = System.getProperty("file.separator", "\\").charAt(0);

	/** The globals for this Action */
	Preferences Config;
	/** Separator (if Append-Mode) */
	String Separator = "";
	/** String-definition for this Class */
	final static String Type = "Save Message";

	/** Returns the classes' related Type */
	public String getType() { return Type; }

	/** Returns the unique Name of a FilterAction */
	public String getName()
	{
		// Any Mode other than "Append" is described as saving into the SaveTarget directory.
		return Config.getValue("Mode", "Append").equals("Append") ? ("Append to \"" + Config.getValue("AppendTarget", "") + "\"")
			: ("Save in \"" + Config.getValue("SaveTarget", "") + "\"");
	}

	/** Generates its own GUI and returns it */
	public InterfaceJPanel getConfigInterface()
	{
		return new ConfigInterface(this, this);
	}

	/** Initializes every Filter-Class */
	public void init(Preferences config)
	{
		Config = config;
		// Separator is cleared on each call, so a previously loaded custom separator is dropped
		// when the option is off or the file cannot be read.
		Separator = null;
		if (config.getValue("CustomSeparator", "false").equals("true"))
		{
			try
			{
				// The whole file is read as bytes and decoded with the platform default charset.
				// Any failure, including an unset SeparatorFile, is logged and leads to the
				// default separator below.
				File sepfile = new File(config.getValue("SeparatorFile", null));
				RandomAccessFile fis = new RandomAccessFile(sepfile, "r");
				byte[] bytes = new byte[(int)sepfile.length()];
				fis.readFully(bytes);
				fis.close();
				Separator = new String(bytes);
			}
			catch (Exception exc)
			{
				Garrira.getActivityLog().append(exc);
				Separator = null;
			}
		}
		if (Separator == null)
			Separator = "\r\n# <<<>>><<<>>><<<>>><<<>>><<<>>><<<>>><<<>>><<<>>><<<>>><<<>>><<<>>><<<>>><<<>>>\r\n";
	}

	/** Stores the Message into the specified File */
	public EmailID performAction(EmailID msg)
	{
		try {
			if (Config.getValue("Mode", "Append").equals("Append"))
			{
				// Mode "rw" creates the file if it is absent, and seeking to its length makes each
				// write append: the raw message, then Separator. writeBytes keeps only the low
				// byte of each char.
				RandomAccessFile rafDest = new RandomAccessFile(Config.getValue("AppendTarget", "SavedMessages.txt"), "rw");
				rafDest.seek(rafDest.length());
				rafDest.writeBytes(msg.getRawMessage());
				rafDest.writeBytes(Separator);
				rafDest.close();
			}
			else
			{
				File MsgDest;
				// When Overwrite is "true", the next counter name is used even if that file
				// exists. Otherwise the counter advances until a free name is found: with 5.msg
				// and 6.msg present and Counter 5, the message goes to 7.msg and Counter becomes
				// 8.
				if (Config.getValue("Overwrite", "false").equals("true"))
					MsgDest = new File(nextMsgFilename());
				else
				{
					while ((MsgDest = new File(nextMsgFilename())).exists()) ;
				}
				DataOutputStream fosDest = new DataOutputStream(new FileOutputStream(MsgDest));
				fosDest.writeBytes(msg.getRawMessage());
				fosDest.flush();
				fosDest.close();
			}
		}
		catch (IOException exc)
		{
			// Errors are shown in a dialog rather than propagated, and msg is returned unchanged
			// in every case, so the caller always gets it back.
			new MessageDialog("Save Message Action", "An I/O Error has occured while writing the message to disk!\nPlease ensure you have specified the correct Path/Filename.", Garrira.getResourceImageIcon("Exclaim.gif"), exc);
		}
		catch (FolderException exc)
		{
			new MessageDialog("Save Message Action", "An Error has occured while retrieving the message from the Folder for processing!", Garrira.getResourceImageIcon("Exclaim.gif"), exc);
		}
		return msg;
	}

	/** Internal routine for processing the next possible filename */
	String nextMsgFilename()
	{
		// Builds SaveTarget + MsgPrefix + counter + MsgPostfix and stores counter+1, so each call
		// uses up one number. With SaveTarget "/mail/", no prefix and Counter 5, it returns
		// "/mail/5.msg" and Counter becomes 6. A Counter that does not parse counts as 0.
		int msgcounter;
		try { msgcounter = Integer.parseInt(Config.getValue("Counter", "0")); }
		catch (Exception exc) { msgcounter = 0; }
		Config.setValue("Counter", Integer.toString(msgcounter + 1));
		return Config.getValue("SaveTarget", "") + Config.getValue("MsgPrefix", "") + Integer.toString(msgcounter) + Config.getValue("MsgPostfix", ".msg");
	}
};
