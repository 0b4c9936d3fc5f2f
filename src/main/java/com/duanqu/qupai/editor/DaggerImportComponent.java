/*
 * Gives ImportVideoFragment a DraftTracker built from the fragment that ImportVideoModules
 * provides and the tracker read from the DraftsActivityComponent. Both inputs must be set on the
 * Builder before build(), and the tracker is scoped so one instance serves the component.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;

import com.duanqu.qupai.DraftsActivityComponent;
import com.duanqu.qupai.tracking.Tracker;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerImportComponent extends ImportComponent {
  private Provider<Fragment> providerFragmentProvider;
  private Provider<Tracker> getTrackerProvider;
  private Provider<DraftTracker> draftTrackerProvider;
  private MembersInjector<ImportVideoFragment> importVideoFragmentMembersInjector;

  private DaggerImportComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The draft tracker's create call captures the two providers assigned before it, so this order
   * has to stay.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {  
    this.providerFragmentProvider = ImportVideoModules_ProviderFragmentFactory.create(builder.importVideoModules);

    this.getTrackerProvider = new Factory<Tracker>() {
      // Captures the drafts component at initialization; each get asks it for the tracker again.
      private final DraftsActivityComponent draftsActivityComponent = builder.draftsActivityComponent;

      @Override
      public Tracker get() {
        Tracker returnValue = draftsActivityComponent.getTracker();
        // A null tracker from the parent fails here rather than inside DraftTracker.
        if (returnValue == null) {
          throw new NullPointerException(
              "Cannot return null from a non-@Nullable component method");
        }
        return returnValue;
      }
    };

    // Scoped, so every ImportVideoFragment injected from this component shares one DraftTracker.
    this.draftTrackerProvider = ScopedProvider.create(DraftTracker_Factory.create(MembersInjectors.<DraftTracker>noOp(), providerFragmentProvider, getTrackerProvider));

    // The no-op Fragment injector skips the platform supertype; only the draft tracker is
    // injected.
    this.importVideoFragmentMembersInjector = ImportVideoFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), draftTrackerProvider);
  }

  @Override
  public void inject(ImportVideoFragment fragment) {
    importVideoFragmentMembersInjector.injectMembers(fragment);
  }

  public static final class Builder {  
    private ImportVideoModules importVideoModules;
    private DraftsActivityComponent draftsActivityComponent;

    private Builder() {
    }

    /**
     * Unlike the other components this one has no optional module: a missing ImportVideoModules or
     * DraftsActivityComponent throws IllegalStateException.
     */
    public ImportComponent build() {  
      if (importVideoModules == null) {
        throw new IllegalStateException("importVideoModules must be set");
      }
      if (draftsActivityComponent == null) {
        throw new IllegalStateException("draftsActivityComponent must be set");
      }
      return new DaggerImportComponent(this);
    }

    /**
     * Null is rejected at once with a NullPointerException naming the argument.
     */
    public Builder importVideoModules(ImportVideoModules importVideoModules) {  
      if (importVideoModules == null) {
        throw new NullPointerException("importVideoModules");
      }
      this.importVideoModules = importVideoModules;
      return this;
    }

    public Builder draftsActivityComponent(DraftsActivityComponent draftsActivityComponent) {  
      if (draftsActivityComponent == null) {
        throw new NullPointerException("draftsActivityComponent");
      }
      this.draftsActivityComponent = draftsActivityComponent;
      return this;
    }
  }
}
