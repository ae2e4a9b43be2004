package solnotra.zpe.parser;

import java.util.ArrayList;

public interface Tokeniser {
    String delimiterCharacters();
    String[] listOfBoundWords();
    ArrayList<ZPEComment> listOfComments();
    String[] listOfSubsequentCharacters();
    String[] listOfWhitespaces();
    String quoteTypes();
    byte stringToByteCode(String word);
    String symbolToString(int i);
}
