/*
 * Shows an attached zip archive as a table of its entries and opens entries with the matching
 * content handler. getView writes the raw content bytes to a temporary file, ZipFileView opens it
 * with ZipFile and lists its entries, and ZipModel presents those entries in four columns. A
 * double-click extracts the chosen entry into memory and hands it to ContentManager by file
 * extension. cleanUp closes the archive and deletes the temporary file, so it belongs after
 * getView.
 */
package garrira;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;
import javax.swing.table.AbstractTableModel;

/**
Zip Content Handler
Custom Handler for Zip Files

@see ContentManager
@see ContentHandler
*/

public class ZipHandler extends ContentHandler
{
	public String getType()
	{
		return "application/x-zip-compressed";
	}

	public String getDescription()
	{
		return "Zip File";
	}

	public String[] getExtensions()
	{
		return ZipHandler.Extensions;
	}

	public Icon getIcon()
	{
		return ContentIcon;
	}

	public Component getView()
	{
		//Create ZipView
		try
		{
			//Setup File Handle
			TempFile = new File(Integer.toHexString(new Random().nextInt())+".zipview");

			//Dump Content Into File
			FileOutputStream FileIO = new FileOutputStream(TempFile);
			// The temporary file, named by a random hex number plus .zipview, lies in the working
			// directory; TempFile is set before writing so cleanUp can delete it even if the write
			// or the open fails, and the stream is closed in finally either way.
			try { FileIO.write((byte[])Content); }
			finally { FileIO.close(); }

			//Finally Create Viewer
			Viewer = new ZipFileView(this, TempFile);
		}
		catch (IOException E)
		{
			// On failure a dialog reports the error and a plain label takes the viewer's place, so
			// Viewer is not set by this call.
			new MessageDialog("Zip Content Viewer", "Unable to create/write to temporary file!", Garrira.getResourceImageIcon("Exclaim.gif"), E);

			return new JLabel("Error - Unable to view Zip File", JLabel.CENTER);
		}

		return Viewer;
	}
	
	public String getFileName()
	{
		String Name = super.getFileName();
		
		// Falls back to Untitled.zip when the base class supplies no name.
		return Name == null ? "Untitled.zip" : Name;
	}

	/**
	 * The archive is closed before the delete, since deletion can fail while the file is open; after
	 * a failed getView there is no archive to close. Any failure is only logged.
	 */
	void cleanUp()
	{
		try
		{
			//Close Handles
			if (Viewer != null) Viewer.close();

			//Remove Temp File
			TempFile.delete();
		}
		catch (Throwable T)
		{
			Garrira.getActivityLog().append(T);
		}
	}

	//Default Properties
	static Icon ContentIcon = Garrira.getResourceImageIcon("ZipType.gif");
	static String[] Extensions = {"zip"};

	//Cache
	ZipFileView Viewer;
	File TempFile;

	//Inner Classes
	static class ZipModel extends AbstractTableModel
	{
		public ZipModel(ZipFileView ParentObj)
		{
			ZipView = ParentObj;
			
			ColNames = new String[] {"Name", "Size", "Compressed", "Method"};
		}

		//Accessors
		public int getColumnCount()
		{
			return 4;
		}

		public int getRowCount()
		{
			// Rows mirror ZipContents, which is filled once when the view opens, so the table does
			// not change afterwards.
			return ZipView.ZipContents.size();
		}

		public Object getValueAt(int Row, int Column)
		{
			switch (Column)
			{
				case 0:
					return ((ZipEntry)ZipView.ZipContents.elementAt(Row)).getName();

				case 1:
					// ZipEntry reports -1 for a size it does not know.
					return new Long(((ZipEntry)ZipView.ZipContents.elementAt(Row)).getSize());

				case 2:
					return new Long(((ZipEntry)ZipView.ZipContents.elementAt(Row)).getCompressedSize());

				case 3:
					// Any method other than STORED is shown as Deflated.
					return ((ZipEntry)ZipView.ZipContents.elementAt(Row)).getMethod() == ZipEntry.STORED  ?  "Stored" : "Deflated";

				default:
					return null;
			}
		}
		
