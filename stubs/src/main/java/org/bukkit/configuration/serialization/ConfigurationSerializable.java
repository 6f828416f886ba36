// Stand-in of the Paper API: an object that turns itself into a map for YAML and the Bukkit object streams.
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
