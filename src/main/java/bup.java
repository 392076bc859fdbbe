/*
 * Checks an update server for a newer release of the main program, downloads and unpacks it into a
 * temp folder, copies it over the install folder and restarts the program, all behind a small
 * Swing window with progress dialogs. Each phase runs in its own JVM. The constructor reads one
 * mode flag, runs that phase, and the phase ends by starting a new bup.jar process with the next
 * flag and disposing the frame, which exits. The check route goes --check, then --install, then
 * --cleanup, while the --download route passes through --asktoinstall instead. Inside a process
 * the work is chained SwingWorker subclasses of one progress-window base, which share outer fields
 * such as the parsed XML nodes, the downloaded file path and the min-install flag.
 */
import com.formdev.flatlaf.FlatPropertiesLaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.rauschig.jarchivelib.ArchiveFormat;
import org.rauschig.jarchivelib.Archiver;
import org.rauschig.jarchivelib.ArchiverFactory;
import org.rauschig.jarchivelib.CompressionType;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import static java.lang.System.currentTimeMillis;
import static java.lang.Thread.sleep;

public class bup {
    /**
     * Shown only in the first log line and the frame title; release comparison uses old_version
     * from the command line instead.
     */
    private static final String version = "0.05.19";
    /**
     * requireNonNull turns a missing icon resource into a NullPointerException when the class
     * loads, rather than a window with a blank icon.
     */
    private final static ImageIcon icon = new ImageIcon(Objects.requireNonNull(bup.class.getResource("images/icon_inky.png")));
    /**
     * Pattern "#0.00" gives at least one integer digit and exactly two decimals, so 1.5 becomes
     * "1.50" and 0.004 becomes "0.00".
     */
    private final static NumberFormat formatter_2dp = new DecimalFormat("#0.00");
    /**
     * Static so consolePrintln can append to it whatever the frame state; it is only placed in a
     * window when TESTING_MODE is on.
     */
    private final static JTextArea jta_testing = new JTextArea();
    /**
     * Holds one of two values, so every non-Windows system is handled as Linux. It is compared
     * verbatim with each release node's os attribute, so the server list must use exactly these
     * spellings.
     */
    private final static String os = Constants.isWindows() ? "Windows" : "Linux";
    /**
     * Set by --test. It raises verbosity to 99, mirrors all console output into the testing window
     * and is passed on to child processes as --test.
     */
    private static boolean TESTING_MODE = false;
    /**
     * The one action button for every phase. setButton changes its text and colours, and each
     * phase adds its own listener without removing earlier ones.
     */
    private final JButton bt_multi = new JButton("Check For Update");
    /**
     * Appended to ucproto and server_address to form the release-list URL read by ParseNodeList.
     */
    private final String checkfile_path = "sssick/buoy/buoy_check.xml";
    /**
     * Appended the same way to form the changelog URL loaded into pane_info by getChangeLog.
     */
    private final String changelog_path = "sssick/buoy/changelog.html";
    /**
     * Used both as the enabled button background and as the disabled button text colour, in
     * setButton and in the look-and-feel fallback.
     */
    private final Color squidpink = new Color(16763897);
    private final JEditorPane pane_info = new JEditorPane();
    JFrame frame;
    FileWriter logWriter;
    JFrame testing_frame;
    /**
     * The name comes from the local timestamp with colons replaced by hyphens, because colons are
     * not allowed in Windows file names. Each launch, including each child process, therefore
     * writes a separate log.
     */
    private File logFile = new File("update" + LocalDateTime.now().toString().replaceAll(":", "-") + ".log");
    /**
     * Starting value only; startGui reassigns it to the empty path, which resolves to the working
     * directory.
     */
    private Path path = Paths.get(".");
    /**
     * Also replaced in startGui, before any phase reads it, so this first value is only printed by
     * the constructor if startGui fails.
     */
    private Path tempath = Paths.get(path.toAbsolutePath() + Constants.pathSlash() + "temp");
    /**
     * Set by DownloadUpdate to the archive's location inside tempath, and read by the done
     * handlers that start Unzip. It stays null until a download reaches the file-naming step.
     */
    private Path newfilepath;
    private JScrollPane jsp_changelog = new JScrollPane();
    /**
     * Joined by plain string concatenation, so the value must include the "://" part; it can be
     * overridden with the bup.proto system property.
     */
    private String ucproto = System.getProperty("bup.proto", "https://");
    /**
     * Must end in "/" because the relative file paths are appended directly. The bup.server system
     * property overrides both this default and the testing default.
     */
    private String server_address = System.getProperty("bup.server", "content.updates.example/");
    /**
     * Read by the button listener at click time, so it only needs to be true before the user
     * clicks.
     */
    private boolean update_available = false;
    /**
     * Filled by ParseNodeList from the release list's "release" elements and read by
     * CheckForUpdates and parseDownloadURL. It stays null if parsing fails.
     */
    private NodeList releaseNodes;
    /**
     * The "message" elements from the same document; showMessages displays each of them once an
     * update is found.
     */
    private NodeList messageNodes;
    /**
     * True when --min or min is given, or when parseDownloadURL chooses a release's min attribute.
     * It is forwarded to child processes as --min and decides which copy of bup.jar runNewBup
     * starts.
     */
    private boolean MIN_INSTALL = false;
    private int majorVersion = 0;
    private int minorVersion = 0;
    /**
     * Installed version taken from the argument after --check. Without it the value is 0, so any
     * release with a positive version counts as newer.
     */
    private int old_version = 0;
    /**
     * Left at CHECK when the arguments contain no mode flag, so a run with only -v still performs
     * the check.
     */
    private RunMode runMode = RunMode.CHECK;
    /**
     * consolePrintln prints a message only if its level is at most this value. At the default 0,
     * only level-0 messages reach the console and log.
     */
    private int verbosityLevel = 0;
    /**
     * Startup order matters: the log writer must exist before the first consolePrintln, the
     * look-and-feel must be set before startGui builds components, and test mode must be decided
     * before startGui so the log window is created.
     */
    public bup(String[] args) {
        System.out.println(LocalDateTime.now());
        try {
            // If creating or opening the file fails, logWriter stays null and consolePrintln then
            // skips file output instead of failing.
            if (!logFile.exists())
                logFile.createNewFile();
            logWriter = new FileWriter(logFile, true);
        }
        catch (Exception e) {
            System.out.println("Could not create logfile");
        }
        consolePrintln("Buoy Updater, version: " + version, 0);
        consolePrintln("args: " + Arrays.toString(args), 99);
        List<String> argList = Arrays.asList(args);
        // The value must follow "-v" as the next argument. A non-numeric value such as "-v high"
        // keeps level 0 and prints a notice.
        if (argList.contains("-v"))
            try {
                verbosityLevel = Integer.parseInt(argList.get(argList.indexOf("-v") + 1));
            }
            catch (NumberFormatException e) {
                consolePrintln("Invalid verbosity setting.", 0);
            }
        try {
            // Loads a FlatLaf theme from the classpath resource "Dark.properties". Any failure
            // falls back to the system look-and-feel with explicit button colours put into
            // UIManager.
            FlatPropertiesLaf flatPropertiesLaf = new FlatPropertiesLaf("Dark", bup.class.getResourceAsStream("Dark.properties"));
            UIManager.setLookAndFeel(flatPropertiesLaf);
        }
        catch (Exception e) {
            // A failure of the system look-and-feel is ignored, leaving the default look-and-feel
            // with the colour overrides below.
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            catch (Exception ignore) {
            }
            UIManager.put("Button.disabledText", squidpink);
            UIManager.put("Button.disabledBackground", new Color(64, 64, 64));

            UIManager.put("Button.background", squidpink);
            UIManager.put("Button.foreground", Color.black);

        }
        // Checked after -v, so "--test" always replaces any -v value with 99.
        if (argList.contains("--test")) {
            TESTING_MODE = true;
            verbosityLevel = 99;
        }
        // Only the default host changes; a bup.server system property still takes precedence in
        // test mode.
        if (TESTING_MODE)
            server_address = System.getProperty("bup.server", "test.updates.example/");
        // Called before startGui adds the button to the frame, so it first appears disabled with
        // "Checking..." until a phase changes it.
        setButton("Checking...", false);
        // Setting the http.agent property makes URL connections opened by this JVM send this
        // string as their User-Agent header.
        System.setProperty("http.agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0)");
        startGui();
        consolePrintln("path =" + path.toAbsolutePath(), 4);
        consolePrintln("tempath =" + tempath.toAbsolutePath(), 4);
        // With no arguments no phase runs, and the frame stays open with the disabled
        // "Checking..." button until the user closes it.
        if (argList.size() > 0) {
            // --min is tested first, so it wins if both --min and --full are given.
            if (argList.contains("--min") || argList.contains("min"))
                MIN_INSTALL = true;
            else if (argList.contains("--full"))
                MIN_INSTALL = false;

            // May overwrite runMode; if no mode flag is present the field keeps its CHECK default.
            checkOptions(args);
            consolePrintln("runmode: ", 0);
            // Runs on the main thread. Phases built on SwingWorker return at once and carry on in
            // background threads and on the event thread, while install blocks here until copying
            // ends.
            switch (runMode) {

                case CHECK -> {
                    consolePrintln("CHECK", 0);
                    check();
                }
                case ASKTOINSTALL -> {
                    consolePrintln("ASKTOINSTALL", 0);
                    asktoinstall();
                }
                case DOWNLOAD -> {
                    consolePrintln("DOWNLOAD", 0);
                    download();
                }
                case INSTALL -> {
                    consolePrintln("INSTALL", 0);
                    install();
                }
                case CLEANUP -> {
                    consolePrintln("CLEANUP", 0);
                    cleanup();
                }
                case NONE -> {
                    consolePrintln("NONE", 0);
                    // The overridden dispose closes the log and calls System.exit, so this ends
                    // the process.
                    frame.dispose();
                }
                default -> consolePrintln("No run option specified.", 0);
            }
        }
        else consolePrintln("no args specified.", 0);
    }

