/*
 * Runs bup end to end, one test per scenario, each in its own folder that Install builds under
 * target/it and tears down on close. A test may serve the server files, start bup with arguments,
 * then drive its windows: send types a line for Driver, and waitFor keeps sending "look" until the
 * given texts appear in bup's output. Results are read from the install folder: temp and
 * new_release.txt, the update logs, and buoy.pids, which gains one line each time Buoy starts.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** What bup does, each run as the program runs: in an install folder of stand-ins, against the stand-in server. */
class BupIT {
    /**
     * Text of the button that appears once a newer release is found; pressing it starts the
     * update.
     */
    static final String OFFER = "Update available! Click to update";

    /** Runs --check 5 against the server up to the offer, dismissing the two notices. */
    static void checkUntilOffered(Install in) throws Exception {
        in.start("--check", "5");
        // Both texts must be in bup's output before the first notice is dismissed; "press OK"
        // clicks every showing button that reads OK.
        in.waitFor("Version 6", "label: Stand-in notice: version 6 is a test release.");
        in.send("press OK");
        // The second notice appears only after the first is dismissed, so the waits and presses
        // must alternate in this order.
        in.waitFor("label: Stand-in notice: the application restarts after the update.");
        in.send("press OK");
        in.waitFor("button: " + OFFER);
    }

    @Test
    void startOpensTheWindowAndLogsTheVersion() throws Exception {
        // Try-with-resources runs close even when an assertion fails, so no bup, Buoy or server
        // outlives the test.
        try (Install in = new Install("start")) {
            in.start();
            // The version in the window title must match the version written to the log below.
            in.waitFor("window: Buoy Updater 0.05.19", "button: Checking...");
            in.send("close");
            // exits waits up to 60 seconds, so closing the window has to end the process.
            assertTrue(in.exits());
            assertTrue(in.log().contains("Buoy Updater, version: 0.05.19"));
        }
    }

    @Test
    void badVerbosityIsReported() throws Exception {
        try (Install in = new Install("verbosity")) {
            // The bad verbosity is reported before any network use, so no server is started.
            in.start("-v", "x");
            in.waitFor("Invalid verbosity setting.");
        }
    }

    @Test
    void checkShowsTheChangelogAndNoticesAndOffersANewerRelease() throws Exception {
        try (Install in = new Install("check")) {
            in.serve();
            checkUntilOffered(in);
        }
    }

    @Test
    void checkOffersNothingWhenTheReleaseIsNotNewer() throws Exception {
        try (Install in = new Install("current")) {
            in.serve();
            // The served release is version 6 (the check at 5 shows "Version 6"), so an installed
            // 6 gets no offer.
            in.start("--check", "6");
            in.waitFor("button: No update available");
        }
    }

    @Test
    void unreachableServerShowsError380U() throws Exception {
        try (Install in = new Install("unreachable")) {
            // serve is not called, so nothing listens on port 8765 and the changelog fetch fails.
            in.start("--check", "5");
            in.waitFor("label: Error code 380U: could not find changelog");
        }
    }

    @Test
    void missingCheckFileShowsTheServerError() throws Exception {
        try (Install in = new Install("nocheckfile")) {
            // Deleted before serve starts, so the handler answers 404 for the check file.
            Files.delete(in.server.resolve("sssick/buoy/buoy_check.xml"));
            in.serve();
            in.start("--check", "5");
            in.waitFor("bar: " + BMessages.SERVER_ERROR, "label: Could not connect to update server....");
        }
    }

    @Test
    void pressAfterCheckInstallsTheReleaseAndRestartsBuoy() throws Exception {
        try (Install in = new Install("update")) {
            in.serve();
            // startBuoy returns after Buoy's first start, so a count of 2 below means Buoy was
            // restarted.
            in.startBuoy();
            checkUntilOffered(in);
            in.send("press " + OFFER);
            in.until(() -> in.exists("new_release.txt") && !in.exists("temp") && in.buoyStarts() == 2);
        }
    }

