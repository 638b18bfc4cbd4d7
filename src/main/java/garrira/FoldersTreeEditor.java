/*
 * A panel that shows the folder hierarchy as a tree and lets the user add and remove folders. It
 * acts as its own JTree's data model and cell renderer, reading FolderNode children straight from
 * FolderManager's root node. Adding goes through a nested modal dialog that creates the folder and
 * then calls fireInserted. Removing happens here and calls fireRemoved, which keeps the JTree in
 * step with FolderManager. One EventListenerList holds both the tree-model listeners and the
 * FolderSelectedListeners, which are told the selected Folder, or null, whenever the selection
 * changes.
 */
package garrira;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class FoldersTreeEditor extends JPanel implements TreeModel,
TreeCellRenderer,
ActionListener,
TreeSelectionListener {
	JTree TreeView;
	/**
	 * A single label is reused for every cell, so its text, icon and background must be reset on
	 * every render call.
	 */
	JLabel CellRenderer;
	JButton AddFolder, RemoveFolder;
	Icon FolderRootIcon;
	/**
	 * Holds entries for two listener types; the fire methods filter them by class key.
	 */
	EventListenerList ListenerList = new EventListenerList();

	public FoldersTreeEditor() {
		super(new GridBagLayout());

		FolderRootIcon = Garrira.getResourceImageIcon("FolderRoot.gif");
		CellRenderer = new JLabel();
		CellRenderer.setHorizontalTextPosition(JLabel.RIGHT);
		CellRenderer.setOpaque(true);

		// Passing this as the model makes the JTree register itself through addTreeModelListener,
		// so fireInserted and fireRemoved reach it.
		TreeView = new JTree(this);
		TreeView.setCellRenderer(this);
		TreeView.setRootVisible(true);
		TreeView.setShowsRootHandles(false);
		TreeView.getSelectionModel().addTreeSelectionListener(this);

		// The header spans both columns of row 0.
		addComponent(new JLabel(Garrira.
				getResourceImageIcon("FoldersHeader.gif")), this,
				0, 0, 2, 1,
				GridBagConstraints.HORIZONTAL, 0, 0, 0, 0, GridBagConstraints.CENTER,
				2, 0);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(TreeView), BorderLayout.CENTER);

		panel.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));

		// Only the tree row has a vertical weight, so it takes all extra height.
		addComponent(panel, this,
				0, 1, 2, 1,
				GridBagConstraints.BOTH, 0, 0, 0, 0, GridBagConstraints.NORTH,
				2, 1);

		addComponent(AddFolder = new RollOverButton(Garrira.
				getResourceImageIcon("PlusFolder.gif"),
				Garrira.getResourceImageIcon("PlusFolder.gif"),
				"AddFolder",
				"Add New Folder"), this,
				0, 2, 1, 1,
				GridBagConstraints.NONE, 0, 0, 0, 0, GridBagConstraints.CENTER,
				1, 0);

		addComponent(RemoveFolder = new RollOverButton(Garrira.
				getResourceImageIcon("MinusFolder.gif"),
				Garrira.getResourceImageIcon("MinusFolder.gif"),
				"RemoveFolder", "Remove Folder"),
				this,
				1, 2, 1, 1,
				GridBagConstraints.NONE, 0, 0, 0, 0, GridBagConstraints.CENTER,
				1, 0);

		AddFolder.addActionListener(this);
		RemoveFolder.addActionListener(this);
	}

	/**
	 * Wraps GridBagConstraints. The four inset arguments go in top, left, bottom, right order, as
	 * Insets expects.
	 */
	void addComponent(Component c, Container cont, int x, int y, int w, int h,
			int fill, int t, int l, int b, int r, int anc, int wx, int wy) {
		GridBagConstraints gb = new GridBagConstraints();
		gb.gridx = x; gb.gridy = y;
		gb.gridwidth = w; gb.gridheight = h;
		gb.fill = fill;
		gb.anchor = anc;
		gb.weightx = wx; gb.weighty = wy;
		gb.insets = new Insets(t, l, b, r);

		cont.add(c, gb);
	}
	/**
	 * A removed path, such as one from clearSelection, reports null. The root node's ThisFolder is
	 * null, so selecting the root also reports null.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		if ( e.isAddedPath() )
			fireFolderSelected(((FolderNode)e.getPath().getLastPathComponent())
					.ThisFolder);
		else
			fireFolderSelected(null);
	}
	public void actionPerformed(ActionEvent e) {
		if ( e.getActionCommand().equals("AddFolder") ) {
			// The dialog is modal and shows itself from its constructor, so this call returns only
			// after it closes. Any tree update happens inside the dialog.
			new AddFolderDialog(this);	// This is a Dialog Box...
		}
		else if ( e.getActionCommand().equals("RemoveFolder") ) {
			TreePath path = TreeView.getSelectionPath();
			int n;
			int w[] = new int[1];
			Object o[] = new Object[1];

			// Returns without doing anything when nothing is selected, when the root is selected,
			// or when the user does not answer Yes. Short-circuiting ensures the confirmation's
			// cast and name lookup only run for a non-root node.
			if ( path == null
					|| path.getLastPathComponent() == FolderManager.getRootFolderNode()
					|| JOptionPane.showConfirmDialog(getTopLevelAncestor(),
							"Delete the folder \"" +
							((FolderNode)path.getLastPathComponent())
							.ThisFolder.getFolderName() + "\" ?\n" +
							"Warning: All messages in the Folder will be lost.",
							"Delete Folder", JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE,
							Garrira.getResourceImageIcon("Exclaim.gif"))
							!= JOptionPane.YES_OPTION )
				return;

			if ( path != null &&
					path.getLastPathComponent() !=
						FolderManager.getRootFolderNode() ) {
				// Remembers the row so the selection can be put back near the same place.
				n = TreeView.getRowForPath(path);

				// Deselect all
				TreeView.clearSelection();

				// The index must be taken before removal, because indexOf returns -1 afterwards
				// and the removal event needs the child's former position.
				w[0] = (((FolderNode)path.
						getPathComponent(path.getPathCount()-2)).SubFolders.
						indexOf(path.getLastPathComponent()));
				o[0] = path.getLastPathComponent();
				// TreeModelEvent wants the path to the parent, which is the selected path without
				// its last element.
				Object parent[] = new Object[path.getPathCount()-1];
				for ( int i=0; i<path.getPathCount()-1; i++ )
					parent[i] = path.getPathComponent(i);

				// The tree is notified only if removeFolder succeeds. On FolderManagerException it
				// stays unchanged and a message dialog explains why.
				try {
					FolderManager.removeFolder((FolderNode)path.
							getPathComponent(path.getPathCount()-2),
							(FolderNode)path.getLastPathComponent());
					fireRemoved(new TreeModelEvent(this, parent, w, o));
				} catch ( FolderManagerException err ) {
					new MessageDialog("Folders-Tree Editor", 
							"Unable to delete the selected Folder - " +
							"it is still in use!",
							Garrira.getResourceImageIcon("Exclaim.gif"),
							err);
				}

				// Set the selection back
				if ( TreeView.getRowCount() != 0 )
					TreeView.setSelectionRow((n<TreeView.getRowCount() ?
							n : TreeView.getRowCount()-1));
			}
		}
	}
	public void addTreeModelListener(TreeModelListener l) {
		ListenerList.add(TreeModelListener.class, l);
	}
	public void removeTreeModelListener(TreeModelListener l) {
		ListenerList.remove(TreeModelListener.class, l);
	}
	public void fireInserted(TreeModelEvent e) {
		// The array holds pairs of (class, listener). Walking it backwards in steps of 2 notifies
		// listeners in reverse order of registration.
		Object l[] = ListenerList.getListenerList();

		for ( int i=l.length-2; i>=0; i -= 2 ) {
			if ( l[i] == TreeModelListener.class )
				((TreeModelListener)l[i+1]).treeNodesInserted(e);
		}
	}
	public void fireRemoved(TreeModelEvent e) {
		Object l[] = ListenerList.getListenerList();

		for ( int i=l.length-2; i>=0; i -= 2 ) {
			if ( l[i] == TreeModelListener.class )
				((TreeModelListener)l[i+1]).treeNodesRemoved(e);
		}
	}
	public void addFolderSelectedListener(FolderSelectedListener l) {
		ListenerList.add(FolderSelectedListener.class, l);
	}
	public void removeFolderSelectedListener(FolderSelectedListener l) {
		ListenerList.remove(FolderSelectedListener.class, l);
	}
	/**
	 * Uses the same pair walk as fireInserted, but for FolderSelectedListener entries.
	 */
	public void fireFolderSelected(Folder v) {
		Object l[] = ListenerList.getListenerList();

		for ( int i=l.length-2; i>=0; i -= 2 ) {
			if ( l[i] == FolderSelectedListener.class )
				((FolderSelectedListener)l[i+1]).selectedFolder(v);
		}
	}
	/**
	 * A null SubFolders list counts as no children.
	 */
	public int getChildCount(Object v) {
		if ( ((FolderNode)v).SubFolders != null )
			return ((FolderNode)v).SubFolders.size();
		else
			return 0;
	}
	public Object getChild(Object v, int i) {
		return ((FolderNode)v).SubFolders.elementAt(i);
	}
	public int getIndexOfChild(Object v1, Object v2) {
		return ((FolderNode)v1).SubFolders.indexOf(v2);
	}
	public Object getRoot() {
		return FolderManager.getRootFolderNode();
	}
	/**
	 * Every node, even an empty one, is drawn as a folder that can hold children.
	 */
	public boolean isLeaf(Object v) {
		return false;
	}
	public void valueForPathChanged(TreePath p, Object v) {
	}
	public Component getTreeCellRendererComponent(JTree t, Object v, boolean s,
			boolean e, boolean l, int n, boolean f) {
		// Highlight the selected node
		CellRenderer.setBackground((s ? Color.yellow : t.getBackground()));
		// A null ThisFolder marks the root node.
		if ( ((FolderNode)v).ThisFolder != null ) {// Not the root object
			CellRenderer.setText(((FolderNode)v).ThisFolder.getFolderName());
			CellRenderer.setIcon(((FolderNode)v).ThisFolder.getIcon());
		}
		else {								// The root object
			CellRenderer.setText("Folders");
			CellRenderer.setIcon(FolderRootIcon);
		}
		return CellRenderer;
	}

	/**
	 * A modal dialog that creates a folder under the editor's selected node, or under the root,
	 * and reports the insertion through the owner.
	 */
	static class AddFolderDialog extends JDialog implements ActionListener {
		private FoldersTreeEditor owner;
		JTextField FolderName;
		JComboBox FolderType;
		JTextArea TypeDescription;
		JButton Ok, Cancel;
		String FolderTypes[];

		public AddFolderDialog(FoldersTreeEditor f) {
			super();

			owner = f;

			setModal(true);

			setTitle("Add New Folder");

			JPanel p = new JPanel(new BorderLayout());
			// The BorderLayout is replaced at once by GridBagLayout.
			p.setLayout(new GridBagLayout());
			p.setBorder(new BevelBorder(BevelBorder.RAISED));

			// Folder's name stuff...
			JPanel c = new JPanel(new GridBagLayout());
			f.addComponent(new JLabel("Folder Name:"), c,
					0, 0, 1, 1,
					GridBagConstraints.NONE, 5, 5, 5, 5,
					GridBagConstraints.WEST, 0, 0);
			f.addComponent(FolderName = new JTextField(20), c,
					1, 0, 1, 1,
					GridBagConstraints.HORIZONTAL, 5, 0, 5, 5,
					GridBagConstraints.WEST, 1, 0);

			f.addComponent(c, p,
					0, 0, 2, 1,
					GridBagConstraints.HORIZONTAL, 0, 0, 0, 0,
					GridBagConstraints.CENTER, 1, 0);

			// Folder's options stuff...
			c = new JPanel(new GridBagLayout());
			c.setBorder(new TitledBorder(
						new EtchedBorder(EtchedBorder.LOWERED),
						"Select Folder Type",
						TitledBorder.LEFT,
						TitledBorder.TOP));

			// If FolderManager reports no types, setSelectedIndex(0) below throws
			// IllegalArgumentException.
			FolderType = new JComboBox(FolderManager.getFolderTypes());
			FolderType.setEditable(false);

			f.addComponent(FolderType, c,
					0, 0, 1, 1,
					GridBagConstraints.NONE, 5, 0, 0, 0,
					GridBagConstraints.CENTER, 0, 0);

			f.addComponent(new JLabel("Description:"), c,
					0, 1, 1, 1,
					GridBagConstraints.NONE, 10, 0, 0, 0,
					GridBagConstraints.CENTER, 0, 0);

			f.addComponent(new JScrollPane(TypeDescription =
						new JTextArea(8, 20),
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
					c,
					0, 2, 1, 1,
					GridBagConstraints.BOTH, 2, 5, 5, 5,
					GridBagConstraints.CENTER, 1, 1);
			TypeDescription.setLineWrap(true);
			TypeDescription.setWrapStyleWord(true);
			TypeDescription.setEditable(false);

			f.addComponent(c, p,
					0, 1, 2, 1,
					GridBagConstraints.BOTH, 0, 5, 0, 5,
					GridBagConstraints.NORTH, 1, 1);


			// Finish stuff
			f.addComponent(Ok = new JButton("Create"), p,
					0, 2, 1, 1,
					GridBagConstraints.NONE, 5, 0, 5, 0,
					GridBagConstraints.CENTER, 1, 0);
			f.addComponent(Cancel = new JButton("Cancel"), p,
					1, 2, 1, 1,
					GridBagConstraints.NONE, 5, 0, 5, 0,
					GridBagConstraints.CENTER, 1, 0);

			// The buttons' action commands default to their labels, "Create" and "Cancel", which
			// actionPerformed tests.
			Ok.addActionListener(this);
			Cancel.addActionListener(this);
			FolderType.addActionListener(this);

			// This runs after the listener is attached. JComboBox fires an action event here, so
			// the description is filled in before the dialog appears.
			FolderType.setSelectedIndex(0);

			this.getContentPane().add(p, BorderLayout.CENTER);

			// Packing first gives the window its size, so it can be centered. setVisible comes
			// last because it blocks until the dialog is disposed.
			this.pack();

			Garrira.centerWindow(this);

			this.setResizable(false);

			this.setVisible(true);
		}
		public void actionPerformed(ActionEvent e) {
			// Checks the source first, because combo box events carry their own action command
			// rather than a button label.
			if ( e.getSource() == FolderType ) {
				if ( FolderType.getSelectedItem() != null ) {
					TypeDescription.setText(FolderManager.
							getFolderSample((String)FolderType.getSelectedItem()).
							getDescription());
				}
				else {
					TypeDescription.setText("");
				}
				TypeDescription.repaint();
			}
			else if ( e.getActionCommand().equals("Create") ) {
				TreePath p;
				FolderNode n;
				int w[] = new int[1];
				Object o[] = new Object[1];

				// With no selection, the new folder goes directly under the root.
				if ( (p=owner.TreeView.getSelectionPath()) == null )
					p = new TreePath(FolderManager.getRootFolderNode());
				n = FolderManager.createFolder((FolderNode)p.
						getLastPathComponent(),
						FolderName.getText(),
						(String)FolderType.getSelectedItem());

				// The index is looked up after creation, so it is the new node's position in its
				// parent. The event path p leads to that parent.
				w[0] = (((FolderNode)p.getLastPathComponent()).SubFolders.
						indexOf(n));
				o[0] = n;
				owner.fireInserted(new TreeModelEvent(owner, p, w, o));
				// Display the path to the newly created Folder
				Object a[] = new Object[p.getPathCount()+1];
				for ( int i=0; i<p.getPathCount(); i++ )
					a[i] = p.getPathComponent(i);
				a[p.getPathCount()] = n;
				owner.TreeView.makeVisible(new TreePath(a));

				// Disposing ends the modal wait in the constructor, which returns control to the
				// editor's actionPerformed.
				setVisible(false);
				dispose();
			}
			else if ( e.getActionCommand().equals("Cancel") ) {
				setVisible(false);
				dispose();
			}
		}
	}
}
