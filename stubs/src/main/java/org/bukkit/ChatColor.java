// Stand-in for the server API's chat colours: the one constant the code uses and the & code helpers.
package org.bukkit;

public enum ChatColor {
    RED('c');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "§" + code; }

    public static String translateAlternateColorCodes(char altChar, String text) {
        // Bukkit also lowercases the code letter; this stub keeps its case.
        return text.replaceAll(altChar + "([0-9a-fA-Fk-orK-ORxX])", "§$1");
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("(?i)§[0-9a-fk-orx]", "");
    }
}
