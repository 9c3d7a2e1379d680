/*
 * Turns free text into a space-separated string of the terms that StandardAnalyzer produces, set
 * up with the shared index version from P.Lucene; main prints the result for a sample sentence.
 */
package org.sf.pkb.util;

import java.io.StringReader;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

public class ProcessKeywordsUtil
{
    public static String extractKeywords(String text)
    {
        StringBuffer buf = new StringBuffer();
        try
        {
            // use a standard analyzer
            StandardAnalyzer analyzer = new StandardAnalyzer(P.Lucene.LUCENE_INDEX_VERSION);
            StringReader in = new StringReader(text);
            // The field name is null because only the token stream is needed; each term is
            // followed by one space, so output that is not empty ends with a space.
            TokenStream tokenStream = analyzer.tokenStream(null, in);
            TermAttribute termAtt = null;
            while (tokenStream.incrementToken())
            {
                termAtt = tokenStream.getAttribute(TermAttribute.class);
                buf.append(termAtt.term()).append(" ");
            }            
        }
        catch (Exception ex)
        {
            // Any failure, such as null text making StringReader throw, returns the input
            // unchanged.
            return text;
        }
        return buf.toString();
    }

    public static void main(String[] args)
    {
        String text = "Read text from a character-input stream, buffering characters so as to provide for the efficient reading of characters, arrays, and lines." ;
        String result = extractKeywords(text);
        System.out.println(result);
    }
}
