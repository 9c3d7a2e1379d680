package org.sf.pkb.contentprocess.forimport;

import java.io.File;

import org.sf.pkb.contentprocess.ProcessHTMLContent;

/**
 * Processing HTML content copies the file of each image or file link from the source resources
 * folder to the same relative path under the destination.
 */
public class ProcessHTMLContentForImportPKBFile extends ProcessHTMLContent {

    public File IMPORT_SRC_DIR = null;
    public File IMPORT_DEST_DIR = null;

    @Override
    protected void processPKBFileLink(StringBuffer out, String url) {
        ProcessTextContentForImportPKBFile.copyLinkedFile(IMPORT_SRC_DIR, IMPORT_DEST_DIR, url);
        super.processPKBFileLink(out, url);
    }
}
