/*
 * Keeps one packed status flag per folder-table row and draws it as an icon. addItem and update
 * build the flag from the email's Read and Deleted statuses, a Vector holds the flags by row
 * index, and compare ranks rows through computeWeight. The inner renderer fetches the flag for the
 * painted row and picks the matching icon. Rows must be added, updated and removed in step with
 * the table's rows, since only the index links a flag to its email.
 */
package garrira;

import java.awt.Component;
import java.io.IOException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
Folder Table Custom Column Class
Contains elements of folder tables Status column.
*/

public class StatusColumn extends Column
{
	//Constructors
	public StatusColumn(String Header)
	{
		super(Header);
	}

	//Inner Members
		final static int UnreadMask = 1;
		final static int UnreadShift = 0;
		final static int DeletedMask = 2;
		final static int DeletedShift = 1;
	
		Vector Status = new Vector();
		CustomStatusRenderer CustomRenderer = new CustomStatusRenderer();

	//Base Overrides
	public void configure(TableColumn ThisColumn, FolderDataModel Data)
	{
		super.configure(ThisColumn, Data);
	
		//Set Custom Cell Renderer for this Column
		ThisColumn.setCellRenderer(CustomRenderer);
		
		//Set Column Widths
		ThisColumn.setMaxWidth(CustomRenderer.Renderer.getWidth());
		ThisColumn.setMinWidth(CustomRenderer.Renderer.getWidth());
		ThisColumn.setPreferredWidth(CustomRenderer.Renderer.getWidth());
	}

	public void addItem(EmailID EmailObj) throws IOException, FolderException
	{
		Status.addElement(new Integer((EmailObj.getStatus("Read")==0?UnreadMask:0) | (EmailObj.getStatus("Deleted")!=0?DeletedMask:0)));
	}

	public void update(int ThisColumn, EmailID EmailObj) throws IOException, FolderException
	{
		Status.setElementAt(new Integer((EmailObj.getStatus("Read")==0?UnreadMask:0) | (EmailObj.getStatus("Deleted")!=0?DeletedMask:0)), ThisColumn);
	}

	public String getViewable(EmailID EmailObj) throws IOException, FolderException
	{
		return null;
	}

	public Object getValueAt(int Row)
	{
		return Status.elementAt(Row);
	}

	public void reset()
	{
		Status.removeAllElements();
	}

	public void removeItemAt(int Row)
	{
		Status.removeElementAt(Row);
	}

	public boolean existsCustomCellRenderer()
	{
		return true;
	}

	public TableCellRenderer getCellRenderer()
	{
		return CustomRenderer;
	}
	
	public int compare(int Row1, int Row2)
	{
		// Subtracts Row1's weight from Row2's, so heavier rows sort first: unread (3), unread
		// deleted (2), read (1), read deleted (0).
		return computeWeight(((Integer)Status.elementAt(Row2)).intValue())-computeWeight(((Integer)Status.elementAt(Row1)).intValue());
	}
	
	//Other Functions
	int computeWeight(int StatusFlag)
	{
		// Unread counts 2 and not-deleted counts 1; flag 1 (unread, kept) gives 1*2+(1-0)=3, and
		// flag 2 (read, deleted) gives 0+(1-1)=0.
		return (StatusFlag & UnreadMask)*2 + (1 - ((StatusFlag & DeletedMask) >> DeletedShift));
	}

	//Inner Member Classes
	public class CustomStatusRenderer implements TableCellRenderer
	{
		//Constructors
		public CustomStatusRenderer()
		{
			Renderer.setOpaque(true);
			Renderer.setHorizontalAlignment(JLabel.CENTER);
			// The label and icon fields are set before this body runs, so the Read icon's size is
			// available here; the width is the icon width plus 14 pixels, which configure copies
			// into the column's fixed width.
			Renderer.setSize(Read.getIconWidth()+14, Read.getIconHeight());
		}
		
		//Members
		public JLabel Renderer = new JLabel();
		
		//Cache
		ImageIcon Read = Garrira.getResourceImageIcon("Read.gif"), Unread = Garrira.getResourceImageIcon("Unread.gif"), Deleted = Garrira.getResourceImageIcon("Deleted.gif");	

		public Component getTableCellRendererComponent(JTable Table, Object Value, boolean isSelected, boolean hasFocus, int Row, int Column)
		{
			// The flag comes from the data model with the view column converted to its model
			// index, so it stays correct after columns are dragged; a deleted flag wins over
			// unread.
			int ThisStatus = ((Integer)DataModel.getValueAt(Row, Table.convertColumnIndexToModel(Column))).intValue();
			
			//Set Background
			Renderer.setBackground(isSelected ? UIManager.getColor("Table.selectionBackground") : DataModel.getPresentation(Row).BackColor);
	
			//Set Contents
			if ((ThisStatus & DeletedMask) == DeletedMask)
					Renderer.setIcon(Deleted);
			else if ((ThisStatus & UnreadMask) == UnreadMask)
					Renderer.setIcon(Unread);
			else
					Renderer.setIcon(Read);
	
			//Return Component
			return Renderer;
		}
	}
}
