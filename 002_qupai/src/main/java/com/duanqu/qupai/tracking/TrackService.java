/*
 * Batches analytics events, and a one-time description of the device, into JSON and posts each to
 * a tracking endpoint on a background AsyncTask. startTrack serializes a list of EventSubmit
 * together with a key built from the event JSON plus the telephony device id, and StartTrackTask
 * sends it to trackUrl. loadReordCreateInfo gathers identifiers and build fields into a DeviceInfo
 * and sets a stored flag so that later calls return early; StartRecordCreateInfo then sends it to
 * trackClientInfoUrl. Both tasks receive a two-element array: the device id, then the JSON body. A
 * lazily created singleton also runs the intent-driven BinaryTrackTask path.
 */
package com.duanqu.qupai.tracking;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.duanqu.qupai.bean.DeviceInfo;
import com.duanqu.qupai.bean.EventSubmit;
import com.duanqu.qupai.bean.TrackBody;
import com.duanqu.qupai.bean.TrackEvent;
import com.duanqu.qupai.http.BinaryTrackRequest;
import com.duanqu.qupai.http.BinaryTrackTask;
import com.duanqu.qupai.http.HttpTask;
import com.duanqu.qupai.utils.AppGlobalSetting;
import com.duanqu.qupai.utils.DiviceInfoUtil;
import com.duanqu.qupai.utils.EncodeHex;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.UUID;

public class TrackService {

	private static TrackService instance;
	public static final String REQUEST_TYPE = "requestType";

	/*
	 * 上传参数
	 */
	public static final String PARAM_ID = "id";
	public static final String PARAM_URL = "url";
	public static final String PARAM_METHOD = "method";
	public static final String PARAM_CUSTOM_USER_AGENT = "customUserAgent";
	/*
	 * 最大重试次数
	 */
	public static final String PARAM_MAX_RETRIES = "maxRetries";
	public static final String PARAM_REQUEST_HEADERS = "requestHeaders";
	public static final String PARAM_FILE = "file";
	public static final String PARAM_FILES = "files";
	public static final String PARAM_REQUEST_PARAMETERS = "requestParameters";
	/*
	 * 上传类型
	 */
	public static final String PARAM_TYPE = "uploadType";
	public static final String UPLOAD_BINARY = "binary";

	/*
	 * 上传构造广播
	 */
	public static String NAMESPACE = "com.duanqu.qupai";
	private static String Platform = "Android";

	/**
	 * The user agent.
	 */
	private static final String USER_AGENT = "Android/1.2.0";
	private static final String ACTION_UPLOAD_SUFFIX = ".uploadservice.action.upload";
	/**
	 * Built on each call, so a reassignment of the public, non-final NAMESPACE is picked up; by
	 * default it yields the namespace followed by the upload suffix.
	 */
	public static String getActionUpload() {
		return NAMESPACE + ACTION_UPLOAD_SUFFIX;
	}
	private static final int REQUEST_TYPE_TRACK = 2;

	public static final String ACTION_JSON = "qupai.action.json";

	/**
	 * Always returns 2, so startUp always takes the BinaryTrackTask branch.
	 */
	public static int getRequestType() {
		return REQUEST_TYPE_TRACK;
	}

	/**
	 * Both are non-final, so they can be reassigned from the package or a subclass; each task
	 * reads its URL at send time, not when it is created.
	 */
	protected static String trackUrl = "https://log.tracking.example/logger/events";
	protected static String trackClientInfoUrl = "https://log.tracking.example/logger/clientinfo";


	/**
	 * Stored by setQupaiTrackhListener; nothing in this class reads it.
	 */
	QupaiTrackListener qupaiTrackListener;

	public TrackService() {
	}

	/**
	 * Static slot that each startUp call with a non-null intent overwrites with a new task.
	 */
	private static HttpTask currentTask;

	/**
	 * The unsynchronized check skips the lock once the instance exists; the second check inside
	 * the lock stops two threads that both saw null from each creating an instance.
	 */
	public static TrackService getInstance() {
		if (instance == null) {
			synchronized (TrackService.class) {
				if (instance == null) {
					instance = new TrackService();
				}
			}
		}
		return instance;
	}

