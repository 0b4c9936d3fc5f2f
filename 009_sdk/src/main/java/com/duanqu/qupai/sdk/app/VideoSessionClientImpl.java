/*
 * Supplies a video session with its shared services: an asset repository over the app's packaged
 * assets, a Jackson mapper, a theme id resolved by name, a tracker factory, a page navigator and
 * the creation info. The constructor builds all of these except the creation info, which stays
 * null until setCreateInfo is called. Pages are opened through PageNavigatorImpl, which launches
 * whatever intent was last stored with setIntentData.
 */
package com.duanqu.qupai.sdk.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.engine.session.PageNavigator;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.sdk.asset.PackageAssetRepository;
import com.duanqu.qupai.tracking.ActivityTrackerFactory;
import com.duanqu.qupai.tracking.Tracker;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class VideoSessionClientImpl extends VideoSessionClient{

	
	public VideoSessionClientImpl(Context app){
		context = app;
		this._AssetRepo = new PackageAssetRepository(app.getAssets());
		this._ObjectMapper = new ObjectMapper();

		// Lets JSON with extra fields still deserialize instead of throwing, and makes written
		// JSON human-readable.
		this._ObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		this._ObjectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
		
		mPageNavigatorImpl = new PageNavigatorImpl();
	}
	
	
	public AssetRepository getAssetRepository() {
		return this._AssetRepo;
	}
	
	public PackageAssetRepository get_AssetRepo() {
		return _AssetRepo;
	}

	public ObjectMapper getObjectMapper() {
		return this._ObjectMapper;
	}
	
	private Context            context;
	private final PackageAssetRepository _AssetRepo;
	private final ObjectMapper _ObjectMapper;
		
	@Override
	public int getTheme() {

		// Resolves the style by name in the app's own package at run time; Resources.getIdentifier
		// yields 0 when no such style exists.
		int resourceId = context.getResources().getIdentifier("Theme_Qupai_Video_Default", "style", context.getPackageName());
		
		return resourceId;
	}
	
	public ActivityTrackerFactory getTrackerFactory() {
		return new ActivityTrackerFactory() {

			@Override
			public Tracker newInstance(Activity activity) {

				// Each activity gets a fresh Tracker; the activity argument is not used.
				return new Tracker();
			}
		};
	}

	public class PageNavigatorImpl extends PageNavigator{

		@Override
		public void addPages(int page) {
			this.addPage(page);
		}
		
		public void removePages(int page){
			this.removePage(page);
		}

		private Intent data;
		public void setIntentData(Intent data) {
			this.data = data;
		}

		@Override
		public void openPage(int page, Fragment fragment, int requestCode) {

			// The page number is ignored and the intent from setIntentData is started, so
			// setIntentData must run before any page is opened.
			fragment.startActivityForResult( data,requestCode);
		}
	};
	
	private PageNavigatorImpl mPageNavigatorImpl;
	
	@Override
	public PageNavigator getPageNavigator() {
		return mPageNavigatorImpl;
	}
	
	public void setCreateInfo(VideoSessionCreateInfo info){
		this._CreateInfo = info;
	}
	
	private VideoSessionCreateInfo _CreateInfo;

	@Override
	public VideoSessionCreateInfo getCreateInfo() {
		return _CreateInfo;
	}
	


}
