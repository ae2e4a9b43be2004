package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.IAST;

/**
 * Translates a compiled YASS program into the source code of another language.
 */
public interface ZPESyntaxTranspiler {

    /**
     * The file extension of the output, for example "js".
     */
    String getFileExtension();

    /**
     * The name of the target language, by which the transpiler is chosen.
     */
    String getLanguageName();

    /**
     * The program in the target language.
     *
     * @param code the compiled program
     * @param applicationName the name to give the generated program
     */
    String transpile(IAST code, String applicationName);

    /**
     * The transpiler's own name.
     */
    String transpilerName();
}
