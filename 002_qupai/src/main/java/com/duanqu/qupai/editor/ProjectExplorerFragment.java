/*
 * Shows saved drafts in a horizontal list, previews the checked draft on a surface, draws its clip
 * timeline, and lets the user delete or pick it. Checking a list item only points the shared
 * ProjectConnection at that project's URI; ProjectClient then calls onChange, which writes scene
 * and sound files for the player and feeds the primary track to the timeline. Tapping the preview
 * or calling dispatchOnSelect reports the connection's URI to the activity. The activity must be a
 * DraftsActivity that implements Host.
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

import com.duanqu.qupai.DraftsActivity;
import com.duanqu.qupai.dialog.AlertDialogFragment;
import com.duanqu.qupai.engine.session.Bootstrap;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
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

import java.io.File;
import java.util.List;

import javax.inject.Inject;

public class ProjectExplorerFragment extends Fragment implements ProjectClient.OnChangeListener {

    /**
     * onSelect gets the connection's current project URI. onListChange fires the first time the
     * draft list is non-empty and on every empty list.
     */
    public interface Host {
        public void onSelect(ProjectExplorerFragment fragment, Uri projectUri);

        public void onListChange(ProjectExplorerFragment fragment);
    }

    ProjectExplorerComponent _Component;

    @Inject ProjectClient _ProjectClient;
    @Inject DraftTracker _Tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before injection, because ProjectExplorerModule hands this field to the
        // ProjectClient provider, and injecting first would pass it null.
        _Connection = new ProjectConnection(getActivity(), _PMClient);

        VideoSessionClient comp = Bootstrap.getVideoSessionClient(getActivity());
        _Player = new ProjectPlayerControl();

        DraftsActivity activity = (DraftsActivity) getActivity();
        _Component = DaggerProjectExplorerComponent.builder()
                .draftsActivityComponent(activity.getComponent())
                .projectExplorerModule(new ProjectExplorerModule(this))
                .videoSessionClient(comp).build();

        _Component.inject(this);
        _ProjectClient.setOnChangeListener(this);
    }

    /**
     * Shared by the connection, the list adapter and the last-modified group. Field initializers
     * run in textual order, so this one must stay above the _Adapter and _LastModifiedProjectGroup
     * initializers that read it.
     */
    private final ProjectManagerClient _PMClient = new ProjectManagerClient();

    ProjectConnection _Connection;

    private View _TimelineView;

    private SurfaceView _SurfaceView;

    private View _DeleteButton;

    private final ProjectListAdapter _Adapter = new ProjectListAdapter(_PMClient);

    private HListView _ListView;

    private ClipListChartAdapter _TimelineAdapter;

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
        // Unregistered again in onDestroyView, so a recreated view does not leave a second
        // observer on the same adapter.
        _Adapter.registerDataSetObserver(_AdapterObserver);

        final SurfaceHolder holder = _SurfaceView.getHolder();
        // The preview buffer is fixed at 480 by 480 whatever the view's size. The player's surface
        // listens to the holder's create, change and destroy events.
        holder.setFixedSize(480, 480);
        holder.addCallback(_Player.getImpl().getSurface());

        final HSegmentedBarChartDrawable chart = new HSegmentedBarChartDrawable();
        _TimelineAdapter = new ClipListChartAdapter(getActivity(), chart);
        {
            // Resolves the theme attribute to the drawable resource used for each clip segment in
            // the timeline chart.
            final TypedValue v = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.qupaiRecorderTimelineClip, v, true);
            _TimelineAdapter.setItemDrawable(v.resourceId);
        }
        final VideoSessionCreateInfo create_info = _Component.getCreateInfo();
        _TimelineAdapter.setDurationLimit(create_info.getOutputDurationLimit());
        root.findViewById(R.id.clip_list).setBackgroundDrawable(chart);
        chart.setAdapter(_TimelineAdapter);

        return root;
    }

    @Override
    public void onDestroyView() {
        _Adapter.unregisterDataSetObserver(_AdapterObserver);
        super.onDestroyView();
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

        // Paired with _PMClient.onDestroy in onDestroy.
        _PMClient.onCreate(getActivity());
	}

    @Override
    public void onStart() {

        super.onStart();

        // The project client starts before the player, so project changes can reach onChange,
        // which drives the player.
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

        _Player.setVisible(isVisibleToUser);

        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onStop() {

        _Player.onStop();

        super.onStop();
    }

	@Override
	public void onDestroy() {

        // Tears down in roughly the reverse order of setup: project client, then manager client,
        // then player.
        _ProjectClient.onDestroy();
		_PMClient.onDestroy(getActivity());
        _Player.onDestroy();

		super.onDestroy();

	}

    private final View.OnClickListener _Delete_OnClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialogFragment dlg = AlertDialogFragment.newInstance(
                    R.string.qupai_sure_delete_draft,
                    R.string.qupai_dlg_button_yes, R.string.qupai_dlg_button_no);
            // Setting the target fragment routes the dialog's answer back to onActivityResult
            // under RC_DELETE_CONFIRMATION_DIALOG.
            dlg.setTargetFragment(ProjectExplorerFragment.this, RC_DELETE_CONFIRMATION_DIALOG);
            dlg.show(getFragmentManager(), null);
        }
    };

    private static final int RC_DELETE_CONFIRMATION_DIALOG = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case RC_DELETE_CONFIRMATION_DIALOG:
                // Only a confirmed answer deletes, and it deletes whatever project the connection
                // currently points at, which is the checked list item.
                if(resultCode == Activity.RESULT_OK) {
                    _Connection.removeProject();
                }
                break;
        }

    }

    /**
     * -1 while there are no drafts. Otherwise it holds the timestamp of the first entry in the
     * group's list.
     */
    private long _LastModifiedTimestamp = -1;

    public long getLastModifiedTimestamp() {
        return _LastModifiedTimestamp;
    }

    private boolean _ListChangeNotified = false;

    private final LastModifiedProjectGroup _LastModifiedProjectGroup =
            new LastModifiedProjectGroup(_PMClient) {
                @Override
                public void onProjectListChange() {
                    final List<ProjectInfo> list = getProjectList();
                    if(list.isEmpty()) {
                        _LastModifiedTimestamp = -1;
                    }
                    else {
                        _LastModifiedTimestamp = list.get(0).getTimestamp();
                    }
                    // Notifies the host on every empty list, but only on the first non-empty one.
                    // For the lists [], [A], [A,B], [] the first, second and fourth changes
                    // notify. The flag is never reset, so a non-empty list after an empty one is
                    // not reported.
                    if(!_ListChangeNotified || list.isEmpty()) {
                        ((Host) getActivity()).onListChange(ProjectExplorerFragment.this);
                        if(!list.isEmpty()) {
                            _ListChangeNotified = true;
                        }
                    }
                }
            };

    private final HAdapterView.OnItemClickListener _OnItemClickListener
            = new HAdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(HAdapterView<?> parent, View view, int position, long id) {
            final ProjectInfo project = _Adapter.getItem(position);
            // Only moves the connection. The preview and timeline refresh later, when
            // ProjectClient reports the change through onChange.
            _Connection.setProjectUri(project.getUri());
        }
    };

    private void selectCurrentProject() {
        // Records the import-draft event before handing the project to the host.
        _Tracker.track(R.id.qupai_event_import_draft, null);
        ((Host) getActivity()).onSelect(this, _Connection.getProjectUri());
    }

    private final DataSetObserver _AdapterObserver
            = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Keeps a valid item checked after the data changes. If item 4 was checked and 3 items
            // remain, pos becomes 2. If nothing was checked and items exist, pos becomes 0. On an
            // empty list pos ends at -1 and the connection is cleared.
            int pos = _ListView.getCheckedItemPosition();
            if(pos >= _Adapter.getCount()) {
                pos = _Adapter.getCount() - 1;
            }
            if(pos < 0 && !_Adapter.isEmpty()) {
                pos = 0;
            }
            if(pos >= 0) {
                _ListView.setItemChecked(pos, true);
                // Called directly with null parent and view, since the listener reads only the
                // position.
                _OnItemClickListener.onItemClick(null, null, pos, 0);
            }
            else {
                _Connection.setProjectUri(null);
            }
        }
    };

    private final View.OnClickListener _SurfaceOnClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectCurrentProject();
        }
    };

    private ProjectPlayerControl _Player;

    public void dispatchOnSelect() {
        selectCurrentProject();
    }

    @Override
    public void onChange(ProjectClient client, final int bits) {
        long s1 = System.currentTimeMillis();
        // The delete button, timeline and preview are hidden together when the client has no
        // project.
        final int view_visibility = client.hasProject() ? View.VISIBLE : View.GONE;

        _DeleteButton.setVisibility(view_visibility);
        _TimelineView.setVisibility(view_visibility);
        _SurfaceView.setVisibility(view_visibility);

        if(client.hasProject()) {
            final SceneFactory.SceneOptions scene_opt = _ProjectClient.newSceneOptions();
            scene_opt.flags = 7;

            final SoundProjectFactory.SoundOptions sound_opt = _ProjectClient.newSoundOptions();

            // Regenerates the scene and sound files on every change, then reloads and restarts the
            // player with them.
            final File video = _ProjectClient.writeScene(scene_opt, "scene-explorer.json");
            final File audio = _ProjectClient.writeSound(sound_opt);

            _Player.update(video, audio);
            _Player.start();

            _TimelineAdapter.setClipList(client.getPrimaryTrack());
        }
        else {
            // Stops playback and clears the timeline so no stale clips stay drawn.
            _Player.stop();

            _TimelineAdapter.setClipList(null);
        }
        long s2 = System.currentTimeMillis();
        // Logs the change bits and the time onChange took in milliseconds.
        Log.d("TIMEEDIT", "notifyChange item ProjectExplorerFragment : " + bits + " 耗时 ："+(s2-s1));
    }

}
