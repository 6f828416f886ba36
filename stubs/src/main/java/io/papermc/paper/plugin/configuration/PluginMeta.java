// Stand-in of the Paper API: a plugin's plugin.yml facts (implemented by standin.StandInPluginMeta).
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
    String getMainClass();
}