    /**
     * The constructor does all the work; once the frame is disposed the JVM exits through its
     * overridden dispose.
     */
    public static void main(String[] args) {
        new bup(args);
    }

    /**
     * Scans the arguments left to right and returns at the first mode flag, so -major and -minor
     * only count if they come before it. Example: "-v 4 --check 519" skips "-v" and "4", which
     * match no case, then sets CHECK with old_version 519 and stops.
     */
    private void checkOptions(String[] args) {
        consolePrintln("checking run option", 0);
        for (int i = 0; i < args.length; i++)
            switch (args[i]) {
                case "--check" -> {
                    runMode = RunMode.CHECK;
                    try {
                        // The argument after --check must exist and be an integer. A non-number is
                        // rethrown as a RuntimeException, which aborts the constructor after the
                        // frame is already shown.
                        old_version = Integer.parseInt(args[i + 1]);
                    }
                    catch (NumberFormatException e) {
                        throw new RuntimeException(e);
                    }
                    return;
                }
                case "--asktoinstall" -> {
                    runMode = RunMode.ASKTOINSTALL;
                    return;
                }
                case "--download" -> {
                    runMode = RunMode.DOWNLOAD;
                    return;
                }
                case "--install" -> {
                    runMode = RunMode.INSTALL;
                    return;
                }
                case "--cleanup" -> {
                    runMode = RunMode.CLEANUP;
                    return;
                }
                // Arrow cases do not fall through, so the loop continues to later arguments unless
                // parsing fails, which ends the scan.
                case "-major" -> {
                    try {
                        majorVersion = Integer.parseInt(args[i + 1]);
                    }
                    catch (NumberFormatException e) {
                        consolePrintln("Error parsing version.", 0);
                        return;
                    }
                }
                case "-minor" -> {
                    try {
                        minorVersion = Integer.parseInt(args[i + 1]);
                    }
                    catch (NumberFormatException e) {
                        consolePrintln("Error parsing version.", 0);
                        return;
                    }
                }
            }

    }

    /**
     * The worker deletes the temp folder in the background. Its done handler then restarts the
     * main program and disposes the frame, in that order, because dispose exits the JVM.
     */
    private void cleanup() {
        DeleteOldFiles deleteOldFiles = new DeleteOldFiles(new File(tempath.toAbsolutePath().toString())) {
            @Override
            protected void done() {

                // Runs after super.done, so it waits out the one-second pause of the base worker
                // first.
                restartBuoy();
                frame.dispose();
                super.done();
            }
        };
        deleteOldFiles.execute();
    }

    /**
     * Runs the worker with run() rather than execute(), so doInBackground runs on the calling main
     * thread and blocks it until copying finishes. The worker's done handler is then posted to the
     * event thread.
     */
    private void install() {
        consolePrintln("Installing new version.", 0);
        consolePrintln("installpath: " + path.toAbsolutePath(), 0);
        if (!MIN_INSTALL)
            consolePrintln("full install", 1);
        else consolePrintln("min install", 1);
        InstallNewFiles installNewFiles = new InstallNewFiles();
        consolePrintln("INFex", 99);
        installNewFiles.run();
    }

