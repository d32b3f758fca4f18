// Stand-in for the server API's plugin command: a command from plugin.yml with its executor and tab completer.
package org.bukkit.command;

public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public CommandExecutor getExecutor() { return executor; }

    public void setTabCompleter(TabCompleter completer) { tabCompleter = completer; }

    public TabCompleter getTabCompleter() { return tabCompleter; }
}
