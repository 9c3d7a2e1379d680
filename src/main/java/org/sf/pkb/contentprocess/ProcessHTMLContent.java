/*
 * Rewrites HTML text by walking the tokens that StandardAnalyzer finds in it. The text between
 * tokens is copied unchanged. PKB image and file URLs that sit inside a tag are replaced with
 * resolved paths. Keyword tokens in body text are passed through the inherited highlighter. The
 * caller sets the keyword array on the public field before calling process, and process normalises
 * that array in place. A static check decides whether content is HTML after skipping an optional
 * XML declaration and DOCTYPE.
 */
package org.sf.pkb.contentprocess;

import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.sf.pkb.link.PKBFileLink;
import org.sf.pkb.util.P;

/**
 * This class is applied on HTML content. It rewrites PKB specific links
 * in the document content and highlights the given keywords.
 * 
 */
public class ProcessHTMLContent extends ProcessContent {

    /**
     * Keywords to highlight; null or empty turns highlighting off. process rewrites the elements
     * of this same array, so after a call they are unquoted and lower-cased.
     */
    public String[] HIGHTLIGHT_KEYWORDS = null;

    @Override
    public String process(String htmlText) throws Exception {
        try {
            
            // This is an alias, not a copy, so the edits below also change the field's array.
            String[] keywords = HIGHTLIGHT_KEYWORDS;
            
            if (keywords != null) {
                for (int i=0; i<keywords.length; i++) {
                    // A keyword that is a single quote character is kept as it is.
                    if(keywords[i].length() > 1 && keywords[i].startsWith("\"")  && keywords[i].endsWith("\"")) {
                        // Strips one pair of surrounding double quotes, so the phrase keyword "foo
                        // bar" in quotes becomes foo bar.
                        keywords[i] = keywords[i].substring(1, keywords[i].length()-1);
                    }
                    keywords[i] = keywords[i].toLowerCase();
                }
            }
    
            Analyzer analyzer = new StandardAnalyzer(P.Lucene.LUCENE_INDEX_VERSION);
            StringBuffer out = new StringBuffer();
    
            int htmlTextLength = htmlText.length();
            // The token offsets index into htmlText, which lets the loop rebuild the output from
            // slices of the original text rather than from analyzed terms.
            TokenStream tokenStream = analyzer.tokenStream(null,
                    new StringReader(htmlText));
            TermAttribute termAtt = null;
            OffsetAttribute offsetAtt = null;
    
            // Finds where the head section ends, so keywords before it are not highlighted.
            int startPos = htmlText.indexOf("</head>");
            if (startPos < 0)
                startPos = htmlText.indexOf("</HEAD>");
            if (startPos < 0)
                startPos = 0;
            else
                startPos += "</HEAD>".length() - 1;
            
            if (startPos == 0) {
                // if this is source code, there is no <head> and
                // </head> necessarily
                startPos = htmlText.indexOf("<html");
                if (startPos < 0)
                    startPos = htmlText.indexOf("<HTML");
                // Moves startPos just past the '>' of the <html tag. If <html is at index 0,
                // startPos stays 0; if it is absent, startPos stays -1 and every token counts as
                // past the head.
                if (startPos > 0)
                    startPos = htmlText.indexOf('>', startPos) + 1;
            }

            // End of the input that has already been copied to out; each slice appended starts
            // here.
            int outBufIndex = 0;
            
            while (tokenStream.incrementToken()) {
                termAtt = tokenStream
                        .getAttribute(TermAttribute.class);
                offsetAtt = tokenStream
                        .getAttribute(OffsetAttribute.class);
    
                // A link rewrite can move outBufIndex past tokens that lie inside the URL, so
                // those tokens are dropped here.
                if (outBufIndex > offsetAtt.startOffset()) {
                    // token was already written out, skip it.
                    continue;
                }
                
                // Copies the untokenized gap, such as markup and punctuation, verbatim.
                out.append(htmlText.substring(outBufIndex,
                        offsetAtt.startOffset()));
    
                boolean needHighlight = false;
                String tokenText = termAtt.term();
                
                /* Check if the token starts a PKB image or file link */
                boolean isPKBImgLink = false;
                boolean isPKBFileLink = false;
                
                if (tokenText.compareTo("pkb") == 0) {
                    // The strict less-than means at least one character must follow the prefix
                    // before the substring is compared.
                    if (offsetAtt.endOffset() + "://img/".length() < htmlTextLength) {
                        String test = htmlText.substring(offsetAtt.endOffset(),
                                offsetAtt.endOffset() + "://img/".length());
                        if (test.compareTo("://img/") == 0
                                || test.compareTo("://img?") == 0) {
                            isPKBImgLink = true;
                        }
                        
                    }
                    
                    if (offsetAtt.endOffset() + "://file/".length() < htmlTextLength) {
                        String test = htmlText.substring(offsetAtt.endOffset(),
                                offsetAtt.endOffset() + "://file/".length());
                        if (test.compareTo("://file/") == 0
                                || test.compareTo("://file?") == 0) {
                            isPKBFileLink = true;
                        }
                        
                    }
                } else if (tokenText.compareTo("res") == 0) {
                    // "://pkb/img?" has the same length as "://pkb/img/", so one bound covers both
                    // forms.
                    if (offsetAtt.endOffset()
                            + "://pkb/img?".length() < htmlTextLength) {
                        String test = htmlText.substring(offsetAtt.endOffset(),
                                offsetAtt.endOffset() + "://pkb/img?".length());
                        if (test.compareTo("://pkb/img/") == 0
                                || test.compareTo("://pkb/img?") == 0) {
                            isPKBImgLink = true;
                        }
                    }
                    
                    if (offsetAtt.endOffset()
                            + "://pkb/file?".length() < htmlTextLength) {
                        String test = htmlText.substring(offsetAtt.endOffset(),
                                offsetAtt.endOffset() + "://pkb/file?".length());
                        if (test.compareTo("://pkb/file/") == 0
                                || test.compareTo("://pkb/file?") == 0) {
                            isPKBFileLink = true;
                        }
                    }
                }

                // A link is rewritten only when it sits inside a tag, as in an src or href
                // attribute value, and never when it appears in visible text.
                if (isPKBImgLink || isPKBFileLink) {
                    
                    /* Check if the token is nested in html tag */
                    int pos1 = offsetAtt.startOffset() - 1;
                    char tag1 = ' ';
                    // Scans back to the nearest '<' or '>'. If that is '<', the token lies within
                    // an open tag.
                    while (pos1 >= 0) {
                        char ch = htmlText.charAt(pos1);
                        if (ch == '<' || ch == '>') {
                            pos1++;
                            tag1 = ch;
                            break;
                        }
                        pos1--;
                    }
    
                    char tag2 = ' ';
                    for (int pos2 = offsetAtt.endOffset(); pos2 < htmlTextLength; pos2++) {
                        char ch = htmlText.charAt(pos2);
                        if (ch == '<' || ch == '>') {
                            tag2 = ch;
                            break;
                        }
                    }
    
                    if (tag1 == '<' && tag2 == '>') {
                        // The length of the returned URL moves outBufIndex past the whole link, so
                        // its later tokens are skipped at the top of the loop.
                        String url = getNextTokenUntilChar(htmlText,
                                offsetAtt.startOffset(), new char[] { ' ',
                                        '\t', '<', '>', '\"', '`' });
                        
                        processPKBFileLink(out, url);
                        outBufIndex = offsetAtt.startOffset() + url.length();
                    }
                }
    
                // Set only when a link was just rewritten; the token text is not appended again.
                if (outBufIndex > offsetAtt.startOffset()) {
                    continue;
                }

                if (keywords != null && keywords.length > 0) {
    
                    // Tokens at or before startPos are in the head and are copied unhighlighted.
                    if (offsetAtt.startOffset() > startPos) { // don't highlight
                                                                // keywords in
                                                                // <head> part.
                        int pos1 = offsetAtt.startOffset() - 1;
                        char tag1 = ' ';
                        // The backward scan stops at startPos, so a tag boundary inside the head
                        // is not considered.
                        while (pos1 >= startPos) {
                            char ch = htmlText.charAt(pos1);
                            if (ch == '<' || ch == '>') {
                                pos1++;
                                tag1 = ch;
                                break;
                            }
                            pos1--;
                        }
        
                        char tag2 = ' ';
                        int pos2 = offsetAtt.endOffset();
                        while (pos2 < htmlTextLength) {
                            char ch = htmlText.charAt(pos2);
                            if (ch == '<' || ch == '>') {
                                tag2 = ch;
                                break;
                            }
                            pos2++;
                        }
        
                        boolean insidePre = false;
                        // When the next tag is </pre>, compared case-insensitively, the token is
                        // treated as preformatted content and left as it is.
                        if (tag2 == '<' && pos2 + 6 < htmlTextLength) {
                            if (htmlText.substring(pos2, pos2 + 6)
                                    .compareToIgnoreCase("</pre>") == 0) {
                                insidePre = true;
                            }
                        }

                        // Highlights only text between tags, where the nearest boundary on the
                        // left is '>' and on the right is '<'. This keeps markup from being
                        // inserted into tag names or attributes.
                        if (tag1 == '>' && tag2 == '<' && !insidePre) {
                            needHighlight = true;
                        }
                    }
                }
    
                if (needHighlight) {
                    out.append(highlightString(htmlText.substring(offsetAtt
                            .startOffset(), offsetAtt.endOffset()), keywords));
                } else {
                    out.append(htmlText.substring(offsetAtt.startOffset(),
                            offsetAtt.endOffset()));
                }
    
                // Always moves forward to the token's end, so no slice is copied twice.
                outBufIndex = offsetAtt.endOffset();
            }
    
            // Appends whatever follows the last token or rewritten link.
            out.append(htmlText.substring(outBufIndex, htmlTextLength));
    
            return out.toString();
        } catch (Exception ex) {
            // On any failure the caller gets the input unchanged rather than partial output.
            return htmlText;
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
    protected void processPKBFileLink(StringBuffer out,
            String url) {
        // The original URL text in the output is replaced by the link's resolved final path. A
        // subclass may override this method to emit something else.
        PKBFileLink link = new PKBFileLink(url);
        out.append(link.getFinalPath());
    }

    /**
     * Get the position of next character from startPos that's not a space.
     * Returns startPos if there is none.
     */
    private static int _nextNonSpaceCharPos(String str, int startPos) {
        // If startPos is at or past the end, the loop is skipped and startPos is returned as it
        // is.
        if (startPos < str.length()) {
            int pos = startPos;
            while (pos < str.length()) {
                char ch = str.charAt(pos);
                // Only space, tab and newline are skipped; a carriage return counts as a non-space
                // character.
                if (ch != ' ' && ch != '\t' && ch != '\n') {
                    return pos;
                }
                pos++;
            }
        }
        return startPos;
    }

    public static boolean isHTML(String content) {

        /*
         * Simply check if the first token is <html> or <HTML>
         */
        boolean isHTML = false;

        // This quick path accepts only content that begins exactly with <html or <HTML, with no
        // leading whitespace.
        if (content.startsWith("<html") || content.startsWith("<HTML")) {
            isHTML = true;
        } else {
            int startPos = _nextNonSpaceCharPos(content, 0);
            // check the first "<?xml" tag
            if (content.startsWith("<?xml", startPos)) {
                // Requires a closing "?>". If none is found, startPos stays at the declaration and
                // the later <html test fails there.
                int pos = content.indexOf("?>", startPos + 5);
                if (pos > 0) {
                    // skip the end "?>" sequence
                    startPos = pos + 2;
                }
            }
            
            startPos = _nextNonSpaceCharPos(content, startPos);
            // check the first "<!DOCTYPE..." tag
            if (content.startsWith("<!DOCTYPE", startPos)) {
                // Skips to the first '>' after <!DOCTYPE. For "<!DOCTYPE html>\n<html>", the next
                // non-space scan lands on <html.
                int pos = content.indexOf(">", startPos
                        + "<!DOCTYPE".length());
                if (pos > 0) {
                    // skip the end ">" sequence
                    startPos = pos + 1;
                }
            }

            startPos = _nextNonSpaceCharPos(content, startPos);
            // Strict less-than: at least one character must follow "<html" before the
            // case-insensitive compare. It therefore accepts "<Html>" but not content that ends
            // right at "<html".
            if (startPos+5 < content.length()) {
                if (content.substring(startPos, startPos+5).toLowerCase().compareTo(
                        "<html") == 0) {
                    isHTML = true;
                }
            }
        }

        return isHTML;

    }

}
