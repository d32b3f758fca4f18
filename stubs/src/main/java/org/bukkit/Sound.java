// Stand-in for the server API's sounds: only those the code plays; playing one does nothing.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_BASS, BLOCK_NOTE_BLOCK_HAT, ENTITY_EXPERIENCE_ORB_PICKUP, BLOCK_CHEST_LOCKED, BLOCK_CHEST_OPEN,
    BLOCK_ANVIL_BREAK, ENTITY_PLAYER_LEVELUP
}
