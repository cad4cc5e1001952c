/*
 * Checks that an era year written in kanji numerals or Arabic digits parses to its Gregorian year
 * and era, prints back in Arabic digits, and that 平成百年 is rejected: Heisei 1 is 1989, so Heisei 30
 * is 1989 + 29 = 2018.
 */
package sk.quabevan.aedict.util

import java.text.ParseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JapaneseImperialDateTest {
    @Test
    fun parsesAnEraYearInJapaneseOrArabicDigitsAndShowsItsEra() {
        val date = JapaneseImperialDate.parseJp("平成三十年")
        assertEquals(2018, date.gregorianYear)
        assertEquals(JapaneseEra.Heisei, date.era)
        assertEquals("平成30年", date.imperial)
        assertEquals("1926 (Showa 1)", JapaneseImperialDate.parseJp("昭和1年").toString())
        assertThrows(ParseException::class.java) { JapaneseImperialDate.parseJp("平成百年") }
    }
}
