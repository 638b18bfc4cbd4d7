/*
 * Opens a window showing the preference hierarchy as a read-only tree. CustomModel copies the
 * preferences into Branch nodes when it is built, so the tree is a snapshot. Refresh swaps in a
 * new snapshot instead of firing change events, and Done or closing the window disposes the frame.
 * Branches are the inner nodes, and "name = value" strings are the leaves.
 */
package garrira;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ViewPrefsTreeWindow extends JFrame implements ActionListener
{
	public ViewPrefsTreeWindow()
	{
		super("Preferences Tree");
		getContentPane().setLayout(new BorderLayout());

		//Add Children
		getContentPane().add(new JScrollPane(TreeView = new JTree(new CustomModel()), ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
		TreeView.setEditable(false);

		//Controls Panel
		JPanel Controls = new JPanel(new FlowLayout());

		Controls.add(Refresh = new JButton("Refresh"));
		Refresh.addActionListener(this);

		Controls.add(Done = new JButton("Done"));
		Done.addActionListener(this);

		Controls.setBorder(new SoftBevelBorder(BevelBorder.RAISED));

		getContentPane().add(Controls, BorderLayout.SOUTH);

		//Initialize Window
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent WinObj)
			{
				setVisible(false);
				dispose();
			}
		});

		pack();
		// Fixes the size at 500 by 450 after pack has laid out the children.
		setSize(500, 450);

		Garrira.centerWindow(this);
		setVisible(true);
	}

	//ActionListener
	public void actionPerformed(ActionEvent EventObj)
	{
		// A JButton's action command defaults to its label, so these texts must match the button
		// captions.
		if (EventObj.getActionCommand().equals("Refresh"))
		{
			// The model never notifies its listeners, so a new model is how current values reach
			// the tree.
			TreeView.setModel(new CustomModel());
		}
		else if (EventObj.getActionCommand().equals("Done"))
		{
			setVisible(false);
			dispose();
		}
	}

	//Inner Members
	JTree TreeView;
	JButton Refresh, Done;

	//Inner Classes
	public class CustomModel implements TreeModel
	{
		public CustomModel()
		{
			PreferencesCapture = build(Garrira.getRootPrefs());
		}

		//EventListener Management
		EventListenerList ListenerList = new EventListenerList();

		public void addTreeModelListener(TreeModelListener Listener)
		{
            ListenerList.add(TreeModelListener.class, Listener);
        }

		public void removeTreeModelListener(TreeModelListener Listener)
		{
            ListenerList.remove(TreeModelListener.class, Listener);
		}
		
		//Tree Accessors
		public int getChildCount(Object Parent)
		{
			// JTree asks for children only of non-leaf nodes, and every non-string node here is a
			// Branch, so the cast holds.
			return ((Branch)Parent).Items.size();
		}

		public Object getChild(Object Parent, int ChildItem)
		{
			return ((Branch)Parent).Items.elementAt(ChildItem);
		}

		public int getIndexOfChild(Object Parent, Object ChildItem)
		{
			return ((Branch)Parent).Items.indexOf(ChildItem);
		}
		
		public Object getRoot()
		{
			return PreferencesCapture;
		}

		public boolean isLeaf(Object Node)
		{
			// Only strings are leaves, so a preference with no values or sub-preferences still
			// shows as a folder with no children.
			return Node instanceof String;
		}

		public void valueForPathChanged(TreePath PathTo, Object NewValue)
		{
			//Tree is read-only
		}

		//Build Model Tree
		class Branch
		{
			public Branch(String Title, Vector BranchItems)
			{
				Name = Title;
				Items = BranchItems;
			}

			public String Name;
			public Vector Items;

			public String toString()
			{
				return Name;
			}
		}

		Branch build(Preferences Prefs)
		{
			// Recurses depth first: each sub-preference becomes a child Branch listed before this
			// node's values, and the values follow in the order their key enumeration yields them.
			Branch Node = new Branch(Prefs.getPrefName(), new Vector());

			Vector SubPrefs = Prefs.getSubPrefs();
			for (int T=0; T<SubPrefs.size(); T++)
					Node.Items.addElement(build((Preferences)SubPrefs.elementAt(T)));

			//Create Name List
			Enumeration Names = Prefs.getValues().keys();
			while (Names.hasMoreElements())
			{
				String ThisName = (String)Names.nextElement();
				// Each value becomes a plain string; key Width with value 250 gives "Width = 250".
				Node.Items.addElement(ThisName+" = "+Prefs.getValue(ThisName, null));
			}

			return Node;
		}

		Branch PreferencesCapture;
	}
}
