/*
 * Dagger Factory that yields a ProjectClient. It holds one Provider for each dependency. On each
 * get() it pulls a value from all six providers and passes them, with the module, to
 * ProjectClientModule.provideProjectClient. The static create method is the usual way to build it
 * and simply calls the constructor.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.json.JSONSupport;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.stage.SceneFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProjectClientModule_ProvideProjectClientFactory
		implements Factory<ProjectClient> {
	private final ProjectClientModule module;
	private final Provider<ProjectConnection> connProvider;
	private final Provider<AssetRepository> repoProvider;
	private final Provider<SceneFactory.Client> scene_clientProvider;
	private final Provider<SoundProjectFactory.Client> sound_clientProvider;
	private final Provider<ProjectOptions> optionsProvider;
	private final Provider<JSONSupport> jsonProvider;

	public ProjectClientModule_ProvideProjectClientFactory(ProjectClientModule module,
			Provider<ProjectConnection> connProvider, Provider<AssetRepository> repoProvider,
			Provider<SceneFactory.Client> scene_clientProvider,
			Provider<SoundProjectFactory.Client> sound_clientProvider,
			Provider<ProjectOptions> optionsProvider, Provider<JSONSupport> jsonProvider) {
		// These null checks run only when Java assertions are enabled; otherwise null arguments
		// are stored without complaint.
		assert module != null;
		this.module = module;
		assert connProvider != null;
		this.connProvider = connProvider;
		assert repoProvider != null;
		this.repoProvider = repoProvider;
		assert scene_clientProvider != null;
		this.scene_clientProvider = scene_clientProvider;
		assert sound_clientProvider != null;
		this.sound_clientProvider = sound_clientProvider;
		assert optionsProvider != null;
		this.optionsProvider = optionsProvider;
		assert jsonProvider != null;
		this.jsonProvider = jsonProvider;
	}

	@Override
	public ProjectClient get() {
		ProjectClient provided =
				module.provideProjectClient(connProvider.get(), repoProvider.get(),
						scene_clientProvider.get(), sound_clientProvider.get(),
						optionsProvider.get(), jsonProvider.get());
		// Enforces the non-null contract of the @Provides method: a null result becomes a
		// NullPointerException here instead of an injected null.
		if (provided == null) {
			throw new NullPointerException(
					"Cannot return null from a non-@Nullable @Provides method");
		}
		return provided;
	}

	/**
	 * Builds a factory with the same arguments as the constructor, returned as the Factory
	 * interface.
	 */
	public static Factory<ProjectClient> create(ProjectClientModule module, Provider<ProjectConnection> connProvider, Provider<AssetRepository> repoProvider, Provider<SceneFactory.Client> scene_clientProvider, Provider<SoundProjectFactory.Client> sound_clientProvider, Provider<ProjectOptions> optionsProvider, Provider<JSONSupport> jsonProvider) {
		return new ProjectClientModule_ProvideProjectClientFactory(module, connProvider,
				repoProvider, scene_clientProvider, sound_clientProvider, optionsProvider,
				jsonProvider);
	}
}
