package com.dratavik.android.util;

import android.text.Spannable;
import android.text.SpannableString;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns text from the server into what the reader shows.
 */
public class ArticleParser {

    /**
     * Splits a quiz question into its lines, skipping blank ones. A line starting with ">" is a
     * quoted passage: key "q", without the ">". Any other line is a prompt paragraph: key "p".
     */
    public static ArrayList<HashMap<String, String>> toArray(String text) {
        ArrayList<HashMap<String, String>> paragraphs = new ArrayList<>();
        // A "\r\n" line break leaves a trailing "\r", which the trim below removes.
        for (String line : text.split("\n")) {
            // Trimming first means lines of only spaces are skipped, and "  > x" still counts as
            // quoted.
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            HashMap<String, String> map = new HashMap<>();
            if (trimmed.startsWith(">")) {
                // "> text" gives "text", and a lone ">" gives an empty quote. Each map holds
                // exactly one key.
                map.put("q", trimmed.substring(1).trim());
            } else {
                map.put("p", trimmed);
            }
            paragraphs.add(map);
        }
        return paragraphs;
    }

    /**
     * An article paragraph as a Spannable with the same characters, so the texture and annotation
     * offsets into it stay valid.
     */
    public static Spannable toSpannable(String text) {
        return new SpannableString(text);
    }
}
