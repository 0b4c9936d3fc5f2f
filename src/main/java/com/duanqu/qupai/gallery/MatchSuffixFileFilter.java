/*
 * Accepts files whose name, not their full path, ends with the suffix given at construction; the
 * match is case-sensitive.
 */
package com.duanqu.qupai.gallery;

import java.io.File;
import java.io.FileFilter;

public class MatchSuffixFileFilter implements FileFilter {

	private final String _Suffix;
	
	public MatchSuffixFileFilter(String suffix){
		_Suffix = suffix;
	}
	
	@Override
	public boolean accept(File file) {
		if(file.getName().endsWith(_Suffix))
			return true;
		return false;
	}

}
