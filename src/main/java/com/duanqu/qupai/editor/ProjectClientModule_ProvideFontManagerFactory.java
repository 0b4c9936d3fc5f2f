package com.duanqu.qupai.editor;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for the FontManager of a component. The built ProjectClientModule has no
 * provideFontManager, so each get() makes the FontManager the way that provider method does:
 * from the context.
 */
public final class ProjectClientModule_ProvideFontManagerFactory implements Factory<FontManager> {
    private final ProjectClientModule module;
    private final Provider<Context> contextProvider;

    public ProjectClientModule_ProvideFontManagerFactory(ProjectClientModule module, Provider<Context> contextProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public FontManager get() {
        return new FontManager(contextProvider.get());
    }

    public static Factory<FontManager> create(ProjectClientModule module, Provider<Context> contextProvider) {
        return new ProjectClientModule_ProvideFontManagerFactory(module, contextProvider);
    }
}
