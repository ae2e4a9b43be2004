package solnotra.parsers.html;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.ArrayList;

public class ZenithHTMLParserByteCodes implements Tokeniser {
    public ZenithHTMLParserByteCodes() { }
    public String delimiterCharacters() { throw new UnsupportedOperationException(); }
    public String[] listOfBoundWords() { throw new UnsupportedOperationException(); }
    public ArrayList<ZPEComment> listOfComments() { throw new UnsupportedOperationException(); }
    public String[] listOfSubsequentCharacters() { throw new UnsupportedOperationException(); }
    public String[] listOfWhitespaces() { throw new UnsupportedOperationException(); }
    public String quoteTypes() { throw new UnsupportedOperationException(); }
    public byte stringToByteCode(String word) { throw new UnsupportedOperationException(); }
    public String symbolToString(int i) { throw new UnsupportedOperationException(); }
}
