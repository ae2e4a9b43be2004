package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;

public interface ZPEPropertyWrapper extends ZPEType {
    ZPEType copyOfMe();
    ZPEPropertyWrapper getParent();
    ZPEPropertyWrapper getParentObject();
    ZPEVariable getRawVariable(String id);
    ZPEType getVariable(String id);
    boolean hasVariable(String id);
    void removeProperty(String id);
    void setProperty(String id, ZPEType value) throws ZPERuntimeException;
    void setProperty(String id, ZPEType value, byte type) throws ZPERuntimeException;
}
