/*
 * Dagger component, scoped per fragment, that builds the editor's object graph from the
 * activity-level component plus the editor, project client, project player and render modules. It
 * exposes the shared EditorSession, the session create info and an optional download manager. It
 * also injects the editor fragments and chooser mediators.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.VideoActivityComponent;
import com.duanqu.qupai.asset.DownloadManager;
import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.ui.render.RenderProjectClientModule;

import dagger.Component;

import javax.annotation.Nullable;

@Component(
        dependencies = {
                VideoActivityComponent.class
        },
        modules = {
                EditorModule.class,
                ProjectClientModule.class,
                ProjectPlayerModule.class,
                RenderProjectClientModule.class
        }
)
@PerFragment
abstract class EditorComponent {
    abstract EditorSession getEditorSession();

    abstract VideoSessionCreateInfo getCreateInfo();

    // May return null, matching the nullable provider in EditorModule.
    abstract @Nullable DownloadManager getDownloader();

    abstract void inject(VideoEditFragment2 that);

    abstract void inject(PhotoEditFragment that);

    abstract void inject(EffectDownloadButtonMediator that);

    abstract void inject(AudioMixChooserMediator2 that);

    abstract void inject(CaptionChooserMediator that);

    abstract void inject(DIYOverlayChooserMediator2 that);

    abstract void inject(MVChooserMediator2 that);
}
