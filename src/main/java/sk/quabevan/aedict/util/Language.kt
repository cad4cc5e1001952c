/*
 * Normalizes a two- or three-letter lower-case ISO 639 code into a single three-letter T code,
 * lang3, which alone drives equality, hashing, ordering and toString. The constructor widens
 * two-letter codes through Locale, maps B codes to T through the companion's table, then applies
 * the hotfix. iso639BCode goes back through the reversed table. The companion also holds shared
 * constants built by the same constructor.
 */
package sk.quabevan.aedict.util

import java.io.Serializable
import java.util.HashMap
import java.util.Locale

class Language(lang: String) : Serializable, Comparable<Language> {
    val lang3: String

    init {
        // Length is checked before case, so "EN" passes this check and fails the next one, while
        // "e" or "engl" fail here.
        require(lang.length in 2..3) { "Parameter lang: invalid value $lang: expected 2- or 3- letter ISO 639 code" }
        require(lang == lang.lowercase()) { "Parameter lang: invalid value $lang: expected lower-case language code" }
        // Locale returns the three-letter T form for a two-letter code, so Language("de") and
        // Language("ger") both end with lang3 "deu".
        val lang3 = if (lang.length == 3)
            lang
        else
            Locale(lang).isO3Language
        // B codes are turned into T codes first, then hotfix replaces the non-standard "nid".
        this.lang3 = hotfix(iso6392BtoIso6392T(lang3))
    }

    val iso639BCode: String
        /** ISO 639-2/B code, or same code as [lang3] when there is no distinction between B and T for the given language */
        get() = ISO_T_B[lang3] ?: lang3

    /**
     * Only lang3 is compared, so GERMAN equals Language("de"); comparing classes keeps a subclass
     * instance from equalling a base instance.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other != null && other::class.java == javaClass && this.lang3 == (other as Language).lang3
    }

    override fun hashCode(): Int {
        return lang3.hashCode()
    }

    // returns lang3
    override fun toString(): String {
        return lang3
    }

    /**
     * Ordering is alphabetical by lang3, which keeps it consistent with equals.
     */
    override fun compareTo(other: Language): Int {
        return lang3.compareTo(other.lang3)
    }


    companion object {
        /**
         * Replaces the non-standard code "nid" with "nld".
         */
        private fun hotfix(lang: String) = when (lang) {
            "nid" -> "nld"
            else -> lang
        }

        /** ISO 639-2/B codes mapped to their ISO 639-2/T counterparts. */
        private val ISO_B_T = HashMap<String, String>().apply {
            put("alb", "sqi")
            put("arm", "hye") // Armenian
            put("baq", "eus")
            put("bur", "mya")
            put("chi", "zho")
            put("cze", "ces")
            put("dut", "nld")
            put("fre", "fra")
            put("geo", "kat") // Georgian
            put("ger", "deu")
            put("gre", "ell")
            put("ice", "isl")
            put("mac", "mkd")
            put("may", "msa")
            put("mao", "mri")
            put("per", "fas")
            put("rum", "ron")
            put("slo", "slk")
            put("tib", "bod")
            put("wel", "cym")
        }

        /**
         * Each T value appears once in ISO_B_T, so reversing it overwrites nothing. This map must
         * be declared after ISO_B_T because companion properties initialize in order.
         */
        private val ISO_T_B = HashMap<String, String>().apply {
            ISO_B_T.forEach { (key: String, value: String) -> this[value] = key }
        }

        private fun iso6392BtoIso6392T(lang: String): String {
            return ISO_B_T[lang] ?: lang
        }

        /**
         * These constants are created after both tables because the constructor reads ISO_B_T;
         * declared above the tables, they would run before that map is set.
         */
        @JvmField val ENGLISH = Language("en")
        @JvmField val JAPANESE = Language("jpn")

        @JvmField val GERMAN = Language("ger")
        @JvmField val FRENCH = Language("fre")

        @JvmField val RUSSIAN = Language("rus")
        @JvmField val DUTCH = Language("dut")
        @JvmField val PORTUGUESE = Language("por")
        @JvmField val SPANISH = Language("spa")

        @JvmField val HUNGARIAN = Language("hun")
        @JvmField val SLOVENE = Language("slv")
        @JvmField val SWEDISH = Language("swe")

        /**
         * Only the locale's language part is used, so locales that differ only by country or
         * variant give equal Languages.
         */
        @JvmStatic
        fun create(locale: Locale): Language {
            return Language(locale.language)
        }
    }
}
