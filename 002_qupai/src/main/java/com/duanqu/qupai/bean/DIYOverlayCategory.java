/*
 * Overlay category record built on AssetGroup, holding display flags and example preview addresses
 * kept both as one underscore-joined string and as an array, each form derived from the other on
 * demand.
 */
package com.duanqu.qupai.bean;

import android.text.TextUtils;

import com.duanqu.qupai.asset.AssetGroup;

public class DIYOverlayCategory extends AssetGroup {


    public int isNew;

    public int categoryId;

    public boolean isLocked;

    public int recommend;

    public int isNewRecommend;

    public boolean hasNewFont;

    public int isLocal;

    public String categoryName;

    private String example;

    private String[] exampleUrl;

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public String[] getExampleUrl() {
        // Splits lazily and caches the result: with no array yet and example "a_b", this returns
        // {"a", "b"}, and later calls reuse that array until setExampleUrl replaces it.
        if((null == exampleUrl || exampleUrl.length == 0) && !TextUtils.isEmpty(example)) {
            exampleUrl = example.split("_");
        }

        return exampleUrl;
    }

    public void setExampleUrl(String[] exampleUrl) {
        // Joins with underscores, so {"a", "b"} becomes "a_b"; a null or empty array leaves
        // example unchanged, so a later getExampleUrl re-splits the old string.
        if(null != exampleUrl && exampleUrl.length > 0) {
            StringBuffer sb = new StringBuffer();
            for(int j = 0; j < exampleUrl.length; j++) {
                if(j == exampleUrl.length - 1) {
                    sb.append(exampleUrl[j]);
                }else {
                    sb.append(exampleUrl[j]).append("_");
                }
            }
            example = sb.toString();
        }
        this.exampleUrl = exampleUrl;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof DIYOverlayCategory) {
            DIYOverlayCategory category = (DIYOverlayCategory) o;
            // Equality rests on categoryId alone.
            return this.categoryId == category.categoryId;
        }
        return false;
    }
}
