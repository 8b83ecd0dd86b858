package com.renvetor.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * These are a collection of functions for converting strings back and forth
 * between different representations.
 */
public class TextEscapeBean implements Serializable {

    static Map html2text = new HashMap();
    static Map text2html = new HashMap();
    /**
     * Tab, line feed and carriage return are the only control characters below 32 kept as valid.
     */
    static int[] ValidXMLCharacters = new int[]{9, 10, 13};
    static Object[][] entities = {
        {"quot", new Integer(34)},
        {"amp", new Integer(38)},
        {"#39", new Integer(39)},
        {"lt", new Integer(60)},
        {"gt", new Integer(62)}
    };

    static {
        int i;
        for (i = 0; i < entities.length; i++) {
            html2text.put(entities[i][0], entities[i][1]);
            text2html.put(entities[i][1], entities[i][0]);
        }
    }

    /**
     * Converts a string to be valid in an HTML document
     * @param from String to be converted
     * @return String safe in an HTML document
     */
    public static String htmlEscape(String from) {
        int i;

        char ch;
        StringBuffer rc = new StringBuffer();

        if (from != null) {
            for (i = 0; i < from.length(); i++) {
                ch = from.charAt(i);
                String ent = (String) text2html.get(new Integer(ch));
                if (ent == null) {

                    // Characters above 128 become numeric references, for example 233 gives
                    // "&#233;"; 128 itself is appended unchanged. A surrogate pair gives one
                    // reference to its code point.
                    if (ch > 128) {
                        rc.append("&#" + from.codePointAt(i) + ";");
                        i += Character.charCount(from.codePointAt(i)) - 1;
                    } // Non-ASCII characters
                    else {
                        if (isValidXMLCharacter(ch)) { // Valid XML characters
                            // Tab, line feed and carriage return become numeric references, for
                            // example 10 gives "&#10;".
                            if (ch < 32) {
                                rc.append("&#" + ((int) ch) + ";");
                            } // All else
                            else {
                                rc.append(ch);
                            }
                        } else {
                            // Other control characters below 32 are replaced with a space, so the
                            // escape is not reversible for them.
                            rc.append(' ');
                        }
                    }
                } else {
                    rc.append("&" + ent + ";");
                }
            }
        }

        return rc.toString();
    }

    /**
     * True for every char from 32 upward, including surrogates and 0xFFFE.
     */
    public static boolean isValidXMLCharacter(char ch) {
        if (ch < 32) {
            for (int val : ValidXMLCharacters) {
                if (val == ch) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Converts a string so that entity codes in HTML are converted to real
     * characters
     * @param from String to be converted
     * @return Converted string
     */
    public static String htmlUnescape(String from) {
        int i;

        char ch;
        String cur;
        int end;
        StringBuffer rc = new StringBuffer();

        if (from != null) {
            for (i = 0; i < from.length(); i++) {
                ch = from.charAt(i);
                if (ch == '&') {
                    // An ampersand with no later semicolon is copied as is; otherwise everything
                    // up to the next semicolon is taken as the entity name, even across spaces.
                    end = from.indexOf(';', i + 1);
                    if (end == -1) {
                        rc.append(ch);
                    } else {
                        cur = from.substring(i + 1, end);
                        Integer val;
                        if (cur.length() > 0 && cur.charAt(0) == '#') {
                            try {
                                // Only decimal references parse; "&#x41;" fails and is kept
                                // verbatim, while "&#65;" gives "A".
                                val = new Integer(cur.substring(1));
                            } catch (NumberFormatException e) {
                                val = null;
                            }
                        } else {
                            val = (Integer) html2text.get(cur);
                        }
                        if (val == null || !Character.isValidCodePoint(val.intValue())) {
                            rc.append("&" + cur + ";");
                        } else {
                            rc.appendCodePoint(val.intValue());
                        }
                        // Skip past the entity just handled
                        i = end;
                    }
                } // Conversion stuff
                // Add characters
                else {
                    rc.append(ch);
                }
            }
        }

        return rc.toString();
    }

    /**
     * Converts a string so that single, double quotes and backslashes have a
     * preceeding backslash
     * @param from String to be converted
     * @return Converted string
     */
    public static String jScriptEscape(String from) {
        int i;

        char ch;
        StringBuffer rc = new StringBuffer();

        if (from != null) {
            for (i = 0; i < from.length(); i++) {
                ch = from.charAt(i);
                // Newlines and other control characters pass through unescaped.
                if ((ch != '\'') && (ch != '"') && (ch != '\\')) {
                    rc.append(ch);
                } else {
                    rc.append("\\");
                    rc.append(ch);
                }
            }
        }

        return rc.toString();
    }
}
