/*
 * Loads projects with a DraftLoaderTask and, when it finishes, attaches its list and reports
 * completion, so the manager's final notification includes them.
 */
package com.duanqu.qupai.project;

import android.content.Context;

public class UpgradingProjectLoader implements ProjectManager.Loader {

    private DraftLoaderTask _Task;

	public UpgradingProjectLoader(Context ctx) {
	}

	@Override
	public void start(final ProjectManager pm) {
		_Task = new DraftLoaderTask(pm, pm.getJSONSupport()) {
            @Override
            protected void onPostExecute(Void result) {
                _ProjectManager.attachProject(getList());
                _ProjectManager.onLoaderComplete(UpgradingProjectLoader.this);
                // help GC
                _Task = null;
            }
        };
        _Task.execute();
	}

	@Override
	public void cancel() {
        if(_Task != null) {
            // After cancel(false) AsyncTask skips onPostExecute, so completion is never reported
            // from here.
            _Task.cancel(false);
            // help GC
            _Task = null;
        }
	}

}
