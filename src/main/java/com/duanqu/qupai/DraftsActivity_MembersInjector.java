/*
 * Fills a DraftsActivity's injected fields. The Activity supertype's injector runs first, then
 * Tracker, UISettings, ProjectConnection and WorkspaceClient are read from their providers in that
 * order. Each injectMembers call asks every provider anew, so the providers passed to create
 * decide whether instances are shared. The fields are written directly, which works because they
 * are package-private and this class sits in the same package.
 */
package com.duanqu.qupai;

import android.app.Activity;

import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DraftsActivity_MembersInjector implements MembersInjector<DraftsActivity> {
  private final MembersInjector<Activity> supertypeInjector;
  private final Provider<Tracker> _TrackerProvider;
  private final Provider<UISettings> _UISettingsProvider;
  private final Provider<ProjectConnection> _ClipManagerProvider;
  private final Provider<WorkspaceClient> _PMClientProvider;

  public DraftsActivity_MembersInjector(
      MembersInjector<Activity> supertypeInjector,
      Provider<Tracker> _TrackerProvider,
      Provider<UISettings> _UISettingsProvider,
      Provider<ProjectConnection> _ClipManagerProvider,
      Provider<WorkspaceClient> _PMClientProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert _TrackerProvider != null;
    this._TrackerProvider = _TrackerProvider;
    assert _UISettingsProvider != null;
    this._UISettingsProvider = _UISettingsProvider;
    assert _ClipManagerProvider != null;
    this._ClipManagerProvider = _ClipManagerProvider;
    assert _PMClientProvider != null;
    this._PMClientProvider = _PMClientProvider;
  }

  @Override
  public void injectMembers(DraftsActivity instance) {  
    // A null target fails at once with its own message instead of inside the supertype injector.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype fields come first, so the base part of the object is filled before the subclass
    // fields.
    supertypeInjector.injectMembers(instance);
    // If a provider throws, the fields assigned before it stay set and the ones after it stay
    // null.
    instance._Tracker = _TrackerProvider.get();
    instance._UISettings = _UISettingsProvider.get();
    instance._ClipManager = _ClipManagerProvider.get();
    instance._PMClient = _PMClientProvider.get();
  }

  public static MembersInjector<DraftsActivity> create(
      MembersInjector<Activity> supertypeInjector,
      Provider<Tracker> _TrackerProvider,
      Provider<UISettings> _UISettingsProvider,
      Provider<ProjectConnection> _ClipManagerProvider,
      Provider<WorkspaceClient> _PMClientProvider) {  
      return new DraftsActivity_MembersInjector(supertypeInjector, _TrackerProvider, _UISettingsProvider, _ClipManagerProvider, _PMClientProvider);
  }
}
