/*
 * Builds RecorderTracker objects from one Provider per constructor argument, plus a
 * MembersInjector for any injected members. The constructor only stores the providers. Each get()
 * call takes a fresh value from every provider, constructs a new tracker with them and then runs
 * member injection on it. The static create method is a plain shortcut for the constructor.
 */
package com.duanqu.qupai.recorder;

import android.content.SharedPreferences;

import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecorderTracker_Factory implements Factory<RecorderTracker> {
  private final MembersInjector<RecorderTracker> membersInjector;
  private final Provider<VideoRecordFragment> fragmentProvider;
  private final Provider<ClipManager> cmProvider;
  private final Provider<OverlayManager> omProvider;
  private final Provider<SharedPreferences> prefsProvider;
  private final Provider<Tracker> trackerProvider;
  private final Provider<UISettings> ui_settingsProvider;

  public RecorderTracker_Factory(
      MembersInjector<RecorderTracker> membersInjector,
      Provider<VideoRecordFragment> fragmentProvider,
      Provider<ClipManager> cmProvider,
      Provider<OverlayManager> omProvider,
      Provider<SharedPreferences> prefsProvider,
      Provider<Tracker> trackerProvider,
      Provider<UISettings> ui_settingsProvider) {
    // These asserts check for null only when Java assertions are enabled at run time. Otherwise a
    // null provider only fails later, inside get().
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert fragmentProvider != null;
    this.fragmentProvider = fragmentProvider;
    assert cmProvider != null;
    this.cmProvider = cmProvider;
    assert omProvider != null;
    this.omProvider = omProvider;
    assert prefsProvider != null;
    this.prefsProvider = prefsProvider;
    assert trackerProvider != null;
    this.trackerProvider = trackerProvider;
    assert ui_settingsProvider != null;
    this.ui_settingsProvider = ui_settingsProvider;
  }

  @Override
  public RecorderTracker get() {
    // The provider values are passed in the constructor's parameter order: fragment, clip manager,
    // overlay manager, preferences, tracker, UI settings.
    RecorderTracker instance = new RecorderTracker(
        fragmentProvider.get(), cmProvider.get(), omProvider.get(), prefsProvider.get(), trackerProvider.get(), ui_settingsProvider.get());
    // Member injection runs after construction, so injected fields are not yet set while the
    // constructor runs.
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * Takes the same arguments in the same order as the constructor.
   */
  public static Factory<RecorderTracker> create(
      MembersInjector<RecorderTracker> membersInjector,
      Provider<VideoRecordFragment> fragmentProvider,
      Provider<ClipManager> cmProvider,
      Provider<OverlayManager> omProvider,
      Provider<SharedPreferences> prefsProvider,
      Provider<Tracker> trackerProvider,
      Provider<UISettings> ui_settingsProvider) {
    return new RecorderTracker_Factory(membersInjector, fragmentProvider, cmProvider, omProvider, prefsProvider, trackerProvider, ui_settingsProvider);
  }
}
