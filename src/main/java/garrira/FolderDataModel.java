package garrira;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over one Folder. Row r shows the email at index MapToSorted[r] of EmailIDs.
 * EmailIDs, Presentations and every Column are kept parallel by that same unsorted index.
 */
public class FolderDataModel extends AbstractTableModel implements FolderListener,
               PresentationFilterManagerListener,ActionListener{
  // The Folder from where we should reads the data !
  Folder TargetFolder;

  // An array that associates Columns with their EmailID counterpart !
  Vector EmailIDs;

  // Columns !
  Column[] Columns;
  String[] ColumnNames;

  // Sort Key column and array for mapping them !
  int KeyColumn;
  /**
   * MapToSorted[sortedRow] holds an unsorted index into EmailIDs, Columns and Presentations. It
   * can be longer than EmailIDs (see getCalcSize).
   */
  int[] MapToSorted;
  boolean Ascending;

  // Worker thread for moving/deleting emails ! ( background proc since it
  // may take quite a bit of time ! ).
  WorkerThread Worker;

  // Listener for updates on status ( our parent
  // component ).
  CommStatusListener CommStatus;

  // True when ready !
  boolean Ready;

  // Load the folder !
  static class ResetThread extends Thread{
    // The target Folder Model
    private FolderDataModel dataModel;

    /**
     * Reads every email of the folder into EmailIDs and the Columns. It then sets Ready and
     * DoSort, so the Swing timer does the sort.
     */
    public void run(){
      // Used for info !
      long guiUpdate;
      int numMsgs = 0;
      final String msgs;
      EmailID curEmailID;
      Enumeration emails;

      // Create 'out of' String !
      msgs = "/" + Integer.toString(dataModel.TargetFolder.getEmailCount()) + " Messages...";

      // Drop all currently loaded emails and their presentations !
      dataModel.EmailIDs.removeAllElements();
      dataModel.Presentations.removeAllElements();

      // Reset all the columns
      for(int i=0; i < dataModel.Columns.length; ++i)
        dataModel.Columns[i].reset();

      // Read in mails !
      try {
        // Status text goes out at most once every 250 ms, so a large folder does not flood
        // CommStatus with updates.
        guiUpdate = System.currentTimeMillis();
        for(emails=dataModel.TargetFolder.getAllEmails(); emails.hasMoreElements() ; ++numMsgs){
          // Cast
          curEmailID = (EmailID)emails.nextElement();

          // Read it in !
          for(int i=0; i < dataModel.Columns.length; ++i)
            dataModel.Columns[i].addItem(curEmailID);
          // Presentation slots start as null and are filled on first use by getPresentation. One
          // slot per EmailID keeps the indexes aligned.
          dataModel.Presentations.addElement(null);
          dataModel.EmailIDs.addElement(curEmailID);

          // Update gui
          if((System.currentTimeMillis() - guiUpdate) < 250)
            continue;

          // Update stats and 'gui'
          dataModel.CommStatus.updateStatus("Processing " + Integer.toString(numMsgs) + msgs);

          // Not too often
          guiUpdate = System.currentTimeMillis();
        }
      }
      catch(Throwable e){ Garrira.getActivityLog().append(e); }
      finally {
        // Tell everyone we've changed Folders
        dataModel.CommStatus.updateStatus("Ready.");

        // Now you can enable input and sort
        dataModel.Ready = true;
        // These are set in finally, so the rows read so far are shown and sorted even if reading
        // stopped partway.
        dataModel.DoSort = true;
      }

    }

    // Constructor
    ResetThread(FolderDataModel model){
      dataModel = model;
    }
  }

  /**
   * Simple thread to background opening of folder so we can
   * see if takes really long !
   */
  static class OpenThread extends Thread{

    // The target Folder Model
    private FolderDataModel dataModel;

    /**
     * Opens through FolderManager, which counts opens, away from the caller's thread, then hands
     * over to a ResetThread. If opening fails, no ResetThread starts and the table keeps showing
     * zero rows.
     */
    public void run(){
      try{
        // Open / load !
        FolderManager.open(dataModel.TargetFolder);

        // Read in all the stuff
        new ResetThread(dataModel).start();
      }
      catch(Throwable t){
        new MessageDialog("Folder",
        "An error occured while opening Folder!",
        Garrira.getResourceImageIcon("Exclaim.gif"),t);
      }
    }

    // Constructor
    OpenThread(FolderDataModel model){
      dataModel = model;
    }
  }

  /**
   * Worker thread !
   */
  static class WorkerThread extends Thread{
    private FolderDataModel dataModel;

    // Mode !
    public int MODE_NULL = 0;

    // Move
    public int MODE_MOVE = 1;

    // Delete emails
    public int MODE_DEL = 2;

    // Set Flags on emails !
    public int MODE_FLAGS = 3;

    // Filter on emails.
    public int MODE_FILTER = 4;

    // What do you want today ?
    public int Mode;

    // What target ?
    public EmailID[] Target;

    // When using MODE_MOVE, contains the Target Folder
    public Folder MoveTargetFolder;

    // When using MODE_FILTER
    public Filter UseFilter;

    // When using MODE_FLAGS, the type
    public String Type;

    // When using MODE_FLAGS, the value
    public int Value;


    /**
     * Loops forever. It parks in wait() with Mode set to MODE_NULL, and when woken runs the one
     * job that Mode and its fields describe. Callers hand in a job only while Mode is MODE_NULL,
     * so a request made during a running job is dropped.
     */
    public void run(){
      Folder trashFolder;
      boolean useTrash;

      // Wait for your call ... lazy sod !
      while(true){
        // Bweahahaha !
        synchronized(this){
          // Mode goes back to MODE_NULL under the lock just before waiting, which lets the next
          // request through.
          try{
            // Set to null mode !
            Mode = MODE_NULL;

            // And sleep !
            wait();
          }
          catch(Exception e) { Garrira.getActivityLog().append(e); }
        }

        // What mode ?
        if(Mode == MODE_DEL){
          // Complex ! depends wether we have a Trash Folder !
          trashFolder = FolderManager.getTrashFolder();

          // Can we move them to trash ?
          useTrash = ((trashFolder != null) && (trashFolder != dataModel.TargetFolder) && dataModel.TargetFolder.moveToTrash());

          // Trash is opened once for the whole batch. Each email is copied into trash before it is
          // deleted here.
          try{
            if(useTrash)
              FolderManager.open(trashFolder);

            // Loop through and delete
            for(int i=0; i < Target.length; ++i){
              if(useTrash)
                trashFolder.insertEmail(Target[i]);
              dataModel.TargetFolder.deleteEmail(Target[i]);
            }

          }
          catch(Exception e){
            // An exception ends the loop. Emails already handled stay handled and the rest stay in
            // this folder.
            new MessageDialog("Deleting Message(s)...",
            "An error occured while deleting the selected Message(s)!",
            Garrira.getResourceImageIcon("Exclaim.gif"),e);
          }
          finally{
            // Close trash if open
            try{ if(useTrash) FolderManager.close(trashFolder); }
            catch(Exception ne){
              Garrira.getActivityLog().append(ne);
            }

          }
        }
        // Move ?
        else if(Mode == MODE_MOVE){
          // Insert comes before delete, so a failure between the two leaves a copy in both folders
          // rather than in neither.
          try{

            // Open !
            FolderManager.open(MoveTargetFolder);

            // Loop through and move
            for(int i=0; i < Target.length; ++i){
              MoveTargetFolder.insertEmail(Target[i]);
              dataModel.TargetFolder.deleteEmail(Target[i]);
            }
          }
          catch(Exception e){
            new MessageDialog("Deleting Message(s)...",
            "An error occured while moving the selected Message(s)!",
            Garrira.getResourceImageIcon("Exclaim.gif"),e);
          }
          finally{
            // Close dest folder
            try{ FolderManager.close(MoveTargetFolder); }
            catch(Exception ne){
              Garrira.getActivityLog().append(ne);
            }

          }
        }
        // Set flag on emails !
        else if(Mode == MODE_FLAGS){
          // One failing email stops the flags for all the emails after it.
          try{
            for(int i=0; i < Target.length; ++i)
              dataModel.TargetFolder.setStatus(Target[i],Type,Value);
          }
          catch(Exception e){
            new MessageDialog("Setting Message flags...",
            "An error occured while processing the selected Message(s)!",
            Garrira.getResourceImageIcon("Exclaim.gif"),e);
          }
        }
        // Filter on emails !
        else if(Mode == MODE_FILTER){
          // Each email gets its own try, so one dialog appears per failing email.
          for(int i=0; i < Target.length; ++i){
            try{
              UseFilter.process(Target[i]);
            }
            catch(Exception e){
              // Report error but continue !
              new MessageDialog("Processing Filters...",
              "An error occured while executing filters on the selected Message(s)",
              Garrira.getResourceImageIcon("Exclaim.gif"),e);
            }
          }
        }
      }
    }

    WorkerThread(FolderDataModel model){
      dataModel = model;
    }
  }
  // Do Sort when idle !
  boolean DoSort = false;

  // Presentations !
  Vector Presentations = new Vector();

  // The view for this JTable
  FolderView TheView;

  // Sort timer
  javax.swing.Timer SortTimer;

  /**
   * Wires up the listeners, starts the worker and opener threads, and starts a 200 ms sort timer.
   * Emails show up only after OpenThread and ResetThread finish and a timer tick has sorted them.
   */
  public FolderDataModel(FolderView view,Folder folder,CommStatusListener lst,String[] columnNames, String[] columnTypes){

    // Target folder !
    TargetFolder = folder;
    CommStatus = lst;

    // View !
    TheView = view;

    // Set all meta data !
    ColumnNames = columnNames;
    KeyColumn = 0;
    Ascending = true;
    Ready = false;

    // Vector / arrays of EmailIDs !
    EmailIDs = new Vector();
    // With a zero-length map, getValueAt falls back to index 0 for every row.
    MapToSorted = new int[0]; //Will be reset as soon as sort is done !

    // Create columns !
    Columns = new Column[columnNames.length];

    // Fill in !
    for(int i=0; i < columnNames.length; ++i)
      Columns[i] = Column.ColumnFactory(columnTypes[i]);

    // Register with filter manager
    PresentationFilterManager.addPresentationFilterManagerListener(this);

    // Register for events
    folder.addFolderListener(this);

    // Start the worker thread, may be idle most of the time !
    Worker = new WorkerThread(this);
    Worker.start();

    // Open folder
    new OpenThread(this).start();

    // And when gui is idle, do sort !
    SortTimer = new javax.swing.Timer(200,this);
    // Coalescing turns a backlog of pending ticks into a single event.
    SortTimer.setCoalesce(true);
    DoSort = false;
    SortTimer.start();
  }

  /**
   * Runs on the Swing event thread. It sorts at most once per tick and only when a change set
   * DoSort, so a burst of updates costs one sort. It shares this monitor with the DELETED branch
   * and cleanUp.
   */
  public synchronized void actionPerformed(ActionEvent evt){
    if(DoSort){
      DoSort = false;
      sort();
    }
  }

  /**
   * Returns the presentation for row
   */
  public Presentation getPresentation(int row){

    // While loading, or while a sort is pending, MapToSorted may not match EmailIDs, so the
    // default is returned. Otherwise the row's presentation is built on first use and cached.
    Presentation ret;
    int emailLoc;

    // If not ready, return de fault presentation !
    if(!Ready || DoSort)
      return PresentationFilterManager.getDefaultPresentation();

    // Map the sorted row to the unsorted index !
    emailLoc = MapToSorted[row];

    // Retrieve one
    ret = (Presentation)Presentations.elementAt(emailLoc);
    if(ret == null){
      try{
        // Create
        ret = PresentationFilterManager.getPresentationForEmail((EmailID)EmailIDs.elementAt(emailLoc));

        // Save
        Presentations.setElementAt(ret,emailLoc);
      }
      catch(Exception e){
        // A failed lookup caches the default too, so it is not retried on every repaint.
        // changedFilters clears it again.
        ret = PresentationFilterManager.getDefaultPresentation();
        Presentations.setElementAt(ret,emailLoc);
      }
    }

    // Return
    return ret;
  }

  /**
   * Delete email(s).
   */
  public void deleteEmail(EmailID email[]){

    // A job is handed over only when the worker is idle; otherwise the call does nothing. The
    // fields are set before notifyAll, and notifyAll needs the Worker's monitor.
    if(Worker.Mode == Worker.MODE_NULL){

      // Signal !
      Worker.Mode = Worker.MODE_DEL;
      Worker.Target = email;

      // Relax - enough work :)
      synchronized(Worker){
        Worker.notifyAll();
      }
    }
  }

  /**
   * Move email(s) to 'folder'
   */
  public void moveEmail(EmailID email[], Folder folder){

    // Same hand-over rule as deleteEmail.
    if(Worker.Mode == Worker.MODE_NULL){
      // Signal !
      Worker.Mode = Worker.MODE_MOVE;
      Worker.Target = email;
      Worker.MoveTargetFolder = folder;

      // Relax - enough work :)
      synchronized(Worker){
        Worker.notifyAll();
      }
    }
  }

  /**
   * Set flag <code>type</code> to stats <code>status< for
   * email(s)
   */
  public void statusEmail(EmailID email[], String type, int status){
    // Same hand-over rule as deleteEmail.
    if(Worker.Mode == Worker.MODE_NULL){
      // Signal !
      Worker.Mode = Worker.MODE_FLAGS;
      Worker.Target = email;
      Worker.Type = type;
      Worker.Value = status;

      // Relax - enough work :)
      synchronized(Worker){
        Worker.notifyAll();
      }
    }
  }

  /**
   * Execute filter 'filter' on email(s).
   */
  public void filterEmail(EmailID email[],Filter filter){
    // Same hand-over rule as deleteEmail.
    if(Worker.Mode == Worker.MODE_NULL){
      // Signal !
      Worker.Mode = Worker.MODE_FILTER;
      Worker.Target = email;
      Worker.UseFilter = filter;

      // Relax - enough work :)
      synchronized(Worker){
        Worker.notifyAll();
      }
    }
  }
  //
	// PresentationManagerListener	interface
	//

	/**
	 * Called when presentation has changed.
   */
  public void changedFilters(){
    // Reset all presentations
    for(int i=0; i < EmailIDs.size(); ++i){
      // Null slots make getPresentation rebuild each row with the new filters when it next paints.
      Presentations.setElementAt(null,i);
      TheView.repaint();
    }
  }

  //
  // FolderListener interface
  //

  /**
   * Update for 'row' with status that has changed.
   */
  public void update(int event, Vector affectedEmails){
    // Keeps EmailIDs, Presentations and Columns in step with the folder. Every event except RESET
    // only sets DoSort, so sorting waits for the next timer tick.
    int emailLoc;

    // What update ?
    switch(event){

      // Email(s) has/have changed !
      case FLAGS:

        // Loop through those elements !
        for(int i=0; i < affectedEmails.size(); ++i){

          try{
            // Get pos !
            if((emailLoc = EmailIDs.indexOf(affectedEmails.elementAt(i))) != -1){
              // Pass to Columns !
              for(int j=0; j < Columns.length; ++j)
                Columns[j].update(emailLoc,(EmailID)affectedEmails.elementAt(i));

              // Renew Presentation !
              Presentations.setElementAt(null,emailLoc);
            }
          }
          catch(Throwable e){ Garrira.getActivityLog().append(e); }
        }

        // Sort it all
        DoSort = true;
  	    break;

      // Email(s) has/have been removed
      case DELETED:

        // Synchronize this - as there may be multiple mail deletion
        // threads paralell running !
        synchronized(this){

          // Loop through those elements !
          for(int i=0; i < affectedEmails.size(); ++i){

            // The same index is removed from Presentations, EmailIDs and every Column, so the
            // three stay parallel.
            try{
              // Get pos !
              if((emailLoc = EmailIDs.indexOf(affectedEmails.elementAt(i))) != -1){
                // Delete presentation
                Presentations.removeElementAt(emailLoc);

                // Delete emailID
                EmailIDs.removeElementAt(emailLoc);

                // Delete sort pos and renumber
                for(int j=0; j < EmailIDs.size(); ++j)
                  if(MapToSorted[j] >= emailLoc)
                    --MapToSorted[j];

                // Pass to Columns !
                for(int j=0; j < Columns.length; ++j)
                  Columns[j].removeItemAt(emailLoc);
              }
            }

          // Really bad !
          catch(Throwable et){ Garrira.getActivityLog().append(et); }
        }
      }

      // Sort some
      DoSort = true;
  	  break;

      // New Email(s) has/have been addded !
      case NEW:

        // Loop through those elements !
        for(int i=0; i < affectedEmails.size(); ++i){

          // New emails are appended at the end of all three lists and take their sorted place on
          // the next sort.
          try{
            // Pass to Columns
            for(int j=0; j < Columns.length; ++j)
              Columns[j].addItem((EmailID)affectedEmails.elementAt(i));

            // Create Presentation !
            Presentations.addElement(null);

            // Add to own vector !
            EmailIDs.addElement(affectedEmails.elementAt(i));

          }
          catch(Throwable e){ Garrira.getActivityLog().append(e); }
        }

      // Sort some
      DoSort = true;
	    break;

      // Reset all (force reread ).
      case RESET:

        // Reread in all
        new ResetThread(this).start();
      // Reloads everything on a new ResetThread, which ends by setting DoSort.
      break;

    }
  }

  /**
   * Call when shutting down Folder. Closes
   * Folder and frees all other resources associated.
   */
  public synchronized void cleanUp(){
    // Detaches from both listener lists first so no more updates reach this model. Thread.stop
    // ends the worker even in the middle of a job.
    try{
      PresentationFilterManager.removePresentationFilterManagerListener(this);
      TargetFolder.removeFolderListener(this);
      Worker.stop();
      FolderManager.close(TargetFolder);
    }
    catch(FolderManagerException e1){
      // A FolderManagerException, e.g. closing a folder that is not open, is only logged. Any
      // other exception shows a dialog.
      Garrira.getActivityLog().append(e1);
    }
    // If anything happended, report
    catch(Exception e2){
      new MessageDialog("Folder",
				"An error occured while closing Folder!",
        Garrira.getResourceImageIcon("Exclaim.gif"),e2);
    }
    // The timer stops whatever happened above
    finally{
      SortTimer.stop();
    }
  }

  /**
   * Returns true when ready !
   */
  public boolean isReady(){
    return Ready;
  }

  /**
   * Returns the EmailID at index (row)
   */
  public EmailID getEmailAtIndex(int index){
    // Get emailID
    return(EmailID)EmailIDs.elementAt(MapToSorted[index]);
  }

  /*
   * Methods of table model interface !
   */

  public int getColumnCount(){
    return ColumnNames.length;
  }

  public String getColumnName(int col){
    return ColumnNames[col];
  }

  public int getRowCount(){
    // Zero rows until the first load finishes, so the JTable reads nothing while the lists are
    // being filled.
    if(Ready)
      return EmailIDs.size();
    else
      return 0;
  }

  /**
   * An out-of-range mapping falls back to index 0 instead of throwing.
   */
  public Object getValueAt(int row, int col){
    // Prevent read out of bounds errors since we are in the process
    // of removing things from vector !
    if((row >= MapToSorted.length) || (MapToSorted[row] < 0) || MapToSorted[row] >= EmailIDs.size())
      return Columns[col].getValueAt(0);
    else
      return Columns[col].getValueAt(MapToSorted[row]);
  }

  public boolean isCellEditable(int row, int col){
    return false;
  }

  /**
   * Direct form of setting sorted column and sort order !
   *
   * @param column Index of the sort key column
   * @param ascending Sorted ascending if set to true
   */
  public void setSort(int column,boolean ascending){
    KeyColumn = column;
    Ascending = ascending;
    // Sorting is requested only after loading; before that, ResetThread sets DoSort itself when it
    // finishes.
    DoSort = Ready;
  }

  /**
   * Returns wether <code>columnID</code> is the selected Sort Key Column.
   */
  public boolean isSortKey(int columnID){
   if(columnID == KeyColumn)
    return true;
   else
    return false;
  }

  /**
   * Returns true if Table should be sorted ascending.
   */
  public boolean isAscendingSort(){
    return Ascending;
  }

  /**
   * Returns the number of email in Folder.
   */
  public int getEmailCount(){
    return EmailIDs.size();
  }

  /**
   * Return all Column objects in this model.
   */
  public Column[] getColumns(){
    return Columns;
  }

  /*
   * Sort allgorithms
   */
  void sort(){
    // Resets the map to the identity, then quicksorts it over EmailIDs by the key column. The
    // array is sized in steps of 500, e.g. 1234 emails give 1500 slots.
    int i, length;

    // How far will we sort ?
    length = EmailIDs.size();

    // Reset ?
    if((MapToSorted == null) || (MapToSorted.length != getCalcSize()))
      MapToSorted = new int[getCalcSize()];

    // First !
    for(i=0; i < length; ++i)
      MapToSorted[i] = i;

    // Set rest to their own index, where rows that arrive before the next sort find their email
    for(; i < MapToSorted.length; ++i)
      MapToSorted[i] = i;

    // Now sort
    if((length-1) > 0)
      quicksort(0,length-1);

    // Tell the table !
    fireTableDataChanged();
  }

  /**
   * Sorts MapToSorted[links..rechts] in place, comparing unsorted indexes with
   * Columns[KeyColumn].compare. The pivot is the middle entry, swapped to the end. The scans fill
   * the hole alternately from the left (at bObt) and the right (at bUnt) until they meet, and the
   * pivot fills the last hole. Both scans stop at entries equal to the pivot, so equal keys are
   * split between the halves. The descending branch flips both comparison signs.
   */
  void quicksort(int links,int rechts){
    int bObt, bUnt, temp;

    // Start Values for the comparison element and the searching indexes...
    bObt = rechts;
    bUnt = links;
    temp = MapToSorted[(links+rechts)/2];
    MapToSorted[(links+rechts)/2] = MapToSorted[bObt];

    if(Ascending){
      while(bUnt != bObt){
        while(bUnt < bObt){

          if(Columns[KeyColumn].compare(temp,MapToSorted[bUnt]) <= 0){
            // element move up !
            MapToSorted[bObt--] = MapToSorted[bUnt];
            break;
          }
          // increas if element needn't move up !
          ++bUnt;
        }
        while(bUnt < bObt){
          // compare the comp. element with the element at bObt
          // if the comp. element is smaller, then the element at bObt is
          // one place up !
          if(Columns[KeyColumn].compare(temp,MapToSorted[bObt]) >= 0){
            // element move up !
            MapToSorted[bUnt++] = MapToSorted[bObt];
            break;
          }
          // decrease if the element needn't move up!
          --bObt;
        }
      }
    }
    else{
      while(bUnt != bObt){
        while(bUnt < bObt){
          // compare the comp. element with the element at bUnt if the comp. element
          // is larger then the element at bUnt is one place up !
          if(Columns[KeyColumn].compare(temp,MapToSorted[bUnt]) >= 0){
            MapToSorted[bObt--] = MapToSorted[bUnt];
            break;
          }
          // increas if element needn't move up !
          ++bUnt;
        }
        while(bUnt < bObt){
          // compare the comp. element with the element at bObt
          // if the comp. element is smaller, then the element at bObt is one place up !
          if(Columns[KeyColumn].compare(temp,MapToSorted[bObt]) <= 0){
            // element move up !
            MapToSorted[bUnt++] = MapToSorted[bObt];
            break;
          }
          // decrease if the element needn't move up !
          --bObt;
        }
      }
    }

    // Finish the comparison element !
    MapToSorted[bUnt] = temp;

    // Are there still lower sequences ?
    if(links < bUnt-1)
      quicksort(links,bUnt-1);

    // Are there still higher sequences ?
    if(bUnt+1 < rechts)
      quicksort(bUnt+1,rechts);
  }

  /**
   * Returns the calculates array size of email IDs in increments of 500.
   */
  int getCalcSize(){
    // Examples: 0 emails give 500, 499 give 500, 500 give 1000. The size is always at least one
    // more than the email count.
    return((EmailIDs.size()/500)+1)*500;
  }
}
