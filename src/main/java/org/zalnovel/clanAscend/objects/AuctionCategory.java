package org.zalnovel.clanAscend.objects;

import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * Browse filters of the auction house. Every item falls into exactly one of the three real
 * categories; ALL shows them all.
 */
public enum AuctionCategory {
    ALL, TOOLS_AND_WEAPONS, BLOCKS, CONSUMABLES_AND_MISC;

    private static final Set<String> TOOL_SUFFIXES = Set.of("_SWORD", "_AXE", "_PICKAXE", "_SHOVEL", "_HOE");
    private static final Set<String> TOOLS = Set.of("BOW", "CROSSBOW", "TRIDENT", "SHIELD", "SHEARS", "FISHING_ROD", "MACE");

    public boolean matches(ItemStack item) {
        if (this == ALL) return true;
        if (item == null) return false;
        String name = item.getType().name();
        boolean tool = TOOLS.contains(name) || TOOL_SUFFIXES.stream().anyMatch(name::endsWith);
        return switch (this) {
            case TOOLS_AND_WEAPONS -> tool;
            case BLOCKS -> item.getType().isBlock();
            default -> !tool && !item.getType().isBlock();
        };
    }
}
