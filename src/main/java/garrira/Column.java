/*
 * A table column that caches one display value per row in ViewableData and sorts rows by
 * case-insensitive string comparison. By default the value is the email header named by
 * ColumnName. ColumnFactory returns a subclass for the names Date, From, Status and To, and the
 * base class for any other name. configure installs both renderers and stores the FolderDataModel
 * that the cell renderer asks for per-row presentation. Rows are kept in step with the table
 * through reset, addItem and removeItemAt, all addressed by row index.
 */
package garrira;

import java.awt.Component;
import java.awt.Font;
import java.io.IOException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class Column
{	
	/**
	 * Header name looked up on each email, and the name the factory switches on.
	 */
	protected String ColumnName;

	class CustomHeaderRenderer implements TableCellRenderer
	{
		public CustomHeaderRenderer()
		{
			Renderer = new JLabel();
			Renderer.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
			Renderer.setOpaque(true);
			Renderer.setHorizontalAlignment(SwingConstants.CENTER);
			Renderer.setHorizontalTextPosition(SwingConstants.LEFT);
			// Font size comes from user prefs, defaulting to "12"; a non-numeric value makes
			// parseInt throw.
			Renderer.setFont(new Font("Arial", Font.PLAIN, Integer.parseInt(Garrira.getUserPrefs().getValue("Interface.FolderView.HeaderFontSize", "12"))));
		}
		JLabel Renderer;
		ImageIcon Ascending = Garrira.getResourceImageIcon("AscendSort.gif");
		ImageIcon Descending = Garrira.getResourceImageIcon("DescendSort.gif");
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Renderer.setText(value.toString());


			// Try and use Cast exception to clear Icon...
			try { FolderDataModel dm = (FolderDataModel)table.getModel(); if (dm.isSortKey(table.convertColumnIndexToModel(column))) Renderer.setIcon(dm.isAscendingSort() ? Ascending : Descending); else Renderer.setIcon(null); }
			catch (Throwable e) { Renderer.setIcon(null); }
			
			// The same label is reused for every header cell.
			return Renderer;
		};
	}
	static class CustomCellRenderer extends DefaultTableCellRenderer
	{
		private Column owner;
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// DataModel is set only by configure.
			Presentation ps = owner.DataModel.getPresentation(row);

			// Styles and colors...
			this.setBackground(ps.BackColor);
			// Set before the super call because DefaultTableCellRenderer stores it as the
			// unselected background, so unselected rows get the row colour and selected rows keep
			// the table's selection colour.
			Component retValue = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			// Applied after super so they replace the table font and foreground that super sets,
			// on selected rows too.
			this.setFont(ps.UseFont);
			this.setForeground(ps.ForeColor);
						
			return retValue;
		}
		CustomCellRenderer(Column owner) { this.owner = owner; }
	}
	
	// Viewables
	protected Vector ViewableData = new Vector();  // Table of displayable items
	protected FolderDataModel DataModel;
	
	// Local handles to Renderers...
	TableCellRenderer CustomHeader = new CustomHeaderRenderer();
	/**
	 * Given this column so the renderer can read DataModel.
	 */
	TableCellRenderer CustomCell = new CustomCellRenderer(this);


	/**
	 * Leaves ColumnName null for subclasses to set.
	 */
	protected Column() {}
	public Column(String ColumnName) { this.ColumnName = ColumnName; }
	
	public static Column ColumnFactory(String ColumnName)
	{
		// Names must match exactly, including case.
		if (ColumnName.compareTo("Date") == 0) return new DateColumn(ColumnName);
		else if (ColumnName.compareTo("From") == 0) return new FromColumn(ColumnName);
		else if (ColumnName.compareTo("Status") == 0) return new StatusColumn(ColumnName);
		else if (ColumnName.compareTo("To") == 0) return new ToColumn(ColumnName);
		else return new Column(ColumnName);
	}

	public String getViewable(EmailID Item) throws IOException, FolderException
	{
		// A missing header shows as an empty string.
		String retVal = Item.getHeader(ColumnName);
		return (retVal == null) ? "" : retVal;
	}

	public void configure(TableColumn colData, FolderDataModel model)
	{
		DataModel = model;
		colData.setHeaderRenderer(CustomHeader);
		colData.setCellRenderer(CustomCell);
	}
	
	// Provided Column functions
	public void reset() { ViewableData.removeAllElements(); }
	public void update(int row, EmailID item) throws IOException, FolderException { }
	
	/**
	 * Values are appended, so ViewableData order follows the order of calls.
	 */
	public void addItem(EmailID Item) throws IOException, FolderException { ViewableData.addElement(getViewable(Item)); }
	public void removeItemAt(int index) { ViewableData.removeElementAt(index); }
	
	public Object getValueAt(int rowIndex) { return ViewableData.elementAt(rowIndex); }

	/**
	 * Upper-cases both values first, e.g. "alice" against "Bob" compares "ALICE" with "BOB" and
	 * gives a negative result.
	 */
	public int compare(int index1, int index2) { return ((String)ViewableData.elementAt(index1)).toUpperCase().compareTo(((String)ViewableData.elementAt(index2)).toUpperCase()); }
}
