/*
 * Dagger members injector that fills the injected fields of a VideoActivity. Each of the five
 * fields has its own Provider, captured once at construction by the static create method or the
 * constructor. injectMembers first lets the Activity supertype injector run, then pulls one value
 * from each provider and assigns it to the activity's fields. Whether the values are fresh or
 * shared depends on how each provider is bound elsewhere.
 */
package com.duanqu.qupai;

import android.app.Activity;

import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.recorder.EditorCreateInfo;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VideoActivity_MembersInjector implements MembersInjector<VideoActivity> {
  private final MembersInjector<Activity> supertypeInjector;

  private final Provider<VideoActivityTracker> _TrackerProvider;

  private final Provider<WorkspaceClient> _PMClientProvider;

  private final Provider<ProjectConnection> _ClipManagerProvider;

  private final Provider<VideoSessionClient> _SessionClientProvider;

  private final Provider<EditorCreateInfo> _CreateInfoProvider;

  public VideoActivity_MembersInjector(
      MembersInjector<Activity> supertypeInjector,
      Provider<VideoActivityTracker> _TrackerProvider,
      Provider<WorkspaceClient> _PMClientProvider,
      Provider<ProjectConnection> _ClipManagerProvider,
      Provider<VideoSessionClient> _SessionClientProvider,
      Provider<EditorCreateInfo> _CreateInfoProvider) {  
    // Java assertions only run when they are enabled, so with them off a null provider is stored
    // and fails later, inside injectMembers.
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
    assert _CreateInfoProvider != null;
    this._CreateInfoProvider = _CreateInfoProvider;
  }

  @Override
  public void injectMembers(VideoActivity instance) {  
    // A null activity is rejected before any provider is touched, so no provider get runs on that
    // path.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype injection comes first, so fields declared on Activity are set before the ones
    // declared on VideoActivity.
    supertypeInjector.injectMembers(instance);
    // Each call to injectMembers calls every provider's get again, so injecting twice may hand out
    // new objects.
    instance._Tracker = _TrackerProvider.get();
    instance._PMClient = _PMClientProvider.get();
    instance._ClipManager = _ClipManagerProvider.get();
    instance._SessionClient = _SessionClientProvider.get();
    instance._CreateInfo = _CreateInfoProvider.get();
  }

  public static MembersInjector<VideoActivity> create(
      MembersInjector<Activity> supertypeInjector, 
      Provider<VideoActivityTracker> _TrackerProvider, 
      Provider<WorkspaceClient> _PMClientProvider, 
      Provider<ProjectConnection> _ClipManagerProvider, 
      Provider<VideoSessionClient> _SessionClientProvider, 
      Provider<EditorCreateInfo> _CreateInfoProvider) {  
    // Same as calling the constructor; it exists so generated component code can build the
    // injector from a static call.
    return new VideoActivity_MembersInjector(supertypeInjector, _TrackerProvider, _PMClientProvider, _ClipManagerProvider, _SessionClientProvider, _CreateInfoProvider);
  }
}
