package ru.rennefen.moafks

import java.util.Locale

/**
 * Picks each player's language among the loaded catalogues: their own choice, else their
 * country's language, else their client's, else the default.
 */
class LocaleResolver(private val languages: Languages) {

    /** A language and where it came from. */
    data class Pick(val code: String, val source: Usage.Source)

    /** The configured default when it is loaded, else [Languages.FALLBACK]. */
    val default: String = languages.default.takeIf(languages::has) ?: Languages.FALLBACK

    fun pick(country: String?, locale: Locale, chosen: String?): Pick {
        chosen?.takeIf(languages::has)?.let { return Pick(it, Usage.Source.CHOICE) }
        country?.let { COUNTRIES[it.uppercase()] }?.takeIf(languages::has)?.let { return Pick(it, Usage.Source.IP) }
        locale.language.lowercase().takeIf(languages::has)?.let { return Pick(it, Usage.Source.CLIENT) }
        return Pick(default, Usage.Source.DEFAULT)
    }

    /** The loaded language that [typed] names, by code or by its own name, in any case. */
    fun match(typed: String): String? = languages.codes.firstOrNull {
        it.equals(typed, ignoreCase = true) || Languages.name(it).equals(typed, ignoreCase = true)
    }

    private companion object {
        /** Countries that speak one of the bundled languages. */
        val COUNTRIES: Map<String, String> = buildMap {
            listOf("US", "GB", "IE", "AU", "NZ", "CA").forEach { put(it, "en") }
            listOf("RU", "BY", "KZ", "KG").forEach { put(it, "ru") }
            listOf("ES", "MX", "AR", "CO", "CL", "PE", "VE", "EC", "UY", "PY", "BO", "CR", "CU", "DO", "GT", "HN", "NI", "PA", "SV")
                .forEach { put(it, "es") }
            listOf("PT", "BR", "AO", "MZ").forEach { put(it, "pt") }
            listOf("DE", "AT", "LI").forEach { put(it, "de") }
        }
    }
}
