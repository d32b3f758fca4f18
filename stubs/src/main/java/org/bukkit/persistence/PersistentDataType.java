// Stand-in for the server API's persistent data types: only those the code stores.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Double, Double> DOUBLE = new PersistentDataType<>(Double.class);
    public static final PersistentDataType<Long, Long> LONG = new PersistentDataType<>(Long.class);

    final Class<C> type;

    private PersistentDataType(Class<C> type) { this.type = type; }
}
