/*
 * Supplies the recorder engine with one session's collaborators: an asset repository over the
 * app's packaged assets, a JSON helper, a page navigator, and the create info, project options and
 * UI settings. The constructor builds the repository, JSON helper and navigator once, then
 * initialises the native glue with the given context. Each setter replaces the held object, and
 * the matching getter returns whatever was set last. createWorkspace builds a project manager from
 * the JSON helper and the options current at that call, so setProjectOptions must come first for
 * the options to reach the workspace.
 */
package com.duanqu.qupai.sdk.app;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.engine.session.PageNavigator;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.jackson.JSONSupportImpl;
import com.duanqu.qupai.jni.ApplicationGlue;
import com.duanqu.qupai.json.JSONSupport;
import com.duanqu.qupai.project.ProjectManagerClient;
import com.duanqu.qupai.project.WorkspaceClient;
import com.duanqu.qupai.sdk.asset.PackageAssetRepository;

//VideoSessionClient 的实现
public class VideoSessionClientImpl extends VideoSessionClient {

	 private Context context;
	 private final PackageAssetRepository _AssetRepo;
	 private final JSONSupportImpl _JSON;
	 /**
	  * Stays null until setCreateInfo is called; getCreateInfo returns it as it is.
	  */
	 private VideoSessionCreateInfo _CreateInfo;
	 // Defaults until initRecord hands others, so the pages open after either initRecord.
	 private ProjectOptions _ProjectOptions = new ProjectOptions.Builder().get();
	 private UISettings _UISettings = new UISettings();
	 private PageNavigatorImpl mPageNavigatorImpl;

	 public VideoSessionClientImpl(Context app) {

		context = app;
		_AssetRepo=new PackageAssetRepository(app.getAssets());
		_JSON=new JSONSupportImpl();
	  	mPageNavigatorImpl=new PageNavigatorImpl();

	    ApplicationGlue.initialize(context);

	  }

	 @Override
	 public AssetRepository getAssetRepository() {
		return _AssetRepo;
	 }

	public PackageAssetRepository get_AssetRepo() {
		return _AssetRepo;
	}

	@Override
	 public JSONSupport getJSONSupport() {
		return _JSON;
	 }
	//页面跳转控制类实现
	public class PageNavigatorImpl extends PageNavigator{
		/**
		 * The Intent that openPage launches; setIntentData must be called before a page is opened.
		 */
		private Intent data;

		public void setIntentData(Intent data){
			this.data = data;
		}

		public void addPages(int code) {
			super.addPage(code);
		}

		public void removePages(int code) {
			super.removePage(code);
		}

		/**
		 * requestCode is not used: the stored Intent is started from the fragment with result as
		 * the request code, so onActivityResult receives that value.
		 */
		@Override
		public void openPage(int requestCode, Fragment fragment, int result){
			fragment.startActivityForResult(data, result);
		}
	 }
	public void setCreateInfo(VideoSessionCreateInfo cinfo){
		this._CreateInfo = cinfo;
	 }
	@Override
	public VideoSessionCreateInfo getCreateInfo() {
		return _CreateInfo;
	 }


	 @Override
	 public PageNavigator getPageNavigator() {
		 return mPageNavigatorImpl;
	 }

	 @Override
	 public WorkspaceClient createWorkspace(Context context) {
		 return new ProjectManagerClient(context,_JSON,_ProjectOptions);
	 }

	 public void setProjectOptions(ProjectOptions options){
		 this._ProjectOptions = options;
	 }
	 @Override
	 public ProjectOptions getProjectOptions() {
		return _ProjectOptions;
	 }
	 public void setUISettings(UISettings _UISettings) {
			this._UISettings = _UISettings;
	 }
	 @Override
	 public UISettings getUISettings() {
		return _UISettings;
	}

}
