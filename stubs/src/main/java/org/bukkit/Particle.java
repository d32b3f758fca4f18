// Stand-in for the server API's particles: only the one the code spawns; spawning does nothing.
package org.bukkit;

public enum Particle {
    CRIT
}
