package solnotra.zpe.core;

import java.util.ArrayList;

public class YASSUnfoldChunk {
    public YASSUnfoldChunk(IAST a0, String a1, String a2, ArrayList<YASSUnfoldChunk> a3) { }
    public String getLongDescription() { throw new UnsupportedOperationException(); }
}
