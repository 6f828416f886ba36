// Stand-in of the Paper API: service provider priorities.
package org.bukkit.plugin;

public enum ServicePriority { Normal }
