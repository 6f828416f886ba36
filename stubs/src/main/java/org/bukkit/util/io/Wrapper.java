// Stand-in of the Paper API: the serializable form of a ConfigurationSerializable in the Bukkit object streams.
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.HashMap;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

final class Wrapper implements Serializable {
    private static final long serialVersionUID = 1L;
    final HashMap<String, Object> map = new HashMap<>();

    Wrapper(ConfigurationSerializable obj) {
        map.put("==", ConfigurationSerialization.getAlias(obj.getClass()));
        map.putAll(obj.serialize());
    }
}
