/*
 * Collects user-behaviour events and a device profile, turns each into JSON, and posts them on
 * AsyncTask background threads through BinaryTrackRequest to two logging endpoints. startTrack
 * sends only when the caller's list holds at least ten events. The batch is signed with an MD5 key
 * built from the events JSON, an app secret and the device id. loadReordCreateInfo sends the
 * device profile only while a stored global flag is still false, and it sets that flag before
 * uploading. A lazily created singleton also hands intents to a BinaryTrackTask through startUp.
 */
package com.duanqu.qupai.tracking;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.duanqu.qupai.bean.DeviceInfo;
import com.duanqu.qupai.bean.EventSubmit;
import com.duanqu.qupai.bean.TrackBody;
import com.duanqu.qupai.bean.TrackEvent;
import com.duanqu.qupai.http.BinaryTrackRequest;
import com.duanqu.qupai.http.BinaryTrackTask;
import com.duanqu.qupai.http.HttpServiceTask;
import com.duanqu.qupai.http.ServerSettings;
import com.duanqu.qupai.utils.AppGlobalSetting;
import com.duanqu.qupai.utils.Contant;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 埋点逻辑服务
 */
public class TrackService {

	/**
	 * Created on the first getInstance call. startUp also passes it to each BinaryTrackTask it
	 * builds.
	 */
	private static TrackService instance;

	/**
	 * Keys and values for intent-based upload requests. Nothing in this class reads them.
	 */
	public final static String REQUEST_TYPE = "requestType";

	public static final String PARAM_ID = "id";

	public static final String PARAM_URL = "url";

	public static final String PARAM_METHOD = "method";

	public static final String PARAM_CUSTOM_USER_AGENT = "customUserAgent";

	public static final String PARAM_MAX_RETRIES = "maxRetries";

	public static final String PARAM_REQUEST_HEADERS = "requestHeaders";

	public static final String PARAM_FILE = "file";

	public static final String PARAM_FILES = "files";

	public static final String PARAM_REQUEST_PARAMETERS = "requestParameters";

	public static final String PARAM_TYPE = "uploadType";

	public static final String UPLOAD_BINARY = "binary";

	/**
	 * NAMESPACE is public and mutable, and getActionUpload reads it on every call. With the
	 * default value the action is "com.duanqu.qupai.uploadservice.action.upload".
	 */
	public static String NAMESPACE = "com.duanqu.qupai";

	private static String Platform = "Android";
	private static final String USER_AGENT = "Android/1.2.0.1";
	private static final String ACTION_UPLOAD_SUFFIX = ".uploadservice.action.upload";

	public static String getActionUpload() {
		return NAMESPACE + ACTION_UPLOAD_SUFFIX;
	}

	private final static int REQUEST_TYPE_TRACK = 2;

	/**
	 * Always returns 2, so the switch in startUp always takes the track case.
	 */
	public static int getRequestType() {
		return REQUEST_TYPE_TRACK;
	}

	public static final String ACTION_JSON = "qupai.action.json";
	
	// 获得当前执行的上下文
	protected Context context;
	/**
	 * 请求埋点URL
	 */
	protected static String trackUrl = "https://log.sdk-vendor.example/logger/events";
	/**
	 * Receives the device profile, while trackUrl above receives event batches. Both go through
	 * ServerSettings.url before use.
	 */
	protected static String trackClientInfoUrl = "https://log.sdk-vendor.example/logger/clientinfo";

	/**
	 * Shared by every startUp call and replaced by each one.
	 */
	private static HttpServiceTask currentTask;

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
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

	public void onTrackComplte(int responseCode, String responseMessage) {
	}

	public void onTrackError(int errorCode, String message) {
	}

	/**
	 * Does nothing for a null intent. Otherwise it builds a new BinaryTrackTask bound to the
	 * singleton and runs it on the calling thread, not in the background.
	 */
	public void startUp(Intent intent) {
		if (intent != null) {
			switch (getRequestType()) {

			case REQUEST_TYPE_TRACK:
				currentTask = new BinaryTrackTask(getInstance(), intent);
				break;

			default:
				break;
			}
			currentTask.run();
		}
	}


