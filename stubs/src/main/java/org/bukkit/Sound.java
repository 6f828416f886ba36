// Stand-in of the Paper API: the sounds the plugin plays.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING
}
