/*
 * Checks that the plug-in downloads its GeoIP database and looks up countries with it, using a JDK
 * HttpServer on the loopback interface. The server answers each request with the byte array stored
 * under its path in files. Each test puts a database under a month-named path and starts the
 * plug-in with url pointing at that server. It then ticks Host so the refresh runs, and waits for
 * the update line on the console before asserting. The second test then ages the downloaded file
 * and serves a broken body, to check staleness, the single warning and that the old file is kept.
 */
package ru.rennefen.moafks

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.zip.GZIPOutputStream
import org.bukkit.craftbukkit.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GeoIpTest : PluginTest() {
    /** What the server on this machine answers, by path; anything else is a 404. */
    private val files = mutableMapOf<String, ByteArray>()
    /**
     * Port 0 lets the system choose a free port, which url reads back through http.address. A
     * backlog of 0 means the system default.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            val body = files[x.requestURI.path]
            // A length of -1 tells the exchange that no body follows, which the 404 case needs. A
            // hit sends its exact byte count.
            x.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            x.responseBody.use { body?.let(it::write) }
        }
        start()
    }
    /**
     * The plug-in fills in {year}-{month}, so the keys in files are written as YearMonth's string
     * form: year, dash, two-digit month.
     */
    private val url = "geo_ip:\n  url: http://127.0.0.1:${http.address.port}/{year}-{month}.mmdb"
    private val month = YearMonth.now(ZoneOffset.UTC)

    /** A MaxMind DB whose one network, 0.0.0.0/0, is in DE: one node, both 24-bit records at the data. */
    private val db = ByteArrayOutputStream().apply {
        fun text(s: String) = write(byteArrayOf((0x40 + s.length).toByte()) + s.toByteArray())
        write(byteArrayOf(0, 0, 17, 0, 0, 17) + ByteArray(16))
        write(0xE1); text("country"); write(0xE1); text("iso_code"); text("DE")
        write(byteArrayOf(0xAB.toByte(), 0xCD.toByte(), 0xEF.toByte()) + "MaxMind.com".toByteArray())
        write(0xE5); text("node_count"); write(0xC1); write(1)
        listOf("record_size" to 24, "ip_version" to 4, "binary_format_major_version" to 2, "binary_format_minor_version" to 0)
            .forEach { (key, value) -> text(key); write(0xA1); write(value) }
    }.toByteArray()

    @AfterEach
    fun close() = http.stop(0)

    /**
     * Polls Host.out every 10 ms for any line containing the text, because the update line may
     * appear some time after the tick that started it. It fails with the text as message once 10
     * seconds have passed.
     */
    private fun await(line: String) {
        val end = System.currentTimeMillis() + 10_000
        while (Host.out.none { line in it }) Thread.sleep(10).also { assertTrue(System.currentTimeMillis() < end, line) }
    }

    @Test
    fun `a public address gives the country's language at login, from last month's gzip, local ones give none`() {
        // Only the previous month's file exists, and it is gzipped, so a pass shows that the
        // plug-in falls back one month and unpacks gzip. The current month's path answers 404.
        files["/${month.minusMonths(1)}.mmdb"] = ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write(db) } }.toByteArray()
        start(url)
        Host.tick()
        await("GeoIP database updated")
        // The client asks for en_US, yet the reply is German, so the country found by address wins
        // over the client locale.
        Host.join("Bea", "en_US", "203.0.113.6")
        Host.line("Bea: /afk")
        saw("[Bea] Du bist jetzt AFK.")
        // Private, loopback, link-local and unspecified addresses must all give null, even though
        // the database maps every IPv4 address to DE.
        for (ip in listOf("10.1.2.3", "172.16.0.1", "192.168.0.1", "127.0.0.1", "169.254.0.1", "0.0.0.0"))
            assertNull(plugin.geoIp.country(InetAddress.getByName(ip)), ip)
    }

    @Test
    fun `a stale database is downloaded again, a broken download keeps the old one and warns once`() {
        files["/$month.mmdb"] = db
        start(url)
        val geo = plugin.settings.geoIp
        val file = File(dir, "MoAfks/geoip/country.mmdb")
        // Right after start nothing has been downloaded yet, so the database counts as stale.
        assertTrue(plugin.geoIp.isStale(geo))
        Host.tick()
        await("GeoIP database updated")
        assertFalse(plugin.geoIp.isStale(geo))
        // Moving the file's modified time 31 days into the past is enough for isStale to report
        // true again.
        file.setLastModified(System.currentTimeMillis() - 31 * 86_400_000L)
        assertTrue(plugin.geoIp.isStale(geo))
        files["/$month.mmdb"] = "no database".toByteArray()
        Host.out.clear()
        plugin.geoIp.refresh(geo)
        // Exactly one warning and nothing else is printed when the download is not a database.
        assertEquals(listOf("[console] [WARNING] Can't download the GeoIP database; keeping the old one"), Host.out)
        assertArrayEquals(db, file.readBytes())
        // The failed download leaves no partial or temporary file behind in the folder.
        assertEquals(listOf("country.mmdb"), file.parentFile.list()!!.toList())
        // Lookups keep answering from the old database after the failed refresh.
        assertEquals("DE", plugin.geoIp.country(InetAddress.getByName("198.51.100.1")))
        files["/$month.mmdb"] = db
        // After 72,000 ticks the refresh runs again on its own and, with a good file served again,
        // updates the database.
        Host.tick(72_000)
        await("GeoIP database updated")
        assertFalse(plugin.geoIp.isStale(geo))
    }
}
