/*
 * Checks that Language maps two-letter and bibliographic codes to the terminology code (ger → deu,
 * nl → nld) and still reports the bibliographic form.
 */
package sk.quabevan.aedict.util

import org.junit.Assert.assertEquals
import org.junit.Test

class LanguageTest {
    @Test
    fun twoLetterAndBibliographicCodesBecomeTheTerminologyCode() {
        assertEquals(Language.GERMAN, Language("de"))
        assertEquals("deu", Language("ger").lang3)
        assertEquals("ger", Language("de").iso639BCode)
        assertEquals("nld", Language.DUTCH.lang3)
        assertEquals("dut", Language("nl").iso639BCode)
    }
}
