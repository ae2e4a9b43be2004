package solnotra.generic;

/**
 * An immutable pair of a name and a value.
 *
 * @param <K> the type of the name
 * @param <V> the type of the value
 */
public class JBPair<K, V> {

    private final K name;
    private final V value;

    public JBPair(K name, V value) {
        this.name = name;
        this.value = value;
    }

    public K getName() {
        return name;
    }

    public V getValue() {
        return value;
    }
}
