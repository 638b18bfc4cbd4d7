/*
 * Imports messages into an existing folder from a mailbox file in which each message begins at a
 * line starting with "From ". The frame collects the file, the destination folder name, the
 * maximum message size and the read flag. Pressing Import Now! resolves the folder and opens a
 * modal LoadDialog. The dialog's background thread reads the file through a fixed-size buffer,
 * cuts out each message, inserts it into the folder and updates a progress bar on the AWT thread.
 * Message boundaries come from findMsgStart, which uses the byte search at the end; the dialog
 * thread closes the file, the folder and the dialog when it ends.
 */
package garrira;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

  /** Imports Mail from a mailbox file of Netscape content format */

class ImportNetscapeMail extends JFrame implements ActionListener {



  /**
   * Bad-character shift table for search, indexed by unsigned byte value 0..255; it is shared by
   * all instances and refilled for the given pattern on every call.
   */
  static int[] SearchLookup;


  // ---- Garrira Interface -----------------------------------

  JTextField Filename;
  JTextField DestFolder;
  /**
   * Buffer size in bytes handed to LoadDialog, prefilled with 102400; text that does not parse
   * gives 1000000. A message is imported only if it fits in the buffer together with the five
   * bytes "From " that follow it, or, as the file's last message, fits in the buffer at all;
   * otherwise it is skipped.
   */
  JTextField MaxSize;

  JButton OpenChooser;

  JButton DoImport;
  JButton Close;

  JCheckBox MarkRead;

  /**
   * Directory of the last approved file chooser, so the next chooser opens there; null until then.
   */
  String LastPath;
  
    // Amount of data per step of the GC counter
  int GCGranularity = 500*1024;


  public ImportNetscapeMail() {

    getContentPane().setLayout(new GridBagLayout());

    Garrira.addComponent(new JLabel("Netscape Mailbox file:"), getContentPane(),
                             0, 0, 2, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.WEST, 0,0);

    Garrira.addComponent(Filename = new JTextField(30), getContentPane(),
                             0, 1, 2, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.WEST, 1,0);

    Garrira.addComponent(OpenChooser=new JButton("File Chooser..."), getContentPane(),
                             0, 2, 2, 1, GridBagConstraints.NONE, 2, 10, 2, 2, GridBagConstraints.WEST, 0,0);
    OpenChooser.addActionListener(this);

    Garrira.addComponent(new JLabel("Store Messages in Folder:"), getContentPane(),
                             0, 3, 2, 1, GridBagConstraints.NONE, 15, 2, 2, 2, GridBagConstraints.WEST, 0,0);

    Garrira.addComponent(DestFolder = new JTextField(30), getContentPane(),
                             0, 4, 2, 1, GridBagConstraints.HORIZONTAL, 2, 2, 15, 2, GridBagConstraints.WEST, 1,0);

    Garrira.addComponent(new JLabel("Maximum size of loaded Message:"), getContentPane(),
                             0, 5, 1, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.WEST, 0,0);
    Garrira.addComponent(MaxSize = new JTextField(), getContentPane(),
                             1, 5, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.WEST, 1,0);
    MaxSize.setText("102400");

    Garrira.addComponent(MarkRead = new JCheckBox("Mark Imported Messages as Read", true),
                             getContentPane(),
                             0, 6, 2, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.CENTER,1,0);

      // Action Buttons

    JPanel ButtonPanel = new JPanel(new FlowLayout());

    ButtonPanel.add(DoImport = new JButton("Import Now!"));
    DoImport.addActionListener(this);
    ButtonPanel.add(Close = new JButton("Close"));
    Close.addActionListener(this);

    Garrira.addComponent(ButtonPanel, getContentPane(), 
                             0, 7, 2, 1,
                             GridBagConstraints.NONE, 20, 2, 2, 2, GridBagConstraints.CENTER, 0,0);

    pack();
    setSize(300, getPreferredSize().height);
    setResizable(false);

    Garrira.centerWindow(this);
    setVisible(true);
  }
  

