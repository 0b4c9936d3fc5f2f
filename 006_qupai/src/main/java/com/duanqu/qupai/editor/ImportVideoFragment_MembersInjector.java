/*
 * Fills an ImportVideoFragment's injectable field. injectMembers() rejects a null fragment, runs
 * the supertype injector for the Fragment base class first, then stores a Tracker from the
 * provider in the fragment's _Tracker field. create() is the factory the component uses to build
 * this injector.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;

import com.duanqu.qupai.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ImportVideoFragment_MembersInjector implements MembersInjector<ImportVideoFragment> {

    private final MembersInjector<Fragment> supertypeInjector;

    private final Provider<Tracker> _TrackerProvider;

    public ImportVideoFragment_MembersInjector(
            MembersInjector<Fragment> supertypeInjector, Provider<Tracker> _TrackerProvider){
        assert supertypeInjector != null;
        this.supertypeInjector = supertypeInjector;
        assert _TrackerProvider != null;
        this._TrackerProvider = _TrackerProvider;
    }

    @Override
    public void injectMembers(ImportVideoFragment instance) {

        if(instance == null){
            throw  new NullPointerException("Cannot inject members into a null reference");
        }
        // Base-class members are injected before the subclass field, so the subclass sees a fully
        // injected base class.
        supertypeInjector.injectMembers(instance);
        // Calls the provider once per injection; no value is kept between fragments.
        instance._Tracker = _TrackerProvider.get();
    }

    public static MembersInjector<ImportVideoFragment> create(
            MembersInjector<Fragment> supertypeInjector, Provider<Tracker> _TrackerProvider){
        return new ImportVideoFragment_MembersInjector(supertypeInjector, _TrackerProvider);
    }
}
