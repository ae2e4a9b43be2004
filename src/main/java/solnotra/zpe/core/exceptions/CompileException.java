package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

/**
 * A program could not be compiled. The message is kept exactly as the compiler wrote it, because
 * YASSAnalyser parses it (for example "Syntax error found in compilation at `CONTEXT` on line N
 * when it expected X but found Y").
 */
public class CompileException extends ZPEException {

    private static final long serialVersionUID = 1L;

    private final Object program;

    /**
     * @param program the program being compiled, or null when it is not known
     * @param message the compiler's message
     */
    public CompileException(Object program, String message) {
        super(message);
        this.program = program;
    }

    /**
     * The text of the program that failed, or null when it was not given.
     */
    public String getProgram() {
        return program == null ? null : program.toString();
    }
}