  public void actionPerformed(ActionEvent e) {

    if(e.getSource() == DoImport) {

      // Folder names must match exactly; an unknown name stops the import before the file is
      // touched.
      Folder TargetFolder = FolderManager.getFolderByName(DestFolder.getText());
      if(TargetFolder == null) {
        new MessageDialog("Import", "The Folder you specified \""+
                          DestFolder.getText()+"\" does not exist!\n"+
                          "Note that Folder names are case-sensitive and must match exactly!",
                          Garrira.getResourceImageIcon("Exclaim.gif"));
        return;
      }

      int BufferSize = 1000000;

      try {
        BufferSize = Integer.parseInt(MaxSize.getText());
      } catch(Exception E) {} 

      // LoadDialog is modal, so this call returns only after the import has ended and the dialog
      // has closed.
      new LoadDialog(this, TargetFolder, new File(Filename.getText()),
                     BufferSize,
                     MarkRead.getModel().isSelected());
    } else if(e.getSource() == OpenChooser) {
      
      JFileChooser Chooser;
      
      if(LastPath==null)
        Chooser = new JFileChooser();
      else
        Chooser = new JFileChooser(LastPath);
      Chooser.setDialogTitle("Choose Mailbox to Import");
      Chooser.setDialogType(JFileChooser.OPEN_DIALOG);
      Chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      Chooser.setMultiSelectionEnabled(false);
      
      // Cancel or an error leaves the filename field unchanged.
      if(Chooser.showOpenDialog(this) !=
         JFileChooser.APPROVE_OPTION)
        return;
      // The directory is kept even when no file ends up selected below.
      if(Chooser.getCurrentDirectory()!=null)
        LastPath = Chooser.getCurrentDirectory().getAbsolutePath();
      if(Chooser.getSelectedFile()==null)
        return;
      Filename.setText(Chooser.getSelectedFile().getAbsolutePath());
    } else if(e.getSource() == Close) {
      setVisible(false);
      dispose();
    }
  }


    /** Dialog to visually track loading and insertion of messages */
  
  static class LoadDialog extends JDialog implements Runnable {

    private ImportNetscapeMail owner;

    JProgressBar TheProgress;

    /**
     * File offset of the current message start, or of the current read window while skipping;
     * written by the import thread and read by RunUpdateProgress on the AWT thread.
     */
    int Pos;
    /**
     * File length, -1 until the file is opened, which keeps the progress maximum unchanged until
     * then.
     */
    int Length;

    Folder TargetFolder;

    File Source;

    /**
     * Window onto the file starting at Pos; after a short read at the end of the file, bytes past
     * the end still hold data from an earlier read.
     */
    byte[] Buffer;

    Thread DoImport;
    
    RunUpdateProgress UpdateProgress;

    boolean MarkRead;

    public LoadDialog(ImportNetscapeMail owner,
               Folder TargetFolder,
               File Source,
               int BufferSize,
               boolean MarkRead) {

      super();
      this.owner = owner;

      Length = -1;
      UpdateProgress = new RunUpdateProgress();

      this.TargetFolder = TargetFolder;
      this.Source = Source;
      this.MarkRead = MarkRead;

	setTitle("Importing...");
	getContentPane().setLayout(new GridBagLayout());
	Garrira.addComponent(TheProgress = new JProgressBar(), getContentPane(),
	     				 0, 0, 1, 1,
	     				 GridBagConstraints.HORIZONTAL, 2, 2, 2,
	     				 2, GridBagConstraints.CENTER, 1,0);
	TheProgress.setMinimum(0);
	// Placeholder range until RunUpdateProgress sets the maximum to the file length.
	TheProgress.setMaximum(1);
	TheProgress.setValue(0);

        // Allocated before the thread starts, as run reads it straight away.
        Buffer = new byte[BufferSize];

        // Started before the modal show, because setVisible(true) blocks this constructor until
        // the thread closes the dialog through RunClose.
        DoImport = new Thread(this);
        DoImport.start();

	setModal(true);
	setResizable(false);
	pack();
	setSize(250, getPreferredSize().height);

	Garrira.centerWindow(this);
	setVisible(true);
    }

