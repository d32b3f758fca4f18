// Stand-in for starting a server with the plugin: loads the jar named on the command line, plays a short exchange and stops.
package standin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

public final class Start {
    private Start() {}

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"));
        MemoryEconomy economy = server.installEconomy();
        // args[0] must name the plugin jar; with no argument this throws
        // ArrayIndexOutOfBoundsException.
        server.enable(new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Start.class.getClassLoader()));
        server.tick(1);

        Player alice = server.join("Alice");
        Player bob = server.join("Bob");
        economy.give(alice, 100);
        Block chest = server.getWorld().getBlockAt(0, 64, 3);
        chest.setType(Material.CHEST);
        server.placeSign(alice, chest, BlockFace.NORTH, "[Locked]");
        server.tick(1);
        System.out.println("Bob opens Alice's chest: " + (server.rightClick(bob, chest).isCancelled() ? "refused" : "allowed"));

        server.dispatch(server.getConsole(), "lanlavik info");
        server.disable();
    }
}
