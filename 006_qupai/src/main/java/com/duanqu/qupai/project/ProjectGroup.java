/*
 * Holds a list of project infos that is rebuilt from the client on every project-list change.
 * Subclasses can filter or reorder the entries by overriding update, and react to the new list in
 * onProjectListChange.
 */
package com.duanqu.qupai.project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 工程的列表。
 */
public abstract class ProjectGroup implements ProjectManagerClient.OnProjectListChangeListener {

    public ProjectGroup(ProjectManagerClient client) {
        _Client = client;
        _Client.addOnProjectListChangeListener(this);
    }

    private final ArrayList<ProjectInfo> _List = new ArrayList<ProjectInfo>();

    /**
     * Returns the live backing list, which is cleared and refilled on each change.
     */
    public List<ProjectInfo> getProjectList() {
        return _List;
    }

    public ProjectInfo get(int position) {
        return _List.get(position);
    }

    private final ProjectManagerClient _Client;

    @Override
    final public void onProjectListChange(ProjectManagerClient client) {
        // Cleared before update, so subclasses only append, and the list never keeps entries from
        // an earlier listing.
        _List.clear();
        update(client.getProjectCollection(), _List);
        onProjectListChange();
    }

    protected abstract void onProjectListChange();

    protected void update(Collection<ProjectInfo> src, ArrayList<ProjectInfo> dst) {
        dst.addAll(src);
    }
    
}
