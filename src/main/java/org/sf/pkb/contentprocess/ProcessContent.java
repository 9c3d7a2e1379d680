package org.sf.pkb.contentprocess;

/**
 * Base of the content processors, which turn an item's content into the HTML the browser shows.
 */
public abstract class ProcessContent {

    public abstract String process(String content) throws Exception;

    /**
     * Wraps the token in a highlight when it equals, ignoring case, a keyword or a word of a quoted
     * keyword phrase; otherwise returns it unchanged.
     */
    protected String highlightString(String token, String[] keywords) {
        if (keywords != null) {
            for (String keyword : keywords) {
                for (String word : keyword.replace("\"", " ").trim().split("\\s+")) {
                    if (word.length() > 0 && word.equalsIgnoreCase(token)) {
                        return "<span style=\"background-color:yellow\">" + token + "</span>";
                    }
                }
            }
        }
        return token;
    }

    /**
     * The text from start up to, not including, the first of the stop characters, or to the end.
     */
    protected String getNextTokenUntilChar(String text, int start, char[] stopChars) {
        for (int pos = start; pos < text.length(); pos++) {
            char ch = text.charAt(pos);
            for (char stop : stopChars) {
                if (ch == stop) {
                    return text.substring(start, pos);
                }
            }
        }
        return text.substring(start);
    }
}
