package com.galdatra.main;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names that GaldatraStorage.isHwoFile accepts; the directory is not looked at.
 */
final class ImageFileFilter implements FilenameFilter {
    
    @Override
    public final boolean accept(File dir, String name) {
        return GaldatraStorage.isHwoFile(name);
    }
}
