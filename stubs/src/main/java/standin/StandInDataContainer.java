// Stand-in of the Paper API: the persistent data container of an item meta ("namespace:key" -> primitive value).
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandInDataContainer implements PersistentDataContainer {
    final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key.toString(), type.getPrimitiveType().cast(value));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key.toString());
        if (value == null) return null;
        // As the server: reading a value as another type than it was stored with is an error.
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }
}
