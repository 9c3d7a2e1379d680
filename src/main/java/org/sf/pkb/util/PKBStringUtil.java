package org.sf.pkb.util;

import java.util.regex.Pattern;

public class PKBStringUtil
{
    /**
     * An optional http, https or ftp scheme, a host name with a dot and a top level domain of
     * letters (or an IPv4 address), an optional port, then an optional path, query or fragment
     * with no white space.
     */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "^((https?|ftp)://)?"
            + "(([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,}|\\d{1,3}(\\.\\d{1,3}){3})"
            + "(:\\d{1,5})?"
            + "([/?#]\\S*)?$", Pattern.CASE_INSENSITIVE);

    public boolean isValidURL(String str)
    {
        return str != null && URL_PATTERN.matcher(str).matches();
    }

    /**
     * Replaces the first occurrence of token in src, or every occurrence when all is true.
     */
    public String replace(String src, String token, String replacement, boolean all)
    {
        if (src == null || token == null || token.length() == 0)
        {
            return src;
        }
        StringBuffer buf = new StringBuffer();
        int start = 0;
        int pos = src.indexOf(token);
        while (pos >= 0)
        {
            buf.append(src, start, pos).append(replacement);
            start = pos + token.length();
            pos = all ? src.indexOf(token, start) : -1;
        }
        buf.append(src.substring(start));
        return buf.toString();
    }
}
