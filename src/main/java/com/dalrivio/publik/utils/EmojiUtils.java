/*
 * Splits text into one line per character or emoji, keeping an emoji that spans two UTF-16 chars
 * together. It also cuts out the text between two markers. separateEmojis checks each char, then
 * the char pair starting there, against one precompiled pattern through isEmoji.
 */
package com.dalrivio.publik.utils;

import android.text.SpannableStringBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiUtils {
    /**
     * Since isEmoji uses matches(), the whole input, here one or two chars, must be a single unit
     * of this pattern to count.
     */
    private static final Pattern emojiPattern = Pattern.compile(
            "(?:[\uD83C\uDF00-\uD83D\uDDFF]|[\uD83E\uDD00-\uD83E\uDDFF]|" +
                    "[\uD83D\uDE00-\uD83D\uDE4F]|[\uD83D\uDE80-\uD83D\uDEFF]|" +
                    "[\u2600-\u26FF]\uFE0F?|[\u2700-\u27BF]\uFE0F?|\u24C2\uFE0F?|" +
                    "[\uD83C\uDDE6-\uD83C\uDDFF]{1,2}|" +
                    "[\uD83C\uDD70\uD83C\uDD71\uD83C\uDD7E\uD83C\uDD7F\uD83C\uDD8E\uD83C\uDD91-\uD83C\uDD9A]\uFE0F?|[#*0-9]\uFE0F?\u20E3|[\u2194-\u2199\u21A9-\u21AA]\uFE0F?|[\u2B05-\u2B07\u2B1B\u2B1C\u2B50\u2B55]\uFE0F?|" +
                    "[\u2934\u2935]\uFE0F?|[\u3030\u303D]\uFE0F?|[\u3297\u3299]\uFE0F?|[\uD83C\uDE01\uD83C\uDE02\uD83C\uDE1A\uD83C\uDE2F\uD83C\uDE32-\uD83C\uDE3A\uD83C\uDE50\uD83C\uDE51]\uFE0F?|[\u203C\u2049]\uFE0F?|[\u25AA\u25AB\u25B6\u25C0\u25FB-\u25FE]\uFE0F?|[\u00A9\u00AE]\uFE0F?|[\u2122\u2139]\uFE0F?|\uD83C\uDC04\uFE0F?|\uD83C\uDCCF\uFE0F?|[\u231A\u231B\u2328\u23CF\u23E9-\u23F3\u23F8-\u23FA]\uFE0F?)",
            Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

    public static String separateEmojis(CharSequence source) {
        SpannableStringBuilder emojiFilteredString = new SpannableStringBuilder();
        int size = source.length();
        for (int i = 0; i < size; ++i) {
            CharSequence input = String.valueOf(source.charAt(i));
            // A single char that the pattern accepts on its own is emitted straight away.
            if (isEmoji(input)) {
                emojiFilteredString.append(source.subSequence(i, i + 1) + "\n");
                continue;
            }
            int start = i + 1;
            if (start <= size) {
                int end = i + 2;
                if (end <= size) {
                    // Next it tries the two-char window, which catches emoji made of a surrogate
                    // pair; on a hit, the extra ++i skips the second half. Example, for "aX" where
                    // X is an accepted pair: 'a' fails alone and with X's high half, giving "a\n".
                    // Then the high half fails alone but high+low matches, giving "X\n".
                    input = source.subSequence(i, end);
                    if (isEmoji(input)) {
                        emojiFilteredString.append(input + "\n");
                        ++i;
                        continue;
                    }
                }
                emojiFilteredString.append(source.subSequence(i, start) + "\n");
            } else {
                emojiFilteredString.append(source.subSequence(i, start) + "\n");
            }
        }
        // Every unit is followed by a newline, so the last one is trimmed; an empty source gives
        // an empty string.
        String string = emojiFilteredString.toString();
        int index = string.lastIndexOf("\n");
        if (index >= 0 && index == string.length() - 1) {
            return string.substring(0, index);
        }
        return string;
    }

    /**
     * Returns the text after the first occurrence of first up to the first occurrence of second.
     * For ("[ab]", "[", "]"): indexFirst 0, indexSecond 3, substring "[ab", then "ab". If either
     * marker is absent, it returns a message string naming the source and the missing marker
     * instead of throwing.
     */
    public static String substringBetween(String srcStr, String first,
                                          String second) {
        int indexFirst = srcStr.indexOf(first);
        int indexSecond = srcStr.indexOf(second);

        if (indexFirst < 0) {
            return "字符串 :---->"
                    + srcStr
                    + "<---- 中不存在 " + first + ", 无法截取目标字符串";

        } else if (indexSecond < 0) {
            return "字符串 :---->"
                    + srcStr
                    + "<---- 中不存在 " + second + ", 无法截取目标字符串";
        }

        String resultStr = srcStr.substring(indexFirst, indexSecond);
        resultStr = resultStr.substring(first.length());
        return resultStr;
    }

    private static boolean isEmoji(CharSequence source) {
        Matcher emojiMatcher = emojiPattern.matcher(source);
        return emojiMatcher.matches();
    }
}
