/*
 * Deletes a draft project named by an intent's data URI, creating a ProjectManagerClient the first
 * time one is needed.
 */
package com.duanqu.qupai.android.app;

import android.content.Intent;

import com.duanqu.qupai.project.ProjectManagerClient;

public class QupaiDraftManager {
	
	private ProjectManagerClient projectManagerClient;
	
	public void deleteDraft(Intent intent){
		if(projectManagerClient == null){
			projectManagerClient = new ProjectManagerClient();
		}
		projectManagerClient.removeProject(intent.getData());
	}
}
