package org.sf.pkb.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.sf.pkb.util.io.FileUtil;

/**
 * The program's folders: the base is the system property pkb.base when it is set, else the
 * working directory; the data lives in <base>/data.
 */
public class PKBDirUtil
{
    public static final String RESOURCES_BASE_DIR_KEY = "pkb-external-resources-base-dir";
    public static final String DEFAULT_RESOURCES_BASE_DIR = "${pkb.base}/resources";

    public String getPKBBasePath()
    {
        String base = System.getProperty("pkb.base");
        if (base == null || base.trim().length() == 0)
        {
            base = System.getProperty("user.dir");
        }
        return new File(base).getAbsolutePath();
    }

    public String getPKBDataPath()
    {
        return getPKBBasePath() + File.separator + "data";
    }

    /**
     * The resources setting is read from <data>/pkb_data.config when that file exists, else from
     * <base>/pkb.config; ${pkb.base} stands for the base's canonical path.
     */
    public String getPKBResourcePath()
    {
        String dir = null;
        File dataConfig = new File(getPKBDataPath(), "pkb_data.config");
        File config = dataConfig.exists() ? dataConfig : new File(getPKBBasePath(), "pkb.config");
        if (config.exists())
        {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(config))
            {
                props.load(in);
                dir = props.getProperty(RESOURCES_BASE_DIR_KEY);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        if (dir == null || dir.trim().length() == 0)
        {
            dir = DEFAULT_RESOURCES_BASE_DIR;
        }
        String base = getPKBBasePath();
        try
        {
            base = new File(base).getCanonicalPath();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return FileUtil.normalizePath(P.STR.replace(dir.trim(), "${pkb.base}", base, true));
    }

    public File getPKBResourceDir()
    {
        return new File(getPKBResourcePath());
    }
}
