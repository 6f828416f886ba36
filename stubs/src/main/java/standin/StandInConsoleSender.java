// Stand-in of the Paper server: the console as a command sender (has every permission).
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

final class StandInConsoleSender implements ConsoleCommandSender {
    private final StandInServer server;

    StandInConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override public String getName() { return "CONSOLE"; }
    /**
     * Grants any permission; Paper's console is refused permissions declared default false.
     */
    @Override public boolean hasPermission(String permission) { return true; }

    @Override
    public void sendMessage(String message) {
        for (String line : StandInServer.plain(message).split("\n")) server.print("[to console] " + line);
    }

    @Override
    public void sendMessage(Component message) {
        for (String line : StandInServer.plain(message).split("\n")) server.print("[to console] " + line);
    }
}
