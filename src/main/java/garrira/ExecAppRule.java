/*
 * Decides whether an email matches by running a configured target, either a Java class file read
 * from disk or a native command line. init reads the preferences and, in class mode, loads the
 * class and keeps its static getResult(String) method in GetResultMethod. eval then either invokes
 * that method, optionally passing the raw message, or runs the command and treats a nonzero exit
 * status as a match. The nested ConfigInterface edits the same Preferences object and calls init
 * again on flush, so edits apply without rebuilding the rule.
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

public class ExecAppRule implements FilterRule {
    static final String Type = "Exec Result";
    /**
     * Read again on each call rather than cached, so values written by ConfigInterface.flush are
     * seen by getName and eval at once.
     */
    Preferences Config;
    static Class[] ParamTypes = { String.class };
    /**
     * One argument array is reused for every reflective call; eval overwrites its single slot
     * before each invoke.
     */
    Object[] Args = new Object[1];
    
    /**
     * Null when the rule is not in class mode or when loading or checking the class failed; eval
     * uses null to skip the reflective path.
     */
    Method GetResultMethod;

    public String getType() {
        return Type;
    }

    public String getName() {
        return "Result of \"" + Config.getValue("TheApp", "") + "\"";
    }

    public InterfaceJPanel getConfigInterface() {
        return new ConfigInterface(this, this);
    }

    public void init(Preferences Config) {
        this.Config = Config;
        if (Config.getValue("IsJavaClass", "false").equals("true")) {
            try {
                RandomAccessFile RAF = new RandomAccessFile(Config.getValue("TheApp", ""), "r");
                // The whole file is read into one array, with the file's long length narrowed to
                // int for the buffer size.
                byte b[] = new byte[(int)RAF.length()];
                RAF.readFully(b);
                RAF.close();
                // A new loader is created on every init, so a class with the same name can be
                // defined again after the file changes; the null name lets defineClass take the
                // name from the bytes themselves.
                Class c = new CustomClassLoader().defineClassProxy(null, b, 0, b.length);
                GetResultMethod = c.getMethod("getResult", ParamTypes);
                int modifiers = GetResultMethod.getModifiers();
                // getMethod has already found a public method by name and parameter types. This
                // check also requires static, because eval invokes it with no receiver, and a
                // primitive boolean return, because eval unboxes a Boolean.
                if (!Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers) || GetResultMethod.getReturnType() != Boolean.TYPE) {
                    new MessageDialog("Exec Result Rule: Java Class unusable", "The getResult method of \"" + Config.getValue("TheApp", "") + "\" should be \"public static boolean getResult(String)\"", Garrira.getResourceImageIcon("Exclaim.gif"));
                    GetResultMethod = null;
                }
            } catch(IOException E) {
                new MessageDialog("Exec App/Class Rule", "An I/O Error has occured while loading \"" + Config.getValue("TheApp", "") + "\", please ensure you have specified the right file", Garrira.getResourceImageIcon("Exclaim.gif"), E);
                GetResultMethod = null;
            } catch(NoSuchMethodException E) {
                new MessageDialog("Exec App/Class Rule", "The \"getResult(String)\" method does not exist in \"" + Config.getValue("TheApp", "") + "\" !", Garrira.getResourceImageIcon("Exclaim.gif"), E);
                GetResultMethod = null;
            } catch(Throwable E) {
                // May be a linkage error, don't catch Exception but Throwable
                new MessageDialog("Exec App/Class Rule", "An error has occured while loading the specified Java Class \"" + Config.getValue("TheApp", "") + "\" !", Garrira.getResourceImageIcon("Exclaim.gif"), E);
                GetResultMethod = null;
            }
        } else {
            GetResultMethod = null;
        }
    }

    public boolean eval(EmailID ID) throws FolderException, IOException {
        // The reflective path needs both the flag and a method that loaded and passed the checks.
        if (Config.getValue("IsJavaClass", "false").equals("true") && GetResultMethod != null) {
            boolean b;
            try {
                // With PassMsg set, the raw message text is the argument; otherwise null is
                // passed, as the note in the config panel describes.
                Args[0] = Config.getValue("PassMsg", "false").equals("true") ? ID.getRawMessage() : null;
                // The receiver is null because the method is static, and the boolean result comes
                // back boxed. Any exception, including one thrown inside getResult and wrapped by
                // invoke, is reported and counts as no match.
                b = ((Boolean)GetResultMethod.invoke(null, Args)).booleanValue();
            } catch(Exception E) {
                new MessageDialog("Exec App/Class Rule", "An error has occured while trying to invoke the \"public static boolean getResult()\" method of the Java Class \"" + Config.getValue("TheApp", "") + "\"", Garrira.getResourceImageIcon("Exclaim.gif"), E);
                b = false;
            }
            return b;
        }
        // A Java class that did not load is no match, and is not run as a command
        if (Config.getValue("IsJavaClass", "false").equals("true"))
            return false;
        try {
            // Runtime.exec(String) splits the command on whitespace, so arguments are separated by
            // spaces and cannot themselves contain spaces.
            Process P = Runtime.getRuntime().exec(Config.getValue("TheApp", ""));
            try {
                // The output is read to its end before the wait, so that a full pipe cannot block
                // the process. Each byte becomes one char.
                InputStream InS = P.getInputStream();
                StringBuffer SB = new StringBuffer();
                for (int c; (c = InS.read()) != -1; )
                    SB.append((char)c);
                InS.close();
                P.waitFor();
                if (Config.getValue("LogOutput", "false").equals("true"))
                    Garrira.getActivityLog().append(SB.toString());
                // A nonzero exit status is a match: exit code 0 gives false and exit code 1 gives
                // true.
                return P.exitValue() != 0;
            } catch(InterruptedException E) {
                // An interrupted wait is logged and falls through to the false result below.
                Garrira.getActivityLog().append(E);
            }
        } catch(IOException E) {
            new MessageDialog("Exec App/Class Rule", "An I/O error has occured while trying to execute the specified application: \"" + Config.getValue("TheApp", "") + "\"", Garrira.getResourceImageIcon("Exclaim.gif"), E);
        }
        return false;
    }
    /**
     * Edits the four keys TheApp, LogOutput, IsJavaClass and PassMsg. Checkbox states are stored
     * as the strings "true" and "false", the only form that the rule's equals checks read as true.
     */
    static class ConfigInterface extends InterfaceJPanel {
        private ExecAppRule owner;
        ExecAppRule Parent;
        JTextField TheApp;
        JCheckBox LogOutput, IsJavaClass, PassMsg;

        public ConfigInterface(ExecAppRule owner, ExecAppRule Rule) {
            this.owner = owner;
            Parent = Rule;
            setLayout(new GridBagLayout());
            Garrira.addComponent(new JLabel("Native Application / Java Class to Run:"), this, 0, 0, 2, 1, GridBagConstraints.HORIZONTAL, 0, 2, 0, 2, GridBagConstraints.WEST, 1, 0);
            Garrira.addComponent(TheApp = new JTextField(), this, 0, 1, 2, 1, GridBagConstraints.HORIZONTAL, 0, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
            TheApp.setText(Rule.Config.getValue("TheApp", ""));
            Garrira.addComponent(IsJavaClass = new JCheckBox("Is a Java Class (enter the path to the class)", Rule.Config.getValue("IsJavaClass", "false").equals("true")), this, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 2, 0, 2, GridBagConstraints.CENTER, 1, 0);            
            Garrira.addComponent(LogOutput = new JCheckBox("Log output", Rule.Config.getValue("LogOutput", "false").equals("true")), this, 1, 2, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 0, 2, GridBagConstraints.CENTER, 1, 0);
            Garrira.addComponent(PassMsg = new JCheckBox("Pass Mesage Argument", Rule.Config.getValue("PassMsg", "false").equals("true")), this, 0, 3, 2, 1, GridBagConstraints.HORIZONTAL, 0, 2, 0, 2, GridBagConstraints.CENTER, 1, 0);
            JTextArea TempLabel = new JTextArea();
            TempLabel.setText("NOTE: If \"Is a Java Class\" is checked, Garrira will call the \"public static boolean getResult(String)\" method directly. If \"Pass Message Argument\" is checked, the message will be put in the String argument (otherwise, a null).\nIMPORTANT: The \"System.exit\" method must never be called!");
            TempLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
            TempLabel.setSelectedTextColor(getForeground());
            TempLabel.setSelectionColor(getBackground());
            TempLabel.setLineWrap(true);
            TempLabel.setWrapStyleWord(true);
            TempLabel.setEditable(false);
            TempLabel.setOpaque(false);
            Garrira.addComponent(TempLabel, this, 0, 4, 2, 1, GridBagConstraints.BOTH, 0, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
        }
        public void flush() {
            Parent.Config.setValue("TheApp", TheApp.getText());
            Parent.Config.setValue("LogOutput", LogOutput.getModel().isSelected() ? "true" : "false");
            Parent.Config.setValue("IsJavaClass", IsJavaClass.getModel().isSelected() ? "true" : "false");
            Parent.Config.setValue("PassMsg", PassMsg.getModel().isSelected() ? "true" : "false");
            // Reinitialising reloads the class or clears GetResultMethod, so a changed path or
            // mode is applied before the next eval.
            owner.init(Parent.Config);
        }
    }
    /**
     * Exposes the protected defineClass so init can turn raw class-file bytes into a Class, and
     * resolveClass links it before use. loadClass only defers to the default lookup.
     */
    static class CustomClassLoader extends ClassLoader {
        public Class defineClassProxy(String name, byte[] b, int off, int len) {
            Class c = defineClass(name, b, off, len);
            resolveClass(c);
            return c;
        }
        protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
            return super.loadClass(name, resolve);
        }
    }
}
