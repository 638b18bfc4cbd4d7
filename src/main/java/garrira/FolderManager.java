package garrira;

import java.io.IOException;
import java.util.Vector;

/**
 * The FolderManager's responsible for opening, closing, creating and removing Folders.
 */
public class FolderManager {
	
  // Singleton !
  static FolderManager Instance = new FolderManager();
  
  // The root !
  FolderNode RootNode;

	/**
	 * Instantiate singleton.
	 */
	private FolderManager(){
	  // The tree is built once, at class load, from the "Folders" preference node. A folder that
	  // fails to build exits the program.
	  RootNode = recurFolderPrefsTree(Garrira.getUserPrefs().getSubPref("Folders")); 
  }
  
  /**
   * Calls close for all folders that should be closed.
   * eg on shut down
   */
  public static void closeAllFolders(){
    // Closes every folder whose OpenCount is above zero. OpenCount itself is left unchanged.
    closeAll(Instance.RootNode);
  }
  
  /**
	 * Creates a new Folder under 'root'
   * @param root Folder to appended this Folder at...
   * @param name Name
   * @param type Type as known by the ComponentManager
   * @return The new FolderNode !
	 */
  public static FolderNode createFolder(FolderNode root,String name,String type){
    
    FolderNode ret = null;
    Folder remote = null;
    Preferences thisPref;
    
    // Create preference !
    thisPref = new Preferences();
    thisPref.setValue("Name",name);
    thisPref.setValue("Type",type);
    
    // Make sure there is a Vector for the sub folders
    if(root.SubFolders == null)
      root.SubFolders = new Vector();

    // Create Folder !
    try{
      // The new Folder is a fresh instance of the registered sample's class, so that class needs
      // an accessible no-argument constructor. A failure here is logged.
      root.SubFolders.addElement((ret = new FolderNode((remote = (Folder)getFolderSample(type).getClass().newInstance()),null,thisPref)));
    }
    // Bad ! Log it !
    catch(Throwable t){
      Garrira.getActivityLog().append(t);
    }
    
    // All done... initialise
    remote.init(thisPref);
    
    // Now add the preferences
    root.ThisPref.getSubPrefs().addElement(thisPref);
    
    // Done !
    return ret;
  }

	/**
	 * Removes a Folder.
   * @param root Parent of Folder to remove
   * @param folderToRemove Folder to removed.
   * @throws FolderManagerException If Folder is currently open.
	 */
  public static void removeFolder(FolderNode root, FolderNode folderToRemove) throws FolderManagerException{
    
    // Available ?
    if(folderToRemove.OpenCount != 0){
      // Only a folder with no open holders can be removed. Both its node and its preference entry
      // are dropped.
      throw new FolderInUseException("Cannot remove this Folder, it is still in use !");        
    }
    
    // Remove from sub Folders
    root.SubFolders.removeElement(folderToRemove);    
    
    // Remove from Prefs
    root.ThisPref.getSubPrefs().removeElement(folderToRemove.ThisPref);
  }
	
	/**
	 * Opens a Folder.
	 */
	public static void open(Folder folder) throws IOException, FolderException {
		
    // Find !
		FolderNode which;
		
    // Load
		which = FolderManager.findFolder(Instance.RootNode,folder);
    // folder.open() runs only on the first open; later calls just raise OpenCount. The lock is the
    // FolderManager class, so all opens and closes run one at a time.
    synchronized(FolderManager.class){
	
      // Is it not already open ?
  		if(which.OpenCount == 0)
        folder.open();
        
      // Tally
      which.OpenCount++;
		}
	}
	
	/**
	 * Closes a Folder.
	 */
	public static void close(Folder folder) throws IOException, FolderException, FolderManagerException {
		
    // Which
		FolderNode which;
		
    // Find !
		which = FolderManager.findFolder(Instance.RootNode,folder);
		
		// Not opened ?
		if(which.OpenCount == 0)
      throw new FolderManagerException("Crazy... cannot close Folder when it's not open !");
      
    // folder.close() runs only when the last holder closes. Closing a folder whose count is zero
    // throws before the lock is taken.
    synchronized(FolderManager.class){
  		
      // If only 1 reference move to offline !
  		if(which.OpenCount == 1)
  			folder.close();
    
    	// Reduce open count
      which.OpenCount--;
    }
	}
  	
	/**
	 * Returns the tree of folages...
   */
  public static FolderNode getRootFolderNode(){
    return Instance.RootNode;
  }
  
  /**
   * Returns a list of Folder types that can be added to the list of folders.
   * @return A Vector with element type String. Strings are user readable types.
   */
  public static Vector getFolderTypes(){
    return ComponentManager.getAllTypeNames("Folders");
  }
  
