/*
 * Keeps a copy of the ProjectManagerClient's project collection, rebuilt and sorted by
 * ProjectManager.BY_MODIFIED_TIME_DESC on each list change, and binds rows through
 * DraftItemViewMediator objects held in view tags.
 */
package com.duanqu.qupai.editor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.duanqu.qupai.project.OnProjectListChangeListener;
import com.duanqu.qupai.project.ProjectInfo;
import com.duanqu.qupai.project.ProjectManager;
import com.duanqu.qupai.project.ProjectManagerClient;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.recorder.R;

import java.util.ArrayList;
import java.util.Collections;

public class ProjectListAdapter extends BaseAdapter implements OnProjectListChangeListener {

    /**
     * Registering here means each change the client reports refills this adapter.
     */
    public ProjectListAdapter(ProjectManagerClient client) {
        _Client = client;
        _Client.addOnProjectListChangeListener(this);
    }

    private final ProjectManagerClient _Client;

    private final ArrayList<ProjectInfo> _List = new ArrayList<ProjectInfo>();

    @Override
    public int getCount() {
        return _List.size();
    }

    @Override
    public ProjectInfo getItem(int position) {
        return _List.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports -1, so ids can't tell rows apart.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DraftItemViewMediator mediator;
        if(convertView != null){
            // A recycled view must be one this adapter made, because its tag is cast straight to
            // DraftItemViewMediator.
            mediator = (DraftItemViewMediator) convertView.getTag();
        }else{
            mediator = new DraftItemViewMediator(R.layout.item_qupai_video_draft, parent);
        }
        ProjectInfo df = _List.get(position);
        mediator.setData(df);
        return mediator.getView();
    }

    @Override
    public void onProjectListChange(WorkspaceClient client) {
        // The list is cleared and refilled in full, then sorted before notifyDataSetChanged, so
        // observers only ever see the sorted order.
        _List.clear();

        for (ProjectInfo p : _Client.getProjectCollection()) {
            _List.add(p);
        }

        Collections.sort(_List, ProjectManager.BY_MODIFIED_TIME_DESC);

        notifyDataSetChanged();
    }

}
