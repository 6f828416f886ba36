// Stand-in of the Paper API: the state of a block, as item metas carry it (shulker boxes).
package org.bukkit.block;

public interface BlockState {
}
