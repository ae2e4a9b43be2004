package extensions.mindrot;

public class BCrypt {
    public static String gensalt() { throw new UnsupportedOperationException(); }
    public static String hashpw(String a0, String a1) { throw new UnsupportedOperationException(); }
    public static boolean checkpw(String a0, String a1) { throw new UnsupportedOperationException(); }
}