  /**
   * Returns the samople Folder class for 'type'..
   */
  public static Folder getFolderSample(String type){
    return(Folder)ComponentManager.getPrototype("Folders",type);
  }
  
	/**
	 * Returns an Folder object for 'name' 
   */
  public static Folder getFolderByName(String name){
    
    // Safeguard !
    if(name == null)
      return null;
      
    // Where ?
    FolderNode which;
    
    // Find by name !
    if((which = findFolderByName(Instance.RootNode,name)) != null)
      return which.ThisFolder;
    else
      return null;
  }

	/**
	 * Returns the 'Sent' Folder by default !
   */
  public static Folder getSentFolder(){
    // Uses the folder named by General.SentFolder, or "Sent" if unset. Returns null when no folder
    // has that name.
    return getFolderByName(Garrira.getUserPrefs().getValue("General.SentFolder","Sent"));
  }
  
	/**
	 * Returns the 'Trash' Folder by default !
   */
  public static Folder getTrashFolder(){
    // Uses the folder named by General.TrashFolder, or "Trash" if unset. Returns null when no
    // folder has that name.
    return getFolderByName(Garrira.getUserPrefs().getValue("General.TrashFolder","Trash"));
  }
  
  //
  // INTERNAL functions
  //
	
  /**
   * Close all noted !
   */
  static void closeAll(FolderNode item){

    // Is this folder open ?
    if((item.ThisFolder != null) && (item.OpenCount > 0)){
      try{
        // Close it !
        item.ThisFolder.close();
      }
      catch(Throwable t){
        Garrira.getActivityLog().append(t);
      }
    }
    
    // Close all subfolders
    if(item.SubFolders != null){
      for(int i=0; i < item.SubFolders.size(); ++i)
        closeAll((FolderNode)item.SubFolders.elementAt(i));
    }
    else{
      return;
    }
  }
  
  /**
   * Gather the tree. To be called once at creatio
   */
	static FolderNode recurFolderPrefsTree(Preferences pref){
	  
    // Return struct, sub folders
    FolderNode thisFolderNode = null;
    // The node named "Folders" is the root and holds no Folder.
    Vector subFolders = pref.getSubPrefs();
    
    // What does this node represent ? A Folder
    if(pref.getPrefName().equals("Folders"))
      // OK this is the root ! Create without any Folder !
      thisFolderNode = new FolderNode(null,null,pref);
    else{
      // Create using flavor
      Folder remoteFolder = null;
      try{             
        // Each other node gets a new instance of its Type's sample class, initialised with its own
        // prefs. Any failure is logged and the program exits.
        thisFolderNode = new FolderNode((remoteFolder = (Folder)getFolderSample(pref.getValue("Type",null)).getClass().newInstance()),null,pref);
      }
      // Bad Folder, bwahahahaha !
      catch(Throwable t){ 
        Garrira.getActivityLog().append(t); System.exit(0);
      }
      
      // Initialise the Folder with its preferences
      remoteFolder.init(pref);
    }
   
    // Do we have any sub folders ?
    if(subFolders != null && subFolders.size() > 0){
    
      // Set up new Vector
      thisFolderNode.SubFolders = new Vector();
              
      // Add them all :)
      for(int i=0; i < subFolders.size(); ++i)
        thisFolderNode.SubFolders.addElement(recurFolderPrefsTree((Preferences)subFolders.elementAt(i)));
        
      // Return the new Folder
      return thisFolderNode;
    }
    else
      return thisFolderNode;
  }
  
  /**
   * Find by name !
   */
	static FolderNode findFolderByName(FolderNode item,String name){
    // Find by the elegant method of recursion !
    FolderNode found;
    
    // Match by Folder name
    if((item.ThisFolder != null) && item.ThisFolder.getFolderName().equals(name)){
      // The first depth-first match by name wins. The root has no Folder and is skipped.
      return item;
    }
    else if(item.SubFolders != null){
      for(int i=0; i < item.SubFolders.size(); ++i){
        if((found = findFolderByName((FolderNode)item.SubFolders.elementAt(i),name)) != null)
          return found;
      }
      return null;
    }
    else{
      // Not found !
      return null;
    }
	}
  
  /**
   * Return 'which' in tree.
   */
	static FolderNode findFolder(FolderNode item,Folder which){
    // Find by the elegant method of recursion !
    FolderNode found;
    
    // Find EXACT object ! Not just equal()
    if(item.ThisFolder == which){
      // Compares by identity, so only the exact instance held in the tree matches.
      return item;
    }
    else if(item.SubFolders != null){
      for(int i=0; i < item.SubFolders.size(); ++i){
        if((found = findFolder((FolderNode)item.SubFolders.elementAt(i),which)) != null)
          return found;
      }
      return null;
    }
    else{
      // Not found !
      return null;
    }
	}
}
