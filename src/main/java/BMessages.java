/**
 * Holds a constant message string reported when the download server cannot be reached.
 */
public class BMessages {
    public static final String SERVER_ERROR = "Could not contact download server...";
}
