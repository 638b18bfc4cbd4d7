/*
 * Content handler that reports type "default" and gives no description, view or extensions.
 * Launching it opens the save dialog, and a missing file name becomes "Untitled.att".
 */
package garrira;

import java.awt.Component;

import javax.swing.Icon;

public class DefaultHandler extends ContentHandler {
    static Icon ContentIcon = Garrira.getResourceImageIcon("Unknown.gif");

    public DefaultHandler() {
    }

    public String getType() { return "default"; }
    public String getDescription() { return null; }
    public Component getView() { return null; }
    public String[] getExtensions() { return null; }
    public Icon getIcon() { return ContentIcon; }

    public void performLaunch() {
        showSaveDialog();
    }

    public String getFileName() {
        String s = super.getFileName();

        if (s == null) s = "Untitled.att";

        return s;
    }
}
