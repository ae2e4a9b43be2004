package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.generic.JBPair;
import solnotra.zpe.core.exceptions.PasswordException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The .zex round trip through the compiler: with and without a passcode, with bundled include
 * files and project resources, and the status of a program without functions.
 */
class ZYEXFormatTest {

    private static final String CODE = "function main()\n  print(\"hi\" & 1 + 2)\n  done:\nend function\n";

    @TempDir
    Path dir;

    @Test
    void compiledFileReadsBackWithItsTreeBodyAndFiles() throws Exception {
        Path include = Files.writeString(dir.resolve("lib.yas"), "function helper() end function");
        File out = dir.resolve("app.zex").toFile();
        JBPair status = new YASSCompiler().compile(CODE, out.getPath(), new YASSCompiler.CompileDetails("App", "Ann"),
                null, new String[]{include.toString()}, Map.of("data/r.txt", new byte[]{1, 2}));
        assertEquals(0, status.getName());
        assertTrue(ZYEXFormat.hasMagic(out));
        assertFalse(ZYEXFormat.hasLegacyJavaMagic(out));
        YASSCompiler.YASSCompiledExecutable executable = ZYEXFormat.read(out, null);
        assertEquals("App", executable.name);
        assertEquals("Ann", executable.getAuthor());
        assertEquals("main", executable.programInfo.getEntryPoint());
        assertArrayEquals(ZPEKit.parseToBytes(ZPEKit.compile(CODE)), ZPEKit.parseToBytes(executable.decompiler_ast));
        assertEquals("main", executable.decompiler_ast.getCompiledProgramIndex().entryPoint().id);
        assertTrue(((Map<?, ?>) executable.decompiler_ast.left.value).containsKey("done"));
        assertEquals("main", executable.program.entryPoint.getName());
        assertArrayEquals(new byte[]{1, 2}, executable.resources.get("data/r.txt"));
        assertEquals("function helper() end function", new String(executable.bundledFiles.get("lib.yas")));
        assertEquals(ZPEKit.decompile(ZPEKit.compile(CODE)), ZPEKit.decompileFile(out.getPath()));
        IAST including = ZPEKit.compile("include \"" + include.toString().replace("\\", "/") + "\"\n" + CODE);
        assertEquals(List.of("helper", "main"), List.copyOf(including.getCompiledProgramIndex().functions().keySet()));
    }

    @Test
    void passcodeProtectsTheBody() throws Exception {
        File out = dir.resolve("secret.zex").toFile();
        assertEquals(0, ZPEKit.compile(CODE, out.getPath(), "App", "Ann", "s3cret").getName());
        assertFalse(new String(Files.readAllBytes(out.toPath()), "ISO-8859-1").contains("hi"));
        YASSCompiler.YASSCompiledExecutable header = ZYEXFormat.read(out, null);
        assertEquals("App", header.name);
        assertNull(header.decompiler_ast);
        assertThrows(PasswordException.class, () -> ZYEXFormat.read(out, null, "wrong"));
        assertEquals("main", ZYEXFormat.read(out, null, "s3cret").decompiler_ast.next.id);
    }

    @Test
    void programWithoutFunctionsAndProjectDirectories() throws Exception {
        File out = dir.resolve("none.zex").toFile();
        assertEquals(2, ZPEKit.compile("print(1)", out.getPath(), "n", "a").getName());
        assertFalse(out.exists());
        Path project = Files.createDirectories(dir.resolve("project"));
        Files.writeString(project.resolve("main.yas"), CODE);
        Files.writeString(project.resolve("notes.txt"), "note");
        File built = dir.resolve("project.zex").toFile();
        assertTrue(ZPEKit.compileDirectory(project.toString(), built.getPath(), "P", "Ann"));
        assertArrayEquals("note".getBytes(), ZYEXFormat.read(built, null).resources.get("notes.txt"));
        Files.writeString(project.resolve("main.yas"), "function main(");
        assertFalse(ZPEKit.compileDirectory(project.toString(), built.getPath(), "P", "Ann"));
    }
}
