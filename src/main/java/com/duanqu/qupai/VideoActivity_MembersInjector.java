/*
 * Fills VideoActivity's injected fields from one provider each, after first running the supertype
 * injector. The providers are passed in once at construction and queried on every injectMembers
 * call.
 */
package com.duanqu.qupai;

import android.app.Activity;

import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("all") // Unchecked conversions are expected in dagger-generated code.
public final class VideoActivity_MembersInjector implements MembersInjector<VideoActivity> {
  private final MembersInjector<Activity> supertypeInjector;
  private final Provider<VideoActivityTracker> _TrackerProvider;
  private final Provider<WorkspaceClient> _PMClientProvider;
  private final Provider<ProjectConnection> _ClipManagerProvider;
  private final Provider<VideoSessionClient> _SessionClientProvider;
  private final Provider<UISettings> _UISettingsProvider;

  public VideoActivity_MembersInjector(
      MembersInjector<Activity> supertypeInjector,
      Provider<VideoActivityTracker> _TrackerProvider,
      Provider<WorkspaceClient> _PMClientProvider,
      Provider<ProjectConnection> _ClipManagerProvider,
      Provider<VideoSessionClient> _SessionClientProvider,
      Provider<UISettings> _UISettingsProvider) {  
    // These checks run only when assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert _TrackerProvider != null;
    this._TrackerProvider = _TrackerProvider;
    assert _PMClientProvider != null;
    this._PMClientProvider = _PMClientProvider;
    assert _ClipManagerProvider != null;
    this._ClipManagerProvider = _ClipManagerProvider;
    assert _SessionClientProvider != null;
    this._SessionClientProvider = _SessionClientProvider;
    assert _UISettingsProvider != null;
    this._UISettingsProvider = _UISettingsProvider;
  }

  @Override
  public void injectMembers(VideoActivity instance) {
    // A null instance is rejected explicitly, before any provider is queried.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype injector runs first, so inherited fields are filled before this class's own.
    supertypeInjector.injectMembers(instance);
    // get() is called on every injection, and activity-scoped providers return the same object
    // within one component.
    instance._Tracker = _TrackerProvider.get();
    instance._PMClient = _PMClientProvider.get();
    instance._ClipManager = _ClipManagerProvider.get();
    instance._SessionClient = _SessionClientProvider.get();
    instance._UISettings = _UISettingsProvider.get();
  }

  /**
   * Static factory that builds the injector with the same arguments as the constructor.
   */
  public static MembersInjector<VideoActivity> create(
      MembersInjector<Activity> supertypeInjector,
      Provider<VideoActivityTracker> _TrackerProvider,
      Provider<WorkspaceClient> _PMClientProvider,
      Provider<ProjectConnection> _ClipManagerProvider,
      Provider<VideoSessionClient> _SessionClientProvider,
      Provider<UISettings> _UISettingsProvider) {  
      return new VideoActivity_MembersInjector(
          supertypeInjector, 
          _TrackerProvider, 
          _PMClientProvider, 
          _ClipManagerProvider, 
          _SessionClientProvider, 
          _UISettingsProvider);
  }
}
