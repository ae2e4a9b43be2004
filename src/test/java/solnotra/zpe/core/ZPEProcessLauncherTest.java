package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZPEProcessLauncherTest {

    @Test
    void theEditorsRunsStartTheJarWithTheFileAndItsResourcesAndDebugRunsGetAPort(@TempDir Path dir) throws Exception {
        System.setProperty("user.home", dir.toString());
        ZPEInstance.locateInstallPath();
        Files.createDirectories(Path.of(ZPEInstance.INSTALL_PATH));
        Path jar = Files.createFile(Path.of(ZPEInstance.getInstallPath() + "zpe.jar"));
        Path source = Files.writeString(dir.resolve("main.yas"), "print(1)");

        try (ZPEProcessLauncher.Launch run = ZPEProcessLauncher.prepare(source, dir, false, false, " a  b ")) {
            List<String> command = run.getProcessBuilder().command();
            assertEquals(List.of("-jar", jar.toString(), "-r", source.toAbsolutePath().toString(), "-resource-root",
                    dir.toAbsolutePath().toString(), "--silent", "a", "b"), command.subList(1, command.size()));
            assertEquals(dir.toFile(), run.getProcessBuilder().directory());
        }
        try (ZPEProcessLauncher.Launch debug = ZPEProcessLauncher.prepare(source, null, true, false, "")) {
            List<String> command = debug.getProcessBuilder().command();
            assertEquals("-d", command.get(3));
            int port = Integer.parseInt(command.get(command.indexOf("-port") + 1));
            assertTrue(command.contains("--use_zpe_events") && port > 0);
        }
        assertThrows(IOException.class, () -> ZPEProcessLauncher.prepare(dir.resolve("missing.yas"), null, false, false, ""));
    }
}
