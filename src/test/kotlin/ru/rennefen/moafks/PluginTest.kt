package ru.rennefen.moafks

import java.io.File
import org.bukkit.craftbukkit.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Runs the plug-in in the stand-in server, as the console does. */
abstract class PluginTest {
    @TempDir
    lateinit var dir: File
    lateinit var plugin: MoAfksPlugin

    /**
     * Enables the plug-in with [config] as config.yml (the defaults fill the rest) beside [enabled] plug-ins.
     * Unless [config] says otherwise, GeoIP asks this machine, where nothing answers.
     */
    fun start(config: String = "", vararg enabled: String): MoAfksPlugin {
        File(dir, "MoAfks").mkdirs()
        val geoIp = if ("geo_ip:" in config) "" else "\ngeo_ip:\n  url: http://127.0.0.1:9/{year}-{month}.mmdb\n"
        File(dir, "MoAfks/config.yml").writeText(config + geoIp)
        Host.out.clear()
        Host.errors.clear()
        plugin = Host.start(dir, enabled.toSet()) as MoAfksPlugin
        return plugin
    }

    /** Asserts that each of [lines] was printed, then forgets the output. */
    fun saw(vararg lines: String) {
        val out = Host.out.toList()
        lines.forEach { assertTrue(it in out, "expected \"$it\" in\n${out.joinToString("\n")}") }
        Host.out.clear()
    }

    @AfterEach
    fun stop() {
        Host.stop()
        assertEquals(emptyList<Throwable>(), Host.errors.toList())
    }
}
