package solnotra.zpe.parser.v6;

import solnotra.zpe.parser.Tokeniser;

public class ZenithParsingEngine {
    public ZenithParsingEngine(String a0, boolean a1, Tokeniser a2) { }
    public void disableEscapeCharacters(boolean a0) { throw new UnsupportedOperationException(); }
    public byte getNextSymbol() { throw new UnsupportedOperationException(); }
    public byte getCurrentSymbol() { throw new UnsupportedOperationException(); }
    public String getWhitespace() { throw new UnsupportedOperationException(); }
    public String getCurrentWord() { throw new UnsupportedOperationException(); }
    public String getCurrentWord(boolean a0) { throw new UnsupportedOperationException(); }
    public String getCurrentLine() { throw new UnsupportedOperationException(); }
    public byte peekAhead() { throw new UnsupportedOperationException(); }
    public String peekAheadWord(int a0) { throw new UnsupportedOperationException(); }
    public String parseTo(byte a0) { throw new UnsupportedOperationException(); }
    public String getProgram() { throw new UnsupportedOperationException(); }
    public int getProgramCounter() { throw new UnsupportedOperationException(); }
    public void setProgramCounter(int a0) { throw new UnsupportedOperationException(); }
    public void setCurrentWord(String a0) { throw new UnsupportedOperationException(); }
    public void setCurrentSymbol(byte a0) { throw new UnsupportedOperationException(); }
    public boolean hasNext() { throw new UnsupportedOperationException(); }
}
