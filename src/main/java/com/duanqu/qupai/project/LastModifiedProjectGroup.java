/*
 * Narrows the project collection to a single entry: the project with the greatest timestamp.
 */
package com.duanqu.qupai.project;

import java.util.ArrayList;
import java.util.Collection;

public abstract class LastModifiedProjectGroup
        extends ProjectGroup {

    public LastModifiedProjectGroup(ProjectManagerClient client) {
        super(client);
    }

    @Override
    protected void update(
            Collection<ProjectInfo> src, ArrayList<ProjectInfo> dst) {
        ProjectInfo lastest = null;
        for (ProjectInfo p : src) {
            if (lastest == null) {
                lastest = p;
                continue;
            }
            // With >=, ties keep the earlier entry, so timestamps 5, 9, 9 pick the first 9. An
            // empty source adds nothing to dst.
            if (lastest.getTimestamp() >= p.getTimestamp()) {
                continue;
            }
            lastest = p;
        }
        if (lastest != null) {
            dst.add(lastest);
        }
    }
}
