package solnotra.zpe.core.interfaces;

/**
 * Marks a class that holds the handler of a method that scripts call on a built-in value, for
 * example {@code $map.get(k)}. The handler is a static {@code MainMethod(ZPEMemberType, ZPEType[])}
 * put in the value type's method table as a
 * {@link solnotra.zpe.core.types.ZPEStaticRefMethod}.
 */
public interface ZPEReferenceMethod {
}
