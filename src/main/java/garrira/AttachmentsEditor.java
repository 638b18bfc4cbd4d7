/*
 * A Swing panel that lists the attachments of one outgoing email and lets the user add a file or
 * remove selected entries. The list model holds no attachment data of its own: it reads the size
 * and elements from the current TargetEmail on every call, so after any change the panel only has
 * to fire a contents-changed event. When a file is added, it is read fully into bytes. The bytes
 * become a String if the file's extension is in the text-type list, get a content type from the
 * FileTypes table, and are wrapped in an AttachmentItem. The same table supplies the per-type
 * icons built in the constructor.
 */
package garrira;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

// Specialized pane for dealing with editing individual Send Message items
public class AttachmentsEditor extends JPanel implements ActionListener
{
	// UI
	JList AttachmentList;
	JButton Add;
	JButton Remove;
	
	// Model
	CustomDataModel DataModel;

	/**
	 * Rows from preferences, used as extension in column 0, content type in column 1 and icon
	 * resource name in column 2.
	 */
	String[][] FileTypes;
	/**
	 * Lower-case extensions whose file content is stored as a String instead of raw bytes.
	 */
	String[] TextFileTypes;
	/**
	 * Content type to ImageIcon, filled once in the constructor from FileTypes.
	 */
	Hashtable ContentTypeIcons;
	
	/**
	 * Email whose attachments are shown and edited; setEmail swaps it.
	 */
	RegularOutgoingEmail TargetEmail;
	
	static class CustomDataModel extends AbstractListModel
	{
		private AttachmentsEditor owner;
		Vector Attachments;

		public int getSize()
		{
			// Read live from the email each time, so swapping TargetEmail changes the list without
			// copying anything.
			return owner.TargetEmail.getAttachments().size();
		}
		public Object getElementAt(int index)
		{
			return owner.TargetEmail.getAttachments().elementAt(index);
		}
		
		public void changedModel()
		{
			// Covers the whole list; with no attachments the range passed is 0 to -1.
			this.fireContentsChanged(this, 0, getSize()-1);
		}
		CustomDataModel(AttachmentsEditor owner)
		{
			this.owner = owner;
		}
	}

	class CustomRenderer implements ListCellRenderer
	{
		public CustomRenderer() {}
		
		JLabel DisplayComp = new JLabel();
		
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// Items whose content type has no table row get the Unknown.gif icon.
			ImageIcon ico = (ImageIcon)ContentTypeIcons.get(((AttachmentItem)value).getContentType());
			DisplayComp.setIcon(ico==null ? Garrira.getResourceImageIcon("Unknown.gif") : ico);
			
			DisplayComp.setText(((AttachmentItem)value).getFileName());
			
			// One JLabel is reused for every cell, so opacity is reset on both branches, or a gray
			// background from a selected row would carry over.
			if (isSelected) { DisplayComp.setOpaque(true); DisplayComp.setBackground(Color.lightGray); }
			else { DisplayComp.setOpaque(false); }
			
