/*
 * Dagger component for the editor's fragment scope: it takes bindings from VideoActivityComponent
 * and EditorModule, injects the fragment and four mediators, and exposes the EditorSession.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.VideoActivityComponent;
import com.duanqu.qupai.dagger.PerFragment;

import dagger.Component;

@Component(dependencies = VideoActivityComponent.class, modules = EditorModule.class)
@PerFragment
abstract class EditorComponent {

    abstract void inject(VideoEditFragment2 fragment);

    abstract void inject(EffectDownloadButtonMediator view);


    abstract void inject(AudioMixChooserMediator2 view);

    abstract void inject(DIYOverlayChooserMediator2 view);
    abstract void inject(MVChooserMediator2 view);

    abstract EditorSession getEditorSession();
}
