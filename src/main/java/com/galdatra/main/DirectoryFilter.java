package com.galdatra.main;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the entries of the listed folder that are folders themselves.
 */
final class DirectoryFilter implements FilenameFilter {
    
    @Override
    public final boolean accept(File dir, String name) {
        return new File(dir, name).isDirectory();
    }
}
