/*
 * Decides whether the on-disk search index under the PKB data path was written in a format this
 * build supports. isLuceneIndexFormatChanged lists the directory from getIndexDirectory and picks
 * the segments file with the highest generation. It reads that file's first int as a format
 * marker, maps the marker to a list of version tags, and reports a change unless the list contains
 * [3.0].
 */
package org.sf.pkb.util;

import java.io.File;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.NoSuchDirectoryException;
import org.apache.lucene.util.Version;

public class PKBLuceneUtil
{
    /**
     * Digit table for base-36 generation suffixes; a character's position in the table is its
     * value.
     */
    private static char [] ALPHANUMERIC = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
    /**
     * Matched as a substring of the tag list built from the format marker.
     */
    private static String CURRENT_LUCENE_MAJOR_VERSION = "[3.0]";          // supported lucene version

    /**
     * Caution: make sure to set this to the right version prior to packaging!
     */
    public Version LUCENE_INDEX_VERSION = Version.LUCENE_CURRENT;
    
    /**
     * @return
     * false means index is the same version as the lucene version, ok to process.
     * true means index is of different version than the lucene version, so we don't recommend to process.
     */
    public  boolean isLuceneIndexFormatChanged() throws Exception
    {
        Directory directory = getIndexDirectory();

        String   []fileNames = null;
        try
        {
            fileNames = directory.listAll();
        }
        catch (NoSuchDirectoryException ex)
        {
            // no index yet
        }
        // A missing directory, an empty listing or no segments file all lead to the final return
        // of true.
        if (fileNames != null) 
        {
            String   activeSegments = null;
            long   activeSegmentsVersion = -1;
            
            for (int i=0; i<fileNames.length; i++) 
            {
                // Only names that begin with segments and contain no dot are candidates, which
                // leaves out names such as segments.gen.
                if (fileNames[i].toLowerCase().startsWith("segments") && fileNames[i].indexOf('.') < 0) 
                {
                    int pos = fileNames[i].indexOf('_');
                    int version = 0;
                    // A bare segments file with no underscore counts as generation 0.
                    if (pos < 0)
                    {    
                        version = 0;
                    }
                    else 
                    {
                        // generation suffix is a base-36 number
                        String str = fileNames[i].substring(pos+1);
                        int num = 0;
                        for (int j=0; j<str.length(); j++)
                        {
                            char ch = str.charAt(j);
                            // Characters not in the table, uppercase letters included, add 0; for
                            // example, suffix 1b gives 1*36 + 11 = 47.
                            num = 0;
                            for (int k=0; k<ALPHANUMERIC.length; k++)
                            {
                                if (ALPHANUMERIC[k] == ch)
                                {
                                    num = k;
                                    break;
                                }
                            }
                            version = version*36 + num;
                        }
                    }
    
                    // Only a strictly higher generation replaces the current choice, so among
                    // equal generations the first listed name wins.
                    if (activeSegments == null)
                    {
                        activeSegments = fileNames[i]; 
                        activeSegmentsVersion = version;
                    }
                    else if (version > activeSegmentsVersion)
                    {
                        activeSegments = fileNames[i];
                        activeSegmentsVersion = version;
                    }
                }
            }

            if (activeSegments != null)
            {
                IndexInput input = null;
                try
                {
                    input = directory.openInput(activeSegments);        
                    // The first int of the segments file is the format marker looked up below; a
                    // value not listed leaves indexFormat empty, so the method returns true.
                    int num = input.readInt();                
                    
                    String indexFormat = "";
                    switch (num)
                    {
                        case -1: indexFormat = "[1.4][2.0]"; break;
                        case -3: indexFormat = "[2.1][2.2]"; break;
                        case -4: indexFormat = "[2.3]"; break;
                        case -7: indexFormat = "[2.4]"; break;
                        case -9: indexFormat = "[2.9][3.0]"; break;
                    }
                    System.out.println("Current lucene index - supported version : " + CURRENT_LUCENE_MAJOR_VERSION + "    current version :" + indexFormat);
    
                    // False only when the tag list contains [3.0]; for example, marker -9 gives
                    // [2.9][3.0] and returns false.
                    return (indexFormat.indexOf(CURRENT_LUCENE_MAJOR_VERSION) < 0);
                }
                finally
                {
                    if (input != null)
                        input.close();
                }
            }
        }
        
        return true;
    }

    /**
     * Opens the index folder beneath P.DIR's data path; any failure, including one from the path
     * lookup, yields null instead of an exception.
     */
    public Directory getIndexDirectory() throws Exception
    {
        try
        {
            String dir = P.DIR.getPKBDataPath()+File.separator+"index";
            return FSDirectory.open(new File(dir));
        }            
        catch (Exception ex)
        {            
            return null;
        }
    }

}
