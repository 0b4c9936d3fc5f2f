/*
 * Keeps one lazily built instance holding two character maps read from raw resources; s2t and t2s
 * look each char of the input up in the matching map.
 */
package com.duanqu.qupai.utils;

import android.content.Context;
import android.content.res.Resources;

import com.duanqu.qupai.recorder.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Converts Chinese text between simplified and traditional characters, one character at a time,
 * with the tables in res/raw (each line: a character, a tab, the character it becomes; lines
 * starting with # are comments). Characters the tables don't name stay as they are.
 */
public final class JChineseConvertor {

    private static JChineseConvertor sInstance;

    /**
     * The method is synchronized so both tables are loaded only once. If loading throws, the
     * instance stays null and the next call tries again.
     */
    public static synchronized JChineseConvertor getInstance(Context context) throws IOException {
        if (sInstance == null) {
            final Resources res = context.getResources();
            // Only the resources are used and no context is kept, so passing an activity here does
            // not hold on to it.
            sInstance = new JChineseConvertor(
                    loadTable(res, R.raw.qupai_chinese_s2t),
                    loadTable(res, R.raw.qupai_chinese_t2s));
        }
        return sInstance;
    }

    private final HashMap<Character, Character> _S2T;
    private final HashMap<Character, Character> _T2S;

    private JChineseConvertor(HashMap<Character, Character> s2t, HashMap<Character, Character> t2s) {
        _S2T = s2t;
        _T2S = t2s;
    }

    /**
     * Simplified to traditional.
     */
    public String s2t(String text) {
        return convert(_S2T, text);
    }

    /**
     * Traditional to simplified.
     */
    public String t2s(String text) {
        return convert(_T2S, text);
    }

    private static String convert(HashMap<Character, Character> table, String text) {
        // Work is per UTF-16 unit, so the output has the same length as the input, and a surrogate
        // pair is looked up as two separate units.
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            final Character to = table.get(c);
            sb.append(to == null ? c : to.charValue());
        }
        return sb.toString();
    }

    private static HashMap<Character, Character> loadTable(Resources res, int id) throws IOException {
        final HashMap<Character, Character> table = new HashMap<Character, Character>();
        final InputStream in = res.openRawResource(id);
        try {
            // Tables are read as UTF-8 whatever the platform default is.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                // The character between the two is skipped without checking that it is a tab. Each
                // non-comment line needs at least three characters or this throws, and a repeated
                // key keeps the last line's value.
                table.put(line.charAt(0), line.charAt(2));
            }
        } finally {
            // Closing the raw stream is enough; the reader only wraps it.
            in.close();
        }
        return table;
    }
}
