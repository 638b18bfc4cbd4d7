package garrira;

/** These constants are used internally by Garrira to recognise the status of an EmailID */
public interface FolderConstants {
    /** The email has been opened/read */
    public static final String STATUS_READ = "Read";
    /** The email has been marked for deletion */
    public static final String STATUS_DELETED = "Deleted";
    /** The email has been marked for some purpose (optional) */
    public static final String STATUS_MARKED = "Marked";
    /** The email has been replied */
    public static final String STATUS_REPLIED = "Replied";
}