	public void setQupaiTrackhListener(QupaiTrackListener qupaiTrackListener) {
		this.qupaiTrackListener = qupaiTrackListener;
	}


	/**
	 * These three callbacks have empty bodies, so any completion, error or progress report sent to
	 * this singleton is dropped.
	 */
	public void onTrackComplte(int statusCode, String responseString) {

	}

	public void onTrackError(int error, String message) {

	}

	public void onTrackProgress(long uploadedBytes, long totalBytes) {

	}


	/**
	 * A null intent does nothing; otherwise a BinaryTrackTask is built from the singleton and the
	 * intent, and its run() is called directly on the calling thread.
	 */
	public void startUp(Intent intent) {
		if (intent != null) {
			if (getRequestType() == REQUEST_TYPE_TRACK) {
				currentTask = new BinaryTrackTask(getInstance(), intent);
			}
			currentTask.run();
		}
	}

	/**
	 * Sends only when the list holds 10 or more events: with 9 it returns at once, with 10 all 10
	 * go out. The JSON is built here on the calling thread before the task starts, so the caller
	 * can clear the list as soon as this returns.
	 */
	public void  startTrack(List<EventSubmit> events, Context context) {
		if (events.size() >= 10) {
			StartTrackTask startTrackTask = new StartTrackTask();
			String params[] = new String[2];
			TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);

			// The device id is hashed into the body key and is also sent in the X-Qupai-Sdk
			// header.
			params[0] = tm.getDeviceId();
			params[1] = listToJsonString(events,params[0]);

			startTrackTask.execute(params);
		}
	}

	/**
	 * 加载并上报客户端信息（仅一次）
	 */
	public void loadReordCreateInfo(Context context) {

		if (context == null) {
			return;
		}

		AppGlobalSetting appGlobalSetting = new AppGlobalSetting(context);
		boolean isloadInfo = appGlobalSetting.getBooleanGlobalItem("qupai.minisdk.client.info",false);
		// The flag is saved before anything is collected or sent, so a failure later in this
		// method still counts as done and the info is not sent again.
		if (!isloadInfo) {
			//为了保险，先保存，防止重复上传
            appGlobalSetting.saveGlobalConfigItem("qupai.minisdk.client.info",true);
		}else{
			return;
		}

		String androidId = null;
		String deviceId = null;
		String SerialNumber = null;
		WifiInfo wInfo = null;
		DeviceInfo deviceInfo = new DeviceInfo();

		androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(context.TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();
		SerialNumber = "" + tm.getSimSerialNumber();

		WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
		wInfo = wifiManager.getConnectionInfo();
		// High 64 bits come from the ANDROID_ID hash; the low 64 bits are built by shifting the
		// device id hash up 32 bits and OR-ing in the SIM serial hash. Concatenating with "" turns
		// a null device id or serial into the text "null" before hashing.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) ("" + deviceId).hashCode() << 32) | SerialNumber.hashCode());
		String uniqueId = deviceUuid.toString();

		deviceInfo.setDeviceId(uniqueId);

		deviceInfo.setImei(((TelephonyManager) context
				.getSystemService(context.TELEPHONY_SERVICE)).getDeviceId());
		deviceInfo.setMac(wInfo.getMacAddress());
		// Brand and model are joined with no separator.
		deviceInfo.setMachine(Build.BRAND + Build.MODEL);
		deviceInfo.setRom(Build.BRAND);
		deviceInfo.setRomVersion(Build.VERSION.CODENAME);
		deviceInfo.setSysVersion(Build.VERSION.SDK);
		deviceInfo.setPlatform(Platform);
		deviceInfo.setAppName(DiviceInfoUtil.getApplicationName(context));
		deviceInfo.setCarrieroperator(DiviceInfoUtil
				.getCarrieroperator(context));
		deviceInfo.setIp(DiviceInfoUtil.getPhoneIp());
		deviceInfo.setNetwork(DiviceInfoUtil.isNetWifi(context));

		String params[] = new String[2];
		params[0] = ((TelephonyManager) context
				.getSystemService(context.TELEPHONY_SERVICE)).getDeviceId();

		params[1] = objTojsonString(deviceInfo);

		StartRecordCreateInfo rlcreateinfo = new StartRecordCreateInfo();
		rlcreateinfo.execute(params);

	}


	/**
	 * Uses default ObjectMapper settings, so null fields are included, unlike in listToJsonString.
	 * The generator also writes the object to System.out; only the writeValueAsString result is
	 * returned, and it is null if an IOException is caught.
	 */
	private static String objTojsonString(DeviceInfo deviceInfo) {
		String jsonString = null;
		JsonGenerator jsonGenerator = null;
		ObjectMapper objectMapper = new ObjectMapper();
		try {

			jsonGenerator = objectMapper.getJsonFactory()
					.createJsonGenerator(System.out, JsonEncoding.UTF8);
			jsonGenerator.writeObject(deviceInfo);
			jsonString = objectMapper.writeValueAsString(deviceInfo);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonString;
	}

	/**
	 * Wraps the events in a TrackEvent and serializes it with null fields omitted and map keys
	 * sorted; that text plus the device id goes through EncodeHex.toMd5 to form the key of a
	 * TrackBody carrying the same events. Sorting the keys makes equal params maps produce the
	 * same hashed text whatever their iteration order. Returns null if serialization throws.
	 */
	private static String listToJsonString(List<EventSubmit> events,String deivceId) {
		String jsonString = null;
		JsonGenerator jsonGenerator = null;
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);//设置null不被序列化
		objectMapper.configure(
				SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

		try {

			jsonGenerator = objectMapper.getJsonFactory().createJsonGenerator(
					System.out, JsonEncoding.UTF8);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {

			TrackBody trackBody = new TrackBody();
			trackBody.setEvents(events);



			TrackEvent trackEvent = new TrackEvent();
			trackEvent.setEvents(events);

			String evenString = objectMapper.writeValueAsString(trackEvent).toString();

			trackBody.setKey(EncodeHex.toMd5(evenString + deivceId));

			// Echoes the event list to System.out; the generator is flushed and closed below.
			jsonGenerator.writeObject(events);
			jsonString = objectMapper.writeValueAsString(trackBody);


		} catch (IOException e) {
			e.printStackTrace();
		}

		if (null != jsonGenerator) {
			try {
				jsonGenerator.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!jsonGenerator.isClosed()) {
			try {
				jsonGenerator.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		jsonGenerator = null;
		return jsonString;
	}

	/**
	 * Off the main thread, sends params[1] as JSON with params[0] as the first request argument
	 * and as the X-Qupai-Sdk header, allowing up to 2 retries. A MalformedURLException is only
	 * printed.
	 */
	private class StartTrackTask extends AsyncTask<String, Void ,Void > {

		@Override
		protected Void doInBackground(String... params) {
			try {
				new BinaryTrackRequest(params[0], trackUrl)
						.addHeader("X-Qupai-Sdk", params[0])
						.addHeader("X-Qupai-UA", "")
						.addHeader("X-Qupai-Sdk-Version", "1")
						.setJson(params[1])
						.setCustomUserAgent(USER_AGENT)
						.setMaxRetries(2)
						.startTrack();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Builds the same request as StartTrackTask, but posts the DeviceInfo JSON to
	 * trackClientInfoUrl.
	 */
	private class StartRecordCreateInfo extends AsyncTask<String, Void ,Void > {

		@Override
		protected Void doInBackground(String... params) {

			try {
				new BinaryTrackRequest(params[0], trackClientInfoUrl)
						.addHeader("X-Qupai-Sdk", params[0])
						.addHeader("X-Qupai-UA", "")
						.addHeader("X-Qupai-Sdk-Version", "1")
						.setJson(params[1])
						.setCustomUserAgent(USER_AGENT)
						.setMaxRetries(2)
						.startTrack();


			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			return null;
		}
	}
}
