/*
 * Scores how common a dictionary entry is from its kanji and reading strings, leaving per-string
 * lookups to subclasses through supports and getCommonality. The entry-level methods map KanjiData
 * and ReadingData to plain strings, then take the lowest per-string score. Readings count only
 * when the entry has no kanji, and the result is capped at maxCommonality.
 */
package sk.quabevan.aedict.dict

abstract class Commonality {
    abstract val maxCommonality: Short

    fun getCommonalityFloat(kanji: List<JMDictEntry.KanjiData>, reading: List<JMDictEntry.ReadingData>): Float {
        return getCommonalityFloat2(kanji.map { it.kanji }, reading.map { it.reading })
    }

    fun getCommonalityFloat2(kanji: List<String>, reading: List<String>): Float {
        // Normalises the score by maxCommonality, e.g. score 25 with maxCommonality 100 gives
        // 0.25.
        return getCommonality2(kanji, reading).toFloat().div(maxCommonality).coerceAtMost(1.0f)
    }

    fun supports(kanji: List<JMDictEntry.KanjiData>, reading: List<JMDictEntry.ReadingData>): Boolean {
        return supports2(kanji.map { it.kanji }, reading.map { it.reading })
    }

    open fun supports2(kanji: List<String>, reading: List<String>): Boolean {
        require(kanji.isNotEmpty() || reading.isNotEmpty()) {
            "Parameter reading: invalid value $reading: both kanji and reading is empty"
        }

        if (kanji.any { supports(it) }) {
            return true
        }

        // readings are only consulted when there is no kanji form
        if (kanji.isEmpty() && reading.any { supports(it) }) {
            return true
        }

        return false
    }

    fun getCommonality(kanji: List<JMDictEntry.KanjiData>, reading: List<JMDictEntry.ReadingData>): Short {
        return getCommonality2(kanji.map { it.kanji }, reading.map { it.reading })
    }

    fun getCommonality2(kanji: List<String>, reading: List<String>): Short {
        require(kanji.isNotEmpty() || reading.isNotEmpty()) {
            "Parameter reading: invalid value $reading: both kanji and reading is empty"
        }

        // Starts at Short.MAX_VALUE so the lowest string score wins, e.g. kanji scoring 40 and 12
        // give 12.
        var commonality = Short.MAX_VALUE.toInt()

        kanji.forEach {
            commonality = commonality.coerceAtMost(getCommonality(it).toInt())
        }

        if (kanji.isEmpty()) {
            reading.forEach {
                commonality = commonality.coerceAtMost(getCommonality(it).toInt())
            }
        }
        commonality = commonality.coerceAtMost(maxCommonality.toInt())

        // Rejects a negative score from a subclass with IllegalArgumentException.
        require(commonality >= 0) { "Commonality cannot be less than 0: $commonality" }

        return commonality.toShort()
    }


    /**
     * Per-string hooks that subclasses implement.
     */
    abstract fun supports(kana: String): Boolean

    abstract fun getCommonality(kana: String): Short
}
