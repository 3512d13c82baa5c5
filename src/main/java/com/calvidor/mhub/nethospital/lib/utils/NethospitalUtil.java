/*
 * Builds request bodies as UTF-8 JSON bytes and parses the JSON replies for the platform and
 * hospital-site functions. It also parses the downloaded XML menu files, rebuilds site URLs, and
 * restores session state. Request builders go through json(...) and then toBytes. Reply parsers go
 * through toJson and read the ErrorCode field. Depending on the method, a reply that cannot be
 * parsed yields -2, null, an empty list, or a partly filled object. Some parsers have side effects
 * beyond returning a value: parseJsonUpdateApkInfo stores server addresses through saveUrl, and
 * parseJsonServerInfo installs a ServerInfo in the ToolHelp singleton and persists it.
 */
package com.calvidor.mhub.nethospital.lib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Xml;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.Manager.HospitalInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.ServiceInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.bean.FindPasswordInfo;
import com.calvidor.mhub.nethospital.lib.bean.HealthSummary;
import com.calvidor.mhub.nethospital.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital.lib.bean.MessageTitle;
import com.calvidor.mhub.nethospital.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital.lib.bean.PageMonitor;
import com.calvidor.mhub.nethospital.lib.bean.SeekDoctorSummary;
import com.calvidor.mhub.nethospital.lib.bean.ServerInfo;
import com.calvidor.mhub.nethospital.lib.bean.SubscriptionsInfo;
import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;

/**
 * 平台和医院站点通讯数据(JSON)的组包与解析, 配置文件(XML)解析及文件路径等工具.
 *
 * 应答数据统一为UTF-8的JSON对象, 结果码字段为 "ErrorCode"(0 成功), 说明为 "ErrorMsg",
 * 其余字段随功能码而定. JSON中的日期为 "yyyy-MM-dd'T'HH:mm:ss".
 */
public class NethospitalUtil {
	private static final String TAG = LogConsts.TAG_PREFIX + "NethospitalUtil";

	/** 应答的结果码字段 */
	private static final String RESULT_CODE = "ErrorCode";
	/** 应答无法解析时的结果码: 既不是成功(0), 也不是"无需验证码"(-1) */
	private static final int PARSE_ERROR = -2;
	/** 服务器JSON中的日期格式 */
	private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	/** saveUrl/getUrl 在tb_config中的键前缀 */
	private static final String URL_CONFIG_PREFIX = "Url";

	/**
	 * Missing data is reported as a JSONException, so each caller needs only one catch. The
	 * UnsupportedEncodingException branch cannot be reached in practice, because every Java
	 * platform must support UTF-8.
	 */
	private static JSONObject toJson(byte[] data) throws JSONException {
		if (data == null) {
			throw new JSONException("no data");
		}
		try {
			return new JSONObject(new String(data, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new JSONException(e.toString());
		}
	}

	/** 应答的结果码, 无法解析时返回 PARSE_ERROR */
	private static int resultCode(byte[] recvData) {
		// A non-JSON body, a missing ErrorCode field, or a non-numeric ErrorCode all collapse to
		// PARSE_ERROR (-2). This keeps them apart from 0 and from the server's own codes.
		try {
			return toJson(recvData).getInt(RESULT_CODE);
		} catch (JSONException e) {
			Logcat.e(TAG, "bad reply", e);
			return PARSE_ERROR;
		}
	}

	/** 由键值对(键, 值, 键, 值...)组成JSON对象 */
	private static JSONObject json(Object... keysAndValues) {
		// Arguments alternate key, value, key, value, and each key is cast to String. With
		// org.json a null value removes the key instead of storing JSON null. A put that throws is
		// logged, and the object built so far is still returned.
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			Logcat.e(TAG, "json", e);
		}
		return json;
	}

	private static byte[] toBytes(JSONObject json) {
		return buildJsonDatabyte(json.toString());
	}

	private static String formatServerDate(Date date) {
		// A fresh formatter is created on every call because SimpleDateFormat instances are not
		// thread-safe. Locale.US keeps the digits ASCII, and the literal T separates date from
		// time. A null date gives null, which makes json(...) omit the key.
		return date == null ? null : new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).format(date);
	}

