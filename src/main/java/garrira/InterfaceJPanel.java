/*
 * Abstract panel whose subclasses must implement flush().
 */
package garrira;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public abstract class InterfaceJPanel extends JPanel {

  public InterfaceJPanel() {
    super();
  }

  public InterfaceJPanel(LayoutManager l) {
    super(l);
  }

  public abstract void flush();
}
