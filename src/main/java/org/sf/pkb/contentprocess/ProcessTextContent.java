package org.sf.pkb.contentprocess;

import org.sf.pkb.link.PKBFileLink;
import org.sf.pkb.link.PKBLink;
import org.sf.pkb.link.PKBLinkHelper;

/**
 * This class turns plain text content into HTML, as the flags below ask.
 */
public class ProcessTextContent extends ProcessContent {

    public String[] HIGHTLIGHT_KEYWORDS = null;
    /** Escape the characters that HTML gives a meaning to. */
    public boolean IS_HTML_ENCODING_CHAR = false;
    /** Keep line breaks as they are instead of turning them into <br>. */
    public boolean IS_NO_BR = false;
    /** Keep each line on one line in the view. */
    public boolean IS_NO_WRAP = false;
    /** Turn knowledge, image, file and web links into HTML links. */
    public boolean IS_PROCESS_LINK = false;
    /** Keep runs of spaces and tabs as wide as they are typed. */
    public boolean IS_TRANSFORM_MONOSPACE = false;

    private static final char[] LINK_STOP_CHARS = new char[] { ' ', '\t', '\r', '\n', '<', '>', '\"', '`' };
    private static final String[] LINK_PREFIXES = new String[] { "pkb://", "res://pkb/", "http://", "https://" };

    @Override
    public String process(String text) throws Exception {
        StringBuffer out = new StringBuffer();
        int length = text.length();
        int i = 0;
        while (i < length) {
            if (IS_PROCESS_LINK && isLinkStart(text, i)) {
                String url = getNextTokenUntilChar(text, i, LINK_STOP_CHARS);
                processLink(out, url);
                i += url.length();
                continue;
            }
            char ch = text.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                int end = i;
                while (end < length && Character.isLetterOrDigit(text.charAt(end))) {
                    end++;
                }
                out.append(highlightString(text.substring(i, end), HIGHTLIGHT_KEYWORDS));
                i = end;
                continue;
            }
            char previous = i == 0 ? '\n' : text.charAt(i - 1);
            if (ch == '\n') {
                out.append(IS_NO_BR ? "\n" : "<br>\n");
            } else if (ch == '\r') {
                // dropped; the '\n' that follows ends the line
            } else if (IS_TRANSFORM_MONOSPACE && ch == '\t') {
                out.append("&nbsp;&nbsp;&nbsp;&nbsp;");
            } else if (IS_TRANSFORM_MONOSPACE && ch == ' ' && (previous == ' ' || previous == '\n' || previous == '\t')) {
                out.append("&nbsp;");
            } else {
                out.append(encode(String.valueOf(ch)));
            }
            i++;
        }
        if (IS_NO_WRAP) {
            return "<span style=\"white-space:nowrap\">" + out + "</span>";
        }
        return out.toString();
    }

    private boolean isLinkStart(String text, int pos) {
        for (String prefix : LINK_PREFIXES) {
            if (text.regionMatches(true, pos, prefix, 0, prefix.length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Knowledge links keep their pkb form, which the content panel opens, under the label of the
     * item they point to.
     */
    private void processLink(StringBuffer out, String url) throws Exception {
        if (PKBLink.match(url)) {
            String label = PKBLinkHelper.getLabel(new PKBLink(url));
            out.append("<a href=\"").append(encode(url)).append("\">")
                    .append(encode(label.length() > 0 ? label : url)).append("</a>");
        } else if (PKBFileLink.match(url)) {
            processPKBFileLink(out, url);
        } else if (url.toLowerCase().startsWith("http")) {
            out.append("<a href=\"").append(encode(url)).append("\">").append(encode(url)).append("</a>");
        } else {
            out.append(encode(url));
        }
    }

    /**
     * Process a file link.
     * 
     * @param out
     *            The buffer to append file link to.
     * @param url
     *            The original file link URL.
     */
    protected void processPKBFileLink(StringBuffer out, String url) {
        PKBFileLink link = new PKBFileLink(url);
        out.append(link.getHTMLBeginTag()).append(encode(link.getHTMLText())).append(link.getHTMLEndTag());
    }

    private String encode(String str) {
        if (!IS_HTML_ENCODING_CHAR) {
            return str;
        }
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
