/*
 * Wraps a Gregorian year that must lie in the era table's valid range, and derives the Japanese
 * era and era year from it for display. parseJp reads an era name plus an era year, converts
 * through that era to a Gregorian year, and builds an instance from it.
 */
package sk.quabevan.aedict.util

import java.text.ParseException

data class JapaneseImperialDate(val gregorianYear: Int) : Comparable<JapaneseImperialDate> {
   init {
      require(gregorianYear in JapaneseEra.validGregorianYearRange) { "Invalid parameter gregorianYear: $gregorianYear must be in ${JapaneseEra.validGregorianYearRange}" }
   }

   /**
    * Scans the eras from last to first and takes the first one that started on or before the year,
    * which relies on the era list being in ascending start order.
    */
   val era: JapaneseEra get() = JapaneseEra.values().reversed().first { it.startingYearGregorian <= gregorianYear }

   override fun toString() = "$gregorianYear (${era.enname} ${era.gregorianToEra(gregorianYear)})"

   override fun compareTo(other: JapaneseImperialDate) = gregorianYear.compareTo(other.gregorianYear)

   val imperial: String get() = era.jpname + era.gregorianToEra(gregorianYear) + "年"

   companion object {
      // era name, then the era year in Arabic or Japanese digits, optionally followed by 年
      private val pattern = """(${JapaneseEra.values().joinToString("|") { it.jpname }})\s*([0-9$jpdigits]+)\s*年?.*""".toPattern()

      @Throws(ParseException::class)
      fun parseJp(jp: String): JapaneseImperialDate {
         val matcher = pattern.matcher(jp)
         if (!matcher.matches()) throw ParseException("$jp: unknown format", 0)
         val eraName = matcher.group(1)
         val era = JapaneseEra.values().first { it.jpname == eraName }
         val year = matcher.group(2)
         // A leading ASCII digit selects plain integer parsing, and anything else goes through the
         // Japanese-numeral parser.
         val yearNum = if (year[0] in '0'..'9')
            try {
               year.toInt()
            } catch (e: NumberFormatException) {
               throw ParseException("$jp: failed to parse era year: $e", 0)
            }
         else
            parseJpNumber(year)
         // The era year is checked before conversion, so out-of-range input fails as a
         // ParseException rather than as the constructor's IllegalArgumentException.
         if (yearNum !in 1..99) throw ParseException("$jp: era year must be 1..99", 0)
         return JapaneseImperialDate(era.eraToGregorian(yearNum))
      }
   }
}
