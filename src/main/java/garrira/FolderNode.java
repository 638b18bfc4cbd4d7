package garrira;

import java.util.Vector;

/**
 * Associates a Folder with possible sub folders
 */
public class FolderNode{
  
  // The folder !
  public Folder ThisFolder;
  
  // Subfolders - vector of FolderNodes
  public Vector SubFolders;
  
  // This folder's preferences
  public Preferences ThisPref;
  
  // How many times has a Folder been opened ?
  public int OpenCount;
  
  public FolderNode(Folder folder,Vector subFolders,Preferences pref){
    ThisFolder = folder;
    SubFolders = subFolders;
    ThisPref = pref;
    // Starts at zero. FolderManager.open and close count it up and down, and the Folder is opened
    // at the first open and closed at the last close.
    OpenCount = 0;
  }
}
