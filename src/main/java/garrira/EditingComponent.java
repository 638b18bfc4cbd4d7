/*
 * Panel that edits a target object, which is set with setTarget and read back with getTarget.
 */
package garrira;

import java.awt.LayoutManager;

public abstract class EditingComponent extends InterfaceJPanel {
    public EditingComponent() { super(); }
    public EditingComponent(LayoutManager lm) { super(lm); }

    public abstract Object getTarget();
    public abstract void setTarget(Object obj);
}
