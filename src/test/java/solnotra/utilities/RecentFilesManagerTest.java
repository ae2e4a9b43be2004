package solnotra.utilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RecentFilesManagerTest {

    @Test
    void theNewestFileComesFirstOnceTheListKeepsTenAndAReloadSeesIt(@TempDir Path dir) {
        String props = dir.resolve("recent.properties").toString();
        RecentFilesManager recent = new RecentFilesManager(props, "ZPE Editor");
        for (int i = 0; i < 12; i++) {
            recent.addRecentFile("/f" + i + ".yas");
        }
        recent.addRecentFile("/f5.yas");
        List<String> files = new RecentFilesManager(props, "ZPE Editor").getRecentFiles();
        assertEquals(10, files.size());
        assertEquals(List.of("/f5.yas", "/f11.yas", "/f10.yas"), files.subList(0, 3));
        assertEquals("/f2.yas", files.get(9));
    }
}
