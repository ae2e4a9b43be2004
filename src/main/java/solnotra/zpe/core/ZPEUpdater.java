package solnotra.zpe.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import solnotra.helpers.HelperFunctions;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;

/**
 * Checks the update service (UPDATE_PATH) for a newer ZPE and installs it. The service answers a
 * GET of UPDATE_PATH, with nightly=true added for the nightly channel, with a JSON object whose
 * "version" is the newest version number (major.minor.build, like ZPE.getVersionNumber) and whose
 * optional "name" is its version name; with download=true added as well it sends that version's
 * jar.
 */
public class ZPEUpdater {

    private static final ZPEUpdater INSTANCE = new ZPEUpdater();

    private volatile boolean updateAvailable;
    private volatile String updateVersionNumber = "";
    private volatile String updateVersionName = "";

    public static ZPEUpdater getInstance() {
        return INSTANCE;
    }

    /**
     * Checks for an update on a background daemon thread. When the service answers, the marker
     * file INSTALL_PATH/zpe.update is created if a newer version exists and removed if not. When
     * no service answers, nothing is shown or logged and the marker is left as it is. The process
     * waits at exit, for a short while, for a check that has not finished.
     *
     * @param nightly True to check the nightly channel
     */
    public static void checkForUpdateInBackground(boolean nightly) {
        Thread check = new Thread(() -> {
            if (INSTANCE.query(nightly) == null) {
                File marker = new File(ZPEInstance.INSTALL_PATH, "zpe.update");
                try {
                    if (INSTANCE.updateAvailable) {
                        marker.createNewFile();
                    } else {
                        marker.delete();
                    }
                } catch (IOException e) {
                    ZPE.log("Could not mark the update: " + e.getMessage());
                }
            }
        }, "ZPE update check");
        check.setDaemon(true);
        check.start();
        // A short ZAC ends before the check can answer; the process waits up to 1.5 seconds more
        // for it at exit, so the next start can show the notice.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                check.join(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
    }

    /**
     * Asks the update service for the newest version. If it cannot be reached, no update is
     * available and that is printed and logged.
     *
     * @param nightly True to check the nightly channel
     */
    public void checkForUpdate(boolean nightly) {
        String failure = query(nightly);
        if (failure != null) {
            ZPE.log("Update check failed: " + failure);
            System.err.println("The update service at " + ZPEInstance.UPDATE_PATH + " could not be reached.");
        }
    }

    /**
     * Downloads the newest ZPE of the channel (a GET of UPDATE_PATH with download=true added) and
     * puts it in place of INSTALL_PATH/zpe.jar, the jar that the command-line shortcut runs, then
     * removes the zpe.update marker.
     *
     * @param nightly True for the nightly channel
     * @return True once the new version is installed
     * @throws IOException when the download fails or is not a jar; the installed jar is then kept
     */
    public boolean runUpdate(boolean nightly) throws IOException {
        Path download = Path.of(ZPEInstance.INSTALL_PATH, "zpe.jar.download");
        ZPEInstaller.download(channelUrl(nightly, "download=true"), download);
        try (JarFile jar = new JarFile(download.toFile())) {
            ZPE.log("Installing an update of " + jar.size() + " entries as " + ZPEInstance.INSTALL_PATH + "/zpe.jar.");
        } catch (IOException e) {
            Files.delete(download);
            throw new IOException("The update service did not send a ZPE jar.", e);
        }
        Files.move(download, Path.of(ZPEInstance.INSTALL_PATH, "zpe.jar"), StandardCopyOption.REPLACE_EXISTING);
        new File(ZPEInstance.INSTALL_PATH, "zpe.update").delete();
        return true;
    }

    /**
     * Gets UPDATE_PATH with nightly=true added for the nightly channel and then the given query
     * field, if any.
     */
    private static String channelUrl(boolean nightly, String field) {
        String url = ZPEInstance.UPDATE_PATH;
        if (nightly) {
            url += (url.contains("?") ? "&" : "?") + "nightly=true";
        }
        return field == null ? url : url + (url.contains("?") ? "&" : "?") + field;
    }

    /**
     * Asks the update service and stores its answer.
     *
     * @return Null when the service answered, else why it did not
     */
    private String query(boolean nightly) {
        try {
            JsonNode reply = new ObjectMapper().readTree(HelperFunctions.readString(channelUrl(nightly, null)));
            String version = reply.path("version").asText("");
            if (version.isEmpty()) {
                throw new IOException("The update service gave no version.");
            }
            updateVersionNumber = version;
            updateVersionName = reply.path("name").asText("");
            updateAvailable = isNewer(version, ZPE.getVersionNumber());
            return null;
        } catch (IOException | UncheckedIOException e) {
            updateAvailable = false;
            return e.getMessage();
        }
    }

    /**
     * Compares dotted version numbers part by part as whole numbers; a missing or non-numeric
     * part counts as 0.
     */
    static boolean isNewer(String version, String current) {
        String[] a = version.trim().split("\\.");
        String[] b = current.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? versionPart(a[i]) : 0;
            long y = i < b.length ? versionPart(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static long versionPart(String part) {
        try {
            return HelperFunctions.stringToLong(part);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Tells whether the last check found a newer version.
     *
     * @return True when an update is available
     */
    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    /**
     * Gets the newest version number from the last check.
     *
     * @return The version number, or "" before a successful check
     */
    public String getUpdateVersionNumber() {
        return updateVersionNumber;
    }

    /**
     * Gets the name of the newest version from the last check.
     *
     * @return The version name, or "" when none was given
     */
    public String getUpdateVersionName() {
        return updateVersionName;
    }

}
