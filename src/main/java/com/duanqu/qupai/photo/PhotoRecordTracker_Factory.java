/*
 * Builds PhotoRecordTracker instances for dependency injection. It holds one Provider per
 * constructor argument plus a MembersInjector. Each get() pulls a value from every provider, calls
 * the constructor, and then runs member injection on the new object. create is a static shortcut
 * to the constructor. The factory itself caches nothing, so any per-fragment sharing must come
 * from whatever wraps it.
 */
package com.duanqu.qupai.photo;

import android.content.SharedPreferences;

import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.recorder.ClipManager;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.widget.overlay.OverlayManager;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class PhotoRecordTracker_Factory implements Factory<PhotoRecordTracker> {
  private final MembersInjector<PhotoRecordTracker> membersInjector;
  private final Provider<PhotoFragment> fragmentProvider;
  private final Provider<ClipManager> cmProvider;
  private final Provider<OverlayManager> omProvider;
  private final Provider<SharedPreferences> prefsProvider;
  private final Provider<Tracker> trackerProvider;
  private final Provider<UISettings> ui_settingsProvider;

  public PhotoRecordTracker_Factory(MembersInjector<PhotoRecordTracker> membersInjector, Provider<PhotoFragment> fragmentProvider, Provider<ClipManager> cmProvider, Provider<OverlayManager> omProvider, Provider<SharedPreferences> prefsProvider, Provider<Tracker> trackerProvider, Provider<UISettings> ui_settingsProvider) {  
    // These asserts reject null arguments only when Java assertions are enabled. Otherwise a null
    // is stored and shows up as a NullPointerException on the first get().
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
  public PhotoRecordTracker get() {  
    // Providers are called in constructor parameter order, and each call builds a new tracker,
    // which in turn builds its own PhotoRecordTutorial.
    PhotoRecordTracker instance = new PhotoRecordTracker(fragmentProvider.get(), cmProvider.get(), omProvider.get(), prefsProvider.get(), trackerProvider.get(), ui_settingsProvider.get());
    // Member injection runs after construction, so nothing it sets is available inside the
    // constructor.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<PhotoRecordTracker> create(MembersInjector<PhotoRecordTracker> membersInjector, Provider<PhotoFragment> fragmentProvider, Provider<ClipManager> cmProvider, Provider<OverlayManager> omProvider, Provider<SharedPreferences> prefsProvider, Provider<Tracker> trackerProvider, Provider<UISettings> ui_settingsProvider) {  
    return new PhotoRecordTracker_Factory(membersInjector, fragmentProvider, cmProvider, omProvider, prefsProvider, trackerProvider, ui_settingsProvider);
  }
}
