package org.zalnovel.clanAscend.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Turns item stacks into one base64 string and back, so a clan chest fits in the clan's settings
 * in both the YAML and the database storage. The array length comes first, then each slot (null
 * for an empty one).
 */
public final class InventorySerializer {

    private InventorySerializer() {
    }

    public static String itemStackArrayToBase64(ItemStack[] items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeInt(items.length);
            for (ItemStack item : items) out.writeObject(item);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to save item stacks.", e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static ItemStack[] itemStackArrayFromBase64(String data) throws IOException {
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) items[i] = (ItemStack) in.readObject();
            return items;
        } catch (ClassNotFoundException | IllegalArgumentException | ClassCastException e) {
            // Not base64, or not item stacks: the caller treats it like any unreadable data.
            throw new IOException("Unable to decode item stacks.", e);
        }
    }
}
