package ru.rennefen.moafks

import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPInputStream

import com.maxmind.db.Reader

/**
 * A MaxMind DB country database, kept in [folder] as `country.mmdb`.
 *
 * A refreshed file is swapped in while the server runs, without a restart.
 *
 * A database that fails to download or open is not an error worth stopping for: the player's
 * country is then unknown.
 */
class GeoIp(private val folder: File, private val log: Log) : AutoCloseable {

    /**
     * Atomic so a refreshed reader can replace the old one while lookups read the reference.
     */
    private val reader = AtomicReference<Reader?>()
    private val http = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(15))
        .build()

    private val file: File get() = folder.resolve("country.mmdb")

    /** Opens the database already on disk, if there is one. A broken file is no database at all. */
    fun open() {
        if (!file.isFile) return
        runCatching { Reader(file) }
            .onFailure { log.warn("Can't open ${file.name}: ${it.message}") }
            .let { swap(it.getOrNull()) }
    }

    /** True when there is no file, or it is older than the refresh interval. */
    fun isStale(settings: Settings.GeoIpSettings): Boolean {
        if (!file.isFile) return true
        val age = Duration.between(Instant.ofEpochMilli(file.lastModified()), Instant.now())
        // refreshDays below 1 counts as 1, so with 0 a file older than 24 hours is stale.
        return age > Duration.ofDays(settings.refreshDays.coerceAtLeast(1).toLong())
    }

    /**
     * Downloads the current month's database, falling back to last month's when the current one
     * can't be downloaded.
     */
    fun refresh(settings: Settings.GeoIpSettings) {
        // The month is taken in UTC, so the server's time zone doesn't change which file is tried
        // first.
        val now = YearMonth.now(ZoneOffset.UTC)
        // In month 1 the fallback is month 12 of the year before. distinct drops the second URL
        // when the pattern has no {year} or {month}, so one URL isn't tried twice.
        val urls = listOf(now, now.minusMonths(1))
            .map { month ->
                settings.url
                    .replace("{year}", "%04d".format(month.year))
                    .replace("{month}", "%02d".format(month.monthValue))
            }
            .distinct()

        for (url in urls) {
            try {
                download(url)
                log.info("GeoIP database updated from ${URI(url).host}")
                return
            } catch (e: Exception) {
                // A single URL failing is only logged in debug; the warning below covers every URL
                // failing.
                if (log.isDebug()) log.info("[debug] GeoIP download from $url failed: ${e.message}")
            }
        }
        log.warn(
            "Can't download the GeoIP database; " +
                    if (reader.get() != null) "keeping the old one" else "languages fall back to the game's setting"
        )
    }

    private fun download(url: String) {
        folder.mkdirs()
        val request = HttpRequest.newBuilder(URI(url))
            .timeout(Duration.ofMinutes(2))
            .header("User-Agent", "MoAfks")
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofInputStream())
        if (response.statusCode() != 200) {
            // The body is closed unread before throwing, so the connection isn't left holding the
            // response.
            response.body().close()
            throw IOException("HTTP ${response.statusCode()}")
        }

        // Write to a temp file in the same folder, check that it opens, then move it over the real
        // one, so a failed download leaves the old file in place.
        val temp = File.createTempFile("country", ".mmdb.part", folder)
        try {
            response.body().use { body ->
                unpack(body).use { source ->
                    temp.outputStream().use { source.copyTo(it) }
                }
            }
            Reader(temp).close() // A broken file must never become the file.
            // The temp file is in the same folder, so the move can be atomic: the path holds
            // either the old file or the new one, never a partial one.
            Files.move(
                temp.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        } finally {
            // After a successful move there is no temp file left to delete; after a failure this
            // removes the partial download.
            temp.delete()
        }
        // The reader is opened on the final path; swap closes the one it replaces.
        swap(Reader(file))
    }

    /**
     * Unpacks the stream when it is gzip-compressed, otherwise hands it back as it is.
     */
    private fun unpack(body: InputStream): InputStream {
        // mark and reset need a buffered stream.
        val buffered = body as? BufferedInputStream ?: BufferedInputStream(body)
        buffered.mark(2) // Peek at the gzip magic bytes.
        // If the first byte is not 0x1f, the second is never read; reset rewinds either way.
        val gzip = buffered.read() == 0x1f && buffered.read() == 0x8b
        buffered.reset()
        return if (gzip) GZIPInputStream(buffered) else buffered
    }

    /**
     * The country of [address], or null for unknown.
     */
    fun country(address: InetAddress?): String? {
        // Local and private addresses have no country.
        if (address == null
            || address.isAnyLocalAddress
            || address.isLoopbackAddress
            || address.isSiteLocalAddress
            || address.isLinkLocalAddress
        ) {
            return null
        }
        val db = reader.get() ?: return null
        // A failed lookup gives null, the same as an unknown country.
        return runCatching {
            @Suppress("UNCHECKED_CAST")
            val record = db.get(address, Map::class.java) as Map<String, Any?>?
            (record?.get("country") as? Map<*, *>)?.get("iso_code") as? String
        }.onFailure {
            if (log.isDebug()) log.info("[debug] GeoIP lookup failed: ${it.message}")
        }.getOrNull()
    }

    /**
     * Replaces the open reader, closing whatever it replaces.
     */
    private fun swap(next: Reader?) {
        // getAndSet hands each replaced reader to exactly one caller, so none is closed twice.
        reader.getAndSet(next)?.close()
    }

    override fun close() = swap(null)
}
