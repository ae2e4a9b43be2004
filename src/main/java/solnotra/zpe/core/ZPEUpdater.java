package solnotra.zpe.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import solnotra.helpers.HelperFunctions;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Checks the update service (UPDATE_PATH) for a newer ZPE. The service answers a GET of
 * UPDATE_PATH, with nightly=true added for the nightly channel, with a JSON object whose
 * "version" is the newest version number (major.minor.build, like ZPE.getVersionNumber) and whose
 * optional "name" is its version name.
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
     * no service answers, nothing is shown and the marker is left as it is.
     *
     * @param nightly True to check the nightly channel
     */
    public static void checkForUpdateInBackground(boolean nightly) {
        Thread check = new Thread(() -> {
            if (INSTANCE.query(nightly)) {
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
    }

    /**
     * Asks the update service for the newest version. If it cannot be reached, no update is
     * available and the failure is logged.
     *
     * @param nightly True to check the nightly channel
     */
    public void checkForUpdate(boolean nightly) {
        query(nightly);
    }

    /**
     * Asks the update service and stores its answer.
     *
     * @return True when the service answered
     */
    private boolean query(boolean nightly) {
        String url = ZPEInstance.UPDATE_PATH;
        if (nightly) {
            url += (url.contains("?") ? "&" : "?") + "nightly=true";
        }
        try {
            JsonNode reply = new ObjectMapper().readTree(HelperFunctions.readString(url));
            String version = reply.path("version").asText("");
            if (version.isEmpty()) {
                throw new IOException("The update service gave no version.");
            }
            updateVersionNumber = version;
            updateVersionName = reply.path("name").asText("");
            updateAvailable = isNewer(version, ZPE.getVersionNumber());
            return true;
        } catch (IOException | UncheckedIOException e) {
            updateAvailable = false;
            ZPE.log("Update check failed: " + e.getMessage());
            return false;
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

    public boolean runUpdate(boolean a0) { throw new UnsupportedOperationException(); }
}