		public boolean isCellEditable(int Row, int Col)
		{
			return false;
		}

		public String getColumnName(int ColumnIndex)
		{
			return ColNames[ColumnIndex];
		}

		//Inner Members
		private ZipFileView ZipView;
		String[] ColNames;
	}

	static class ZipFileView extends JPanel implements MouseListener
	{
		public ZipFileView(ZipHandler ParentObj, File ZipFile) throws IOException
		{
			super(new BorderLayout());
			
			//Cache Parent Object
			Handler = ParentObj;
		
			//Open Zip File
			ZipContents = new Vector();
			Target = new ZipFile(ZipFile);
			
			//Get File Contents
			Enumeration Contents = Target.entries();
			// Entries are copied into a Vector so rows can be reached by index; the ZipFile stays
			// open because entry data is read from it later on double-click.
			while (Contents.hasMoreElements())
					ZipContents.addElement(Contents.nextElement());
			
			//Create Table
			TableView = new JTable(new ZipModel(this));
			TableView.setShowGrid(false);
			TableView.setIntercellSpacing(new Dimension(0, 0));
			
			//Setup Table Properties
			TableView.addMouseListener(this);
			
			//Setup Components
			JLabel Banner = new JLabel("Contents of Zip File (Double-Click to View/Save)", JLabel.CENTER);
			Banner.setBorder(new BevelBorder(BevelBorder.RAISED));
			
			add(Banner, BorderLayout.NORTH);
			// With no horizontal scrollbar, the columns share the pane's width.
			add(new JScrollPane(TableView, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
		}
		
		public void close() throws IOException
		{
			//Close Handle
			if (Target != null)
					Target.close();
		}
	
		//Cache
		ZipFile Target;
		JTable TableView;
		Vector ZipContents;
		private ZipHandler Handler;
		
		//MouseListener
		public void mouseClicked(MouseEvent Event)
		{
			//Determine Row in which Action occur
			int ActionRow;
		
			//Create Handler
			if (Event.getClickCount() == 2)
					if ((ActionRow = TableView.rowAtPoint(Event.getPoint())) != -1)
					{
						try
						{
							PartStruct Struct = new PartStruct();
						
							//Extract Content
							ZipEntry Entry = (ZipEntry)ZipContents.elementAt(ActionRow);
							InputStream FileIO = Target.getInputStream(Entry);
							ByteArrayOutputStream WriteData = new ByteArrayOutputStream();
							
							//Read Entry Data
							int Data;
							// Reads the whole entry into memory one byte at a time, so BodySize
							// below is the uncompressed length.
							while ((Data = FileIO.read()) != -1)
									WriteData.write(Data);
								
							FileIO.close();
							
							//Determine Part Type
							Struct.BodySize = WriteData.size();
							// The entry's full path becomes the quoted Name parameter; entry
							// docs/a.txt gives Name="docs/a.txt";.
							Struct.Params = "Name=\""+Entry.getName()+"\";";
							
							//Launch Handler
							try
							{
								//Check for Extension
								if (Entry.getName().lastIndexOf('.') == -1)
									return;
									
								// Names with no dot return just above without any message;
								// otherwise the text after the last dot is the extension, so
								// docs/a.txt is launched as txt.
								ContentManager.launchHandler(Struct, Entry.getName().substring(Entry.getName().lastIndexOf('.')+1), WriteData.toByteArray());
							}
							catch (Exception ErrObj)
							{
								new MessageDialog("Zip Content Viewer", "Unable to launch Content Viewer for selected file!", Garrira.getResourceImageIcon("Exclaim.gif"), ErrObj);
							}
						}
						catch (IOException E)
						{
							new MessageDialog("Zip Content Viewer", "I/O error occured while extracting file from Zip archive.", Garrira.getResourceImageIcon("Exclaim.gif"), E);
						}
					}
		}
	
		public void mouseEntered(MouseEvent Event)
		{
		}
		public void mouseExited(MouseEvent Event)
		{
		}
		public void mousePressed(MouseEvent Event)
		{
		}
		public void mouseReleased(MouseEvent Event)
		{
		}
	}
}
