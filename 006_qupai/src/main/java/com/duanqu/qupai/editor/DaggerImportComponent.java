/*
 * Injects dependencies into ImportVideoFragment, using DraftsActivityComponent as the parent that
 * supplies them. The Builder collects the required DraftsActivityComponent and build() checks it
 * and constructs the component. initialize() then wraps the parent's getTracker() in a Tracker
 * provider and hands it to the fragment's members injector, which inject() calls.
 * draftsActivityComponent(...) must be called before build().
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.DraftsActivityComponent;
import com.duanqu.qupai.tracking.Tracker;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DaggerImportComponent extends ImportComponent {

    /**
     * Holds no cached value: each get() asks the parent component again, so every injected
     * fragment gets whatever getTracker() returns at that moment.
     */
    private Provider<Tracker> getTrackerProvider;
    private MembersInjector<ImportVideoFragment> importVideoFragmentMembersInjector;

    private DaggerImportComponent(Builder builder){
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        this.getTrackerProvider =
                new Factory<Tracker>() {
                    // Captured when the factory is created, so setting another component on the
                    // builder after build() does not change this instance.
                    private final DraftsActivityComponent draftsActivityComponent =
                            builder.draftsActivityComponent;

                    @Override
                    public Tracker get() {
                        Tracker provided = draftsActivityComponent.getTracker();
                        // A parent that returns null fails here at injection time rather than
                        // leaving the fragment with a null tracker.
                        if (provided == null) {
                            throw new NullPointerException(
                                    "Cannot return null from a non-@Nullable component method");
                        }
                        return provided;
                    }
                };

        // The no-op supertype injector means nothing is injected into the Fragment base class;
        // only the tracker field is set.
        this.importVideoFragmentMembersInjector =
                ImportVideoFragment_MembersInjector.create(
                        MembersInjectors.noOp(), getTrackerProvider);
    }

    @Override
    public void inject(ImportVideoFragment importVideoFragment) {
        importVideoFragmentMembersInjector.injectMembers(importVideoFragment);
    }

    public static final class Builder {
        private DraftsActivityComponent draftsActivityComponent;

        private Builder() { }

        public ImportComponent build() {
            // Catches a builder whose setter was never called, before any provider is wired.
            if (draftsActivityComponent == null) {
                throw new IllegalStateException("draftsActivityComponent must be set");
            }
            return new DaggerImportComponent(this);
        }

        public Builder draftsActivityComponent(DraftsActivityComponent draftsActivityComponent) {
            // Rejects null at the setter so the error points at the caller that passed it.
            if (draftsActivityComponent == null) {
                throw new NullPointerException("draftsActivityComponent");
            }
            this.draftsActivityComponent = draftsActivityComponent;
            return this;
        }
    }
}
