package ru.rennefen.moafks

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.block.Block

/**
 * Checks and finds spots where a player can stand without taking harm: solid
 * footing, clear space for the feet and the head, and no hazardous blocks
 * around them.
 */
object SafeSpot {
    private val HAZARDS = setOf(
        Material.LAVA,
        Material.FIRE,
        Material.SOUL_FIRE,
        Material.POWDER_SNOW,
        Material.CACTUS,
        Material.SWEET_BERRY_BUSH,
        Material.WITHER_ROSE,
        Material.CAMPFIRE,
        Material.SOUL_CAMPFIRE,
    )

    /** Floors that are solid but still cook or otherwise harm a standing player. */
    private val HOT_FLOORS = setOf(
        Material.MAGMA_BLOCK,
        Material.CAMPFIRE,
        Material.SOUL_CAMPFIRE,
        Material.LAVA,
    )

    /** Whether the position itself is free of obvious lethal blocks. */
    fun isSafe(location: Location): Boolean {
        // A location without a world cannot be checked, so it counts as safe.
        val world = location.world ?: return true
        // Below the build floor there is only the void.
        if (location.y < world.minHeight) {
            return false
        }

        val feet = location.block
        val head = feet.getRelative(0, 1, 0)
        // An occluding block at head height fails the check even when it is not a hazard. Unlike
        // standable(), the floor only has to be cool, not solid.
        return feet.type !in HAZARDS &&
            head.type !in HAZARDS &&
            !head.type.isOccluding &&
            feet.getRelative(0, -1, 0).type !in HOT_FLOORS
    }

    /**
     * The nearest spot within [radius] blocks horizontally and [height] blocks
     * vertically where a player can stand and that lies inside the world
     * border, or `null` when there is none.
     *
     * Candidates are ordered by squared distance, with vertical offsets
     * weighted double.
     */
    fun near(location: Location, radius: Int = 5, height: Int = 8): Location? {
        val world = location.world ?: return null
        val border = world.worldBorder

        // Defaults give 11 * 11 * 17 = 2057 offsets, sorted once. Vertical offsets weigh double,
        // so (1, 0, 0) scores 1 and beats (0, 1, 0), which scores 2.
        val candidates = buildList {
            for (dx in -radius..radius) {
                for (dz in -radius..radius) {
                    for (dy in -height..height) {
                        add(Triple(dx, dy, dz))
                    }
                }
            }
        }.sortedBy { it.first * it.first + it.third * it.third + 2 * it.second * it.second }

        return candidates
            .firstNotNullOfOrNull { (dx, dy, dz) ->
                val y = location.blockY + dy
                // Skips the lowest layer and the top two so that the floor block (y - 1) and the
                // head block (y + 1) both stay inside build height.
                if (y <= world.minHeight || y >= world.maxHeight - 1) {
                    return@firstNotNullOfOrNull null
                }

                val feet = world.getBlockAt(location.blockX + dx, y, location.blockZ + dz)
                if (standable(feet)) {
                    // Centres on the block and keeps the caller's facing. A spot outside the
                    // border gives null, so the search moves on to the next offset.
                    feet.location
                        .add(0.5, 0.0, 0.5)
                        .apply { yaw = location.yaw; pitch = location.pitch }
                        .takeIf(border::isInside)
                } else {
                    null
                }
            }
    }

    /**
     * The floor has to be solid and not hot. Feet and head must be passable, not liquid and not
     * hazards.
     */
    private fun standable(feet: Block): Boolean {
        val head = feet.getRelative(0, 1, 0)
        val under = feet.getRelative(0, -1, 0)
        return clear(feet) && clear(head) &&
            under.type.isSolid &&
            under.type !in HOT_FLOORS &&
            under.type !in HAZARDS
    }

    private fun clear(block: Block): Boolean =
        block.isPassable && !block.isLiquid && block.type !in HAZARDS
}
