/*
 * Per-fragment controller through which the editor UI changes the project. It applies MV and music
 * choices through ProjectClient, opens download and dubbing pages, and rebuilds the player content
 * after changes. One EditParticipant can be registered per UIEditorPage. Lifecycle calls, saving
 * and export requests go to every registered participant, and only the participant of the active
 * page is marked active. When a choice would discard an existing dubbing track, it shows a
 * confirmation dialog instead. It then waits for the dialog's positive intent, which carries the
 * same action with confirmed set to true, to come back to the fragment.
 */
package com.duanqu.qupai.editor;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.dialog.AlertDialogFragment;
import com.duanqu.qupai.editor.dubbing.DubbingFragment;
import com.duanqu.qupai.engine.session.PageNavigator;
import com.duanqu.qupai.media.android.ProjectPlayerControl;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.UIEditorPage;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.utils.ToastUtils;

import java.util.HashSet;

import javax.inject.Inject;

@PerFragment
class EditorSession {

    private static final String TAG = "Editor";

    @Inject
    EditorSession(Fragment f,
                  ProjectPlayerControl pc,
                  AssetRepository repo,
                  PageNavigator nav,
                  ProjectClient cc) {
        _Fragment = f;
        _Repo = repo;
        _Navigator = nav;
        _Client = cc;

        _Player = pc;
    }
    AssetRepository getAssetRepo() {
        return _Repo;
    }

    /**
     * Maps MV, SOUND and DIY to pages 2, 1 and 3. Any other kind is logged and mapped to 0.
     */
    private static int getDownloadPageID(AssetRepository.Kind kind) {
        switch (kind) {
            case MV: return 2;
            case SOUND: return 1;
            case DIY: return 3;
            default:
                Log.e(TAG, "downlod page not available: " + kind);
                return 0;
        }
    }

    boolean hasDownloadPage(AssetRepository.Kind kind) {
        // False when no navigator was injected. An unmapped kind is checked as page 0.
        return _Navigator != null
                && _Navigator.hasPage(getDownloadPageID(kind));
    }

    void openDownloadPage(AssetRepository.Kind kind) {
        if (_Navigator == null) {
            Log.e(TAG, "PageNavigator is not available");
            return;
        }

        // Clears the repository's new-asset marks for this kind before the page opens.
        _Repo.clearNew(kind);

        int page = getDownloadPageID(kind);
        _Navigator.openPage(page, _Fragment, 2);
    }

    void startDubbing(boolean confirmed) {
        // If the project is already dubbed and the caller has not confirmed, a yes/no dialog is
        // shown instead. Its positive action is startDubbing(true), so the second pass skips this
        // check.
        if (!confirmed && _Client.isDubbed()) {
            Uri action = EditorAction.startDubbing(true);
            confirmActionYesOrNo(action, R.string.dlg_message_qupai_confirm_start_dubbing);
        } else {
            FragmentManager fm = _Fragment.getFragmentManager();
            fm.beginTransaction()
                    .replace(R.id.view_root, new DubbingFragment())
                    .addToBackStack(null)
                    .commit();
            // Commits are asynchronous. Executing the pending transaction here puts
            // DubbingFragment in place before this method returns.
            fm.executePendingTransactions();
        }
    }

    void confirmActionOKOrCancel(Uri action, int message) {
        confirmAction(action, message,
                R.string.qupai_dlg_button_ok,
                R.string.qupai_dlg_button_cancel);
    }

    void confirmActionYesOrNo(Uri action, int message) {
        confirmAction(action, message,
                R.string.qupai_dlg_button_yes,
                R.string.qupai_dlg_button_no);
    }
    /**
     * The dialog targets this session's fragment with request code 5. Its positive button sends an
     * Intent whose data is the action URI. The dialog is added without a container and the commit
     * is asynchronous, so this method returns before the dialog shows.
     */
    private void confirmAction(Uri action, int message, int positive, int negative) {
        Intent intent = new Intent();
        intent.setData(action);
        Fragment fragment = new AlertDialogFragment.Builder()
                .setMessage(message)
                .setNegative(negative)
                .setPositive(positive)
                .setPositiveIntent(intent)
                .get();
        fragment.setTargetFragment(_Fragment, 5);
        FragmentManager fm = _Fragment.getFragmentManager();
        fm.beginTransaction()
                .add(fragment, null)
                .commit();
    }

    AssetInfo getActiveAudioAsset() {
        return _Client.getResolvedAudioMix();
    }

    AssetInfo getActiveMVAsset() {
        AssetID asset_id = _Client.getVideoMV();
        // Null when the project has no MV.
        return asset_id == null ? null : _Repo.resolveAsset(asset_id);
    }

    AssetID getActiveMV() {
        return _Client.getVideoMV();
    }

    boolean useMusic(AssetInfo asset, boolean confirmed) {
        // A null asset means no music and is passed on as a null AssetID.
        AssetID asset_id = asset == null ? null : new AssetID(asset);
        return useMusic(asset_id, confirmed);
    }

    boolean useMusic(AssetID asset_id, boolean confirmed) {
        // Returns false only when a confirmation dialog was shown instead. Clearing the music with
        // null never asks and keeps the dubbing track. Any real choice removes the dubbing track
        // before the audio mix is set and committed.
        if (asset_id != null && !confirmed && _Client.isDubbed()) {
            confirmActionOKOrCancel(EditorAction.useAsset(asset_id, true), R.string.dlg_message_qupai_confirm_use_music);
            return false;
        } else {
            if (asset_id != null) {
                _Client.removeDubbingTrack();
            }
            _Client.setAudioMix(asset_id);
            _Client.commit();
            return true;
        }
    }

