package solnotra.zpe.core;

/**
 * One finding of the YASS analyser or compiler: its severity and message, the file, the line and
 * column (both from 1), the source offsets it spans and the tool that produced it.
 */
public class YASSDiagnostic {
    private final YASSAnalyser.Severity severity;
    private final String message;
    private final String fileName;
    private final int line;
    private final int column;
    private final int startOffset;
    private final int endOffset;
    private final String source;

    /**
     * Creates a diagnostic.
     *
     * @param severity error, warning or info
     * @param message the text shown to the user
     * @param fileName the file analysed, or null
     * @param line the line, from 1
     * @param column the column, from 1
     * @param startOffset the first source offset covered
     * @param endOffset the offset just past the covered text
     * @param source the tool that produced it, e.g. YASS-COMPILER
     */
    public YASSDiagnostic(YASSAnalyser.Severity severity, String message, String fileName, int line, int column,
                          int startOffset, int endOffset, String source) {
        this.severity = severity;
        this.message = message;
        this.fileName = fileName;
        this.line = line;
        this.column = column;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.source = source;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public String getMessage() {
        return message;
    }

    public YASSAnalyser.Severity getSeverity() {
        return severity;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    @Override
    public String toString() {
        return severity + " " + (fileName == null ? "" : fileName + ":") + line + ":" + column + " " + message
                + " (" + source + ")";
    }
}
