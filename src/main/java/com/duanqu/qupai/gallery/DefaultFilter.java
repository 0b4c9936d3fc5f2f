/*
 * Accepts paths that end in the set extension. When a thumbnail extension is also set, it further
 * requires a regular file at that path with the thumbnail extension appended.
 */
package com.duanqu.qupai.gallery;

import java.io.File;
import java.io.FileFilter;

public class DefaultFilter implements FileFilter{

	private String _Extension;
	private String _ThumbnailExtension;
	
	public void setThumbnailExtension(String thumbnailExtension) {
		_ThumbnailExtension = thumbnailExtension;
	}

	public String getThumbnailExtension() {
		return _ThumbnailExtension;
	}

	public void setExtension(String extension) {
		_Extension = extension;
	}
	
	@Override
	public boolean accept(File file) {
		if(!file.getAbsolutePath().endsWith(_Extension))
			return false;
		if(_ThumbnailExtension != null){
			// For example, with .mp4 and .jpg, /a/b.mp4 passes only if /a/b.mp4.jpg is a file.
			File thumb = new File(file.getAbsolutePath() + _ThumbnailExtension);
			if(!thumb.isFile()){
				return false;
			}
		}
		return true;
	}

}
