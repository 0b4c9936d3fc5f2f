/*
 * Holds one sticker category's fields, with its sample URLs kept both as one underscore-joined
 * string and as an array split from it on demand; two categories are equal when their category ids
 * match.
 */
package com.duanqu.qupai.bean;

import android.text.TextUtils;

import com.duanqu.qupai.asset.AssetGroup;

/**
 * 素材类别实体
 */
public class DIYOverlayCategory extends AssetGroup{
	/**
	 * 类别id
	 */
	public int categoryId;
	/**
	 * 类别名称
	 */
	public String categoryName;
	/**
	 * 0:不推荐；1:推荐使其出现在“推荐”栏目中
	 */
	public int recommend;
	/**
	 * 0：无； 1：有
	 */
	public int isNew;
	/**
	 * 上次打开观察的推荐领着，推荐最新标准
	 */
	public int isNewRecommend;

	/**
	 * 当前分类是否被锁定
	 */
	public boolean isLocked;

	public int isLocal;

	private String example;

	public String getExample() {
		return example;
	}

	public void setExample(String example) {
		this.example = example;
	}

	private String[] exampleUrl;

	public String[] getExampleUrl() {
		// Splits only when no array is cached, so an example of "a_b" yields {"a","b"} once and is
		// reused after that; an empty example leaves the array as it was.
		if(exampleUrl == null || exampleUrl.length == 0){
			if(!TextUtils.isEmpty(example)){
				exampleUrl = example.split("_");
			}
		}
		return exampleUrl;
	}

	public void setExampleUrl(String[] exampleUrl) {
		// A null or empty array still replaces the cached array but keeps the previous joined
		// string.
		if(exampleUrl != null && exampleUrl.length > 0){
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<exampleUrl.length;i++){
				if(i == exampleUrl.length -1){
					sb.append(exampleUrl[i]);
				}else{
					sb.append(exampleUrl[i]).append("_");
				}
			}
			example = sb.toString();
		}
		this.exampleUrl = exampleUrl;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof DIYOverlayCategory){
			DIYOverlayCategory category = (DIYOverlayCategory) obj;
			if(category.categoryId == categoryId){
				return true;
			}else {
				return false;
			}

		}
		return false;
	}
}
