/*
 * Classifies code points as Japanese script: isJpChar tests the halfwidth katakana range first,
 * then the code point's Unicode block against JP_BLOCKS.
 */
package sk.quabevan.aedict.kanji

/**
 * True for kana and kanji (halfwidth katakana included).
 */
fun isJpChar(codePoint: Int): Boolean = codePoint in 0xFF66..0xFF9F || Character.UnicodeBlock.of(codePoint) in JP_BLOCKS

/**
 * Halfwidth katakana is checked by range in isJpChar because its block, Halfwidth and Fullwidth
 * Forms, also holds fullwidth Latin.
 */
private val JP_BLOCKS = setOf(
        Character.UnicodeBlock.HIRAGANA,
        Character.UnicodeBlock.KATAKANA,
        Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS,
        Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS,
        Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A,
        Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B,
        Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)

/**
 * Only the ten ASCII vowels count, so 'é' gives false.
 */
fun isAsciiVowel(c: Char): Boolean = c in "aeiouAEIOU"
