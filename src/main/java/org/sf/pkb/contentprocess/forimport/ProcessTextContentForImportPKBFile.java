package org.sf.pkb.contentprocess.forimport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.sf.pkb.contentprocess.ProcessTextContent;
import org.sf.pkb.link.PKBFileLink;

/**
 * Processing text content copies the file of each image or file link from the source resources
 * folder to the same relative path under the destination.
 */
public class ProcessTextContentForImportPKBFile extends ProcessTextContent {

    public File IMPORT_SRC_DIR = null;
    public File IMPORT_DEST_DIR = null;

    @Override
    protected void processPKBFileLink(StringBuffer out, String url) {
        copyLinkedFile(IMPORT_SRC_DIR, IMPORT_DEST_DIR, url);
        super.processPKBFileLink(out, url);
    }

    /**
     * A link whose file is missing in the source is left alone.
     */
    static void copyLinkedFile(File srcDir, File destDir, String url) {
        String path = new PKBFileLink(url).getPath();
        File src = new File(srcDir, path);
        File dest = new File(destDir, path);
        try {
            if (src.isFile()) {
                dest.getParentFile().mkdirs();
                Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