    public void run() {

      /* Wait for Gui to come up */
      while(!isShowing()) {
        // Polls every 500 ms, so RunClose cannot hide the dialog before it has been shown.
        try {
          synchronized(this) {
            wait(500);
          }
        } catch(InterruptedException IE) {}
      }

      try {
        FolderManager.open(TargetFolder);
      } catch(Exception E) {
        new MessageDialog(
          "Import", "Unable to open Folder \"" + TargetFolder.getFolderName() + "\" !",
          Garrira.getResourceImageIcon("Exclaim.gif"),
          E);
        // The dialog closes here too, as the finally block below does not run
        try {
          Garrira.runInAWTThread(new RunClose(), true);
        } catch(Exception E2) {}
        return;
      }

      RandomAccessFile Input = null;

      int GCCount = 0;

      try {
        Input = new RandomAccessFile(Source, "r");
        
        Length = (int) Input.length();
        Pos = 0;
        
        try {  
          // A file shorter than the buffer raises EOFException after reading what exists.
          Input.readFully(Buffer);
        } catch(EOFException E) {}
        
        int Start;

        // A file without any "From " line leaves Start at -1 and Pos at or past Length, so the
        // main loop below never runs.
        do {

          Start =  findMsgStart(0);

          if(Start==-1) {
            // Steps forward by the buffer length less 5, so consecutive reads overlap by 5 bytes: a
            // "\nFrom " missed at the end of one read, its space past the end, starts the next.
            Pos += Buffer.length-5;
            if(Pos >= Length)
              break;
            Input.seek(Pos);
            try {
              Input.readFully(Buffer);
            } catch(EOFException E) {}
          }
        } while(Start==-1);

        if(Start != -1)
          Pos += Start;

        // Each pass rereads the buffer from the current message start, so Buffer[0] is the 'F' of
        // that message's "From " line.
        while(Pos < Length) {

              // Amount of data loaded > GC threshold
          if((Pos/owner.GCGranularity)>GCCount)  {
            GCCount = Pos/owner.GCGranularity;
          }

            // Update Progress through Dialog
          try {
            // Posted without waiting, so the import does not block on the AWT thread.
            Garrira.runInAWTThread(UpdateProgress, false);
          } catch(Exception E) {} // This doesn't have to stop the import


            // Read next Buffer

          Input.seek(Pos);
          try {
            Input.readFully(Buffer);
          } catch(EOFException E) {}

          // Offset 1 skips the current message's own start; with offset 0 and Pos 0, findMsgStart
          // would return 0, giving an empty message and no progress.
          Start = findMsgStart(1);

            // Special case: Message in buffer is last in file (a start found past the file's end is
            // left over from an earlier read)
          if((Start==-1 || Pos+Start > Length) && (Pos+Buffer.length) >= Length)
            Start = Length-Pos;

          // Skips a message that does not fit. Example with a 1000-byte buffer, a 1200-byte
          // message at 0 and the next at 1200: nothing is found in 0..999, Pos becomes 995, the
          // reread buffer holds "\nFrom " at index 204, findMsgStart returns 205 and Pos becomes
          // 1200.
          if(Start==-1) {
            while(Start==-1) {
              Pos += Buffer.length-5;
              if(Pos >= Length)
                break;
              Input.seek(Pos);
              try {
                Input.readFully(Buffer);
              } catch(EOFException E) {}
              Start = findMsgStart(0);
            }
            // A found start is at least 1 here, since Pos has moved past 0; if none is found, Pos
            // is at or past Length and the loop ends.
            if(Start>0)
              Pos += Start;
            continue;
          }

          // One char per byte; lone LFs (Unix mailboxes) become CRLF.
          RawMessageEmailID RawEmail = new RawMessageEmailID(new String(Buffer, 0, Start, "ISO-8859-1").replaceAll("(?<!\r)\n", "\r\n"));
          // Each inserted message includes its own "From " separator line.
          EmailID TheEmail = TargetFolder.insertEmail(RawEmail);

          if(MarkRead)
            TheEmail.setStatus("Read", 1);

          
          // When Start was set to Length-Pos, this makes Pos equal Length and ends the loop.
          Pos += Start;
        }

          // Successful Finish

      } catch(FileNotFoundException FNFE) {

        new MessageDialog(
          "Import", "The file you specified \"" + Source.getAbsolutePath() + "\" does not exist!",
          Garrira.getResourceImageIcon("Exclaim.gif"),
          FNFE);
      } catch(IOException IO) {
        new MessageDialog("Import",
                          "An I/O error occured during Import!\n"+
                          "Please ensure that the file specified exists "+
                          "and is readable!",
                          Garrira.getResourceImageIcon("Exclaim.gif"),
                          IO);
      } catch(FolderException FE) {
        new MessageDialog("Import",
                          "An Folder error occured during Import!",
                          Garrira.getResourceImageIcon("Exclaim.gif"),
                          FE);
      } finally {
        // Runs once the folder has opened, on success or failure: it waits for the dialog to
        // close, then releases the file and the folder; a failure closing the folder is only
        // logged.
        try {
          Garrira.runInAWTThread(new RunClose(), true); // Close Dialog
        } catch(Exception E) {}
        if(Input!=null) {
          try {
            Input.close();
          } catch(Exception E) {}
        }
        try {
          FolderManager.close(TargetFolder);
        } catch(Exception E) {
          Garrira.getActivityLog().append(E);
        }
      }
    }

