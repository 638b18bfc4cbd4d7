/*
 * A filter action that runs a configured program for each message and hands the message back
 * unchanged. The Config preferences choose the mode. With IsJavaClass set, init reads the class
 * file named by TheApp, defines it and keeps its main(String[]) in MainMethod, which performAction
 * invokes, passing the raw message as the only argument when PassMsg is set. Otherwise
 * performAction starts TheApp as a native process, waits for it and, with LogOutput set, writes
 * its output to the activity log. ConfigInterface edits these four keys and calls init again when
 * flushed, so a changed class is loaded again.
 */
package garrira;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ExecAppAction implements FilterAction {
    static final String Type = "Execute App";

    /**
     * Editor for the settings. In getConfigInterface, owner and Parent are the same action.
     */
    static class ConfigInterface extends InterfaceJPanel {
        private ExecAppAction owner;

        ExecAppAction Parent;
        JTextField TheApp;
        JCheckBox LogOutput, IsJavaClass, PassMsg;

        public ConfigInterface(ExecAppAction owner, ExecAppAction parent) {
            super();

            this.owner = owner;
            this.Parent = parent;

            setLayout(new GridBagLayout());

            Garrira.addComponent(new JLabel("Native Application / Java Class to Run:"), this, 0, 0, 2, 1, GridBagConstraints.HORIZONTAL, 0, 2, 0, 2, GridBagConstraints.WEST, 1, 0);
            Garrira.addComponent(TheApp = new JTextField(), this, 0, 1, 2, 1, GridBagConstraints.HORIZONTAL, 0, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
            // Each field starts from the stored value; flags are stored as the strings "true" and
            // "false".
            TheApp.setText(parent.Config.getValue("TheApp", ""));

            Garrira.addComponent(IsJavaClass = new JCheckBox("Is a Java Class (enter the path to the class)", parent.Config.getValue("IsJavaClass", "false").equals("true")), this, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 2, 0, 2, GridBagConstraints.CENTER, 1, 0);
            Garrira.addComponent(LogOutput = new JCheckBox("Log output", parent.Config.getValue("LogOutput", "false").equals("true")), this, 1, 2, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 0, 2, GridBagConstraints.CENTER, 1, 0);
            Garrira.addComponent(PassMsg = new JCheckBox("Pass Mesage Argument", parent.Config.getValue("PassMsg", "false").equals("true")), this, 0, 3, 2, 1, GridBagConstraints.HORIZONTAL, 0, 2, 0, 2, GridBagConstraints.CENTER, 1, 0);

            JTextArea d = new JTextArea();
            d.setText("NOTE: If \"Is a Java Class\" is checked, Garrira will call the \"public static void main(String[])\" method directly. If \"Pass Message Argument\" is checked, the message will be put in the argument array.\nIMPORTANT: The \"System.exit\" method must never be called!");
            d.setFont(new Font("SansSerif", Font.PLAIN, 10));
            // Using the panel's own colours for selection hides any selection in the read-only
            // note.
            d.setSelectedTextColor(getForeground());
            d.setSelectionColor(getBackground());
            d.setLineWrap(true);
            d.setWrapStyleWord(true);
            d.setEditable(false);
            d.setOpaque(false);
            Garrira.addComponent(d, this, 0, 4, 2, 1, GridBagConstraints.BOTH, 0, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
        }

        /**
         * Writes the four settings back into the shared Config, then runs init again so that a
         * chosen Java class is loaded from the new path.
         */
        public void flush() {
            Parent.Config.setValue("TheApp", TheApp.getText());
            Parent.Config.setValue("LogOutput", LogOutput.getModel().isSelected() ? "true" : "false");
            Parent.Config.setValue("IsJavaClass", IsJavaClass.getModel().isSelected() ? "true" : "false");
            Parent.Config.setValue("PassMsg", PassMsg.getModel().isSelected() ? "true" : "false");

            owner.init(Parent.Config);
        }
    }

    /**
     * The parameter list (a single String[]) used to look up main.
     */
    static Class[] MainParamTypes = { new String[0].getClass() };
    static String[] NoArgs = new String[0];
    /**
     * These arrays are reused on every call. TheArgs is the argument list passed to invoke, and
     * its one slot holds the String[] that main receives: either NoArgs or MsgArg, which carries
     * the raw message.
     */
    String[] MsgArg = new String[1];
    Object[] TheArgs = new Object[1];

    Method MainMethod;
    Preferences Config;

    public String getType() { return Type; }
    public String getName() { return "Run \"" + Config.getValue("TheApp", "") + "\""; }

    /**
     * Config is kept even when loading fails. Any failure shows a dialog and leaves MainMethod
     * null, which performAction treats as nothing to run.
     */
    public void init(Preferences p) {
        Config = p;

        if (p.getValue("IsJavaClass", "false").equals("true")) {
            try {
                RandomAccessFile f = new RandomAccessFile(p.getValue("TheApp", ""), "r");
                // The whole class file is read into memory, with its length cast to int.
                byte[] classbytes = new byte[(int) f.length()];

                f.readFully(classbytes);
                f.close();

                // Each run of init defines the bytes through a new class loader. getMethod finds
                // only public methods, so a missing or non-public main throws
                // NoSuchMethodException.
                MainMethod = (new ExecAppRule.CustomClassLoader()).defineClassProxy(null, classbytes, 0, classbytes.length).getMethod("main", MainParamTypes);

                int mod = MainMethod.getModifiers();

                // The method must also be static and return void, because it is invoked with a
                // null target.
                if (!(Modifier.isPublic(mod) && Modifier.isStatic(mod) && MainMethod.getReturnType() == void.class)) {
                    new MessageDialog("Exec Action: Java Class unusable", "The main method of \"" + p.getValue("TheApp", "") + "\" should be \"public static void main(String[])\"", Garrira.getResourceImageIcon("Exclaim.gif"));
                    MainMethod = null;
                }
            } catch (IOException ioe) {
                new MessageDialog("Exec Action", "An I/O Error has occured while loading \"" + p.getValue("TheApp", "") + "\", please ensure you have specified the right file", Garrira.getResourceImageIcon("Exclaim.gif"), ioe);
                MainMethod = null;
            } catch (NoSuchMethodException nsme) {
                new MessageDialog("Exec Action", "The \"main(String[])\" method does not exist in \"" + p.getValue("TheApp", "") + "\" !", Garrira.getResourceImageIcon("Exclaim.gif"), nsme);
                MainMethod = null;
            } catch (Throwable t) {
                new MessageDialog("Exec App/Class Rule", "An error has occured while loading \"" + p.getValue("TheApp", "") + "\" !", Garrira.getResourceImageIcon("Exclaim.gif"), t);
                MainMethod = null;
            }
        } else {
            MainMethod = null;
        }
    }

    public InterfaceJPanel getConfigInterface() { return new ConfigInterface(this, this); };

    public EmailID performAction(EmailID msg) {
        Process p;

        // When the class failed to load, MainMethod is null and nothing is run.
        if (Config.getValue("IsJavaClass", "false").equals("true")) {
            if (MainMethod == null)
                return msg;
            try {
                if (Config.getValue("PassMsg", "false").equals("true")) {
                    TheArgs[0] = MsgArg;
                    MsgArg[0] = msg.getRawMessage();
                } else {
                    TheArgs[0] = NoArgs;
                }

                // A null target works because main is static. An exception thrown inside main
                // arrives wrapped in InvocationTargetException and is shown in the dialog.
                MainMethod.invoke(null, TheArgs);
            } catch (Exception e) {
                new MessageDialog("Exec App/Class Action", "An error has occured while trying to invoke the \"public static void main(String[])\" method of the Java Class \"" + Config.getValue("TheApp", "") + "\"", Garrira.getResourceImageIcon("Exclaim.gif"), e);
            }
        } else {
            try {
                // exec(String) splits the command line on whitespace, so TheApp can carry
                // arguments, but quoting is not honoured.
                p = Runtime.getRuntime().exec(Config.getValue("TheApp", ""));

                try {
                    InputStream i;
                    StringBuffer buf;

                    // The output is read to its end, turning each byte into one char, before the
                    // wait, so that a full pipe cannot block the process.
                    i = p.getInputStream();
                    buf = new StringBuffer();
                    for (int c; (c = i.read()) != -1; ) {
                        buf.append((char) c);
                    }
                    i.close();

                    p.waitFor();

                    if (Config.getValue("LogOutput", "false").equals("true")) {
                        Garrira.getActivityLog().append(buf.toString());
                    }
                } catch (InterruptedException ie) {
                    Garrira.getActivityLog().append(ie);
                }
            } catch (IOException e) {
                new MessageDialog("Exec Action", "An I/O error has occured while trying to execute the specified application: \"" + Config.getValue("TheApp", "") + "\"", Garrira.getResourceImageIcon("Exclaim.gif"), e);
            }
        }

        // Every path returns the message it was given, so this action never replaces or drops it.
        return msg;
    }
}
