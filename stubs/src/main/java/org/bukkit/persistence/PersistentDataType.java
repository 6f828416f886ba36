// Stand-in of the Paper API: the stored types of persistent data (the primitive ones the plugin uses).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        private PrimitivePersistentDataType(Class<P> type) {
            this.type = type;
        }

        @Override
        public Class<P> getPrimitiveType() { return type; }

        @Override
        public Class<P> getComplexType() { return type; }
    }
}
