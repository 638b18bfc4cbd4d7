package garrira;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * The message list of one Folder: a table over a FolderDataModel. A click on a column header sorts
 * by that column, a second click flips the order. Selecting one message tells the
 * MsgSelectedListeners.
 */
public class FolderView extends JPanel implements ListSelectionListener, TableModelListener {
	JTable Table;
	FolderDataModel Model;
	CommStatusListener CommStatus;
	EventListenerList ListenerList = new EventListenerList();
	String[] ColumnNames, ColumnTypes;
	// The selected messages, put back after every re-sort, which clears the table's selection
	Vector Selected = new Vector();
	boolean Restoring;

	public FolderView(CommStatusListener status) {
		super(new BorderLayout());
		CommStatus = status;
		ColumnNames = (String[])Preferences.convertStringToArray(Garrira.getUserPrefs().getValue("Interface.FolderView.ColumnNames", "1{4}Status;From;Subject;Date;"));
		ColumnTypes = (String[])Preferences.convertStringToArray(Garrira.getUserPrefs().getValue("Interface.FolderView.ColumnTypes", "1{4}Status;From;Subject;Date;"));
		Table = new JTable(new DefaultTableModel(ColumnNames, 0));
		// leaves the message view below its share of the window
		Table.setPreferredScrollableViewportSize(new Dimension(450, 200));
		Table.getSelectionModel().addListSelectionListener(this);
		Table.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int col = Table.convertColumnIndexToModel(Table.columnAtPoint(e.getPoint()));
				if (Model == null || col == -1) return;
				Model.setSort(col, !Model.isSortKey(col) || !Model.isAscendingSort());
				Table.getTableHeader().repaint();
			}
		});
		add(new JScrollPane(Table), BorderLayout.CENTER);
	}

	/** Shows the folder's messages; null empties the list. The previous folder is let go. */
	public void setFolder(Folder folder) {
		if (Model != null) Model.cleanUp();
		Model = null;
		Selected.removeAllElements();
		if (folder == null) {
			Table.setModel(new DefaultTableModel(ColumnNames, 0));
			return;
		}
		folder.setCommStatusListener(CommStatus);
		Table.setModel(Model = new FolderDataModel(this, folder, CommStatus, ColumnNames, ColumnTypes));
		for (int i = 0; i < Table.getColumnCount(); i++)
			Model.getColumns()[i].configure(Table.getColumnModel().getColumn(i), Model);
		// Added after the table, so it hears of a change before the table clears its selection
		Model.addTableModelListener(this);
	}

	public FolderDataModel getModel() {
		return Model;
	}

	public EmailID[] getSelectedEmails() {
		int[] rows = (Model == null) ? new int[0] : Table.getSelectedRows();
		EmailID[] ret = new EmailID[rows.length];
		for (int i = 0; i < rows.length; i++)
			ret[i] = Model.getEmailAtIndex(rows[i]);
		return ret;
	}

	public void addMsgSelectedListener(MsgSelectedListener l) {
		ListenerList.add(MsgSelectedListener.class, l);
	}

	public void removeMsgSelectedListener(MsgSelectedListener l) {
		ListenerList.remove(MsgSelectedListener.class, l);
	}

	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting() || Restoring || Model == null) return;
		Selected.removeAllElements();
		EmailID[] sel = getSelectedEmails();
		for (int i = 0; i < sel.length; i++)
			Selected.addElement(sel[i]);
		if (sel.length == 1) {
			MsgSelectedListener[] l = (MsgSelectedListener[])ListenerList.getListeners(MsgSelectedListener.class);
			for (int i = 0; i < l.length; i++)
				l[i].selectedMsg(sel[0]);
		}
	}

	public void tableChanged(TableModelEvent e) {
		final FolderDataModel model = Model;
		Restoring = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int i = 0; model == Model && i < model.getRowCount(); i++)
					if (Selected.contains(model.getEmailAtIndex(i)))
						Table.addRowSelectionInterval(i, i);
				Restoring = false;
			}
		});
	}
}
