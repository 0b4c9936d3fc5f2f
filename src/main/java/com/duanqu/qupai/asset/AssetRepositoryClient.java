/*
 * Registers itself with one repository between connect and disconnect, receives that repository's
 * onDataChange calls, and fans each call out to the listeners added for that kind. It passes
 * itself to every listener so a listener can query the repository back through find.
 */
package com.duanqu.qupai.asset;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A page's connection to the repository: while connected, the listeners of a kind hear when its
 * list changes.
 */
public class AssetRepositoryClient {

    public interface Listener {
        void onDataChange(@Nonnull AssetRepositoryClient repo, @Nonnull AssetRepository.Kind cat);
    }

    public AssetRepositoryClient(AssetRepository repo) {
        _Repo = repo;
    }

    public void addListener(AssetRepository.Kind kind, Listener listener) {
        // Listeners of a kind are kept in the order they were added; a listener added twice is
        // called twice.
        List<Listener> list = _ListenerMap.get(kind);
        if (list == null) {
            list = new ArrayList<>();
            _ListenerMap.put(kind, list);
        }
        list.add(listener);
    }

    public List<? extends AssetInfo> find(AssetRepository.Kind kind) {
        return _Repo.find(kind);
    }

    public void connect() {
        _Repo.addClient(this);
    }

    public void disconnect() {
        _Repo.removeClient(this);
    }

    /**
     * A null kind: every kind may have changed.
     */
    public void onDataChange(AssetRepository.Kind kind) {
        if (kind == null) {
            // Copies the keys so that a listener may add listeners for new kinds during dispatch;
            // only kinds that have had a listener added are visited, in enum declaration order.
            for (AssetRepository.Kind k : new ArrayList<>(_ListenerMap.keySet())) {
                dispatch(k);
            }
        } else {
            dispatch(kind);
        }
    }

    private void dispatch(AssetRepository.Kind kind) {
        List<Listener> list = _ListenerMap.get(kind);
        if (list == null) {
            return;
        }
        // Iterates over a copy so a listener may add more listeners to this kind during the call;
        // listeners added then first hear the next change.
        for (Listener listener : new ArrayList<>(list)) {
            listener.onDataChange(this, kind);
        }
    }

    private final AssetRepository _Repo;
    private final Map<AssetRepository.Kind, List<Listener>> _ListenerMap =
            new EnumMap<>(AssetRepository.Kind.class);
}
