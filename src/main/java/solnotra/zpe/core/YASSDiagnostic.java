package solnotra.zpe.core;

public class YASSDiagnostic {
    public YASSDiagnostic(YASSAnalyser.Severity a0, String a1, String a2, int a3, int a4, int a5, int a6, String a7) { }
    public int getLine() { throw new UnsupportedOperationException(); }
    public int getColumn() { throw new UnsupportedOperationException(); }
    public String getMessage() { throw new UnsupportedOperationException(); }
    public YASSAnalyser.Severity getSeverity() { throw new UnsupportedOperationException(); }
    public int getStartOffset() { throw new UnsupportedOperationException(); }
    public int getEndOffset() { throw new UnsupportedOperationException(); }
}
