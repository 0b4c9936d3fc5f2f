/*
 * Dagger members injector for PhotoActivity. It is built once with a supertype injector and five
 * providers, and each injectMembers call fills the activity's five injected fields. The supertype
 * injector runs first. Then every field is assigned from its provider, overwriting what it held,
 * including any session client set earlier.
 */
package com.duanqu.qupai;

import android.app.Activity;

import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PhotoActivity_MembersInjector implements MembersInjector<PhotoActivity> {
  private final MembersInjector<Activity> supertypeInjector;
  private final Provider<VideoActivityTracker> _TrackerProvider;
  private final Provider<WorkspaceClient> _PMClientProvider;
  private final Provider<ProjectConnection> _ClipManagerProvider;
  private final Provider<VideoSessionClient> _SessionClientProvider;
  private final Provider<UISettings> _UISettingsProvider;

  public PhotoActivity_MembersInjector(
      MembersInjector<Activity> supertypeInjector, 
      Provider<VideoActivityTracker> _TrackerProvider, 
      Provider<WorkspaceClient> _PMClientProvider, 
      Provider<ProjectConnection> _ClipManagerProvider, 
      Provider<VideoSessionClient> _SessionClientProvider, 
      Provider<UISettings> _UISettingsProvider) {
    // These asserts check for null only when assertions are enabled; otherwise a null provider
    // fails later, inside injectMembers.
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
  public void injectMembers(PhotoActivity instance) {
    // A null instance is rejected with a clear message before any provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are injected before this class's own fields.
    supertypeInjector.injectMembers(instance);
    instance._Tracker = _TrackerProvider.get();
    instance._PMClient = _PMClientProvider.get();
    instance._ClipManager = _ClipManagerProvider.get();
    instance._SessionClient = _SessionClientProvider.get();
    instance._UISettings = _UISettingsProvider.get();
  }

  /**
   * Static factory that only forwards to the constructor, so both paths apply the same null
   * checks.
   */
  public static MembersInjector<PhotoActivity> create(
      MembersInjector<Activity> supertypeInjector, 
      Provider<VideoActivityTracker> _TrackerProvider, 
      Provider<WorkspaceClient> _PMClientProvider, 
      Provider<ProjectConnection> _ClipManagerProvider, 
      Provider<VideoSessionClient> _SessionClientProvider, 
      Provider<UISettings> _UISettingsProvider) {  
      return new PhotoActivity_MembersInjector(supertypeInjector, _TrackerProvider, _PMClientProvider, _ClipManagerProvider, _SessionClientProvider, _UISettingsProvider);
  }
}
