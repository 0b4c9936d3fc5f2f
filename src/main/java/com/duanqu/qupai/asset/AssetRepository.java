/*
 * Abstract store of assets that subclasses fill by implementing the listing and lookup methods.
 * The optional services here return null, false or the caller's default, so a subclass overrides
 * only the ones it supports. The class also keeps the set of connected clients:
 * AssetRepositoryClient.connect and disconnect add and remove themselves, and a subclass calls
 * notifyDataChange after changing a list so each client can pass the kind on to its listeners.
 */
package com.duanqu.qupai.asset;

import android.content.Context;

import com.duanqu.qupai.stage.TypefaceConfig;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The assets an editor can use (music, MVs, fonts, DIY overlays), listed by kind and group and
 * looked up by id. Connected {@link AssetRepositoryClient}s hear when a kind's list changes.
 * A repository without downloads, fonts, "new" marks or server parameters keeps the defaults
 * below.
 */
public abstract class AssetRepository implements AssetLookup, AssetLookup.DataProvider {

    /**
     * The lists of the repository; DIY_NEW and FONT_NEW report changes of the "new" marks of
     * DIY overlays and fonts.
     */
    public enum Kind {
        /**
         * Declaration order matters to clients: their EnumMap hands a change with a null kind to
         * the listeners of each kind in this order.
         */
        SOUND,
        MV,
        FILTER,
        DIY,
        FONT,
        DIY_NEW,
        FONT_NEW,
    }

    public abstract List<? extends AssetInfo> find(@Nonnull Kind kind);

    @Override
    public abstract AssetInfo find(@Nonnull Kind kind, long id);

    public abstract List<? extends AssetInfo> findGroup(@Nonnull Kind kind, int group_id);

    public abstract List<? extends AssetGroup> getGroupList(@Nonnull Kind kind);

    public abstract AssetInfo resolveAsset(@Nonnull AssetID asset_id);

    public abstract AssetBundle resolveAssetBundle(@Nonnull AssetID asset_id);

    /**
     * Shares the asset (of the given type and id) to unlock it.
     */
    public abstract void shareToWX(Context context, String title, String thumbnailUrl,
                                   String shareUrl, String desc, int type, long id);

    /**
     * Null: nothing to download.
     */
    public DownloadManager getDownloadManager() {
        return null;
    }

    /**
     * Null: the repository cannot be changed.
     */
    public RepositoryEditor getEditor() {
        return null;
    }

    /**
     * Null: no fonts of its own.
     */
    public FontResolver getFontResolver() {
        return null;
    }

    /**
     * Records that the asset was used; true when that changed how it is shown.
     */
    public boolean onAssetUsed(@Nonnull AssetInfo info) {
        return false;
    }

    /**
     * Clears the "new" marks of a kind.
     */
    public void clearNew(@Nonnull Kind kind) {
    }

    public String getParameter(String key, String def_val) {
        // With no server parameters, every key yields the caller's default, even a null default.
        return def_val;
    }

    public String getImage(String key, String def_val) {
        return def_val;
    }

    /**
     * Null when the name is not one of the repository's fonts.
     */
    public TypefaceConfig resolveTypeface(String name) {
        return null;
    }

    void addClient(AssetRepositoryClient client) {
        // Each client is kept at most once, so connecting twice adds nothing and a single
        // removeClient call fully disconnects it.
        synchronized (_ClientList) {
            if (!_ClientList.contains(client)) {
                _ClientList.add(client);
            }
        }
    }

    void removeClient(AssetRepositoryClient client) {
        synchronized (_ClientList) {
            _ClientList.remove(client);
        }
    }

    /**
     * Tells the connected clients that the list of this kind changed.
     */
    protected final void notifyDataChange(@Nonnull Kind kind) {
        // The list is copied under the lock and clients are called outside it, so client code
        // never runs while the lock is held. A client may connect or disconnect during its
        // callback without a ConcurrentModificationException, and a client removed meanwhile may
        // still get this one call.
        final ArrayList<AssetRepositoryClient> list;
        synchronized (_ClientList) {
            list = new ArrayList<>(_ClientList);
        }
        for (AssetRepositoryClient client : list) {
            // Runs on the caller's thread; an exception from one client stops the clients after it
            // from hearing of the change.
            client.onDataChange(kind);
        }
    }

    /**
     * Also serves as the lock for its own changes; addClient, removeClient and the copy in
     * notifyDataChange all synchronize on it.
     */
    private final ArrayList<AssetRepositoryClient> _ClientList = new ArrayList<>();
}
