/*
 * Filter action that moves or copies an email into a folder named in its preferences.
 * performAction opens that folder when first needed or when the configured name now resolves to
 * another folder, and starts a CloseFolderThread that closes it after about a second without use.
 * The action and its thread share Busy, TargetFolder and CloseFolder under the action's monitor;
 * interrupting the thread restarts its idle wait. ConfigInterface writes the Action and
 * TargetFolder settings back and calls init again so Action is reread.
 */
package garrira;

import java.awt.FlowLayout;
import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class MoveFilterAction implements FilterAction {
	CloseFolderThread CloseFolder;
	Folder TargetFolder;
    Preferences Config;
    boolean Busy;

    static final int MOVE = 1;
    static final int COPY = 2;
    static final String RuleType = "Move/Copy";

	int Action;

	public String getType() {
        return RuleType;
    }

    public String getName() {
        return Config.getValue("Action", "Move") + " to \"" + Config.getValue("TargetFolder", "") + "\"";
    }

    public void init(Preferences p) {
        Config = p;
        // Any stored value other than "Move" selects COPY.
        Action = p.getValue("Action", "Move").equals("Move") ? MOVE : COPY;
    }

    // Synchronized with the closer thread, which lets go of the target folder only while no
    // action runs
    public synchronized EmailID performAction(EmailID e)
        throws FolderException, IOException
    {
        if (e == null) {
            Garrira.getActivityLog().append("Target is null; not performing action: \"" + getName() + "\"");
            return null;
        }
        Busy = true;
        EmailID toReturn = e;
        // Reopens when the cached folder no longer matches the configured name, for example after
        // TargetFolder was edited.
        if (TargetFolder == null || FolderManager.getFolderByName(Config.getValue("TargetFolder", "")) != TargetFolder) {
            if ((TargetFolder = FolderManager.getFolderByName(Config.getValue("TargetFolder", ""))) == null) {
                Garrira.getActivityLog().append("Cannot find folder \"" + Config.getValue("TargetFolder", "") + "\", action not taken.");
                Busy = false;
                return toReturn;
            }
            FolderManager.open(TargetFolder);
            // A thread left from an earlier folder still closes that folder, since it clears the
            // shared fields only while they point to its own folder.
            CloseFolder = new CloseFolderThread(this, TargetFolder);
            CloseFolder.start();
        }
        // Wake the closer thread so it restarts its idle wait
        if (CloseFolder.Ready)
            synchronized (CloseFolder) {
                CloseFolder.interrupt();
            }
        try {
            if (Action == MOVE) {
                // On a move the caller gets the inserted copy's id; on a copy it gets the original
                // back.
                toReturn = TargetFolder.insertEmail(e);
                // The original is deleted only after the insert returned; if the insert throws, it
                // stays in place.
                e.delete();
            } else
            if (Action == COPY)
                TargetFolder.insertEmail(e);
        } finally {
            // also after a failure, so the closer thread can close the folder
            Busy = false;
        }
        return toReturn;
    }

    public InterfaceJPanel getConfigInterface() {
        return new ConfigInterface(this, this);
    }

	// Closes the target folder once it has been idle for a second
	static class CloseFolderThread extends Thread {
	    private MoveFilterAction moveAction;

        /**
         * Becomes true once run first enters its wait, and stays true.
         */
        public boolean Ready;

	    Folder ToClose;

	    public CloseFolderThread(MoveFilterAction moveFilterAction,
				 Folder toClose)
	    {
		moveAction = moveFilterAction;
		Ready = false;
		ToClose = toClose;
	    }

	    /**
	     * Each pass waits up to 1000 ms; an interrupt or a Busy action sends it back to wait
	     * again. Otherwise it detaches itself from the action if still current, closes its folder,
	     * logs any close failure and ends.
	     */
	    public void run() {
	        do
	        try {
	            synchronized (this) {
	                Ready = true;
	                wait(1000L);
	            }
	            synchronized (moveAction) {
	                if (moveAction.Busy)
	                    continue;
	                // The guard keeps a newer folder, opened after this thread started, from being
	                // cleared.
	                if (moveAction.TargetFolder == ToClose) {
	                    moveAction.TargetFolder = null;
	                    moveAction.CloseFolder = null;
	                }
	            }
	            try {
	                FolderManager.close(ToClose);
	            }
	            catch (Exception e) {
	                Garrira.getActivityLog().append(e);
	            }
	            return;
	        }
	        catch (InterruptedException e) { }
	        while (true);
	    }
	}

	/**
	 * getConfigInterface passes the same action as both moveFilterAction and parent; flush stores
	 * the fields in that action's preferences and reinitialises it.
	 */
	static class ConfigInterface extends InterfaceJPanel {
	    private MoveFilterAction moveAction;
        MoveFilterAction Parent;

	    JComboBox ActionSelect;
	    JTextField Destination;
	    String Opts[];
	    
	    public ConfigInterface(MoveFilterAction moveFilterAction,
				   MoveFilterAction parent) {
		super(new FlowLayout());
		moveAction = moveFilterAction;
		Opts = new String[] {
		    "Move", "Copy"
		};
            Parent = parent;
            ActionSelect = new JComboBox(Opts);
            ActionSelect.setSelectedItem(parent.Config.getValue("Action", "Move"));
            add(ActionSelect);
            add(new JLabel(" to folder: "));
            add(Destination = new JTextField(12));
            Destination.setText(parent.Config.getValue("TargetFolder", ""));
	    }

        public void flush() {
            Parent.Config.setValue("Action", (String)ActionSelect.getSelectedItem());
            Parent.Config.setValue("TargetFolder", Destination.getText());
            moveAction.init(Parent.Config);
        }
    }

}
