/*
 * Dagger factory that creates a ProjectClient by taking one value from each of five providers and
 * passing them to ProjectClientModule.provideProjectClient. The factory itself caches nothing, so
 * each get call builds a new client that registers itself on the connection.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.stage.SceneFactory;

import dagger.internal.Factory;

public final class ProjectClientModule_ProvideProjectClientFactory implements Factory<ProjectClient> {
  private final ProjectClientModule module;
  private final javax.inject.Provider<com.duanqu.qupai.project.ProjectConnection> connProvider;
  private final javax.inject.Provider<AssetRepository> repoProvider;
  private final javax.inject.Provider<SceneFactory.Client> scene_clientProvider;
  private final javax.inject.Provider<SoundProjectFactory.Client> sound_clientProvider;
  private final javax.inject.Provider<VideoSessionCreateInfo> infoProvider;

  public ProjectClientModule_ProvideProjectClientFactory(
      ProjectClientModule module,
      javax.inject.Provider<ProjectConnection> connProvider,
      javax.inject.Provider<AssetRepository> repoProvider,
      javax.inject.Provider<SceneFactory.Client> scene_clientProvider,
      javax.inject.Provider<SoundProjectFactory.Client> sound_clientProvider,
      javax.inject.Provider<VideoSessionCreateInfo> infoProvider) {
    // These asserts run only when the JVM has assertions enabled; without them a null provider is
    // accepted here and fails later, in get.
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
    assert infoProvider != null;
    this.infoProvider = infoProvider;
  }

  /**
   * Providers are read in the order of provideProjectClient's parameters. A null result is
   * rejected with an exception, so an injection site never receives null.
   */
  @Override public ProjectClient get() {
    ProjectClient provided = module.provideProjectClient(connProvider.get(), repoProvider.get(), scene_clientProvider.get(), sound_clientProvider.get(), infoProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static entry point that does the same as the constructor and returns the result typed as
   * Factory.
   */
  public static Factory<ProjectClient> create(
      ProjectClientModule module,
      javax.inject.Provider<ProjectConnection> connProvider,
      javax.inject.Provider<AssetRepository> repoProvider,
      javax.inject.Provider<SceneFactory.Client> scene_clientProvider,
      javax.inject.Provider<SoundProjectFactory.Client> sound_clientProvider,
      javax.inject.Provider<VideoSessionCreateInfo> infoProvider) {
    return new ProjectClientModule_ProvideProjectClientFactory(module, connProvider, repoProvider, scene_clientProvider, sound_clientProvider, infoProvider);
  }
}
