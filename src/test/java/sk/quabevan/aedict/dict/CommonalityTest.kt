/*
 * Checks how Commonality turns per-form scores into one score for an entry. The test subclass
 * looks each form up in a fixed table. The assertions pin three rules: kanji forms decide when
 * there are any, readings count only when there are none, and supports fails as soon as one kanji
 * form is unknown, even when the reading is known.
 */
package sk.quabevan.aedict.dict

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CommonalityTest {
    /** Scores forms by a table; lower is more common. */
    private val byTable = object : Commonality() {
        val table = mapOf("日本" to 10.toShort(), "にほん" to 5.toShort(), "にっぽん" to 300.toShort())
        // The float scores divide by this maximum: 10 gives 10 / 200 = 0.05, and 300, which lies
        // past it, is expected to give 1.
        override val maxCommonality: Short = 200
        override fun supports(kana: String) = kana in table
        override fun getCommonality(kana: String) = table[kana] ?: Short.MAX_VALUE
    }

    @Test
    fun kanjiFormsDecideAndReadingsCountOnlyWithoutKanji() {
        val kanji = listOf(JMDictEntry.KanjiData("日本"))
        val readings = listOf(JMDictEntry.ReadingData("にほん"))
        assertEquals(10.toShort(), byTable.getCommonality(kanji, readings))
        assertEquals(0.05f, byTable.getCommonalityFloat(kanji, readings), 0.0001f)
        assertEquals(5.toShort(), byTable.getCommonality(listOf(), readings))
        assertEquals(1f, byTable.getCommonalityFloat2(listOf(), listOf("にっぽん")), 0f)
        assertTrue(byTable.supports(listOf(), readings))
        assertFalse(byTable.supports(listOf(JMDictEntry.KanjiData("本")), readings))
    }
}
