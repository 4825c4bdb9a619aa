package com.galdatra.main;

import java.io.File;
import java.io.FilenameFilter;

final class HwoFileFilter implements FilenameFilter {
	
	final Grid2 grid;
	
	HwoFileFilter(Grid2 g) {
		grid = g;
	}

	// Rejects names with a three- or four-letter extension, except .hwo
	@Override
	public final boolean accept(File dir, String name) {
	    if (name.endsWith(".hwo")) return true;
	    int len = name.length();
		// The length guard keeps charAt(len - 5) in range; shorter names are accepted.
		if (len >= 5 && (name.charAt(len - 5) == '.' || name.charAt(len - 4) == '.')) return false;
		return true;
    }

}
