package solnotra.zpe.core;

import java.util.List;

public class ZPEPluginVetter {
    public ZPEPluginVetter() { }
    public ZPEPluginVetter.VetReport vet(java.nio.file.Path a0) { throw new UnsupportedOperationException(); }
    public static class VetFinding {
        public String getSeverity() { throw new UnsupportedOperationException(); }
        public String getOwner() { throw new UnsupportedOperationException(); }
        public String getClassName() { throw new UnsupportedOperationException(); }
        public String getMethodName() { throw new UnsupportedOperationException(); }
        public String getMessage() { throw new UnsupportedOperationException(); }
    }
    public static class VetReport {
        public String getJarPath() { throw new UnsupportedOperationException(); }
        public String getSha256() { throw new UnsupportedOperationException(); }
        public String getResult() { throw new UnsupportedOperationException(); }
        public List<ZPEPluginVetter.VetFinding> getFindings() { throw new UnsupportedOperationException(); }
    }
}
