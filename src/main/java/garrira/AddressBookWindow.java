/*
 * Shows the address book's entries in a list and lets the user add, edit and delete them, keeping
 * the book open from the constructor until closeBook. The constructor opens the book through
 * DirectoryManager, registers this window as its DirectoryListener, and builds the list and
 * buttons. Every book change calls back into refresh, which reloads the whole list. Button presses
 * go through actionPerformed to edit or removeEntry. Closing the window by any route disposes it,
 * and windowClosed then runs closeBook, which saves the book and sets Book to null so that a later
 * call does nothing.
 */
package garrira;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lists the entries and mailing lists of the address book and adds, edits and deletes them. The
 * book is open while the window is, and is saved when it closes.
 */
public class AddressBookWindow extends JFrame implements ActionListener, DirectoryListener {
	/**
	 * Non-null only between a successful open and closeBook, so null also means the book is
	 * already closed.
	 */
	DirectoryService Book;
	JList Entries;
	JButton NewEntry, NewList, Edit, Delete, Close;

	public AddressBookWindow() {
		super("Address Book");
		Book = DirectoryManager.getAddressBook();
		try {
			DirectoryManager.open(Book);
		}
		catch (DirectoryException e) {
			new MessageDialog("Address Book", "Unable to open the Address Book!", Garrira.getResourceImageIcon("Exclaim.gif"), e);
			// the window is not shown, so what did not open is not closed
			Book = null;
			// Returning here leaves Entries null and the frame never shown, which is why closeBook
			// must first check Book for null.
			return;
		}
		Book.addDirectoryListener(this);
		Entries = new JList();
		Entries.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
				String cn;
				try { cn = ((DirectoryEntry)value).getAttribute("cn"); }
				catch (DirectoryException e) { cn = null; }
				// A Directory whose cn is "Friends" shows as "Friends (List)". A missing or
				// unreadable cn shows as an empty string, so such a list reads " (List)".
				return super.getListCellRendererComponent(list, ((cn == null) ? "" : cn) + ((value instanceof Directory) ? " (List)" : ""), index, isSelected, hasFocus);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout());
		buttons.add(NewEntry = new JButton("New Entry"));
		buttons.add(NewList = new JButton("New List"));
		buttons.add(Edit = new JButton("Edit"));
		buttons.add(Delete = new JButton("Delete"));
		buttons.add(Close = new JButton("Close"));
		NewEntry.addActionListener(this);
		NewList.addActionListener(this);
		Edit.addActionListener(this);
		Delete.addActionListener(this);
		Close.addActionListener(this);
		getContentPane().add(new JScrollPane(Entries), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { dispose(); }
			// Both the Close button and the title bar end in dispose, and only windowClosed saves,
			// so the book is closed exactly once on either path.
			public void windowClosed(WindowEvent e) { closeBook(); }
		});
		// Fills the list before the window first appears; after that, only the listener callbacks
		// refresh it.
		refresh();
		setSize(450, 350);
		Garrira.centerWindow(this);
		setVisible(true);
	}

	/** Closes the book, which saves it, once: when the window closes or the program exits. */
	void closeBook() {
		if (Book == null) return;
		Book.removeDirectoryListener(this);
		try { DirectoryManager.close(Book); }
		catch (DirectoryException ex) {
			new MessageDialog("Address Book", "Unable to save the Address Book!", Garrira.getResourceImageIcon("Exclaim.gif"), ex);
		}
		Book = null;
	}

	void refresh() {
		// Replaces the list data with a new Vector of all entries; any failure goes to the
		// activity log instead of a dialog.
		try { Entries.setListData(new Vector(Book.getEntries())); }
		catch (Exception e) { Garrira.getActivityLog().append(e); }
	}

	public void actionPerformed(ActionEvent e) {
		try {
			// Close and the two New buttons are tested before the selection check, so they work
			// with nothing selected; Edit and Delete do nothing without a selection.
			if (e.getSource() == Close) dispose();
			else if (e.getSource() == NewEntry) edit(Book.createEntry(), true);
			else if (e.getSource() == NewList) edit(Book.createSub(), true);
			else if (Entries.getSelectedValue() == null) return;
			else if (e.getSource() == Edit) edit((DirectoryEntry)Entries.getSelectedValue(), false);
			else if (e.getSource() == Delete) Book.removeEntry((DirectoryEntry)Entries.getSelectedValue());
		}
		catch (DirectoryException ex) {
			new MessageDialog("Address Book", "An error occured in the Address Book!", Garrira.getResourceImageIcon("Exclaim.gif"), ex);
		}
	}

	/** Shows the entry's editor; OK stores what it holds, else a new entry is removed again. */
	void edit(DirectoryEntry entry, boolean isNew) throws DirectoryException {
		// A new entry already exists in the book at this point, so Cancel has to remove it again;
		// OK copies the editor's fields into the entry.
		InterfaceJPanel editor = Book.getEntryConfigInterface(entry);
		if (JOptionPane.showConfirmDialog(this, editor, "Edit", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
			editor.flush();
		else if (isNew) Book.removeEntry(entry);
	}

	public void added(DirectoryEntry entry) { refresh(); }
	public void deleted(DirectoryEntry entry) { refresh(); }
	public void changed(DirectoryEntry entry) { refresh(); }
}