    /**
     * Logs at level 0 so the message always reaches the console and log, then shows a modal dialog
     * that blocks the calling thread until it is dismissed.
     */
    private void showErrorDialogue(String string) {
        consolePrintln(string, 0);
        JOptionPane.showMessageDialog(frame, string, "ERROR", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Chains three workers, each started from the previous one's done handler and only when its
     * get() is true: parse the release list, download the archive, then unzip it. A successful
     * unzip then starts a new process with --asktoinstall.
     */
    private void download() {
        ParseNodeList parseNodeList = new ParseNodeList() {
            @Override
            protected void done() {
                super.done();
                DownloadUpdate d = new DownloadUpdate() {

                    protected void done() {
                        super.done();
                        try {
                            // get() is true only when the download returned true, and by then
                            // newfilepath points at the saved archive.
                            if (get())
                                new Unzip(newfilepath.toFile(), tempath.toFile()) {
                                    @Override
                                    protected void done() {
                                        super.done();
                                        // worked is set only after extraction succeeds and the
                                        // archive has been deleted.
                                        if (worked)
                                            runNewBup(!MIN_INSTALL, "--asktoinstall");
                                    }
                                }.execute();
                        }
                        catch (InterruptedException | ExecutionException e) {
                            consolePrintln("Error code PL261", 0);
                            throw new RuntimeException(e);
                        }
                    }
                };
                // get() does not block here because done runs after doInBackground completes. An
                // exception thrown in doInBackground comes back wrapped in ExecutionException.
                try {
                    if (get())
                        d.execute();
                }
                catch (InterruptedException | ExecutionException e) {
                    showErrorDialogue("Error code PL271");
                    throw new RuntimeException(e);
                }
            }
        };
        parseNodeList.execute();
    }

    /**
     * Used by the process started after a --download run. Each click starts a fresh
     * InstallNewFiles worker on a background thread, so repeated clicks start repeated installs.
     */
    private void asktoinstall() {
        setButton("Install new version", true);
        // Each click creates a new worker because a SwingWorker can only be executed once.
        bt_multi.addActionListener(e -> {
            InstallNewFiles inst = new InstallNewFiles();
            inst.execute();
        });
    }

    /**
     * The changelog is loaded first, and a failure there throws, so nothing else runs. The release
     * list is then parsed and polled every 10 ms on the main thread, so releaseNodes is filled
     * before CheckForUpdates reads it.
     */
    private void check() {
        getChangeLog();
        try {
            ParseNodeList parseNodeList = new ParseNodeList();
            parseNodeList.execute();
            // isDone is also true if the worker threw or was cancelled. In that case releaseNodes
            // is still null and CheckForUpdates reports the connection error.
            while (!parseNodeList.isDone())
                sleep(10);
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        frame.repaint();
        CheckForUpdates c = new CheckForUpdates() {

            protected void done() {

                super.done();
                if (worked) {
                    showMessages();
                    // The listener is added only when an update was found. It checks
                    // update_available when clicked, which is already true by then because the
                    // flag is set right after.
                    bt_multi.addActionListener(e -> {
                        if (update_available)
                            downloadUpdate();
                    });
                    update_available = true;
                    setButton("Update available! Click to update", true);
                }
                else {
                    update_available = false;
                    setButton("No update available", false);
                }
            }

            // Downloads the archive from the release chosen by parseDownloadURL, then unzips it
            // into tempath. After a successful unzip it starts the install process.
            private void downloadUpdate() {
                DownloadUpdate d = new DownloadUpdate() {
                    protected void done() {

                        super.done();
                        // A missing file means the download failed before or during writing. The
                        // dialog and exception here, on the event thread, keep the unzip from
                        // starting.
                        if (newfilepath == null || !newfilepath.toFile().exists()) {
                            cancel(true);
                            showErrorDialogue("Could not download update");
                            throw new RuntimeException("Could not download file");
                        }
                        if (worked)
                            unzipDownload();
                    }

                    private void unzipDownload() {
                        // Extracts into the same tempath that InstallNewFiles later copies from,
                        // and Unzip deletes the archive afterwards.
                        Unzip u = new Unzip(new File(newfilepath.toAbsolutePath().toString()), new File(tempath.toAbsolutePath().toString())) {
                            @Override
                            protected void done() {
                                super.done();
                                if (worked) {
                                    try {
                                        // For a full install (!MIN_INSTALL is true) the unpacked
                                        // bup.jar and runtime in temp are started; for a min
                                        // install the installed copy is started. Both receive
                                        // --install.
                                        if (get())
                                            runNewBup(!MIN_INSTALL, "--install");
                                    }
                                    catch (InterruptedException | ExecutionException ex) {
                                        ex.printStackTrace();
                                        showErrorDialogue("Installation error code: 126UZ");
                                        throw new RuntimeException(ex);
                                    }
                                }
                            }
                        };
                        try {
                            // Half-second pause on the event thread before the unzip worker
                            // starts; the interface is frozen during it.
                            sleep(500);
                        }
                        catch (InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                        u.execute();
                    }
                };
                d.execute();
            }
        };
        c.execute();
    }

    /**
     * One flag controls enabled state, colours and focus together. setButton("Install new
     * version", true) gives a pink, focused, clickable button, while false gives a dark-grey
     * disabled one with pink text.
     */
    private void setButton(String text, boolean b) {
        bt_multi.setEnabled(b);
        bt_multi.setText(text);
        bt_multi.setToolTipText(text);
        bt_multi.setBackground(b ? squidpink : Color.darkGray);
        bt_multi.setForeground(b ? new Color(15, 15, 50) : squidpink);
        if (b)
            bt_multi.grabFocus();
    }

    /**
     * Example: with verbosityLevel 4, a level-1 message is printed and logged while a level-99
     * debug line is dropped. In test mode both still go to the testing window.
     */
    private void consolePrintln(String str, int verbosity) {

        // Adding the newline here lets callers pass text with or without one, and neither the
        // console nor the log gets a blank line.
        if (!str.endsWith("\n"))
            str += "\n";
        // Each log line is prefixed with epoch milliseconds, for example "[1700000000000] text".
        // FileWriter buffers output, so it may not reach the file until the writer is closed in
        // the frame's dispose.
        if (verbosity <= verbosityLevel) {
            System.out.print(str);
            try {
                if (logWriter != null)
                    logWriter.write(String.format("[%s] %s", currentTimeMillis(), str));
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Mirrors every message regardless of level; in test mode verbosity is already 99, so the
        // window and the console match.
        if (TESTING_MODE)
            jta_testing.append(str);

    }

    /**
     * Builds the main window and recomputes path and tempath from the working directory. It must
     * run before any phase because workers position themselves relative to frame and read both
     * paths.
     */
    private void startGui() {

        if (TESTING_MODE) {
            testing_frame = new JFrame("Log");
            testing_frame.setLayout(new BorderLayout());
            testing_frame.add(jta_testing, BorderLayout.CENTER);
            testing_frame.setMinimumSize(new Dimension(450, 800));
            testing_frame.setVisible(true);
            jta_testing.setAutoscrolls(true);
        }

        // An empty path resolves to the process working directory when made absolute. runNewBup
        // sets child processes' working directory to this install folder.
        path = Paths.get("");
        // Example: a working directory of /opt/app gives a temp folder of /opt/app/temp, where
        // downloads and extraction go.
        tempath = Paths.get(path.toAbsolutePath() + Constants.pathSlash() + "temp" + Constants.pathSlash());
        // An anonymous JFrame subclass whose instance initializer sets close behaviour, icon and
        // size when it is constructed.
        frame = new JFrame("Buoy Updater " + version) {
            {
                setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                setIconImage(icon.getImage());
                setSize(600, 800);
            }

            // Every dispose call, including the window close button through DISPOSE_ON_CLOSE,
            // closes the log writer and ends the JVM. Code that must run afterwards has to come
            // before dispose.
            @Override
            public void dispose() {

                try {
                    if (logWriter != null)
                        logWriter.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                super.dispose();
                System.exit(0);
            }
        };
        // BorderLayout SOUTH stretches the button across the width, and the panel's preferred
        // height of 35 fixes the strip height. The -1 width is ignored there.
        JPanel jp_buttons = new JPanel();
        jp_buttons.setLayout(new BorderLayout());
        // With the panel in the frame's SOUTH slot only the height is used, so the button strip
        // stays 35 pixels tall.
        jp_buttons.setPreferredSize(new Dimension(-1, 35));
        jp_buttons.add(bt_multi, BorderLayout.SOUTH);
        jsp_changelog = new JScrollPane(pane_info);
        jsp_changelog.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        jsp_changelog.setAutoscrolls(false);

        frame.add(jp_buttons, BorderLayout.SOUTH);
        frame.add(jsp_changelog, BorderLayout.CENTER);
        frame.setLocationByPlatform(true);
        frame.setVisible(true);


    }

    /**
     * Starts a new JVM on bup.jar with the given flags, then disposes the frame, ending this one.
     * Example: with use_temp true, verbosity 0 and MIN_INSTALL false, arg "--install" gives temp's
     * bin java, "-jar", temp's bin/bup.jar, "-v", "0", "--install".
     */
    private void runNewBup(boolean use_temp, String... arg) {
        consolePrintln("runNewBup()  " + Arrays.toString(arg), 4);
        ProcessBuilder pb = new ProcessBuilder();
        // Both are set in startGui. The check is a guard that shows a dialog and returns without
        // starting anything or disposing the frame.
        if (path == null || tempath == null) {
            consolePrintln("null path", 0);
            showErrorDialogue("Error when installing, please try again");
            return;
        }
        // With use_temp false the executable is the relative "bin" folder. It is located via the
        // working directory set below, which is the install folder.
        String javaex = use_temp ? tempath.toAbsolutePath() + Constants.pathSlash() + "bin" : "bin";
        consolePrintln("jex " + javaex, 99);
        try {
            // Making the install folder the child's working directory means the child's startGui
            // derives the same path and temp folder as this process.
            pb.directory(path.toAbsolutePath().toFile());
            List<String> command = new ArrayList<>();
            command.add(javaex + Constants.pathSlash() + (Constants.isWindows() ? "java.exe" : "java"));
            command.add("-jar");
            // The jar path follows use_temp: the unpacked copy under temp, or the installed copy
            // under the install folder's bin.
            command.add((use_temp ? tempath.toAbsolutePath() + Constants.pathSlash() : path.toAbsolutePath()) + Constants.pathSlash() + "bin" + Constants.pathSlash() + "bup.jar");
            command.add("-v");
            // Verbosity, --min and --test are forwarded so the next phase keeps this process's
            // logging level and install type.
            command.add(String.valueOf(verbosityLevel));
            command.addAll(Arrays.asList(arg));
            if (MIN_INSTALL)
                command.add("--min");
            if (TESTING_MODE)
                command.add("--test");
            consolePrintln("new command " + command, 99);
            pb.command(command);
            consolePrintln("Starting new bup process", 1);
            // The child is not waited for. frame.dispose right after exits this JVM while the
            // child keeps running.
            pb.start();
            frame.dispose();
        }
        catch (IOException e) {
            setButton("Installation error....", false);
            showErrorDialogue("Could not start installation process. Error code 320A");
            consolePrintln(e.toString(), 99);
            throw new RuntimeException(e);
        }

    }

    /**
     * Returns the archive URL from the first release node whose os attribute matches. The min
     * attribute is preferred over url, and a matching node with both empty is skipped in favour of
     * later ones.
     */
    private URL parseDownloadURL() throws MalformedURLException {
        // Every matching node is read for version, min and url attributes; a missing attribute
        // gives a NullPointerException and a non-numeric version gives a NumberFormatException.
        for (int i = 0; i < releaseNodes.getLength(); i++)
            if (releaseNodes.item(i).getAttributes().getNamedItem("os").getTextContent().equals(os)) {
                int newversion = Integer.parseInt(releaseNodes.item(i).getAttributes().getNamedItem("version").getTextContent());
                // Choosing the min URL sets MIN_INSTALL as a side effect, so later runNewBup calls
                // pass --min and start the installed jar rather than the temp copy.
                if (releaseNodes.item(i).getAttributes().getNamedItem("min").getTextContent().length() > 0) {
                    consolePrintln("url: " + releaseNodes.item(i).getAttributes().getNamedItem("url").getTextContent(), 99);
                    MIN_INSTALL = true;
                    return new URL(releaseNodes.item(i).getAttributes().getNamedItem("min").getTextContent());
                }
                else if (releaseNodes.item(i).getAttributes().getNamedItem("url").getTextContent().length() > 0) {
                    consolePrintln("url: " + releaseNodes.item(i).getAttributes().getNamedItem("url").getTextContent(), 99);
                    return new URL(releaseNodes.item(i).getAttributes().getNamedItem("url").getTextContent());
                }
            }
        // Reached when no release matches this OS or every match has empty min and url. The user
        // is sent to a download page and the exception stops DownloadUpdate.
        showErrorDialogue("Update file not found on server. Visit https://wiki.updates.example/SSSICK/BUOY to download the latest version!");
        throw new MalformedURLException("File or OS at URL does not exist.");
    }

    /**
     * Configures pane_info as a read-only HTML view with clickable links, then loads the changelog
     * from the server. A failure shows an error and throws, which stops check() before the release
     * list is fetched.
     */
    private void getChangeLog() {
        consolePrintln("downloading changelog", 0);
        pane_info.setContentType("text/html");
        pane_info.setEditable(false);


        // Activated links open in the system browser through Desktop; if Desktop is not supported,
        // clicks do nothing.
        pane_info.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                if (Desktop.isDesktopSupported())
                    try {
                        Desktop.getDesktop().browse(e.getURL().toURI());
                    }
                    catch (IOException | URISyntaxException ex) {
                        throw new RuntimeException(ex);
                    }
        });
        try {
            URL infourl = new URL(ucproto + server_address + changelog_path);
            consolePrintln("infourl: " + infourl, 99);
            // The stream is opened and closed immediately as a reachability probe, so a missing
            // file fails here with a clear dialog instead of inside setPage.
            InputStream ist = infourl.openStream();
            ist.close();
            pane_info.setPage(infourl);

        }
        catch (Exception e) {
            consolePrintln("Changelog not found.", 0);
            showErrorDialogue("Error code 380U: could not find changelog");
            throw new RuntimeException(e);
        }
        // Moves the caret and scroll bar to the top so the changelog shows from its start.
        pane_info.setCaretPosition(0);
        jsp_changelog.getVerticalScrollBar().setValue(0);
    }

    /**
     * Starts the main program again according to os. On Windows it then disposes the frame itself;
     * on Linux the caller's later dispose ends the updater.
     */
    public void restartBuoy() {
        // os holds only "Linux" or "Windows", so exactly one branch runs.
        if (os.equals("Linux"))
            try {
                consolePrintln("path: " + path.toAbsolutePath(), 99);
                List<String> processlist = new ArrayList<>();
                processlist.add("bash");
                processlist.add("-c");
                // chmod is run first because extracted files may lack the execute bit. The script
                // is resolved against the working directory, which is the install folder, and
                // started without waiting.
                processlist.add("chmod +x Buoy.sh ; ./Buoy.sh");
                consolePrintln("pb: " + processlist, 99);
                ProcessBuilder pb = new ProcessBuilder();
                pb.command(processlist);
                pb.start();

            }
            catch (IOException e) {
                JOptionPane.showMessageDialog(new JFrame(), "Installed but the updater could not automatically restart Buoy. 398R", "ERROR", JOptionPane.ERROR_MESSAGE);
                throw new RuntimeException(e);
            }

        else if (os.equals("Windows"))
            try {
                // Starts Buoy.exe from the install folder as a separate process, then exits this
                // JVM through dispose.
                Runtime.getRuntime().exec(new String[]{path.toAbsolutePath() + Constants.pathSlash() + "Buoy.exe"});
                frame.dispose();
            }
            catch (IOException e) {
                consolePrintln(e.toString(), 99);
                JOptionPane.showMessageDialog(new JFrame(), "New version installed, but the updater could not automatically restart Buoy. 410R", "ERROR", JOptionPane.ERROR_MESSAGE);
                consolePrintln(e.toString(), 99);
                throw new RuntimeException(e);
            }


    }

    /**
     * Shows one modal notice per message element in document order, each blocking until dismissed.
     * A list with no elements shows nothing, and messageNodes must already be set by a successful
     * parse.
     */
    void showMessages() {

        if (messageNodes.getLength() > 0)
            for (int i = 0; i < messageNodes.getLength(); i++) {
                Node node = messageNodes.item(i);
                String message = node.getTextContent();
                JOptionPane.showMessageDialog(frame, message, "Notice", JOptionPane.INFORMATION_MESSAGE);
            }
    }

    /**
     * Runs jps from the install folder's bin, waits briefly and then up to 3 seconds for it to
     * exit, and reports true if any output line contains "Buoy". A read error counts as not
     * running.
     */
    private boolean isBuoyRunning() throws IOException, InterruptedException {

        String s = Paths.get("bin").toAbsolutePath().toString() + "\\jps";
        List<String> command = new ArrayList<>();
        command.add(s);
        Process p = new ProcessBuilder(command).start();
        sleep(300);
        BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
        sleep(150);
        // Polls every millisecond until jps exits or 3 seconds pass, whichever comes first, before
        // reading its output.
        long endTime = currentTimeMillis() + 3000;
        while (p.isAlive() && endTime > currentTimeMillis())
            sleep(1);
        try {
            String line;
            // A substring match, so any JVM whose jps line contains "Buoy" counts.
            while ((line = br.readLine()) != null)
                if (line.contains("Buoy"))
                    return true;
            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Stops the running main program before its files are replaced. On Windows it finds PIDs with
     * jps and uses taskkill; otherwise it finds the Buoy.sh process with ps and sends SIGKILL.
     */
    public void killBuoy() throws IOException, InterruptedException {
        consolePrintln("kill old buoy", 0);
        if (Constants.isWindows()) {
            String s = Paths.get("bin").toAbsolutePath().toString() + "\\jps";
            List<String> command = new ArrayList<>();
            command.add(s);
            consolePrintln("getting pid", 99);
            consolePrintln("sb: " + command, 99);
            Process p = new ProcessBuilder(command).start();
            BufferedReader bufferedReader = p.inputReader();

            List<String> outputLines = new ArrayList<>();
            consolePrintln("bufferedReader: ", 99);
            // Reads jps output for the full 3 seconds. ready() is checked first so the loop never
            // blocks on readLine while waiting for output.
            long endTime = currentTimeMillis() + 3000;
            while (endTime > currentTimeMillis()) {
                if (bufferedReader.ready())
                    outputLines.add(bufferedReader.readLine());
            }
            sleep(500);
            boolean killed = false;
            consolePrintln("p completed", 99);
            // Example: the line "4312 Buoy" gives pid 4312 and runs "taskkill /PID 4312 /F". A
            // line whose first token is not a number is skipped by the NumberFormatException
            // catch.
            for (String outputLine : outputLines) {
                if (outputLine.contains("Buoy")) {
                    try {
                        String pid = String.valueOf(Long.parseLong(outputLine.split("\\s")[0]));
                        consolePrintln("pid: " + pid, 99);
                        String killCommand = "taskkill /PID " + pid + " /F";
                        consolePrintln(killCommand, 4);
                        new ProcessBuilder(killCommand.split("\\s+")).start();
                    }
                    catch (IOException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                sleep(50);
                // Runs after every line, matched or not; killed becomes true if any check finds no
                // Buoy process. Empty jps output leaves it false and shows the error dialog.
                if (!isBuoyRunning())
                    killed = true;
            }
            if (!killed)
                showErrorDialogue("could not kill currently running Buoy, please try again or install manually");
        }
        else {
            List<String> command = new ArrayList<>();
            command.add("bash");
            command.add("-c");
            // The bracketed first letter keeps grep from matching its own command line, since
            // "[B]uoy.sh" in the pattern does not match the literal text "[B]uoy.sh".
            command.add("ps auxww | grep [B]uoy.sh");
            Process p = new ProcessBuilder(command).start();
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = br.readLine()) != null)
                try {
                    // In ps aux output the second whitespace-separated column is the PID. For
                    // example "user 2201 0.0 0.1 ... bash Buoy.sh" gives "kill -SIGKILL 2201".
                    String pid = line.split("\\s+")[1];
                    consolePrintln("pid: " + pid, 99);
                    long pidL = Integer.parseInt(pid);
                    String killCommand = "kill -SIGKILL " + pid;
                    p = new ProcessBuilder(killCommand.split("\\s+")).start();
                }
                catch (IOException | NumberFormatException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * One value per phase the constructor's switch can dispatch; checkOptions maps the
     * command-line flags onto them.
     */
    private enum RunMode {
        CHECK, ASKTOINSTALL, DOWNLOAD, INSTALL, CLEANUP, NONE
    }

    /**
     * Fetches and parses the release list XML from the server into messageNodes and releaseNodes,
     * moving its progress bar through fixed steps.
     */
    private class ParseNodeList extends BUworker {
        boolean worked = false;

        @Override
        protected Boolean doInBackground() {
            workerframe.setVisible(true);
            message_text = "Checking for update....";
            consolePrintln(message_text, 0);
            publish(progress);
            URL tempurl;
            InputStream inputStream;
            try {
                tempurl = new URL(ucproto + server_address + checkfile_path);
                consolePrintln("tempurl " + tempurl, 99);
                consolePrintln("opening connection", 0);
                URLConnection uc = tempurl.openConnection();
                consolePrintln("connection opened", 0);
                consolePrintln("attempting to create input stream", 4);
                inputStream = uc.getInputStream();
            }
            catch (IOException e) {
                // A connection failure shows the server-error text, shows a dialog and throws. The
                // exception reaches callers as ExecutionException from get(), or as a null
                // releaseNodes in check().
                message_text = BMessages.SERVER_ERROR;
                publish(0);
                showErrorDialogue("Could not connect to update server....");
                cancel(true);
                throw new RuntimeException(e);
            }
            consolePrintln("tempurl:  " + tempurl, 99);
            DocumentBuilder builder = null;
            try {
                consolePrintln("builder", 99);
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // the update file comes from the network, so external entities stay disabled
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setExpandEntityReferences(false);
                builder = factory.newDocumentBuilder();
                // The bar's default maximum of 100 is not changed, so the steps read 10, 20, 30
                // and 40 percent, then jump to the maximum when parsing completes.
                progress += 10;
                publish(progress);
                consolePrintln("doc init", 99);
                try {
                    sleep(100);
                }
                catch (InterruptedException e) {
                    consolePrintln(e.toString(), 99);
                    JOptionPane.showMessageDialog(new JFrame(), "Error code 456U: Could not parse update file.", "ERROR", JOptionPane.ERROR_MESSAGE);
                    throw new RuntimeException(e);
                }
                progress += 10;
                message_text = "Parsing update file...";
                publish(progress);
                BufferedInputStream inst = new BufferedInputStream(inputStream);
                consolePrintln("buffering node input stream", 1);
                // Reads and parses the whole response; malformed XML raises SAXException and is
                // handled below.
                Document doc = builder.parse(inst);
                consolePrintln("parsing nodes", 1);
                progress += 10;
                publish(progress);
                consolePrintln("processing nodes", 1);
                doc.getDocumentElement().normalize();
                progress += 10;
                publish(progress);
                // Both lists are read from the parsed document here, on the worker thread. Other
                // code reads them only after this worker has finished.
                messageNodes = doc.getElementsByTagName("message");
                releaseNodes = doc.getElementsByTagName("release");
                message_text = "Check complete.";
                consolePrintln("update node parsing complete", 0);
                publish(jpb.getMaximum());
                jsp_changelog.getVerticalScrollBar().setValue(0);
                worked = true;
                return true;
            }
            catch (ParserConfigurationException | IOException | SAXException e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(new JFrame(), "Error code 485U: Could not parse update file.", "ERROR", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

    }

    /**
     * Base worker for every phase. Each instance owns a small progress window whose bar shows
     * message_text as its label, plus counters and stream-copy helpers that publish byte counts as
     * progress.
     */
    private class BUworker extends SwingWorker<Boolean, Integer> {
        final JProgressBar jpb = new JProgressBar();
        final JFrame workerframe = new JFrame();
        String message_text;
        /**
         * Subclasses increment it and publish it. DownloadUpdate declares a local of the same
         * name, which hides this field inside its doInBackground.
         */
        int progress = 0;
        long bytes_read = 0;
        long file_size = 0;
        /**
         * Average bytes per millisecond since the copy started, updated by the copy loop and shown
         * by DownloadUpdate.process.
         */
        long copy_speed = 0;
        long copy_time = 0;

        public BUworker() {
            workerframe.setSize(new Dimension(500, 200));
            workerframe.setLocationRelativeTo(frame);
            workerframe.setTitle("Working....");
            workerframe.setIconImage(frame.getIconImage());
            jpb.setStringPainted(true);
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(jpb, BorderLayout.CENTER);
            workerframe.add(panel);
            workerframe.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        }

        /**
         * Placeholder; every subclass overrides it. get() on a base instance would return null.
         */
        @Override
        protected Boolean doInBackground() throws Exception {
            return null;
        }

        /**
         * Runs on the event thread with the values published since the last call. The label is set
         * first, and the last chunk ends up as the bar value.
         */
        @Override
        protected void process(List<Integer> chunks) {

            jpb.setString(message_text);
            for (Integer i : chunks)
                jpb.setValue(i);
            super.process(chunks);
        }

        /**
         * Closes the input file through try-with-resources; closing the caller's output stream is
         * left to the caller.
         */
        public long copy(Path source, OutputStream out) throws IOException {
            Objects.requireNonNull(out);
            try (InputStream in = Files.newInputStream(source)) {
                return copy(in, out);
            }
        }

        /**
         * Delegates with no copy options. An existing regular file at the target is still deleted
         * first, and a directory target makes the copy return 0.
         */
        public long copy(Path infile, Path outfile) throws IOException {
            InputStream in = Files.newInputStream(infile);
            return copy(in, outfile);
        }

        /**
         * Each read is written, counted and published as the running byte total. Example: after
         * 128 reads of 2048 bytes, nread is 262144, and if 512 ms have passed copy_speed becomes
         * 512 bytes per ms.
         */
        private long copy(InputStream source, OutputStream sink) throws IOException {
            consolePrintln("copying files", 1);
            publish(0);
            int runct = 0;
            long nread = 0L;
            int buffer_size = 2048;
            byte[] buf = new byte[buffer_size];
            int run_thresh = 128;
            int n;
            long last_time = currentTimeMillis();
            // read returns -1 at end of stream, which ends the loop; the loop also stops on a
            // zero-length read.
            while ((n = source.read(buf)) > 0) {
                sink.write(buf, 0, n);
                nread += n;
                publish((int) nread);
                runct++;
                if (runct >= run_thresh) {
                    // last_time is set once before the loop, so this is the average rate since the
                    // start, recomputed every 128 reads.
                    copy_speed = nread / (currentTimeMillis() - last_time);
                    runct = 0;
                }
            }
            return nread;
        }

        /**
         * Accepts only REPLACE_EXISTING. A null option throws NullPointerException and any other
         * option throws UnsupportedOperationException before anything on disk changes.
         */
        public long copy(InputStream in, Path target, CopyOption... options) throws IOException {
            Objects.requireNonNull(in);
            boolean replaceExisting = false;
            for (CopyOption opt : options)
                if (opt == StandardCopyOption.REPLACE_EXISTING)
                    replaceExisting = true;
                else if (opt == null)
                    throw new NullPointerException("options contain 'null'");
                else throw new UnsupportedOperationException(opt + " not supported");

            // Deletion only runs with REPLACE_EXISTING; a SecurityException shows a privileges
            // dialog and is rethrown.
            if (replaceExisting)
                try {
                    Files.deleteIfExists(target);
                }
                catch (SecurityException x) {
                    x.printStackTrace();
                    JOptionPane.showMessageDialog(new JFrame(), "Insufficient user privileges to install.", "ERROR", JOptionPane.ERROR_MESSAGE);
                    throw new SecurityException(x);
                }
            OutputStream out;
            try {
                // Whatever the options, an existing directory target makes the method return 0
                // without writing, and an existing file is deleted so CREATE_NEW can succeed.
                if (target.toFile().exists())
                    if (target.toFile().isDirectory())
                        return 0;
                    else Files.deleteIfExists(target);
                // attempt to create the file
                out = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            }
            catch (FileAlreadyExistsException x) {
                // someone else won the race and created the file
                x.printStackTrace();
                throw x;
            }
            // The Java 9 resource form closes both streams after the copy, even if it fails
            // partway.
            try (in; out) {
                return copy(in, out);
            }

        }

        /**
         * Runs on the event thread: it pauses one second so the finished bar stays visible, then
         * hides the window. Subclass done handlers call super.done first, so their follow-up steps
         * start after this pause.
         */
        @Override
        protected void done() {
            try {
                sleep(1000);
            }
            catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            workerframe.setVisible(false);
            super.done();
        }
    }

    /**
     * Extracts a .zip or .tar.gz archive into destDir, then deletes the archive. worked is set
     * only when both steps succeed.
     */
    private class Unzip extends BUworker {
        final File zipFile;
        final File destDir;
        boolean worked = false;


        public Unzip(File zipFile, File destDir) {
            this.zipFile = zipFile;
            this.destDir = destDir;
        }

        @Override
        protected Boolean doInBackground() throws IOException {
            workerframe.setVisible(true);
            message_text = "Decompressing update....";
            publish(0);
            // The bar maximum is the archive size in KiB, for example 10240 for a 10485760-byte
            // file.
            jpb.setMaximum((int) (zipFile.length() / 1024));
            consolePrintln(message_text, 0);
            consolePrintln("unzip " + zipFile + " to " + destDir, 99);

            // The format is chosen only from the file name ending; a name like "update.tgz"
            // matches neither and is rejected below.
            boolean iszip = zipFile.getAbsoluteFile().toString().endsWith(".zip");
            boolean istargz = zipFile.getAbsoluteFile().toString().endsWith(".tar.gz");
            if (!destDir.exists())
                destDir.mkdirs();
            consolePrintln("destdir: " + destDir.getAbsolutePath(), 4);
            byte[] buffer = new byte[1024];
            if (iszip) {
                consolePrintln("iszip", 99);
                try (FileInputStream fis = new FileInputStream(zipFile);
                     ZipInputStream zis = new ZipInputStream(fis)) {
                    ZipEntry ze = zis.getNextEntry();
                    while (ze != null) {
                        String fileName = ze.getName();
                        // The entry name is appended to the destination path, so nested names such
                        // as "bin/bup.jar" keep their folders.
                        File newFile = new File(destDir + Constants.pathSlash() + fileName);
                        // entries must not escape the destination directory
                        if (!newFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator))
                            throw new IOException("Entry is outside of the target dir: " + fileName);
                        System.out.println("Writing to " + newFile.getAbsolutePath());
                        if (ze.isDirectory()) {
                            consolePrintln("is directory: " + newFile.getAbsolutePath(), 99);
                            newFile.mkdirs();
                        }
                        else {
                            consolePrintln("creating directories", 0);
                            // Parents are created for every file because archives need not contain
                            // separate directory entries.
                            new File(newFile.getParent()).mkdirs();
                            try (FileOutputStream fos = new FileOutputStream(newFile)) {
                                consolePrintln("creating output stream", 0);
                                int len;
                                while ((len = zis.read(buffer)) > 0) {
                                    fos.write(buffer, 0, len);
                                    // Adds each block's byte count to the bar's current value, so
                                    // the bar advances by bytes written.
                                    publish(jpb.getValue() + len);
                                }
                                consolePrintln("wrote " + newFile.getName(), 4);
                                fos.close();
                            }
                        }
                        zis.closeEntry();
                        ze = zis.getNextEntry();
                    }
                    zis.closeEntry();
                    zis.close();
                    fis.close();
                    consolePrintln("finished unpacking update", 0);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(new JFrame(), "Error code 724Z: could not decompress update file.", "ERROR", JOptionPane.ERROR_MESSAGE);
                    throw new IOException(e);
                }
            }
            else if (istargz) {
                consolePrintln("tar", 99);
                try {
                    // jarchivelib extracts the gzip-compressed tar directly; its failures show a
                    // dialog and are rethrown as IOException.
                    Archiver archiver = ArchiverFactory.createArchiver(ArchiveFormat.TAR, CompressionType.GZIP);
                    consolePrintln("Writing to " + destDir, 0);
                    archiver.extract(zipFile, destDir);
                }
                catch (RuntimeException | IOException e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(new JFrame(), "Error code 745TZ: could not decompress update file.", "ERROR", JOptionPane.ERROR_MESSAGE);
                    throw new IOException(e);
                }
            }
            else {
                // Any other extension returns false with worked still false, so the done handlers
                // start no further phase.
                showErrorDialogue("Update file corrupt or invalid. Please try again!");
                return false;
            }
            try {
                consolePrintln("cleaning up downloaded files", 0);
                // The archive is deleted after extraction, so a retry has to download it again.
                // Failure to delete returns false even though the files were extracted.
                Files.deleteIfExists(zipFile.toPath());
            }
            catch (IOException e) {
                e.printStackTrace();
                showErrorDialogue("Error code 754Z: could not remove temp files.");
                return false;
            }
            worked = true;
            return true;
        }

    }

    /**
     * Decides whether an update exists by comparing the first release node for this OS with
     * old_version. worked is true only when the server version is strictly greater.
     */
    private class CheckForUpdates extends BUworker {
        boolean worked = false;

        @Override
        protected Boolean doInBackground() throws Exception {

            consolePrintln("Update worker started", 0);

            // releaseNodes is null when ParseNodeList failed, so this reports a connection error
            // instead of throwing.
            if (releaseNodes == null) {
                String m = "Could not connect to update server....";
                pane_info.setText(m);
                showErrorDialogue(m);
                publish(0);
                return false;
            }
            jpb.setMaximum(releaseNodes.getLength());
            // Only the first node whose os matches is used, and later ones are ignored. Example: a
            // version of 520 against old_version 519 sets worked, while 519 against 519 reports no
            // update.
            for (int i = 0; i < releaseNodes.getLength(); i++) {
                publish(i);
                if (releaseNodes.item(i).getAttributes().getNamedItem("os").getTextContent().equals(os)) {
                    publish(releaseNodes.getLength() / 2);
                    int newversion = Integer.parseInt(releaseNodes.item(i).getAttributes().getNamedItem("version").getTextContent());
                    consolePrintln("""
                            newversion : %d
                            curversion : %d""".formatted(newversion, old_version), 0);
                    if (newversion > old_version) {
                        message_text = "Update available!";
                        publish(jpb.getMaximum());
                        worked = true;
                    }
                    else {
                        message_text = "No update available";
                        publish(0);
                    }
                    return worked;
                }
            }
            // Reached when no release lists this OS, which gives the same "No update available"
            // result as an older version.
            return false;
        }
    }

    /**
     * Stops the running program and recursively copies everything under tempath into the matching
     * places in the install folder. On success it starts the installed bup.jar with --cleanup.
     */
    private class InstallNewFiles extends BUworker {


        @Override
        protected Boolean doInBackground() throws Exception {
            consolePrintln("""
                    install path: %s, tempath: %s""".formatted(path.toAbsolutePath(), tempath), 1);
            workerframe.setVisible(true);
            setButton("Installing files", false);
            // Runs before any file is copied, so the old program is stopped before its files are
            // overwritten.
            killBuoy();
            if (MIN_INSTALL)
                consolePrintln("--min install--", 0);
            message_text = "Installing...";
            progress = 0;
            consolePrintln("new files: " + Arrays.toString(tempath.toFile().listFiles()), 99);
            // listFiles returns null when temp is missing or not a directory. An empty folder
            // passes this check and copies nothing.
            if (tempath.toFile().listFiles() == null) {
                setButton("No update files exist.", false);
                cancel(true);
                return false;
            }
            // The maximum is the number of top-level entries in temp, while progress counts every
            // copied file at any depth.
            jpb.setMaximum(Objects.requireNonNull(tempath.toFile().listFiles()).length);
            publish(progress);
            try {
                return smartCopy(tempath);
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }

        /**
         * Maps each path under tempath to the same relative path under the working directory,
         * creates missing folders and overwrites files. It recurses into directories and always
         * returns true unless an exception escapes.
         */
        boolean smartCopy(Path file) throws IOException {
            // Example: tempath /opt/app/temp and file /opt/app/temp/bin/bup.jar relativize to
            // bin/bup.jar, which resolves against the working directory /opt/app to
            // /opt/app/bin/bup.jar. tempath itself maps to the working directory.
            Path newInstallPath = tempath.relativize(file).toAbsolutePath();
            consolePrintln("copy from %s to %s".formatted(file, newInstallPath), 4);
            if (file.toFile().isDirectory()) {
                consolePrintln("is directory", 99);
                // The mkdirs result is ignored; a folder that cannot be created makes the copies
                // into it fail below.
                if (!newInstallPath.toFile().exists())
                    //noinspection ResultOfMethodCallIgnored
                    newInstallPath.toFile().mkdirs();
                try (Stream<Path> files = Files.list(file)) {
                    for (Path pathOfFile : files.toList())
                        smartCopy(pathOfFile);
                }
            }
            else {
                consolePrintln("file", 99);
                progress++;
                publish(progress);
                try {
                    // REPLACE_EXISTING overwrites installed files. A failure is rethrown as
                    // RuntimeException, which stops the recursion and leaves the files copied so
                    // far in place.
                    Files.copy(file, newInstallPath, StandardCopyOption.REPLACE_EXISTING);
                }
                catch (IOException e) {
                    consolePrintln("could not copy: " + file, 1);
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
            return true;
        }

        /**
         * On success it starts the installed copy with --cleanup. System.exit also ends this
         * process when runNewBup returns early after its null-path dialog; a failed install shows
         * a dialog and throws.
         */
        @Override
        protected void done() {
            super.done();
            try {
                if (!isCancelled() && get()) {
                    // use_temp is false because the new files are now in the install folder, and
                    // cleanup deletes the temp folder the running jar may have come from.
                    runNewBup(false, "--cleanup");
                    System.exit(0);
                }
            }
            catch (InterruptedException | ExecutionException e) {
                showErrorDialogue("Failed to install");
                consolePrintln("failed to install", 0);
                consolePrintln(e.getMessage(), 4);

                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Downloads the archive chosen by parseDownloadURL into tempath and shows size and speed
     * labels above the progress bar. worked is set only after the whole file is written.
     */
    private class DownloadUpdate extends BUworker {
        final JLabel jl_downloadspeed = new JLabel();
        final JLabel jl_downloadsize = new JLabel();
        final JPanel jp_downloadstats = new JPanel(new BorderLayout());
        long start_time = 0;
        boolean worked = false;

        @Override
        protected Boolean doInBackground() throws RuntimeException {
            jp_downloadstats.add(jl_downloadsize, BorderLayout.WEST);
            jp_downloadstats.add(jl_downloadspeed, BorderLayout.EAST);
            workerframe.add(jp_downloadstats, BorderLayout.NORTH);
            workerframe.setVisible(true);
            workerframe.setLocationRelativeTo(frame);
            consolePrintln("Started download process", 0);
            URL url;
            try {
                // A missing release or URL becomes a RuntimeException, so get() in the callers
                // throws ExecutionException.
                url = parseDownloadURL();
            }
            catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
            consolePrintln("url: " + url, 99);
            // This local hides the inherited progress field, which therefore does not change
            // during the download.
            int progress = 0;
            jpb.setMaximum(20);
            message_text = "Downloading....";
            progress++;
            publish(progress);
            try {
                Files.createDirectories(tempath);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            consolePrintln("""
                    Path: %s
                    tempath: %s
                    URL: %s""".formatted(path.toString(), tempath.toString(), url), 99);
            progress++;
            publish(progress);
            try {
                consolePrintln("Download stream opened", 0);
                publish(jpb.getMaximum());
                URLConnection uc = url.openConnection();
                // getContentLengthLong returns -1 when the server sends no length. The int cast
                // sets the bar maximum, and the size label uses the same value.
                file_size = uc.getContentLengthLong();
                jpb.setMaximum((int) file_size);
                publish(0);
                consolePrintln("downloading update file", 0);
                consolePrintln("update file url : " + url, 4);
                String[] urlParts = url.getFile().split("/");
                consolePrintln("tempstrar: " + Arrays.toString(urlParts), 99);
                // The saved name is the last URL path segment; for example
                // ".../files/buoy-linux.tar.gz" becomes tempath/buoy-linux.tar.gz, whose ending
                // Unzip later checks.
                newfilepath = Paths.get(tempath + Constants.pathSlash() + urlParts[urlParts.length - 1]);
                start_time = currentTimeMillis();
                // REPLACE_EXISTING makes a leftover file from an earlier attempt get deleted and
                // rewritten instead of failing.
                copy(uc.getInputStream(), newfilepath, StandardCopyOption.REPLACE_EXISTING);

                message_text = "Download complete.";
                jpb.setMaximum(100);
                publish(100);
                worked = true;
                return true;
            }
            catch (IOException e) {
                // IO failures return false with worked still false after showing the error dialog;
                // the check route's done handler then reports the missing file.
                consolePrintln(e.toString(), 99);
                message_text = "file does not exist on server";
                publish(0);
                showErrorDialogue("Error code 932U: error downloading update file.");
                return false;
            }
        }

        /**
         * Runs on the event thread. It shows only the newest published byte count, converted to
         * MiB, then lets the base class update the bar label and value.
         */
        protected void process(List<Integer> chunks) {

            int i = chunks.get(chunks.size() - 1);
            // Example: 5242880 bytes published out of a 10485760-byte file shows "5.00 MB / 10.00
            // MB".
            jl_downloadsize.setText(String.format("%s MB / %s MB", formatter_2dp.format(i / 1048576.), formatter_2dp.format(file_size / 1048576.)));
            // copy_speed is in bytes per millisecond and is divided by 1024, so a value of 2048
            // shows "2.00 MB/s".
            jl_downloadspeed.setText(String.format("%s MB/s", formatter_2dp.format(copy_speed / 1024.)));

            super.process(chunks);
        }
    }

    /**
     * Recursively deletes a folder tree, the temp folder during cleanup, with a progress window.
     */
    private class DeleteOldFiles extends BUworker {
        final File folder;

        public DeleteOldFiles(File folder) {
            this.folder = folder;
        }

        /**
         * Depth-first: files and subfolders are removed before the folder itself. Each level
         * resets the bar maximum to its own entry count.
         */
        public void deleteItem(File folder) {
            File[] files = folder.listFiles();
            consolePrintln("Deleting: " + folder.getAbsolutePath(), 99);
            publish(0);
            if (files != null) {
                // Example: a folder with 5 entries sets the maximum to 5 and then advances the
                // shared progress counter by one.
                jpb.setMaximum(files.length);
                progress++;
                publish(progress);
                for (File f : files) {
                    consolePrintln("f:" + f.getAbsolutePath(), 99);
                    // A failed file delete is retried once and its result ignored, so leftover
                    // files only cause the parent folder's delete to fail silently.
                    if (f.isDirectory())
                        deleteItem(f);
                    else if (!f.delete())
                        f.delete();
                }
            }
            // Runs after the contents are gone; it fails quietly if anything remains or the folder
            // never existed.
            folder.delete();
        }

        @Override
        protected Boolean doInBackground() throws Exception {
            workerframe.setVisible(true);
            // Only a null folder returns false. A failed deletion still returns true, so cleanup's
            // done handler restarts the program either way.
            if (folder == null) {
                progress = 0;
                message_text = "error removing temporary files...";
                publish(progress);
                return false;
            }
            message_text = "Cleaning up installation.";
            deleteItem(folder);
            return true;
        }
    }
}
