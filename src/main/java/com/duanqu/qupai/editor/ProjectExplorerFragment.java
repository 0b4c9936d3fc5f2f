/*
 * Lists saved projects in a horizontal list, previews the checked one in a surface-backed player
 * and draws its clips as a segmented timeline chart. One ProjectManagerClient feeds both the list
 * adapter and a last-modified group that reports list changes to the host activity. When the
 * adapter changes, its observer keeps a row checked and puts that row's URI into the shared
 * ProjectConnection, which the module also provides to the component. The injected ProjectClient
 * then calls onChange, which shows or hides the preview views and rebuilds the player and the
 * timeline.
 */
package com.duanqu.qupai.editor;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.duanqu.qupai.dialog.AlertDialogFragment;
import com.duanqu.qupai.engine.session.Bootstrap;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.media.android.ProjectPlayerControl;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.project.LastModifiedProjectGroup;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.ProjectInfo;
import com.duanqu.qupai.project.ProjectManagerClient;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.widget.HSegmentedBarChartDrawable;
import com.duanqu.qupai.widget.android.widget.HAdapterView;
import com.duanqu.qupai.widget.android.widget.HListView;

import java.util.List;

import javax.inject.Inject;

public class ProjectExplorerFragment extends Fragment implements ProjectClient.OnChangeListener {

    /**
     * The hosting activity must implement this, because the list-change and select paths cast
     * getActivity() to Host without a check.
     */
    public interface Host {

        void onSelect(ProjectExplorerFragment fragment, Uri uri);

        void onListChange(ProjectExplorerFragment fragment);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the component is built, because ProjectExplorerModule returns this field
        // when the component asks for a ProjectConnection.
        _Connection = new ProjectConnection(_PMClient);
        VideoSessionClient comp = Bootstrap.getVideoSessionClient(this.getActivity());
        _Component = DaggerProjectExplorerComponent.builder()
                .projectExplorerModule(new ProjectExplorerModule(this))
                .videoSessionClient(comp)
                .build();
        _Component.inject(this);
        // Only possible after inject, since _ProjectClient is null until the component fills it.
        _ProjectClient.setOnChangeListener(this);
    }

    private View _TimelineView;

    private SurfaceView _SurfaceView;

    private View _DeleteButton;

    /**
     * Declared before the adapter and the last-modified group because field initializers run in
     * text order, and both are constructed with this client.
     */
    private final ProjectManagerClient _PMClient = new ProjectManagerClient();

    /**
     * Package-private so ProjectExplorerModule can read it.
     */
    ProjectConnection _Connection;

    private final ProjectListAdapter _Adapter = new ProjectListAdapter(_PMClient);

    private HListView _ListView;

    private ClipListChartAdapter _TimelineAdapter;

    @Inject ProjectClient _ProjectClient;

    private ProjectExplorerComponent _Component;

    @Inject ProjectPlayerControl _Player;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = FontUtil.applyFontByInflate(getActivity(), R.layout.fragment_qupai_project_explorer,
                container, false);

        _TimelineView = root.findViewById(R.id.draft_timeline);

        _SurfaceView = (SurfaceView) root.findViewById(R.id.surface_view);
        _SurfaceView.setOnClickListener(_SurfaceOnClickListener);

        _DeleteButton = root.findViewById(R.id.btn_delete);
        _DeleteButton.setOnClickListener(_Delete_OnClickListener);

        _ListView = (HListView) root.findViewById(R.id.hlist_view);
        _ListView.setOnItemClickListener(_OnItemClickListener);
        _ListView.setEmptyView(root.findViewById(R.id.empty_view));
        _ListView.setAdapter(_Adapter);

        // Paired with the unregister in onDestroyView, so the observer never touches a _ListView
        // from a destroyed view.
        _Adapter.registerDataSetObserver(_AdapterObserver);

        SurfaceHolder holder = _SurfaceView.getHolder();
        // The surface buffer stays 480 by 480 whatever size the view has; the player's surface
        // object receives the holder callbacks.
        holder.setFixedSize(480, 480);
        holder.addCallback(_Player.getImpl().getSurface());

        HSegmentedBarChartDrawable chart = new HSegmentedBarChartDrawable();
        _TimelineAdapter = new ClipListChartAdapter(getActivity(), chart);
        TypedValue v = new TypedValue();

        getActivity().getTheme().resolveAttribute(R.attr.qupaiRecorderTimelineClip, v, true);
        _TimelineAdapter.setItemDrawable(v.resourceId);
        // The timeline is capped at the durationMax of the component's project options.
        _TimelineAdapter.setDurationLimit(_Component.getProjectOptions().durationMax);

        root.findViewById(R.id.clip_list).setBackgroundDrawable(chart);
        chart.setAdapter(_TimelineAdapter);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The project manager client starts only once the activity exists and the adapter is
        // already attached to the list.
        _PMClient.onCreate(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        _ProjectClient.onStart();
        _Player.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        _Player.onResume();
    }

