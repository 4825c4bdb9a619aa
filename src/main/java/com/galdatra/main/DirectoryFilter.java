package com.galdatra.main;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the entries of the listed folder that are folders themselves.
 */
final class DirectoryFilter implements FilenameFilter {
    
    @Override
    public final boolean accept(File file, String name) {
        return new File(file, name).isDirectory();
    }
}
