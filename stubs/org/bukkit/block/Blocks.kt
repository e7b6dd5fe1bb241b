// Stand-in for the Paper server API (org.bukkit.block): just what Mo'Afks calls.
package org.bukkit.block

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.World

/** One block of a world; its type lives in the world (air unless set). */
data class Block(val world: World, val x: Int, val y: Int, val z: Int) {
    var type: Material
        get() = world.typeAt(x, y, z)
        set(value) = world.setType(x, y, z, value)

    val location: Location get() = Location(world, x.toDouble(), y.toDouble(), z.toDouble())
    val isPassable: Boolean get() = !type.isSolid
    val isLiquid: Boolean get() = type == Material.WATER || type == Material.LAVA

    fun getRelative(dx: Int, dy: Int, dz: Int) = Block(world, x + dx, y + dy, z + dz)
}