    @Override
    public void onPause() {
        _Player.onPause();
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The framework may call this before onCreate has injected _Player, so a null player is
        // skipped.
        if (_Player != null) {
            _Player.setVisible(isVisibleToUser);
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onStop() {
        _Player.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        _Adapter.unregisterDataSetObserver(_AdapterObserver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Both clients and the player are torn down before super.onDestroy.
        _ProjectClient.onDestroy();
        _PMClient.onDestroy(getActivity());
        _Player.onDestroy();
        super.onDestroy();
    }

    private final View.OnClickListener _Delete_OnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AlertDialogFragment dlg = AlertDialogFragment.newInstance(
                    R.string.qupai_sure_delete_draft,
                    R.string.qupai_dlg_button_yes,
                    R.string.qupai_dlg_button_no);

            // The target fragment and request code route the dialog's result to onActivityResult,
            // where only RESULT_OK removes the current project.
            dlg.setTargetFragment(ProjectExplorerFragment.this, RC_DELETE_CONFIRMATION_DIALOG);
            dlg.show(getFragmentManager(), null);
        }
    };

    private static final int RC_DELETE_CONFIRMATION_DIALOG = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case RC_DELETE_CONFIRMATION_DIALOG:
            if (resultCode == Activity.RESULT_OK)
                _Connection.removeProject();
            break;
        }
    }

    /**
     * -1 while the group's list is empty, otherwise the timestamp of its first entry.
     */
    private long _LastModifiedTimestamp = -1L;

    public long getLastModifiedTimestamp() {
        return _LastModifiedTimestamp;
    }

    /**
     * Set after the first report of a non-empty list and never reset, even when an empty list
     * arrives.
     */
    private boolean _ListChangeNotified = false;

    private final LastModifiedProjectGroup _LastModifiedProjectGroup = new LastModifiedProjectGroup(_PMClient) {

        @Override
        public void onProjectListChange() {
            // Trace: [A] reports and sets the flag, [A, B] is skipped, [] reports, then [C] is
            // skipped because the flag is still set.
            List<ProjectInfo> list = getProjectList();

            if (list.isEmpty()) {
                _LastModifiedTimestamp = -1L;
            }else{
                _LastModifiedTimestamp = list.get(0).getTimestamp();
            }

            // an empty list is always reported; a non-empty one only the first time
            if (_ListChangeNotified && !list.isEmpty()) return;

            ((Host)getActivity()).onListChange(ProjectExplorerFragment.this);

            if (!list.isEmpty()) _ListChangeNotified = true;

        }
    };

    private final HAdapterView.OnItemClickListener _OnItemClickListener
            = new HAdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(HAdapterView<?> parent, View view, int position, long id) {
            // Only changes the connection's URI; the host hears of a selection through a surface
            // click or dispatchOnSelect.
            ProjectInfo project = _Adapter.getItem(position);
            _Connection.setProjectUri(project.getUri());
        }
    };

    /**
     * The URI is null after the observer has emptied the selection.
     */
    private void selectCurrentProject() {
        ((Host)getActivity()).onSelect(this, _Connection.getProjectUri());
    }

    private final DataSetObserver _AdapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // keep a valid item checked after the list has changed
            int pos = _ListView.getCheckedItemPosition();

            // Example: checked row 4 when the count drops to 3 gives row 2; nothing checked (-1)
            // with 3 rows gives row 0; an empty adapter leaves -1 and clears the URI.
            if (pos >= _Adapter.getCount()) pos = _Adapter.getCount() - 1;
            if (pos < 0 && !_Adapter.isEmpty()) pos = 0;

            if (pos >= 0) {
                _ListView.setItemChecked(pos, true);
                // The listener reads only the position, so null parent and view are passed.
                _OnItemClickListener.onItemClick(null, null, pos, 0);
            }else{
                _Connection.setProjectUri(null);
            }

        }
    };

    private final View.OnClickListener _SurfaceOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectCurrentProject();
        }
    };

    /**
     * Lets the host ask for the same selection report as a surface click.
     */
    public void dispatchOnSelect() {
        selectCurrentProject();
    }

    @Override
    public void onChange(ProjectClient client, int bits) {
        long s1 = System.currentTimeMillis();
        // The delete button, the timeline and the preview surface are all shown only while the
        // client has a project.
        int view_visibility = client.hasProject() ? View.VISIBLE : View.GONE;


        _DeleteButton.setVisibility(view_visibility);
        _TimelineView.setVisibility(view_visibility);
        _SurfaceView.setVisibility(view_visibility);

        if (client.hasProject()) {
            SceneFactory.SceneOptions scene_opt = _ProjectClient.newSceneOptions();
            scene_opt.flags = 7;

            SoundProjectFactory.SoundOptions sound_opt = _ProjectClient.newSoundOptions();
            // The player is rebuilt from the scene and the sound on each change.
            _Player.setContent(_ProjectClient.getSceneJSON(scene_opt), _ProjectClient.getSoundJSON(sound_opt),
                    _ProjectClient.getBaseURL());
            _Player.start();

            // The timeline shows the primary track's clips; setting null in the else branch clears
            // the chart.
            _TimelineAdapter.setClipList(client.getPrimaryTrack());
        }else{
            _Player.stop();

            _TimelineAdapter.setClipList(null);
        }
        // Logs the change bits and the time this update took, in milliseconds.
        Log.d("TIMEEDIT", "notifyChange item ProjectExplorerFragment : " + bits + " 耗时 ："+ (System.currentTimeMillis()-s1));
    }
}
