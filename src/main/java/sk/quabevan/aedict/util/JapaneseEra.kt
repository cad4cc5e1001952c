package sk.quabevan.aedict.util

import java.text.ParseException

/**
 * The modern Japanese eras, in chronological order. The first year of an era is its year 1.
 */
enum class JapaneseEra(val jpname: String, val enname: String, val startingYearGregorian: Int) {
   Meiji("明治", "Meiji", 1868),
   Taisho("大正", "Taisho", 1912),
   Showa("昭和", "Showa", 1926),
   Heisei("平成", "Heisei", 1989),
   Reiwa("令和", "Reiwa", 2019);

   fun gregorianToEra(gregorianYear: Int): Int = gregorianYear - startingYearGregorian + 1

   fun eraToGregorian(eraYear: Int): Int = eraYear + startingYearGregorian - 1

   companion object {
      val validGregorianYearRange: IntRange = Meiji.startingYearGregorian..Int.MAX_VALUE
   }
}

private const val JP_ZERO_TO_NINE = "〇一二三四五六七八九"

/**
 * The Japanese digits: zero to nine, then ten, hundred and thousand.
 */
const val jpdigits = JP_ZERO_TO_NINE + "十百千"

/**
 * Parses a number written in Japanese digits, e.g. 三十一 = 31, 十 = 10, 二〇一九 = 2019.
 */
@Throws(ParseException::class)
fun parseJpNumber(jp: String): Int {
   if (jp.isEmpty()) throw ParseException("empty number", 0)
   var result = 0
   // the digits read since the last ten/hundred/thousand, -1 if none
   var current = -1
   jp.forEachIndexed { index, c ->
      val digit = JP_ZERO_TO_NINE.indexOf(c)
      val multiplier = when (c) {
         '十' -> 10
         '百' -> 100
         '千' -> 1000
         else -> 0
      }
      when {
         digit >= 0 -> current = current.coerceAtLeast(0) * 10 + digit
         multiplier > 0 -> {
            result += (if (current < 0) 1 else current) * multiplier
            current = -1
         }
         else -> throw ParseException("$jp: not a Japanese number", index)
      }
   }
   return result + current.coerceAtLeast(0)
}
