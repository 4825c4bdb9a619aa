package com.galdatra.main;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The result depends only on the File passed in, not on the name.
 */
final class DirectoryFilter implements FilenameFilter {
    
    @Override
    public final boolean accept(File file, String name) {
        return file.isDirectory();
    }
}
