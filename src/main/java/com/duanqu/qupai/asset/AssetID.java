/*
 * Identifies an asset by a type and a numeric id, converts to and from a URI string for Jackson
 * JSON, and packs both values into one long key.
 */
package com.duanqu.qupai.asset;

import android.net.Uri;

import com.duanqu.qupai.project.ProjectUtil;
import com.duanqu.qupai.utils.UriUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

/**
 * An immutable value object <code>(type, id)</code> pair
 * that identified an asset.
 */
final public class AssetID implements Serializable {
    public AssetID(int _type, int _id) {
        type = _type;
        id = _id;
    }

    public AssetID(AssetInfo asset) {
        this(asset.getType(), (int)asset.getID());
    }

    public long getUID() {
        // Type fills the upper 32 bits; a negative id sign-extends over them, so id -1 gives -1
        // for any type.
        return ((long)type) << 32 | id;
    }

    @Override
    public int hashCode() {
        return type << 16 | id;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof AssetID)) return false;

        final AssetID x = (AssetID) o;

        return x.id == this.id && x.type == this.type;
    }

    @JsonCreator
    static public AssetID fromURI(String uri_str) {
        final Uri uri = Uri.parse(uri_str);

        // Missing type or id query parameters become -1.
        final int type = UriUtil.getQueryI(uri, "type", -1);
        final int id = UriUtil.getQueryI(uri, "id", -1);

        return new AssetID(type, id);
    }

    final public int type;

    final public int id;

    @JsonValue
    public String getValue() {
        return ProjectUtil.formatAssetURI(type, id);
    }
}
