package solnotra.zpe.core.types;

/**
 * The undefined value of a member path that leads nowhere, for example a property of a value
 * that has none. It is undefined, so {@code instanceof Undefined} holds for it. There is one
 * instance, {@link #getInstance()}.
 */
public class UndefinedPath extends Undefined {

    private static final UndefinedPath INSTANCE = new UndefinedPath();

    private UndefinedPath() {
    }

    public static UndefinedPath getInstance() {
        return INSTANCE;
    }
}
