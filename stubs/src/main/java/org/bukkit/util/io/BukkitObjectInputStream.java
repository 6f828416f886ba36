// Stand-in of the Paper API: reads what BukkitObjectOutputStream wrote, rebuilding the serialized objects.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.bukkit.configuration.serialization.ConfigurationSerialization;

public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        if (obj instanceof Wrapper w) {
            try {
                // A null result passes through here, where Bukkit raises IOException for it as
                // well.
                return ConfigurationSerialization.deserializeObject(w.map);
            } catch (RuntimeException e) {
                throw new IOException("Failed to deserialize object", e);
            }
        }
        return super.resolveObject(obj);
    }
}