    /**
     * Runs on the AWT thread to copy Pos and Length into the progress bar; the maximum changes
     * only once Length is known.
     */
    class RunUpdateProgress implements Runnable {
      public void run() {
        if(Length!=-1)
          if(TheProgress.getMaximum()!=Length)
            TheProgress.setMaximum(Length);
        TheProgress.setValue(Pos);
      }
    }

    /**
     * Posted to the AWT thread, as run executes on the import thread.
     */
    class RunClose implements Runnable {
      public void run() {
        setVisible(false);
        dispose();
      }
    }

    /**
     * Returns the Buffer index of the 'F' of the first "From " line at or after offset, or -1. A
     * match needs a preceding newline, except at the file's very first byte; a "\nFrom" whose
     * space would lie past the buffer end is not accepted here and is left for the next read.
     */
    int findMsgStart(int offset) {

      // Only the file's first bytes can start a message without a newline before them.
      if(Pos==0 && offset == 0 && owner.search(0, 4, Buffer, "From")==0) {
        if(Buffer[4]==' ') {
          return 0;
        }
      }

      offset = owner.search(offset, Buffer.length, Buffer, "\nFrom");
      while(offset!=-1) {
        if((offset+5)<Buffer.length &&
           Buffer[offset+5]==' ') {
          return offset+1;
        }
        ++offset;
        offset = owner.search(offset, Buffer.length, Buffer, "\nFrom");
      }
      return -1;
    }
  }

    /** Searcher with Boyer-Moore Algorithm */

  int search(int fromindex, int toindex, byte[] buffer, String string) {
    // Returns the index in buffer of the first match of string at or after fromindex whose last
    // character lies before toindex, or -1. Bytes are compared with the pattern's chars, so only
    // characters 0..127 can match.
    if(SearchLookup==null) {
      SearchLookup = new int[256];
    }

    // A byte absent from the pattern allows a shift of the full pattern length.
    for(int i=0; i < SearchLookup.length; ++i) {
      SearchLookup[i] = string.length();
    }


    // Each pattern character maps to its distance from the pattern's end; a later occurrence
    // overwrites an earlier one and keeps the smaller shift. For "From": F=3, r=2, o=1, m=0.
    for(int i=0; i < string.length(); ++i) {
      SearchLookup[(string.charAt(i)<0)?(string.charAt(i)+256):string.charAt(i)] =
        (string.length()-1)-i;
    }

    // i is the buffer position compared with pattern index j, starting at the pattern's last
    // character.
    int i = fromindex + string.length()-1;
    int j = string.length()-1;


    while(i < toindex) {
       if(buffer[i]!=string.charAt(j)) {
         // i2a moves the window one step past its previous alignment, and i2b lines the mismatched
         // byte up with its last occurrence in the pattern; the larger shift wins. Example:
         // "\nFrom" in "xx\nFrom ": i=4 holds 'r', so i becomes max(5, 4+2)=6, then the bytes
         // match leftwards and 2 is returned.
         int i2a = ((i + ((string.length()-1) - j))+1);
         int i2b = i + SearchLookup[(buffer[i]<0)?(buffer[i]+256):buffer[i]];

         i = (i2a>i2b)?i2a:i2b;
         j = string.length()-1;
       } else {
         --j;
         --i;
         if(j==-1) {
           // i has stepped one before the window's first byte.
           return i+1;
         }
       }
    }
    return -1;
  }
}
