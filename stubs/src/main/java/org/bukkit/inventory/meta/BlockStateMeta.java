// Stand-in of the Paper API: the meta of an item that keeps a block state (shulker boxes and their contents).
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    BlockState getBlockState();

    void setBlockState(BlockState state);
}
