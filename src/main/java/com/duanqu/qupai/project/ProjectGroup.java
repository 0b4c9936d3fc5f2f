/*
 * Mirrors the client's project list for a subclass: the constructor registers the group as a
 * list-change listener, and each change clears the list, refills it from the client's collection
 * through update, then calls the subclass hook.
 */
package com.duanqu.qupai.project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ProjectGroup implements OnProjectListChangeListener {

    private final ProjectManagerClient _Client;

    public ProjectGroup(ProjectManagerClient client) {
        _Client = client;
        _Client.addOnProjectListChangeListener(this);
    }

    private final ArrayList<ProjectInfo> _List = new ArrayList<ProjectInfo>();

    public List<ProjectInfo> getProjectList() {
        return _List;
    }

    public ProjectInfo get(int position) {
        return _List.get(position);
    }

    @Override
    public final void onProjectListChange(WorkspaceClient client) {
        _List.clear();
        update(_Client.getProjectCollection(), _List);
        onProjectListChange();
    }

    protected abstract void onProjectListChange();

    /**
     * Default copies every entry in the collection's iteration order.
     */
    protected void update(Collection<ProjectInfo> src, ArrayList<ProjectInfo> dst) {
        dst.addAll(src);
    }
}
