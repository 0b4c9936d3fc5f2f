/*
 * Narrows DefaultFilter to files whose last-modified time falls in the half-open range (after,
 * before], then applies its extension checks.
 */
package com.duanqu.qupai.gallery;

import java.io.File;

public class ModificationRangeFilter extends DefaultFilter {
	
	private long _ModifiedAfter;
	private long _ModifiedBefore;
	
	public long getModificationRangeBegin(){
		return _ModifiedAfter;
	}
	
	public long getModificationRangeEnd(){
		return _ModifiedBefore;
	}
	
	public void setModificationRange(long after, long before){
		_ModifiedAfter = after;
		_ModifiedBefore = before;
	}

	@Override
	public boolean accept(File file) {
		long modified = file.lastModified();
		// With both bounds left at zero, no file passes, and a missing file's lastModified of 0
		// always fails.
		if(modified > _ModifiedAfter && modified <= _ModifiedBefore){
			return super.accept(file);
		}
		return false;
	}

}
