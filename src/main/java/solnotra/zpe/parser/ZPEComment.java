package solnotra.zpe.parser;

/**
 * A kind of comment: the text from its opening string through its closing string is skipped by
 * the parsing engine. A line comment closes with the line separator.
 */
public class ZPEComment {

    private final String start;
    private final String end;

    /**
     * @param start the string that opens the comment, such as {@code "//"}
     * @param end   the string that closes it, such as {@code System.lineSeparator()}
     */
    public ZPEComment(String start, String end) {
        this.start = start;
        this.end = end;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
