package com.duanqu.qupai.recorder;

import android.content.SharedPreferences;

import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.media.Recorder9;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory that builds a RecorderSession on each get() by resolving six providers and passing the
 * results to RecorderModule.provideSession. It stores only the module and the providers, never a
 * session. create is the static way to build it.
 */
public final class RecorderModule_ProvideSessionFactory implements Factory<RecorderSession> {
  private final RecorderModule module;
  private final Provider<RecorderSessionClient> session_clientProvider;
  private final Provider<UISettings> ui_settingsProvider;
  private final Provider<ProjectOptions> optionsProvider;
  private final Provider<Recorder9> recorderProvider;
  private final Provider<ClipManager> cmProvider;
  private final Provider<SharedPreferences> prefsProvider;

  public RecorderModule_ProvideSessionFactory(RecorderModule module, Provider<RecorderSessionClient> session_clientProvider, Provider<UISettings> ui_settingsProvider, Provider<ProjectOptions> optionsProvider, Provider<Recorder9> recorderProvider, Provider<ClipManager> cmProvider, Provider<SharedPreferences> prefsProvider) {  
    // Each assert checks one argument only when assertions are enabled; with them disabled, a null
    // provider is stored and fails at the first get().
    assert module != null;
    this.module = module;
    assert session_clientProvider != null;
    this.session_clientProvider = session_clientProvider;
    assert ui_settingsProvider != null;
    this.ui_settingsProvider = ui_settingsProvider;
    assert optionsProvider != null;
    this.optionsProvider = optionsProvider;
    assert recorderProvider != null;
    this.recorderProvider = recorderProvider;
    assert cmProvider != null;
    this.cmProvider = cmProvider;
    assert prefsProvider != null;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public RecorderSession get() {  
    // The providers are called left to right in provideSession's parameter order: session client,
    // UI settings, options, recorder, clip manager, shared preferences. The clip manager provider
    // may in turn ask for the project options and connection. A failure in any provider propagates
    // out of get() before provideSession is called.
    RecorderSession provided = module.provideSession(session_clientProvider.get(), ui_settingsProvider.get(), optionsProvider.get(), recorderProvider.get(), cmProvider.get(), prefsProvider.get());
    // The module method must not return null, and this check turns a null into an immediate
    // NullPointerException.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Returns a new factory each time; callers that need a single shared session must cache the
   * result themselves.
   */
  public static Factory<RecorderSession> create(RecorderModule module, Provider<RecorderSessionClient> session_clientProvider, Provider<UISettings> ui_settingsProvider, Provider<ProjectOptions> optionsProvider, Provider<Recorder9> recorderProvider, Provider<ClipManager> cmProvider, Provider<SharedPreferences> prefsProvider) {  
    return new RecorderModule_ProvideSessionFactory(module, session_clientProvider, ui_settingsProvider, optionsProvider, recorderProvider, cmProvider, prefsProvider);
  }
}
