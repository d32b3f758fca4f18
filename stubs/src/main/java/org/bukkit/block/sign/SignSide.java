// Stand-in for the server API's sign side: four lines of text.
package org.bukkit.block.sign;

public class SignSide {
    private final String[] lines;

    public SignSide(String[] lines) { this.lines = lines; }

    public String getLine(int index) { return lines[index]; }

    public void setLine(int index, String line) { lines[index] = line; }

    public String[] getLines() { return lines.clone(); }
}
