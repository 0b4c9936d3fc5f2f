/*
 * Declares the per-fragment component that injects ImportVideoFragment using bindings exposed by
 * DraftsActivityComponent.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.DraftsActivityComponent;
import com.duanqu.qupai.dagger.PerFragment;

import dagger.Component;

@PerFragment
@Component(dependencies = DraftsActivityComponent.class)
abstract class ImportComponent{
    abstract void inject(ImportVideoFragment importVideoFragment);
}
