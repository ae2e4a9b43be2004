package solnotra.zpe.core.interfaces;

/**
 * This method should be added to native {@link ZPEObject}s to provide static methods that can
 * be called without instantiating the object.
 */
public interface ZPEObjectNativeStaticMethod extends ZPEObjectNativeMethod {


}
