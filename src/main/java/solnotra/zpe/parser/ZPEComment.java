package solnotra.zpe.parser;

public class ZPEComment {
    public ZPEComment(String a0, String a1) { }
}
