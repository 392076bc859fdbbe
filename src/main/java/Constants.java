/*
 * Answers two platform questions: whether os.name starts with Windows, and the file separator.
 */
import java.io.File;

public class Constants {
    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    public static String pathSlash() {
        return File.separator;
    }
}