	/**
	 * 事件收集数量达到要求时开始上传
	 * @param eventSubmits
	 */
	public void startTrack(List<EventSubmit> eventSubmits,Context context) {

		// Below ten events nothing is sent and the list is left as it is. For example, 9 events
		// send nothing, while 10 or more start one task carrying the whole list.
		if (eventSubmits.size() >= 10) {
			StartTrackTask startTrackTask = new StartTrackTask();
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The same device id goes into the X-Qupai-Sdk header and into the signature input
			// built by listToJsonString.
			String deviceId = (telephonyManager.getDeviceId());
			// Serialization runs on the calling thread before execute. The task then receives
			// params[0] as the device id and params[1] as the JSON body.
			startTrackTask.execute(deviceId, listToJsonString(eventSubmits,deviceId));
		}

	}

	// 开始上传记录记录创建信息
	public void loadReordCreateInfo(Context context) {
		// A null context returns before the stored flag is read or written.
		if (context == null) {
			return;
		}

		try {
			AppGlobalSetting setting = new AppGlobalSetting(
					context);
			boolean isloadInfo = setting.getBooleanGlobalItem(
					"qupai.minisdk.client.info", false);

			if (!isloadInfo) {
				// The flag is saved before the upload is attempted. Later calls therefore skip the
				// profile even if this upload fails or throws.
				setting.saveGlobalConfigItem("qupai.minisdk.client.info", true);
				DeviceInfo deviceInfo = new DeviceInfo();
				final TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				final String tmDevice, tmSerial, androidId;
				androidId = Settings.Secure.getString(
						context.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
				tmDevice = tm.getDeviceId();

				// Concatenating with "" turns a null serial into the text "null", so the hashCode
				// call below always has a string to work on.
				tmSerial = "" + tm.getSimSerialNumber();

				WifiManager wifiManager = (WifiManager) context
						.getSystemService("wifi");
				WifiInfo wInfo = wifiManager.getConnectionInfo();

				// The high 64 bits come from the Android id's hash. In the low 64 bits, the device
				// id's hash sits in the upper half and the serial hash is ORed in. The serial's
				// int hash is sign-extended first, so a negative serial hash sets all upper 32
				// bits to one.
				UUID deviceUuid = new UUID(androidId.hashCode(),
						((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
				String uniqueId = deviceUuid.toString();
				deviceInfo.setDeviceId(uniqueId);
				deviceInfo.setImei(((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId());
				deviceInfo.setMac(wInfo.getMacAddress());
				deviceInfo.setMachine(android.os.Build.BRAND
						+ android.os.Build.MODEL);
				deviceInfo.setRom(android.os.Build.BRAND);
				deviceInfo.setRomVersion(android.os.Build.VERSION.CODENAME);
				deviceInfo
						.setSysVersion(android.os.Build.VERSION.SDK);
				deviceInfo.setPlatform(Platform);
				deviceInfo.setAppName(DiviceInfoUtil
						.getApplicationName(context));
				deviceInfo.setCarrieroperator(DiviceInfoUtil
						.getCarrieroperator(context));
				deviceInfo.setIp(DiviceInfoUtil.getPhoneIp(context));
				deviceInfo.setNetwork(DiviceInfoUtil.isNetWifi(context));

				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = (telephonyManager.getDeviceId());
				StartRecordCreateInfo startRecordCreateInfo = new StartRecordCreateInfo();
				// The parameters are in the same order as for StartTrackTask: device id first,
				// then the profile JSON.
				startRecordCreateInfo.execute(deviceId,
						objTojsonString(deviceInfo));
			}

		} catch (Exception e) {
			// Any exception in the block is printed and swallowed, and the stored flag may already
			// be true by then.
			e.printStackTrace();
		}

	}

	// 开始上传
	private class StartTrackTask extends AsyncTask<String, Void, Void> {

		/**
		 * Runs on a background thread. It builds one request to trackUrl with the device id in
		 * X-Qupai-Sdk and the app key and space in X-Qupai-UA. It then attaches the JSON body,
		 * sets 2 as the retry limit and sends it. Only a malformed URL is caught.
		 */
		@Override
		protected Void doInBackground(String... params) {
			try {
				new BinaryTrackRequest(params[0], ServerSettings.url(trackUrl))
				.addHeader("X-Qupai-Sdk", params[0])
				.addHeader("X-Qupai-UA", Contant.appkey + "/"+ Contant.space)
				.addHeader("X-Qupai-Sdk-Version", "2")
				.setJson(params[ 1])
				.setCustomUserAgent(USER_AGENT)
				.setMaxRetries(2).startTrack();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	// 开始上传
	private class StartRecordCreateInfo extends AsyncTask<String, Void, Void> {

		/**
		 * Same request shape as StartTrackTask, but sent to the client-info endpoint with the
		 * device profile JSON as its body.
		 */
		@Override
		protected Void doInBackground(String... params) {
			try {
				new BinaryTrackRequest(params[0], ServerSettings.url(trackClientInfoUrl))
						.addHeader("X-Qupai-Sdk", params[0])
						.addHeader("X-Qupai-UA",Contant.appkey + "/" + Contant.space)
						.addHeader("X-Qupai-Sdk-Version", "2")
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

	// 上传信息对象转json字符串
	private static String objTojsonString(DeviceInfo deviceInfo) {
		// Writes exactly these twelve keys. The appName set in loadReordCreateInfo is not among
		// them.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("deviceId", deviceInfo.getDeviceId());
			jsonObject.put("imei", deviceInfo.getImei());
			jsonObject.put("mac", deviceInfo.getMac());
			jsonObject.put("machine", deviceInfo.getMachine());
			jsonObject.put("rom", deviceInfo.getRom());
			jsonObject.put("romVersion", deviceInfo.getRomVersion());
			jsonObject.put("sysVersion", deviceInfo.getSysVersion());
			jsonObject.put("platform", deviceInfo.getPlatform());
			jsonObject.put("packageName", deviceInfo.getPackageName());
			jsonObject.put("carrieroperator", deviceInfo.getCarrieroperator());
			jsonObject.put("ip", deviceInfo.getIp());
			jsonObject.put("network", deviceInfo.getNetwork());
			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after a JSONException, and returns an empty string rather than null.
		return "";
	}

	// 用户行为事件转json字符串
	private static String listToJsonString(List<EventSubmit> eventSubmits,String deviceId) {
		// NON_NULL leaves null fields out, and sorting map keys makes equal maps serialize
		// identically. Both keep the signed JSON stable for the same events.
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		objectMapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS,true);// 输出Map中的数据根据Key排序
		JsonGenerator out = null;
		try {
			// The generator writes to standard output. AUTO_CLOSE_TARGET is turned off so that
			// closing the generator later leaves System.out open.
			out = objectMapper.getJsonFactory().createJsonGenerator(System.out, JsonEncoding.UTF8);
			out.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String jsonValue = null;
		try {
			TrackBody trackBody = new TrackBody();
			trackBody.setEvents(eventSubmits);
			TrackEvent trackEvent = new TrackEvent();
			trackEvent.setEvents(eventSubmits);
			// The signature input is the TrackEvent JSON of the same list, followed by the app
			// secret and the device id. For events JSON J, secret S and id D, the key is the MD5
			// of J+S+D.
			String trackEventJson = objectMapper.writeValueAsString(trackEvent).toString()+Contant.appSecret+ deviceId;
			String key = EncodeHex.toMd5(trackEventJson);
			// Echoes the event list to standard output. It has no effect on the returned value.
			out.writeObject(eventSubmits);
			trackBody.setKey(key);
			// The returned body is a TrackBody holding the events and the key, written by the same
			// mapper. It stays null if any step above threw an IOException.
			jsonValue = objectMapper.writeValueAsString(trackBody);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Flushes and then closes the stdout generator. Because auto-close was turned off,
		// System.out itself stays open.
		if (out!=null) {
			try {
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!out.isClosed()) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		out=null;

		return jsonValue;
	}


}
