/*
 * Mutable bean describing one downloadable resource: the id and type say what it is, resourceUrl
 * says where to fetch it, and localPath says whether and where it is stored.
 */
package com.duanqu.qupai.bean;

/**
 * One file to download from the asset server: a font or a DIY overlay, by its asset id.
 */
public class ResourceItem {

    /**
     * Identifies the resource within its type; the id alone is not claimed unique across types.
     */
    private long id;
    private String name;
    /**
     * The asset type: 5 a font; a DIY overlay otherwise (8, or unset).
     */
    private int resourceType;
    private int recommend;
    private int categoryId;
    /**
     * Kept exactly as received; no method here checks or rewrites it.
     */
    private String resourceUrl;
    /**
     * Where the downloaded resource is (a file: URI), null while not downloaded.
     */
    private String localPath;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getResourceType() {
        return resourceType;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public void setRecommend(int recommend) {
        this.recommend = recommend;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
