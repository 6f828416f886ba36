// Stand-in of the Paper API: the item and block types that the plugin, its gui.yml and the console runs name.
package org.bukkit;

public enum Material {
    // Blocks (kind 'b'; 's' = block that stacks to 1, 'g' = block that stacks to 16)
    AIR, CAVE_AIR, VOID_AIR, STONE, GRASS_BLOCK, DIRT, CHEST, HOPPER, BARRIER, ANVIL, PLAYER_HEAD, COMPARATOR,
    OAK_SIGN('g'), WHITE_BANNER('g'), RED_BED('s'), STONE_BUTTON, OAK_BUTTON, LEVER, OAK_PRESSURE_PLATE,
    LIGHT_WEIGHTED_PRESSURE_PLATE, OAK_DOOR, IRON_TRAPDOOR, OAK_FENCE_GATE, WHITE_WOOL, ORANGE_WOOL,
    MAGENTA_WOOL, LIGHT_BLUE_WOOL, YELLOW_WOOL, LIME_WOOL, GRAY_WOOL, LIGHT_GRAY_WOOL, CYAN_WOOL, PURPLE_WOOL,
    BLUE_WOOL, BROWN_WOOL, GREEN_WOOL, RED_WOOL, BLACK_WOOL, GRAY_STAINED_GLASS_PANE, SHULKER_BOX('s'),
    RED_SHULKER_BOX('s'),

    // Items (kind 'i'; 't' = stacks to 1, 'p' = stacks to 16)
    DIAMOND('i'), GLOWSTONE_DUST('i'), PAPER('i'), BOOK('i'), WRITABLE_BOOK('t'), NAME_TAG('i'), CLOCK('i'),
    FILLED_MAP('i'), NETHER_STAR('i'), ENDER_PEARL('p'), ARROW('i'), BREAD('i'), COOKED_BEEF('i'),
    WHITE_DYE('i'), ORANGE_DYE('i'), MAGENTA_DYE('i'), LIGHT_BLUE_DYE('i'), YELLOW_DYE('i'), LIME_DYE('i'),
    GRAY_DYE('i'), LIGHT_GRAY_DYE('i'), CYAN_DYE('i'), PURPLE_DYE('i'), BLUE_DYE('i'), BROWN_DYE('i'),
    GREEN_DYE('i'), RED_DYE('i'), BLACK_DYE('i'), IRON_SWORD('t'), DIAMOND_SWORD('t'), IRON_AXE('t'),
    STONE_PICKAXE('t'), IRON_SHOVEL('t'), IRON_HOE('t'), BOW('t'), CROSSBOW('t'), TRIDENT('t'), SHIELD('t'),
    SHEARS('t'), FISHING_ROD('t'), MACE('t');

    private final char kind;

    Material() {
        this('b');
    }

    Material(char kind) {
        this.kind = kind;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public boolean isBlock() {
        return kind == 'b' || kind == 's' || kind == 'g';
    }

    public int getMaxStackSize() {
        return switch (kind) {
            case 's', 't' -> 1;
            case 'g', 'p' -> 16;
            default -> 64;
        };
    }
}
