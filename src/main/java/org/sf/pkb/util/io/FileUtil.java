package org.sf.pkb.util.io;

import java.io.File;

public class FileUtil
{
    /**
     * Turns both kinds of separator into this system's separator and folds repeated ones.
     */
    public static String normalizePath(String path)
    {
        String sep = File.separator;
        String result = path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
        while (result.indexOf(sep + sep) >= 0)
        {
            result = result.replace(sep + sep, sep);
        }
        return result;
    }

    /**
     * With trailingSeparator, the result ends with a separator, so a name can be appended to it.
     */
    public static String normalizePath(String path, boolean trailingSeparator)
    {
        String result = normalizePath(path);
        if (trailingSeparator && !result.endsWith(File.separator))
        {
            result += File.separator;
        }
        return result;
    }
}