	private static Date parseServerDate(String text) {
		// Empty or unparseable text yields null rather than an exception, so optional date fields
		// simply stay unset.
		if (Util.isNullOrEmpty(text)) {
			return null;
		}
		try {
			return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 通用应答的结果码: 0 成功, 其它为服务器给出的错误码; 无法解析时返回 -2.
	 */
	public static int parseNetMessageSuccess(byte[] recvData) {
		// This method and the three wrappers below differ only in name. Each one returns
		// resultCode, so each gives the server's code or -2.
		return resultCode(recvData);
	}

	/** 页面停留时间上传(20006)的结果码 */
	public static int getUploadCode(byte[] recvData) {
		return resultCode(recvData);
	}

	/** 咨询、上传图片、问诊(303/101/1421)的结果码 */
	public static int getConsultation(byte[] recvData) {
		return resultCode(recvData);
	}

	/** 找回密码、修改密码、意见反馈等(1402/1403/1404/1406/1410)的结果码 */
	public static int getVerification(byte[] recvData) {
		return resultCode(recvData);
	}

	/** JSON文本转为请求数据 */
	public static byte[] buildJsonDatabyte(String json) {
		try {
			// The fallback to the platform default charset only exists to satisfy the checked
			// exception.
			return json.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return json.getBytes();
		}
	}

	/**
	 * 获取升级信息(20007)的请求数据: 应用名、版本、操作系统和设备类型.
	 */
	public static byte[] jsonUpdateAPKInfo(Context context) {
		// The application name and version come from string resources, so the values sent follow
		// the installed build.
		return toBytes(json("AppName", context.getString(R.string.NetHospotal),
				"Version", context.getString(R.string.version),
				"OSType", NethospitalConsts.OS_ANDROID, "DeviceType", NethospitalConsts.DEVICE_PHONE));
	}

	/**
	 * 解析升级信息(20007): 成功时保存升级检查服务器(100)和升级下载服务器(101)的地址.
	 */
	public static int parseJsonUpdateApkInfo(byte[] recvData, Context context) {
		try {
			JSONObject json = toJson(recvData);
			// The code is read before the addresses. The addresses are stored only on 0. If the
			// second URL field is missing, the first has already been saved when the JSONException
			// turns the result into -2.
			int code = json.getInt(RESULT_CODE);
			if (code == 0) {
				saveUrl(context, NethospitalConsts.SUBBIZ_UPDATE_CHECK, json.getString("CheckServerUrl"));
				saveUrl(context, NethospitalConsts.SUBBIZ_UPDATE_DOWNLOAD, json.getString("DownloadServerUrl"));
			}
			return code;
		} catch (JSONException e) {
			Logcat.e(TAG, "parseJsonUpdateApkInfo", e);
			return PARSE_ERROR;
		}
	}

	/** 按子业务码保存地址或项目编码 (100 升级检查, 101 升级下载, 103 项目编码) */
	public static void saveUrl(Context context, int code, String value) {
		// Config keys are the prefix plus the decimal code. For example, code 100 is stored under
		// "Url100".
		NetHospitalDBHelper.writeConfig(context, URL_CONFIG_PREFIX + code, value);
	}

	/** 读取saveUrl保存的值, 未保存时返回"" */
	public static String getUrl(Context context, int code) {
		return NetHospitalDBHelper.readConfig(context, URL_CONFIG_PREFIX + code);
	}

	/**
	 * 解析医院列表(20003), 失败时返回空列表.
	 */
	public static List<HospitalInfo> parseJsonHospital(byte[] recvData) {
		// The list is filled item by item. An item without a numeric HospitalID stops the loop,
		// and the hospitals parsed before it are still returned. Other fields default to "" or 0
		// through optString and optInt.
		List<HospitalInfo> list = new ArrayList<HospitalInfo>();
		try {
			JSONArray array = toJson(recvData).getJSONArray("Hospitals");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				list.add(new HospitalInfo(item.getInt("HospitalID"), item.optString("HospitalName"),
						item.optString("EHospitalName"), item.optString("MobileSiteUrl"),
						item.optString("HealthFunUrl"), item.optString("JyFunUrl"),
						item.optString("MessageTypeUrl"), item.optString("DoctorUrl"),
						item.optString("ProjectCode"), item.optString("ServiceTip"),
						item.optInt("ConfigItem"), item.optInt("OrgId"), item.optInt("ShowOrder")));
			}
		} catch (JSONException e) {
			Logcat.e(TAG, "parseJsonHospital", e);
		}
		return list;
	}

	/** 获取短信验证码(20001)的请求数据 */
	public static byte[] jsonGetAuthCode(String phoneNum) {
		return toBytes(json("Mobile", phoneNum));
	}

	/** 校验短信验证码(20002)的请求数据 */
	public static byte[] jsonCheckAuthCode(String phoneNum, String authCode) {
		return toBytes(json("Mobile", phoneNum, "AuthCode", authCode));
	}

	/**
	 * 医院移动站点的会员登录页地址; 页面登录后通过JS回调 LoginJsNotify/GetLoginJsNotify 返回推送服务器信息.
	 */
	public static String redirect(UserInfo user, String mobileSiteUrl, String version) {
		// The login page path is placed under the hospital's mobile site by changeWebUri. Text
		// parameters are URL-encoded, and String.valueOf turns a null account or password into the
		// text "null". If encoding fails, the partly built URL is returned.
		StringBuilder url = new StringBuilder(changeWebUri(mobileSiteUrl, "Member/AppLogin.aspx"));
		try {
			url.append("?Account=").append(URLEncoder.encode(String.valueOf(user.getStrMemberAccount()), "UTF-8"));
			url.append("&Password=").append(URLEncoder.encode(String.valueOf(user.getPassword()), "UTF-8"));
			url.append("&UserID=").append(user.getiUserID());
			url.append("&Version=").append(URLEncoder.encode(version, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Logcat.e(TAG, "redirect", e);
		}
		return url.toString();
	}

	/**
	 * 解析登录页JS回调的推送服务器信息: 成功(0)时设为当前推送服务器并保存; 4 表示需要重新登录.
	 */
	public static int parseJsonServerInfo(String result, int hospitalID, Context context) {
		try {
			// The input here is text passed back from the page's JS callback, not a TCP reply. All
			// required fields are read before the singleton is set and the record saved. A reply
			// missing the address, port or token therefore changes nothing and returns -2.
			JSONObject json = new JSONObject(result);
			int code = json.getInt(RESULT_CODE);
			if (code == 0) {
				ServerInfo serverInfo = new ServerInfo();
				serverInfo.setWebVersion(json.optString("ServiceVersion"));
				serverInfo.setIpAddress(json.getString("PushServerIpAdress"));
				serverInfo.setPort(json.getInt("Port"));
				serverInfo.setToken(json.getString("Token"));
				serverInfo.setServername(json.optString("ServerName"));
				serverInfo.setiHospitalID(hospitalID);
				ToolHelp.getInstance().setServerInfo(serverInfo);
				new ServiceInfoManager(context).saveServiceInfo(serverInfo);
			}
			return code;
		} catch (JSONException e) {
			Logcat.e(TAG, "parseJsonServerInfo", e);
			return PARSE_ERROR;
		}
	}

	/** 安装下载好的APK */
	public static void installApp(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-Activity
		// context, such as the application or a service.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/** 页面停留时间上传(20006)的请求数据 */
	public static byte[] jsonUpLoadStayTime(List<PageMonitor> list) {
		JSONArray array = new JSONArray();
		// Each PageMonitor becomes one JSON object inside the PageMonitors array. The list must
		// not be null.
		for (PageMonitor page : list) {
			array.put(json("userId", page.getUserId(), "hospitalID", page.getHospitalID(),
					"phoneNumber", page.getPhoneNumber(), "url", page.getUrl(), "pagetitle", page.getPagetitle(),
					"visittime", page.getVisittime(), "staytime", page.getStaytime()));
		}
		return toBytes(json("PageMonitors", array));
	}

	/** 读取小端(低位在前)的4字节整数 */
	public static int getReverseBytesInt(byte[] data, int offset) {
		// Masking each byte with 0xff stops sign extension, which would otherwise turn 0x80 into
		// 0xffffff80 before the shift. Example: bytes 10 00 00 00 give 16.
		return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8) | ((data[offset + 2] & 0xff) << 16)
				| ((data[offset + 3] & 0xff) << 24);
	}

	/** 整数转为小端(低位在前)的4字节 */
	public static byte[] toLH(int n) {
		// This is the inverse of getReverseBytesInt. The byte cast keeps the low 8 bits of each
		// shift, so 16 gives {0x10, 0, 0, 0} and -1 gives four 0xff bytes.
		return new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)};
	}

	/** 下载文件(图标、配置文件)的根目录 */
	public static String getFilesPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	/** 下载目录下 folder/fileName 的完整路径 */
	public static String getParseXmlPath(Context context, String folder, String fileName) {
		return getFilesPath(context) + File.separator + folder + File.separator + fileName;
	}

	/**
	 * 把相对地址(或其它主机的地址)换到医院移动站点下: 去掉地址的协议和主机部分, 接在站点地址后.
	 */
	public static String changeWebUri(String siteUrl, String url) {
		// For an absolute address, everything up to the first '/' after "://" is dropped, so only
		// the path is kept whatever the host. If there is no path at all, the result is the site
		// plus "/". A null url is treated as empty.
		String path = url == null ? "" : url;
		int scheme = path.indexOf("://");
		if (scheme != -1) {
			int slash = path.indexOf('/', scheme + 3);
			path = slash == -1 ? "" : path.substring(slash);
		}
		// Leading slashes are removed so that exactly one '/' joins the site and the path, whether
		// or not siteUrl ends with a slash.
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return siteUrl.endsWith("/") ? siteUrl + path : siteUrl + "/" + path;
	}

	/**
	 * 进程被回收后单例信息会丢失: 从数据库恢复自动登录的手机号码及其绑定的医院和会员信息.
	 */
	public static void CheckToolHelpIsNull(Activity activity) {
		ToolHelp toolHelp = ToolHelp.getInstance();
		// A non-null phone number means the singleton is still populated, so nothing is reloaded.
		if (toolHelp.getPhoneNum() != null) {
			return;
		}
		List<UserInfo> users = new UserInfoManager(activity).getUserInfo(null, 2);
		if (users.size() == 0) {
			return;
		}
		UserInfo user = users.get(0);
		toolHelp.setPhoneNum(user.getStrXYSAccount());
		// Only a user whose bind flag is non-zero gets the hospital, user and server restored.
		// Otherwise only the phone number is set. These three are also set only when the hospital
		// record is found.
		if (user.getiBind() != 0) {
			List<HospitalInfo> hospitals = new HospitalInfoManager(activity).getHospitalInfo(user.getiHospitalID());
			if (hospitals != null && hospitals.size() > 0) {
				toolHelp.setHospitalInfo(hospitals.get(0));
				toolHelp.setUserInfo(user);
				toolHelp.setServerInfo(new ServiceInfoManager(activity).getServiceInfo(user.getiHospitalID()));
			}
		}
	}

	/**
	 * 读取配置文件中的各个 Item 元素, 每项为子元素名到文本的映射; 文件不存在或格式错误时返回null.
	 * 格式: &lt;List&gt;&lt;Item&gt;&lt;Name/&gt;&lt;EName/&gt;&lt;Url/&gt;&lt;Iconame/&gt;&lt;Type/&gt;&lt;/Item&gt;...&lt;/List&gt;
	 */
	private static List<Map<String, String>> parseXmlItems(String path) {
		// A missing file and a malformed file both return null, so callers cannot tell the two
		// apart.
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			List<Map<String, String>> items = new ArrayList<Map<String, String>>();
			// Parser state: item is the Item being filled, and tag is the child element whose text
			// is expected. Text outside an Item, or between elements, is ignored because one of
			// the two is null.
			Map<String, String> item = null;
			String tag = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					if ("Item".equals(parser.getName())) {
						item = new HashMap<String, String>();
					} else {
						tag = parser.getName();
					}
				} else if (event == XmlPullParser.TEXT && item != null && tag != null) {
					// An empty child such as <Name/> produces no TEXT event, so its key is absent
					// and get() later returns null. Repeated children overwrite earlier ones.
					item.put(tag, parser.getText().trim());
				} else if (event == XmlPullParser.END_TAG) {
					if ("Item".equals(parser.getName()) && item != null) {
						items.add(item);
						item = null;
					}
					// Resetting on every end tag keeps the whitespace after a child element from
					// being stored under that child's name.
					tag = null;
				}
			}
			return items;
		} catch (Exception e) {
			Logcat.e(TAG, "parse " + path + " failed", e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** 解析找医生的配置文件 JyFunList.xml */
	public static List<SeekDoctorSummary> getSeekDoctorXmlParse(Context context, String path) {
		List<Map<String, String>> items = parseXmlItems(path);
		if (items == null) {
			return null;
		}
		List<SeekDoctorSummary> list = new ArrayList<SeekDoctorSummary>();
		for (Map<String, String> item : items) {
			SeekDoctorSummary summary = new SeekDoctorSummary();
			summary.setSeekDoctorSummaryTitle(item.get("Name"));
			summary.setESeekDoctorSummaryTitle(item.get("EName"));
			summary.setSeekDoctorUrl(item.get("Url"));
			summary.setIconame(item.get("Iconame"));
			list.add(summary);
		}
		return list;
	}

	/** 解析健康的配置文件 HealthFunList.xml */
	public static List<HealthSummary> getHealthXmlParse(Context context, String path) {
		List<Map<String, String>> items = parseXmlItems(path);
		if (items == null) {
			return null;
		}
		List<HealthSummary> list = new ArrayList<HealthSummary>();
		for (Map<String, String> item : items) {
			// HealthSummary takes its arguments in the order Name, Url, EName, Iconame, which is
			// not the XML order.
			list.add(new HealthSummary(item.get("Name"), item.get("Url"), item.get("EName"), item.get("Iconame")));
		}
		return list;
	}

	/** 解析消息类型的配置文件 MessageTypeList.xml, 以消息类型(ArchiveType)为键 */
	public static HashMap<Integer, MessageTitle> getMessageXmlParse(Context context, String path) {
		List<Map<String, String>> items = parseXmlItems(path);
		if (items == null) {
			return null;
		}
		HashMap<Integer, MessageTitle> map = new HashMap<Integer, MessageTitle>();
		for (Map<String, String> item : items) {
			try {
				MessageTitle title = new MessageTitle();
				// Integer.parseInt throws NumberFormatException for both null and non-numeric
				// text. An Item with a missing or bad Type is therefore skipped while the others
				// are kept. A duplicate Type replaces the earlier entry.
				int type = Integer.parseInt(item.get("Type"));
				title.setType(type);
				title.setName(item.get("Name"));
				title.setEname(item.get("EName"));
				title.setIconame(item.get("Iconame"));
				map.put(type, title);
			} catch (NumberFormatException e) {
				Logcat.w(TAG, "bad message type " + item.get("Type"));
			}
		}
		return map;
	}

	/** 把本地时间文本(yyyy-MM-dd HH:mm:ss)转为服务器的日期格式 */
	public static String restoreDate(String time) {
		// The result is null whenever Util.parseDate returns null.
		return formatServerDate(Util.parseDate(time));
	}

	/** 推送服务器上查询会员档案消息的请求 (//app/member/archive/query) */
	public static String jsonQueryMsgArchive(int userId, Date startTime, Date endTime, int startIndex) {
		// A null start time is sent as an explicit JSON null through JSONObject.NULL. A null end
		// time formats to null, so the EndTime key is left out entirely.
		return json("PatientId", userId,
				"StartTime", startTime == null ? JSONObject.NULL : formatServerDate(startTime),
				"EndTime", formatServerDate(endTime), "StartIndex", startIndex).toString();
	}

	/** 推送服务器的认证请求 (//sys/authen/request) */
	public static String jsonConnectAuthen(String token, String os, String appName, String version) {
		return json("Token", token, "OS", os, "AppName", appName, "Version", version).toString();
	}

	/**
	 * AchiveId, PatientId and ArchiveType are required and throw if absent. The other fields
	 * default to "" or 0. IsRead always starts at 0, and the hospital ID comes from the caller,
	 * not from the JSON.
	 */
	private static MsgSummary parseArchive(JSONObject item, int hospitalID) throws JSONException {
		MsgSummary msg = new MsgSummary();
		msg.setAchiveId(item.getLong("AchiveId"));
		msg.setPatientId(item.getLong("PatientId"));
		msg.setPatientFullName(item.optString("PatientFullName"));
		msg.setDescription(item.optString("Description"));
		msg.setArchiveType(item.getInt("ArchiveType"));
		msg.setArchiveTime(parseServerDate(item.optString("ArchiveTime")));
		msg.setViewUrl(item.optString("ViewUrl"));
		msg.setIsRead(0);
		msg.setiHospitalID(hospitalID);
		msg.setData(item.optString("Data"));
		msg.setDataSource(item.optString("DataSource"));
		msg.setTitle(item.optString("Title"));
		msg.setLinkText(item.optString("LinkText"));
		msg.setOpenMode(item.optInt("OpenMode"));
		return msg;
	}

	/** 解析推送的一条档案消息 (//app/member/archive), 无法解析时返回null */
	public static MsgSummary parseJsonPushMessage(String jsonData, int hospitalID) {
		try {
			return parseArchive(new JSONObject(jsonData), hospitalID);
		} catch (JSONException e) {
			Logcat.e(TAG, "parseJsonPushMessage", e);
			return null;
		}
	}

	/** 解析档案消息查询的应答 (//app/member/archive/reply), count[0] 为消息总数; 无法解析时返回null */
	public static List<MsgSummary> parseQueryMsgArchive(String jsonData, int[] count, int hospitalID) {
		// count is a holder supplied by the caller and must have at least one element. One
		// malformed archive fails the whole reply and returns null, leaving count[0] untouched.
		try {
			JSONObject json = new JSONObject(jsonData);
			JSONArray array = json.getJSONArray("Archives");
			List<MsgSummary> list = new ArrayList<MsgSummary>();
			for (int i = 0; i < array.length(); i++) {
				list.add(parseArchive(array.getJSONObject(i), hospitalID));
			}
			// If the server omits TotalCount, the number of archives in this reply is used
			// instead.
			count[0] = json.optInt("TotalCount", list.size());
			return list;
		} catch (JSONException e) {
			Logcat.e(TAG, "parseQueryMsgArchive", e);
			return null;
		}
	}

	/** 解析医院下绑定的账号列表(20008): 解析失败返回null, 没有账号返回空列表 */
	public static ArrayList<UserLoadInfo> parseJsonUserLoadInfo(byte[] recvData) {
		try {
			JSONObject json = toJson(recvData);
			// A non-zero result code is reported as null, the same as a parse failure.
			if (json.getInt(RESULT_CODE) != 0) {
				return null;
			}
			ArrayList<UserLoadInfo> list = new ArrayList<UserLoadInfo>();
			JSONArray array = json.getJSONArray("Accounts");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				UserLoadInfo info = new UserLoadInfo();
				info.setAccount(item.getString("Account"));
				info.setFullName(item.optString("FullName"));
				info.setiHospitalID(item.optInt("HospitalID"));
				list.add(info);
			}
			return list;
		} catch (JSONException e) {
			Logcat.e(TAG, "parseJsonUserLoadInfo", e);
			return null;
		}
	}

	/** 解析找回密码申请(1401)的应答, 无法解析时返回null */
	public static FindPasswordInfo getFindPasswordInfo(byte[] recvData) {
		try {
			JSONObject json = toJson(recvData);
			FindPasswordInfo info = new FindPasswordInfo();
			// Only ErrorCode is required. The other fields fall back to "", so the caller must
			// check the error code before using them.
			info.setErrorCode(json.getInt(RESULT_CODE));
			info.setErrorMsg(json.optString("ErrorMsg"));
			info.setAccount(json.optString("Account"));
			info.setMobile(json.optString("Mobile"));
			info.setProcessKey(json.optString("ProcessKey"));
			return info;
		} catch (JSONException e) {
			Logcat.e(TAG, "getFindPasswordInfo", e);
			return null;
		}
	}

	/** 解析会员登录绑定(20010)应答中的会员信息(含站点登录用的密码), 不返回null */
	public static UserInfo parseJsonUserInfo(byte[] recvData) {
		// The object is created before parsing, so a failure returns an object with only the
		// fields set before it. For example, a missing UserID leaves every field at its default.
		UserInfo user = new UserInfo();
		try {
			JSONObject json = toJson(recvData).getJSONObject("UserInfo");
			user.setiUserID(json.getInt("UserID"));
			user.setStrMemberAccount(json.optString("MemberAccount"));
			user.setPassword(json.optString("Password"));
			user.setMemberName(json.optString("MemberName"));
			user.setSexCode(json.optInt("SexCode"));
			user.setBirthday(parseServerDate(json.optString("Birthday")));
			user.setStrPidCode(json.optString("PidCode"));
			user.setStrPhone(json.optString("Phone"));
			user.setStrEMail(json.optString("EMail"));
			user.setStrSubSysID(json.optString("SubSysID"));
			user.setStrEmergencyContact(json.optString("EmergencyContact"));
			user.setStrEmergencyPhone(json.optString("EmergencyPhone"));
		} catch (JSONException e) {
			Logcat.e(TAG, "parseJsonUserInfo", e);
		}
		return user;
	}

	/** 手机号码绑定医院会员账号(20010)的请求数据 */
	public static byte[] jsonPhoneBindAccount(String phoneNum, String account, String password, int hospitalID) {
		return toBytes(json("Mobile", phoneNum, "Account", account, "Password", password, "HospitalID", hospitalID));
	}

	/** 注册医院会员(20009)的请求数据 */
	public static byte[] jsonRegisterUser(String phoneNum, String account, String name, int sex, String password,
			String mobile, String idCard, int hospitalID) {
		return toBytes(json("BindingMobile", phoneNum, "Account", account, "FullName", name, "SexCode", sex,
				"Password", password, "Mobile", mobile, "CredNo", idCard, "HospitalID", hospitalID));
	}

	/** 获取用户订阅(1411)的请求数据 */
	public static byte[] buildDownMySubscriptionJson(int userID) {
		return toBytes(json("PatientID", userID));
	}

	/** 解析用户订阅(1411)的应答到subscriptions, 失败返回false */
	public static boolean parseDownMySubscriptionJson(byte[] recvData, SubscriptionsInfo subscriptions) {
		try {
			JSONObject json = toJson(recvData);
			// The code is checked before the existing items are cleared, so a non-zero reply
			// leaves subscriptions unchanged. A bad item after the clear leaves the list only
			// partly refilled.
			if (json.getInt(RESULT_CODE) != 0) {
				return false;
			}
			JSONArray array = json.getJSONArray("Items");
			subscriptions.setTitle(json.optString("Title"));
			subscriptions.getAtList().clear();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("ItemID", item.getString("ItemID"));
				map.put("ItemName", item.optString("ItemName"));
				// A missing Status is stored as "0", so later code that reads "Status" always
				// finds a value.
				map.put("Status", item.optString("Status", "0"));
				subscriptions.getAtList().add(map);
			}
			return true;
		} catch (JSONException e) {
			Logcat.e(TAG, "parseDownMySubscriptionJson", e);
			return false;
		}
	}

	/** 上传用户订阅(1412)的请求数据: 各订阅项的编号和状态 */
	public static byte[] buildUploadMySubscriptionJson(int userID, SubscriptionsInfo subscriptions) {
		JSONArray array = new JSONArray();
		for (Map<String, String> map : subscriptions.getAtList()) {
			// The map keys match those written by parseDownMySubscriptionJson. A null status makes
			// json(...) omit that key for the item.
			array.put(json("ItemID", map.get("ItemID"), "Status", map.get("Status")));
		}
		return toBytes(json("PatientID", userID, "Items", array));
	}
}
