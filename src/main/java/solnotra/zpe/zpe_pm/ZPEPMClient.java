package solnotra.zpe.zpe_pm;

public class ZPEPMClient {
    public ZPEPMClient() { }
    public void streamFile(String a0, int a1, String a2, int a3, ZPEPMClient.ZPEPMStreamListener a4) throws java.io.IOException { throw new UnsupportedOperationException(); }
    public void runFile(String a0, int a1, String a2, boolean a3) throws java.io.IOException { throw new UnsupportedOperationException(); }
    public interface ZPEPMStreamListener {
        void onEnd(boolean ok, String error, long execMs);
        void onStderr(String text);
        void onStdout(String text);
    }
}
