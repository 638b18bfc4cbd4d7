/*
 * Lays out buttons in one vertical column and forwards each button's action event to the listeners
 * registered on the toolbar. Buttons are kept in a table keyed by caption, so they can be fetched
 * or removed by name. Each added button takes the next grid row below the previous one.
 */
package garrira;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.event.EventListenerList;

/**
Formatting Toolbar Class
Stores all toolbuttons and dispatches appropriate actions for each.
*/

public class Toolbar extends JPanel implements ActionListener
{
	//Constructors
	public Toolbar()
	{
		//Set Layout
		setBorder(new BevelBorder(BevelBorder.RAISED));
		setLayout(GB);
		// The spacer sits at row 100 with full weight, so it takes all spare height and keeps the
		// tools at the top; the constraints are then reset to row 0 with no weight for the tools.
		Constraints.gridx = 0; Constraints.gridy = 100;
		Constraints.ipady = Constraints.ipadx = 1;
		Constraints.anchor = GridBagConstraints.NORTH;
		Constraints.weighty = Constraints.weightx = 1;
		
		//Push Tools Up
		JPanel Spacer = new JPanel();
		add(Spacer);
		GB.setConstraints(Spacer, Constraints);
		Constraints.gridx = Constraints.gridy = 0;
		Constraints.weighty = Constraints.weightx = 0;
		
		//Cache the Screen Size
		ScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
	}

	//Tool Handling Functions
	public void addTool(String Caption, String Description, ImageIcon UpIcon, ImageIcon OverIcon, ImageIcon DownIcon, ImageIcon DisabledIcon)
	{
		AbstractButton Tool = new Button_CorrectedToolTipLocation(this, UpIcon, OverIcon, Caption, Description);
		Items.put(Caption, Tool);
		Tool.addActionListener(this);

		//Update Layout
		add(Tool);
		GB.setConstraints(Tool, Constraints);

		// Advancing the row stacks each new tool below the last; removeTool does not step it back,
		// so a removed tool's row stays empty.
		Constraints.gridy++;
		getPreferredSize();
	}

	public void removeTool(String Caption)
	{
		if (Items.containsKey(Caption))
		{
			JButton Tool = (JButton)Items.get(Caption);

			Tool.removeActionListener(this);
			remove(Tool);

			Items.remove(Caption);
		}
	}

	public JButton getTool(String HashKey)
	{
		// Returns null for a caption that was never added or has been removed.
		return (JButton)Items.get(HashKey);
	}

	//ActionListener Handling
	public void addActionsListener(ActionListener F)
	{
		Listeners.add(ActionListener.class, F);
	}

	public void removeActionsListener(ActionListener F)
	{
		Listeners.remove(ActionListener.class, F);
	}

	public void actionPerformed(ActionEvent ActionsObj)
	{
		//Fire the Actions Listeners
		Object[] ListenersObj = Listeners.getListenerList();

		// EventListenerList stores class and listener in alternate slots, hence the step of two;
		// the event is passed on unchanged, so listeners see the clicked button as its source.
		for (int T=0; T<ListenersObj.length; T+=2)
		{
			if (ListenersObj[T] == ActionListener.class)
					((ActionListener)ListenersObj[T+1]).actionPerformed(ActionsObj);
		}
	}

	//Internal Members
	GridBagLayout GB = new GridBagLayout();
	GridBagConstraints Constraints = new GridBagConstraints();
	Hashtable Items = new Hashtable();
	EventListenerList Listeners = new EventListenerList();
	Dimension ScreenSize;

	//Inner Classes
	static class Button_CorrectedToolTipLocation extends RollOverButton
	{
		public Button_CorrectedToolTipLocation(Toolbar RelativeTo, Icon NormalIcon, Icon OverIcon, String Caption, String Description)
		{
			super(NormalIcon, OverIcon, Caption, Description);
			
			RelativeToComponent = RelativeTo;
		}
		
		public Point getToolTipLocation(MouseEvent E)
		{
			// Places the tooltip at the button's right edge, halfway down; the point is computed
			// on first use and kept, so a later resize is not reflected.
			if (ToolTipLocation == null)
					ToolTipLocation = new Point(getWidth(), getHeight()/2);
					
			return ToolTipLocation;
		}
		
		//Cache
		Point ToolTipLocation;
		private Toolbar RelativeToComponent;
	}
}
