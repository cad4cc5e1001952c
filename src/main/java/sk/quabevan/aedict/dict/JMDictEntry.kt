package sk.quabevan.aedict.dict

/**
 * A JMdict dictionary entry; holds the forms of its kanji and reading elements.
 */
class JMDictEntry {
    data class KanjiData(val kanji: String)

    data class ReadingData(val reading: String)
}
