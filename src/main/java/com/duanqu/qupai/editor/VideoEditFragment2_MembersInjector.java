/*
 * Fills the injectable fields of a VideoEditFragment2, running the Fragment-level injector first.
 * One Provider is held per field and asked for a value on every injectMembers call, so whether the
 * fragment gets a shared or a new object depends on the provider passed in. create is a static
 * shortcut for the constructor.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetRepositoryClient;
import com.duanqu.qupai.media.android.ProjectPlayerControl;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VideoEditFragment2_MembersInjector implements MembersInjector<VideoEditFragment2> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<ProjectPlayerControl> _PlayerProvider;
  private final Provider<ProjectClient> _ClientProvider;
  private final Provider<AssetRepositoryClient> _RepoClientProvider;
  private final Provider<EditorSession> _EditProvider;
  private final Provider<EditorTracker> _TrackerProvider;
  private final Provider<AssetRepository> _DataProvider;

  /**
   * The asserts only run when Java assertions are enabled; otherwise a null provider is stored and
   * fails later, at the first injectMembers call.
   */
  public VideoEditFragment2_MembersInjector(MembersInjector<Fragment> supertypeInjector,
      Provider<ProjectPlayerControl> _PlayerProvider,
      Provider<ProjectClient> _ClientProvider,
      Provider<AssetRepositoryClient> _RepoClientProvider,
      Provider<EditorSession> _EditProvider,
      Provider<EditorTracker> _TrackerProvider,
      Provider<AssetRepository> _DataProvider) {    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;    assert _PlayerProvider != null;
    this._PlayerProvider = _PlayerProvider;    assert _ClientProvider != null;
    this._ClientProvider = _ClientProvider;    assert _RepoClientProvider != null;
    this._RepoClientProvider = _RepoClientProvider;    assert _EditProvider != null;
    this._EditProvider = _EditProvider;    assert _TrackerProvider != null;
    this._TrackerProvider = _TrackerProvider;    assert _DataProvider != null;
    this._DataProvider = _DataProvider;  }

  @Override
  public void injectMembers(VideoEditFragment2 instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are injected before the subclass fields, matching the order of
    // construction.
    supertypeInjector.injectMembers(instance);
    // Providers are queried in this order; if one throws, the fields after it stay unset.
    instance._Player = _PlayerProvider.get();
    instance._Client = _ClientProvider.get();
    instance._RepoClient = _RepoClientProvider.get();
    instance._Edit = _EditProvider.get();
    instance._Tracker = _TrackerProvider.get();
    instance._DataProvider = _DataProvider.get();
  }

  public static MembersInjector<VideoEditFragment2> create(MembersInjector<Fragment> supertypeInjector,
      Provider<ProjectPlayerControl> _PlayerProvider,
      Provider<ProjectClient> _ClientProvider,
      Provider<AssetRepositoryClient> _RepoClientProvider,
      Provider<EditorSession> _EditProvider,
      Provider<EditorTracker> _TrackerProvider,
      Provider<AssetRepository> _DataProvider) {
    return new VideoEditFragment2_MembersInjector(supertypeInjector, _PlayerProvider, _ClientProvider, _RepoClientProvider, _EditProvider, _TrackerProvider, _DataProvider);
  }
}
