package solnotra.zpe.zpe_pm;

public class ZPEPMHelperClasses {
    public static class ZPEPMJSON {
        public static ZPEPMRequest decodeRequest(String a0) { throw new UnsupportedOperationException(); }
        public static String encodeResponse(ZPEPMResponse a0) { throw new UnsupportedOperationException(); }
        public static String encodeStreamMessage(ZPEPMHelperClasses.ZPEPMStreamingOutputStream.ZPEPMStreamMessage a0) { throw new UnsupportedOperationException(); }
    }
    public static class ZPEPMSocketProtocol {
        public static String readString(java.io.DataInputStream a0) { throw new UnsupportedOperationException(); }
        public static void writeString(java.io.DataOutputStream a0, String a1) { throw new UnsupportedOperationException(); }
    }
    public static class ZPEPMStreamingOutputStream extends java.io.OutputStream {
        public ZPEPMStreamingOutputStream(java.io.DataOutputStream a0) { }
        public void write(int b) { throw new UnsupportedOperationException(); }
        public static class ZPEPMStreamMessage {
            public static ZPEPMStreamMessage end(boolean a0, String a1, long a2) { throw new UnsupportedOperationException(); }
        }
    }
}
