/*
 * Holds the editor's per-fragment collaborators and turns user choices into project changes.
 * Picking music or an MV updates the ProjectClient and commits it, opening a download page goes
 * through the PageNavigator, and dubbing swaps a DubbingFragment into the editor's root view. When
 * the project is already dubbed and the call is not marked confirmed, these actions instead show
 * an AlertDialogFragment targeted at the editor fragment, whose positive button carries an action
 * URI from EditorAction, and return without changing anything.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.dialog.AlertDialogFragment;
import com.duanqu.qupai.editor.dubbing.DubbingFragment;
import com.duanqu.qupai.engine.session.PageNavigator;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.ToastUtils;

import java.util.HashSet;

import javax.inject.Inject;

/**
 * The session data holder of the editor.
 */
@PerFragment
class EditorSession {
    private static final String TAG = "Editor";
    private final VideoEditFragment2 _Fragment;
    private final AssetRepository _Repo;
    private final PageNavigator _Navigator;
    private final ProjectClient _Client;

    @Inject
    EditorSession(VideoEditFragment2 fragment, AssetRepository repo,
                  PageNavigator nav, ProjectClient client) {
        _Fragment = fragment;
        _Repo = repo;
        _Navigator = nav;
        _Client = client;
    }

    AssetRepository getAssetRepo() { return _Repo; }

    /**
     * Maps each asset kind to a navigator page number; any other kind logs an error and yields 0.
     */
    private static int getDownloadPageID(AssetRepository.Kind kind) {

        switch (kind) {
            case MV:
                return 2;

            case SOUND:
                return 1;

            case DIY:
                return 3;
        }

        Log.e(TAG, "downlod page not available: " + kind);

        return 0;
    }

    boolean hasDownloadPage(AssetRepository.Kind kind) {

        // False when no navigator was injected; otherwise whatever the navigator reports for the
        // mapped page.
        return _Navigator != null && _Navigator.hasPage(getDownloadPageID(kind));
    }

    void openDownloadPage(AssetRepository.Kind kind) {

        if (_Navigator == null) {
            Log.e(TAG, "PageNavigator is not available");
            return;
        }

        // The kind's new-asset marker is cleared in the repository before the page opens.
        _Repo.clearNew(kind);

        int page = getDownloadPageID(kind);

        _Navigator.openPage(page, _Fragment, 2);
    }

    void startDubbing(boolean confirmed) {


        // A confirmed call, or a project that is not yet dubbed, goes straight to the dubbing
        // screen.
        if (! confirmed && _Client.isDubbed()) {

            Uri uri = EditorAction.startDubbing(true);

            confirmActionYesOrNo(uri, R.string.dlg_message_qupai_confirm_start_dubbing);
        }
        else {

            FragmentManager fm = _Fragment.getFragmentManager();

            DubbingFragment d = new DubbingFragment();

            fm.beginTransaction().replace(R.id.view_root, d).addToBackStack(null).commit();
            // Runs the replace now rather than on a later pass, so the dubbing fragment is in
            // place when this method returns.
            fm.executePendingTransactions();
        }
    }

    void confirmActionOKOrCancel(Uri action, int message) {

        confirmAction(action, message, R.string.qupai_dlg_button_ok, R.string.qupai_dlg_button_cancel);
    }

    void confirmActionYesOrNo(Uri action, int message) {

        confirmAction(action, message, R.string.qupai_dlg_button_yes, R.string.qupai_dlg_button_no);
    }

    private void confirmAction(Uri action, int message, int positive, int negative) {

        Intent intent = new Intent();
        intent.setData(action);
        Fragment fragment = new AlertDialogFragment.Builder()
                .setMessage(message)
                .setNegative(negative)
                .setPositive(positive)
                .setPositiveIntent(intent)
                .get();

        // Results from the dialog go to the editor fragment with request code 5.
        fragment.setTargetFragment(_Fragment, 5);

        FragmentManager fm = _Fragment.getFragmentManager();
        // Added without a container view or tag, so it shows only as a dialog.
        fm.beginTransaction().add(fragment,null).commit();
    }

    AssetInfo getActiveAudioAsset() {

        return _Client.getResolvedAudioMix();
    }

    AssetInfo getActiveMV() {

        String uri = _Client.getVideoMV();

        // No MV URI on the client means no active MV; otherwise the repository resolves the URI.
        return uri == null ? null : _Repo.resolveAsset(uri);
    }

    boolean useMusic(String uri, boolean confirmed) {

        if (uri != null && ! confirmed && _Client.isDubbed()) {
            // confirm first if dubbed.

            Uri action = EditorAction.useAsset(uri, true);

            confirmActionOKOrCancel(action, R.string.dlg_message_qupai_confirm_use_music);

            // False tells the caller that nothing was applied yet and that the dialog is pending.
            return false;

        }

        // Choosing a track drops the dubbing track first, while a null URI only clears the audio
        // mix and keeps any dubbing.
        if (uri != null) _Client.removeDubbingTrack();

        _Client.setAudioMix(uri);

        _Client.commit();

        return true;
    }
    // IDs of locked MVs whose toast has already been shown
    HashSet<Long> isChecklist = new HashSet<>();
    public boolean useMV(String uri, boolean confirmed) {
        if (uri == null) {
            // always success when set to null
            _Client.setMV(null);

            _Client.commit();

            return true;
        }

        if (! confirmed && _Client.isDubbed()) {
            // confirm first if dubbed.
            Uri action = EditorAction.useAsset(uri, true);

            confirmActionOKOrCancel(action, R.string.dlg_message_qupai_confirm_use_mv);

            return false;
        }

        _Client.removeDubbingTrack();

        _Client.setMV(uri);

        _Client.commit();

        // The MV is applied even when it is locked. The lock only triggers a toast, which
        // isChecklist limits to once per asset ID for the lifetime of this session.
        AssetInfo info = _Repo.resolveAsset(uri);
        if(info != null && info.isLocked()){
            // 过滤锁住的MV
            if(!isChecklist.contains(info.getID())){
                ToastUtils.showMVLockedToast(_Fragment.getActivity());
                isChecklist.add(info.getID());
            }
        }
        return true;
    }

    public boolean willGenerateMV() {
        return _Client.willGenerateMV();
    }


}