    /**
     * IDs of locked MVs already announced by a toast, so each one is warned about at most once per
     * session.
     */
    HashSet<Long> isChecklist = new HashSet<Long>();
    public boolean useMV(AssetID mv_id, boolean confirmed) {
        // Clearing the MV skips the dubbing check and leaves the dubbing track in place.
        if (mv_id == null) {
            _Client.setMV(null);
            _Client.commit();
            return true;
        }
        if (!confirmed && _Client.isDubbed()) {
            confirmActionOKOrCancel(EditorAction.useAsset(mv_id, true), R.string.dlg_message_qupai_confirm_use_mv);
            return false;

        } else {
            // The dubbing track is removed first, then the MV is set and committed. The locked
            // check runs after the commit, so a locked MV is still applied and only triggers a
            // toast.
            _Client.removeDubbingTrack();
            _Client.setMV(mv_id);
            _Client.commit();
            AssetInfo info = _Repo.resolveAsset(mv_id);
            if (null != info && info.isLocked() && !isChecklist.contains(info.getID())) {
                ToastUtils.showMVLockedToast(_Fragment.getActivity());
                isChecklist.add(info.getID());
            }
            return true;
        }
    }

    public boolean willGenerateMV() {
        return _Client.willGenerateMV();
    }

    /**
     * Deactivates the participant of the page the client currently records before activating the
     * new one, and only then records the new page. Selecting the current page deactivates and then
     * reactivates the same participant.
     */
    public void setActiveEditorPage(UIEditorPage page) {
        UIEditorPage old_page = _Client.getActiveEditorPage();
        EditParticipant old_part = _ParticipantList[old_page.index()];
        if (old_part != null) old_part.setActive(false);

        EditParticipant part = _ParticipantList[page.index()];
        if (part != null) part.setActive(true);

        _Client.setActiveEditorPage(page);
    }

    /**
     * Indexed by UIEditorPage.index(), with one slot per page. Empty slots are null, and every
     * loop skips them.
     */
    private final EditParticipant[] _ParticipantList = new EditParticipant[UIEditorPage.values().length];

    public EditParticipant getActivePart() {
        UIEditorPage page = _Client.getActiveEditorPage();
        return _ParticipantList[page.index()];
    }

    public EditParticipant getPart(UIEditorPage page) {
        return _ParticipantList[page.index()];
    }

    /**
     * part must not be null. A participant already in that slot is replaced without being
     * deactivated.
     */
    public void setPart(UIEditorPage page, EditParticipant part) {
        _ParticipantList[page.index()] = part;
        part.setActive(false);
    }

    public void saveProject() {
        saveProject(UIMode.EDITOR);
    }

    public void saveProject(UIMode mode) {
        // Participants save their state first, so the connection persists a project that includes
        // their edits.
        for (EditParticipant part: _ParticipantList) {
            if (part != null) {
                part.onSave();
            }
        }
        ProjectConnection cm=_Client.getConnection();

        cm.saveProject(mode);
    }

    public void onStart() {
        for (EditParticipant part: _ParticipantList) {
            if (part != null) {
                part.onStart();
            }
        }
    }

    public void onResume() {
        for (EditParticipant part: _ParticipantList) {
            if (part != null) {
                part.onResume();
            }
        }
    }

    public void onPause() {
        for (EditParticipant part: _ParticipantList) {
            if (part != null) {
                part.onPause();
            }
        }
    }

    public void onStop() {
        for (EditParticipant part: _ParticipantList) {
            if (part != null) {
                part.onStop();
            }
        }
    }

    public boolean requestExport() {
        for (EditParticipant part: _ParticipantList) {
            if (part != null) {
                // Stops at the first participant that refuses, and later ones are not asked.
                // Returns true when all agree or when none is registered.
                if (!part.requestExport()) {
                    return false;
                }
            }
        }
        return true;
    }

    void updatePlayer(int bits) {
        // Nothing happens unless bits shares a bit with REGEN_CHANGE_MASK (30, binary 11110,
        // covering the bits 2, 4, 8 and 16) and a project is loaded. Example: bits 1 gives 1 & 30
        // = 0, so there is no rebuild. Bits 6 gives 6 & 30 = 6, so the scene and sound JSON are
        // rebuilt and sent to the player with the base URL.
        if ((bits & REGEN_CHANGE_MASK) != 0
                && _Client.hasProject()) {
            UIEditorPage page = _Client.getActiveEditorPage();
            // The scene flags are 4 on the DIY animation and caption pages and 7 on every other
            // page.
            int flags = page == UIEditorPage.DIY_ANIMATION || page == UIEditorPage.CAPTION ? 4 : 7;

            SceneFactory.SceneOptions scene_opt = _Client.newSceneOptions();
            scene_opt.flags = flags;
            SoundProjectFactory.SoundOptions sound_opt = _Client.newSoundOptions();
            String video_content = _Client.getSceneJSON(scene_opt);
            String audio_content = _Client.getSoundJSON(sound_opt);
            _Player.setContent(video_content, audio_content, _Client.getBaseURL());
        }
    }

    // change bits that require the player content to be regenerated
    public static final int REGEN_CHANGE_MASK = 30;

    private final AssetRepository _Repo;
    private final PageNavigator _Navigator;
    private final ProjectClient _Client;

    private final ProjectPlayerControl _Player;

    private final Fragment _Fragment;
}
