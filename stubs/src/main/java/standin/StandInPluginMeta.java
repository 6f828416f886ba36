// Stand-in of the Paper server: a plugin's plugin.yml (name, version, main, commands, permissions).
package standin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

final class StandInPluginMeta implements PluginMeta {
    private final Map<String, Object> yml;

    StandInPluginMeta(String name, String version) {
        this(Map.of("name", name, "version", version, "main", ""));
    }

    private StandInPluginMeta(Map<String, Object> yml) {
        this.yml = yml;
    }

    static StandInPluginMeta parse(InputStream in) {
        Map<String, Object> yml = new Yaml().load(in);
        for (String key : List.of("name", "version", "main")) {
            if (yml == null || yml.get(key) == null) throw new IllegalArgumentException("plugin.yml lacks " + key);
        }
        return new StandInPluginMeta(yml);
    }

    @Override public String getName() { return String.valueOf(yml.get("name")); }
    @Override public String getVersion() { return String.valueOf(yml.get("version")); }
    @Override public String getMainClass() { return String.valueOf(yml.get("main")); }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        Map<String, Map<String, Object>> m = (Map<String, Map<String, Object>>) yml.get(key);
        return m == null ? Map.of() : m;
    }

    /** The commands section as PluginCommands, by lower-case name. */
    @SuppressWarnings("unchecked")
    Map<String, PluginCommand> commands(Plugin owner) {
        Map<String, PluginCommand> out = new LinkedHashMap<>();
        section("commands").forEach((name, c) -> {
            Map<String, Object> cmd = c == null ? Map.of() : c;
            Object aliases = cmd.get("aliases");
            List<String> list = aliases == null ? List.of() : aliases instanceof List<?> l ? (List<String>) l : List.of(aliases.toString());
            // Only aliases, usage and permission are read; Bukkit also takes a command's
            // description and permission message from plugin.yml, which are dropped here.
            out.put(name.toLowerCase(), new PluginCommand(name.toLowerCase(), list.stream().map(String::toLowerCase).toList(),
                    (String) cmd.get("usage"), (String) cmd.get("permission"), owner));
        });
        return out;
    }

    /** The permission's declared default (true, false, op, not op), or null when not declared. */
    String permissionDefault(String permission) {
        Map<String, Object> p = section("permissions").get(permission);
        if (p == null) return section("permissions").containsKey(permission) ? "op" : null;
        Object d = p.get("default");
        return d == null ? "op" : d.toString().toLowerCase();
    }
}
