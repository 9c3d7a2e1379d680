/*
 * Each field is created once when P is loaded and is not final, so it can be reassigned; other
 * classes reach these utilities through it, for example P.DIR.
 */
package org.sf.pkb.util;

/**
 * Short-named holder of shared utility instances.
 *
 */
public class P 
{
    public static PKBDirUtil DIR = new PKBDirUtil();
    public static PKBStringUtil STR = new PKBStringUtil();
    public static SWTBotHelper BOT = new SWTBotHelper();
    public static FontUtil FONT = new FontUtil();
    public static PKBLuceneUtil Lucene = new PKBLuceneUtil();           
}
