package solnotra.zpe.core;

public class ZPECronScheduler {
    public ZPECronScheduler(java.nio.file.Path a0, java.time.LocalDate a1, java.time.LocalTime a2, boolean a3, int a4) { }
    public void run() { throw new UnsupportedOperationException(); }
}
