package solnotra.zpe.core;

import java.util.List;
import java.util.Map;

public class AbstractStructure {
    public AbstractStructure(ZPERuntimeEnvironment a0, String a1, IAST a2, int a3, String a4) { }
    public Map<String,ZPEFunction> getInstanceMethodTemplates(ZPERuntimeEnvironment a0) { throw new UnsupportedOperationException(); }
    public int access;
    public IAST code;
    public String inherits;
    public List<String> interfaces;
    public String name;
    public int module;
}
