package solnotra.zpe.core;

import java.util.Map;

public class AbstractInterface {
    public Map<String, IAST> methods;
}
