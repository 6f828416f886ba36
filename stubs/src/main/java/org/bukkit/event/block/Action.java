// Stand-in of the Paper API: what a PlayerInteractEvent was.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK, PHYSICAL }
