package com.duanqu.qupai.asset;

/**
 * The AssetGroup should always have a constant definition about its groupId.
 */
public abstract class AssetGroup {
    /**
     * Group id reserved for the recently used assets group.
     */
    static final public int GROUP_SPECIAL_RECENT = 1;
    /**
     * Is a constant group type.
     */
    abstract public int getGroupId();
}
