package solnotra.utilities;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Manages a list of recently opened files, persisting them in a properties file.
 * <p>
 * This class loads and saves a list of file paths into a properties file, ensuring that
 * files can stay available across application restarts. The maximum number of stored
 * recent files is set to {@value #MAX_RECENT}.
 */
public class RecentFilesManager
{
    /**
     * Property key holding all paths as one pipe-joined string.
     */
    private static final String RECENT_KEY = "recentFiles";
    private static final int MAX_RECENT = 10;

    private final List<String> recentFiles = new ArrayList<>();
    private final String propsFile;
    private final String programName;

    /**
     * Creates a new {@code RecentFilesManager} that stores the recent files in the given properties file.
     * <p>
     * The file list is immediately loaded from the properties file.
     *
     * @param propsFile    the filename or path of the properties file used to store recent files
     * @param programName  the name of the program (used to describe the properties file)
     */
    public RecentFilesManager(String propsFile, String programName)
    {
        // Fields must be set before load(), which reads propsFile.
        this.propsFile = propsFile;
        this.programName = programName;
        load();
    }

    /**
     * Returns a copy of the list of recent files.
     * <p>
     * Modifications to this list will not be persisted automatically.
     *
     * @return a {@code List} containing the full paths of the recently opened files
     */
    public List<String> getRecentFiles()
    {
        // Defensive copy so callers cannot change the order or size limit of the internal list.
        return new ArrayList<>(recentFiles);
    }

    /**
     * Adds a file to the recent files list.
     * <p>
     * If the file is already in the list, it is moved to the top (most recently used).
     * If the list exceeds {@link #MAX_RECENT}, the oldest entry is removed.
     * The updated list is automatically saved to the properties file.
     *
     * @param path the file path to add to the recent list
     */
    public void addRecentFile(String path)
    {
        // Removing first keeps paths unique, so re-adding an existing path moves it to the front
        // instead of duplicating it.
        recentFiles.remove(path);
        recentFiles.add(0, path);

        // Trims from the end, dropping the least recently added paths until at most 10 remain.
        while (recentFiles.size() > MAX_RECENT)
        {
            recentFiles.remove(recentFiles.size() - 1);
        }

        save();
    }

    /**
     * Loads the list of recent files from the specified properties file.
     * <p>
     * The file is expected to contain a single key {@code recentFiles} with a pipe-separated
     * (|) list of file paths. If the file does not exist or an error occurs, the list will remain unchanged.
     */
    private void load()
    {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(propsFile))
        {
            props.load(in);
            String csv = props.getProperty(RECENT_KEY, "");
            // Cleared only after the file opened and loaded, so a missing file leaves the list as
            // it was.
            recentFiles.clear();

            // Skips blank values, because splitting "" would yield one empty path.
            if (!csv.isBlank())
            {
                // A path that contains "|" would be split into two entries here, since save joins
                // on that same character.
                recentFiles.addAll(Arrays.asList(csv.split("\\|")));
            }
        } catch (IOException e)
        {
            // File may not exist yet - ignore
        }
    }

    /**
     * Saves the current list of recent files to the specified properties file.
     * <p>
     * The list is stored as a pipe-separated (|) string under the key {@code recentFiles}.
     * Any previous content in the file is overwritten.
     */
    private void save()
    {
        Properties props = new Properties();

        // An empty list is stored as an empty string, which load treats as no files.
        props.setProperty(RECENT_KEY, String.join("|", recentFiles));

        try (FileOutputStream out = new FileOutputStream(propsFile))
        {
            props.store(out, programName + " Recent Files");
        } catch (IOException e)
        {
            // Save failures are only printed; the in-memory list still holds the change.
            e.printStackTrace();
        }
    }
}