    @Test
    void minReleaseInZipIsInstalledByTheInstalledUpdater() throws Exception {
        try (Install in = new Install("min")) {
            Path check = in.server.resolve("sssick/buoy/buoy_check.xml");
            // The empty min attribute is replaced with a URL, so the check file now names a min
            // package on the same server.
            Files.writeString(check, Files.readString(check).replace("min=\"\"", "min=\"http://localhost:8765/sssick/buoy/buoy_min.zip\""));
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(in.server.resolve("sssick/buoy/buoy_min.zip")))) {
                zip.putNextEntry(new ZipEntry("bin/bup.jar"));
                // The package carries the current bup.jar, so the updater it installs is the one
                // under test.
                zip.write(Files.readAllBytes(in.dir.resolve("bin/bup.jar")));
                zip.putNextEntry(new ZipEntry("new_release.txt"));
                zip.write('6');
            }
            in.serve();
            checkUntilOffered(in);
            in.send("press " + OFFER);
            // Buoy was never started here, so one start means the single start after the install.
            in.until(() -> in.exists("new_release.txt") && !in.exists("temp") && in.buoyStarts() == 1);
            assertTrue(in.log().contains("--min install--"));
        }
    }

    @Test
    void installStopsBuoyCopiesTempAndStartsCleanup() throws Exception {
        try (Install in = new Install("install")) {
            // temp is filled as a finished download leaves it.
            in.unpackRelease();
            in.startBuoy();
            in.start("--install");
            // Buoy must have been stopped, the release copied, temp removed, and Buoy started a
            // second time.
            in.until(() -> !in.buoy.isAlive() && in.exists("new_release.txt") && !in.exists("temp") && in.buoyStarts() == 2);
        }
    }

    @Test
    void installWithoutTempSaysSo() throws Exception {
        try (Install in = new Install("notemp")) {
            in.start("--install");
            // unpackRelease is not called, so there is no temp folder.
            in.waitFor("button: No update files exist.");
        }
    }

    @Test
    void cleanupDeletesTempRestartsBuoyAndLogs() throws Exception {
        try (Install in = new Install("cleanup")) {
            in.unpackRelease();
            in.start("--cleanup");
            // --cleanup ends on its own, with no window to close.
            assertTrue(in.exits());
            in.until(() -> in.buoyStarts() == 1);
            assertFalse(in.exists("temp"));
            assertTrue(in.log().contains("CLEANUP"));
        }
    }

    @Test
    void downloadUnpacksIntoTempAndAsksToInstall() throws Exception {
        try (Install in = new Install("download")) {
            in.serve();
            in.start("--download");
            // The download hands on to a new bup run with --asktoinstall in this folder, found by
            // its command line.
            in.until(() -> in.running("--asktoinstall"));
            assertTrue(in.exists("temp/new_release.txt") && in.exists("temp/bin/java"));
            // The archive is removed once it has been unpacked.
            assertFalse(in.exists("temp/buoy_release.tar.gz"));
        }
    }

    @Test
    void askToInstallInstallsOnPress() throws Exception {
        try (Install in = new Install("asktoinstall")) {
            in.unpackRelease();
            in.start("--asktoinstall");
            in.waitFor("button: Install new version");
            in.send("press Install new version");
            in.until(() -> in.exists("new_release.txt") && !in.exists("temp") && in.buoyStarts() == 1);
        }
    }

    @Test
    void testModeMirrorsTheConsoleInALogWindow() throws Exception {
        try (Install in = new Install("testmode")) {
            in.serve();
            in.start("--test");
            String line = "infourl: http://localhost:8765/sssick/buoy/changelog.html";
            // The leading newline means the line must start a console line; the Log window must
            // show the same line as text.
            in.waitFor("\n" + line, "window: Log", "text: " + line);
        }
    }
}
