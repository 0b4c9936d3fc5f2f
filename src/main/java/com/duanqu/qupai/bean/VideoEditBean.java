/*
 * Holds one asset entry for the editor and exposes it through AssetInfo. The getters map its
 * public fields onto that interface: categoryId is the group, name is the title and icon is the
 * icon URI. getContent turns the downloaded paths into an AssetBundle. Downloading sets content,
 * and until then getContent gives null, so content also tells whether the asset is here.
 */
package com.duanqu.qupai.bean;

import com.duanqu.qupai.asset.AssetBundle;
import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.asset.AssetInfo;

import java.io.Serializable;

/**
 * An asset of the editor's lists (music, MV, filter, font, DIY overlay). Assets that come from
 * the asset server have a resourceUrl and no content until they are downloaded.
 */
public class VideoEditBean implements AssetInfo, Serializable {

    /**
     * A fixed value, so stored beans are not rejected because of a computed id mismatch.
     */
    private static final long serialVersionUID = 1L;

    public int type;
    public long id;
    public String name;
    /**
     * The group (DIY category) the asset is listed in.
     */
    public int categoryId;
    public String icon;
    public String banner;
    /**
     * The asset's folder, or its file when the asset is one file (a music track); null while
     * not downloaded.
     */
    public String content;
    /**
     * The media file (a DIY overlay's frames, a text caption's sample); null when the content
     * is the media.
     */
    public String media;
    /**
     * The sound that plays with the asset (an MV's music).
     */
    public String sound;
    public String resourceUrl;

    public boolean isLocal;
    public boolean isLocked;
    public boolean isNew;
    public int recommend;
    /**
     * For a font: 2 shows text in simplified, 3 in traditional characters. For a DIY overlay:
     * the id of the font it needs, 0 for none.
     */
    public int fonttype;
    /**
     * For a DIY overlay that needs a font: 1 the font is here, 2 it is downloading, 0 neither.
     */
    public int specialFontStatus;
    /**
     * Set by the DIY chooser: the overlay's category can be used.
     */
    public boolean isCategoryCouldUse;
    public boolean _DownLoading;

    public String shareTitle;
    public String shareIcon;
    public String shareUrl;
    public String shareText;

    @Override
    public int getType() {
        return type;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public int getGroupID() {
        return categoryId;
    }

    @Override
    public long getUID() {
        // Builds a fresh AssetID from this bean on every call; nothing is cached here.
        return getAssetID().getUID();
    }

    @Override
    public AssetID getAssetID() {
        return new AssetID(this);
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getIconURIString() {
        return icon;
    }

    public String getBannerURIString() {
        return banner;
    }

    @Override
    public String getContentURIString() {
        return content;
    }

    public void setContentString(String content) {
        this.content = content;
    }

    @Override
    public AssetBundle getContent() {
        // Not downloaded yet, so there is no bundle to draw or play.
        if (content == null) {
            return null;
        }
        // With media null the bundle's path is content; with media set, content only marks the
        // asset as downloaded and media is the path given.
        return new AssetBundle(media == null ? content : media, sound);
    }

    @Override
    public boolean isLocked() {
        return isLocked;
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    /**
     * The overlay needs a font that is not here yet.
     */
    public boolean isNeedSpecialFont() {
        // Example: fonttype 12 with status 2 (downloading) or 0 gives true; status 1, or fonttype
        // 0 with any status, gives false.
        return fonttype > 0 && specialFontStatus != 1;
    }
}
