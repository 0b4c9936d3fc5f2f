/*
 * Builds an EditorSession from four providers, asking each for a value on every get() call, so
 * every call constructs a new session. Any reuse within the fragment scope has to come from
 * whoever caches the result. create() is a static shorthand for the constructor.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.engine.session.PageNavigator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EditorSession_Factory implements Factory<EditorSession> {
    private final Provider<VideoEditFragment2> fragmentProvider;
    private final Provider<AssetRepository> repoProvider;
    private final Provider<PageNavigator> navProvider;
    private final Provider<ProjectClient> clientProvider;

    public EditorSession_Factory(Provider<VideoEditFragment2> fragmentProvider, Provider<AssetRepository> repoProvider, Provider<PageNavigator> navProvider, Provider<ProjectClient> clientProvider) {
        // These null checks run only when Java assertions are enabled; otherwise a null provider
        // surfaces as an exception in get().
        assert fragmentProvider != null;
        this.fragmentProvider = fragmentProvider;
        assert repoProvider != null;
        this.repoProvider = repoProvider;
        assert navProvider != null;
        this.navProvider = navProvider;
        assert clientProvider != null;
        this.clientProvider = clientProvider;
    }

    @Override
    public EditorSession get() {
        return new EditorSession(fragmentProvider.get(), repoProvider.get(), navProvider.get(), clientProvider.get());
    }

    public static Factory<EditorSession> create(Provider<VideoEditFragment2> fragmentProvider, Provider<AssetRepository> repoProvider, Provider<PageNavigator> navProvider, Provider<ProjectClient> clientProvider) {
        return new EditorSession_Factory(fragmentProvider, repoProvider, navProvider, clientProvider);
    }
}