			return DisplayComp;
		}
	}
	
	public AttachmentsEditor(RegularOutgoingEmail email)
	{
		super(new BorderLayout());
		
		TargetEmail = email;
		
		Container buttonsPanel = new JPanel(new FlowLayout());
		
		FileTypes = (String[][])Preferences.convertStringToArray(Garrira.getRootPrefs().getValue("General.FileTypes", null));
		TextFileTypes = (String[])Preferences.convertStringToArray(Garrira.getRootPrefs().getValue("General.TextFileTypes", null));
		
		ContentTypeIcons = new Hashtable();
		// Each row stores the icon named in column 2 under the content type in column 1.
		for (int i=0; i<FileTypes.length; i++) { ContentTypeIcons.put(FileTypes[i][1], Garrira.getResourceImageIcon(FileTypes[i][2])); }

		// The model gets this editor as owner so it can reach TargetEmail.
		AttachmentList = new JList(DataModel = new CustomDataModel(this));
		AttachmentList.setCellRenderer(new CustomRenderer());

		buttonsPanel.add(Add = new JButton("Add Attachment"));
		buttonsPanel.add(Remove = new JButton("Remove Attachment"));

		Add.addActionListener(this);
		Remove.addActionListener(this);

		this.add(new JScrollPane(AttachmentList), BorderLayout.CENTER);
		this.add(buttonsPanel, BorderLayout.SOUTH);
	}

	public void setEmail(RegularOutgoingEmail email)
	{
		TargetEmail = email;
		// Redraws the list from the newly set email.
		DataModel.changedModel();
	}

	// React to buttons being pressed
	public void actionPerformed(ActionEvent evt)
	{
		// Attachments
		if (evt.getSource() == Add)
		{
			FileInputStream ins = null;
			try
			{
				// Directory last used for attachments, kept in user prefs between dialogs.
				String oldPath = Garrira.getUserPrefs().getValue("Interface.Composer.LoadAttPath", null);
				JFileChooser fc = oldPath==null ? new JFileChooser() : new JFileChooser(oldPath);
				fc.setDialogTitle("Add Attachment...");
				fc.setDialogType(JFileChooser.OPEN_DIALOG);
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.setMultiSelectionEnabled(false);
				
				// On cancel the method returns here, so the refresh at the end is skipped; the
				// finally block still runs with ins null.
				if	(fc.showOpenDialog(this.getTopLevelAncestor()) != JFileChooser.APPROVE_OPTION) {	return;	}
				
				if (fc.getCurrentDirectory() != null) Garrira.getUserPrefs().setValue("Interface.Composer.LoadAttPath", fc.getCurrentDirectory().getAbsolutePath());

				if (fc.getSelectedFile() != null)
				{
					String filename = fc.getSelectedFile().getName();
					ins = new FileInputStream(fc.getSelectedFile());
					// The buffer is sized by available(), and readFully then fills exactly that
					// many bytes.
					Object content = new byte[ins.available()];
					new DataInputStream(ins).readFully((byte[])content);
					
					// The extension is the text after the last dot; a name with no dot stays as
					// bytes with the octet-stream type.
					int fileExtLoc = filename.lastIndexOf('.');
					String fileExt = null;
					if (fileExtLoc != -1)
					{
						// Lower-cased before matching, e.g. "Report.TXT" gives "txt".
						fileExt = filename.substring(fileExtLoc+1).toLowerCase();
						if (TextFileTypes != null)
						{
							for (int i=0; i<TextFileTypes.length; i++)
							{
								// Decoded with the platform default charset.
								if (TextFileTypes[i].equals(fileExt)) { content = new String((byte[])content); break; }
							}
						}
					}
					
					// Used when there is no extension or no row matches it.
					String ContentType = "application/octet-stream";
					if ((fileExt != null) && (FileTypes != null))
					{
						for (int i=0; i<FileTypes.length; i++)
						{
							// The loop has no break, so when several rows match, the last one
							// wins.
							if (FileTypes[i][0].equals(fileExt)) ContentType = FileTypes[i][1];
						}
					}
					// Content is a byte[] or, for text types, a String.
					TargetEmail.addAttachment(new AttachmentItem(filename, ContentType, content));
				}
				else { return; }
			}
			catch (FileNotFoundException FNFe) { new MessageDialog("Add Attachment", "The filename you entered does not exist!", Garrira.getResourceImageIcon("Exclaim.gif"), FNFe); }
			catch (IOException IOe) { new MessageDialog("Add Attachment", "I/O error occured while loading Attachment!", Garrira.getResourceImageIcon("Exclaim.gif"), IOe); }
			finally { try { if (ins != null) ins.close(); } catch (Throwable e) {} }
		}
		else if (evt.getSource() == Remove)
		{
			int sel[] = AttachmentList.getSelectedIndices();
			if ((sel != null) && (sel.length != 0))
			{
				Vector data = new Vector();
				// Items are collected first and removed afterwards, since removing by index inside
				// the loop would shift the later indices; indices past the current size are
				// skipped.
				for (int i=0; i<sel.length; i++) { if (sel[i] < DataModel.getSize()) data.addElement(DataModel.getElementAt(sel[i])); }
				for (int i=0; i<data.size(); i++) { TargetEmail.removeAttachment((AttachmentItem)data.elementAt(i)); }
			}
		}
		// Runs after either button and after a caught error, so the list matches the email again.
		DataModel.changedModel();
	}

}
