/*
 * Presents a modal list of import types and, on Ok, creates the matching import window by
 * reflection. Imports and ImportAgents are parallel arrays: the list shows Imports, and the
 * selected index picks the class from ImportAgents. That class needs a no-argument constructor and
 * must be a JFrame.
 */
package garrira;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

  /** Dialog to select and launch a specific Import
      as listed in the @Imports array
      <BR>The matching Import classes are held in the @ImportAgents array
      */

public class ImportTool extends JDialog implements ActionListener {

  /**
   * Entries must stay in the same order as ImportAgents.
   */
  static String[] Imports = {   "Import Mail from Messenger" };
  static Class[] ImportAgents = {
    ImportNetscapeMail.class
  };
  JList ImportTypes;
  JButton Ok;
  JButton Cancel;

  public ImportTool() {
    super();

    setTitle("Import Tool");
    getContentPane().setLayout(new GridBagLayout());
    Garrira.addComponent(new JLabel("Select Type of Import:"), getContentPane(), 
                             0, 0, 2, 1, GridBagConstraints.NONE,
                             2, 6, 0, 2, GridBagConstraints.WEST, 0,0);

    Garrira.addComponent(new JScrollPane(ImportTypes = new JList(Imports), JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), getContentPane(),
                             0, 1, 2, 1, GridBagConstraints.BOTH, 2,
                             2, 2, 2, GridBagConstraints.CENTER, 1,1);
    // The prototype string sets the cell width, so the list's size does not depend on its entries.
    ImportTypes.setPrototypeCellValue("The quick brown fox jumped over");
    ImportTypes.setVisibleRowCount(4);

    Garrira.addComponent(Ok = new JButton("Ok"), getContentPane(),
                             0, 2, 1, 1, GridBagConstraints.NONE,
                             2, 2, 2, 2, GridBagConstraints.EAST, 1,0);

    Ok.addActionListener(this);

    Garrira.addComponent(Cancel = new JButton("Cancel"), getContentPane(),
                             1, 2, 1, 1, GridBagConstraints.NONE,
                             2, 2, 2, 2, GridBagConstraints.WEST, 1,0);
    Cancel.addActionListener(this);

    pack();
    setResizable(false);
    setModal(true);
    Garrira.centerWindow(this);
    // The dialog is modal, so showDialog returns only after it closes.
    setVisible(true);
  }

  public static void showDialog() {
    new ImportTool();
  }

  public void actionPerformed(ActionEvent e) {
    if(e.getSource() == Ok) {
      // With no selection, Ok does nothing and the dialog stays open.
      if(ImportTypes.getSelectedIndex() < 0 ||
         ImportTypes.getSelectedIndex() >= Imports.length) {
        return;
      }

      JFrame TheImport = null;
      try {
        // The import window shows itself in its own constructor; a failure there ends up in the
        // catch below.
        TheImport =
          (JFrame) ImportAgents[ImportTypes.getSelectedIndex()].newInstance();
      } catch(Exception E) {
        new MessageDialog("Import Tool",
                          "Unable to instantiate Import module!",
                          Garrira.getResourceImageIcon("Exclaim.gif"),
                          E);
      }
      if(TheImport!=null) {
        // An empty title is replaced by the list label.
        if(TheImport.getTitle()==null || TheImport.getTitle().trim().length()==0)
          TheImport.setTitle(Imports[ImportTypes.getSelectedIndex()]);
        TheImport.setIconImage(Garrira.getResourceImageIcon("Import.gif").getImage());
        TheImport.toFront();
      }
    }
    // Reached on Cancel and after any Ok with a valid selection, even when creation failed.
    setVisible(false);
    dispose();
  }
}
