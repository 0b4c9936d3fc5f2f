/*
 * Holds one overlay category's display, share and example data as an asset group identified by its
 * id.
 */
package com.duanqu.qupai.bean;

import android.text.TextUtils;

import com.duanqu.qupai.asset.AssetGroup;

public class DIYOverlayCategory extends AssetGroup {
	
	public int id;
	public String name;
	public String description;
	public int status;
	public String iconUrl;
	public String shareTitle;
	public String shareText;
	public String shareUrl;
	public String shareIcon;
	public int isNew;
	public int isNewRecommend;
	public int isLocal;
    public int recommend;
    public String categoryName;
    
    public String webUrl;
    public int priority;
    
    public boolean isLocked;
    
    private String example;
    
    public String getExample() {
		return example;
	}
	public void setExample(String example) {
		this.example = example;
	}
	/**
	 * Derives the array from example on demand, e.g. "a_b" gives {"a","b"}. A stored non-empty
	 * array takes precedence over example.
	 */
	public String[] getExampleUrl() {
		if((exampleUrl == null || exampleUrl.length == 0)&&!TextUtils.isEmpty(example))
			exampleUrl = example.split("_");
		return exampleUrl;
	}
	public void setExampleUrl(String[] exampleUrl) {
		// Joins with underscores, e.g. {"a","b"} becomes "a_b". A null or empty array leaves
		// example as it was, so the next getExampleUrl splits example again.
		if(exampleUrl != null&& exampleUrl.length > 0){
			StringBuffer sb = new StringBuffer();
			for(int i = 0;i<exampleUrl.length;i++){
				if(i==exampleUrl.length-1){
					sb.append(exampleUrl[i]);
				}else{
					sb.append(exampleUrl[i]).append("_");
				}
			}
			example = sb.toString();
		}
		this.exampleUrl = exampleUrl;
	}

	private String[] exampleUrl;

	/**
	 * Two categories are equal when their ids match, whatever their other fields hold.
	 */
	public boolean equals(Object object){
		if(object instanceof DIYOverlayCategory){
			DIYOverlayCategory diy = (DIYOverlayCategory)object;
			return this.id == diy.id;
		}
		else
			return false;
	}
	
	@Override
	public int getGroupId() {
		return id;
	}


    public boolean hasNewFont;

}
