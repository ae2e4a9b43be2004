package solnotra.zpe.core;

import java.util.Map;

public class CompiledProgramIndex {
    public CompiledProgramIndex() { }
    public IAST entryPoint() { throw new UnsupportedOperationException(); }
    public IAST executableStatements() { throw new UnsupportedOperationException(); }
    public Map<String,IAST> functions() { throw new UnsupportedOperationException(); }
    public Map<String,IAST> modules() { throw new UnsupportedOperationException(); }
    public Map<String,IAST> structures() { throw new UnsupportedOperationException(); }
    public Map<String,IAST> records() { throw new UnsupportedOperationException(); }
}
