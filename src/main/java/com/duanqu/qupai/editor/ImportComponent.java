/*
 * Dagger component, scoped per fragment and dependent on the drafts activity component, that
 * injects ImportVideoFragment using ImportVideoModules.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.DraftsActivityComponent;
import com.duanqu.qupai.dagger.PerFragment;

import dagger.Component;

@PerFragment
@Component(dependencies = DraftsActivityComponent.class,
        modules = ImportVideoModules.class
)
abstract class ImportComponent {
    abstract void inject(ImportVideoFragment fragment);
}
