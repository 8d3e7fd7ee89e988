package com.zl.ksassist;

import SQLite.Database;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zl.ksassist.activity.download.DownloadLogic;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.network.http.HttpChannel;
import com.zl.ksassist.util.FileUtil;

import java.net.InetAddress;

/**
 * Holds the current subject and its open question bank, the app's settings and the HTTP channel.
 */
public class MainApplication extends Application {

	private static MainApplication instance;
	private static IWXAPI wxapi;
	private Subject currentSubject;
	private Database db;
	private final HttpChannel channel = new HttpChannel();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MainApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	private SharedPreferences settings() {
		return getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public Subject getCurrentSubject() {
		if (currentSubject == null) {
			currentSubject = new Gson().fromJson(settings().getString("subject", null), Subject.class);
		}
		return currentSubject;
	}

	/**
	 * Keeps the subject across starts and drops the open bank, so the next getDb() opens the file anew.
	 */
	public void saveCurrentSubject(Subject subject) {
		settings().edit().putString("subject", new Gson().toJson(subject)).commit();
		currentSubject = subject;
		if (db != null) {
			try {
				db.close();
			} catch (SQLite.Exception e) {
				e.printStackTrace();
			}
			db = null;
		}
	}

	/** The current subject's bank, or null without a subject or its file. */
	public static Database getDb() {
		if (instance.db == null) {
			instance.db = instance.getDatabaseByName("/MedicalDB.db");
		}
		return instance.db;
	}

	/** Opens the current subject's folder + name, or returns null where that file is missing. */
	public Database getDatabaseByName(String name) {
		Subject subject = getCurrentSubject();
		if (subject == null || !FileUtil.exist(subject.getKey() + name)) {
			return null;
		}
		try {
			Database database = new Database();
			database.open(FileUtil.getFileByName(subject.getKey() + name).getPath());
			return database;
		} catch (SQLite.Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean isDownloading(Subject subject) {
		return DownloadLogic.newInstance().isDownloading(subject.getName());
	}

	public boolean needToDownload(Subject subject) {
		return !FileUtil.exist(subject.getKey() + "/MedicalDB.db");
	}

	/** "Y" once the subject's predicted questions are bought; nothing in this app sets it. */
	public String getYatiAuth(String subjectId) {
		return settings().getString("yati_" + subjectId, null);
	}

	/** The question type ids picked for the exam, joined by commas. */
	public String getExamType(String subjectId) {
		return settings().getString("examType_" + subjectId, "");
	}

	public void saveExamType(String subjectId, String types) {
		settings().edit().putString("examType_" + subjectId, types).commit();
	}

	public static int getTextColor() {
		return Color.BLACK;
	}

	public static String versionName() {
		try {
			return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** host:port of the exam API and bank downloads, a setting that defaults to this machine. */
	public static String domain() {
		return instance.settings().getString("domain", instance.getString(R.string.domain));
	}

	public static IWXAPI WXAPI() {
		if (wxapi == null) {
			wxapi = WXAPIFactory.createWXAPI(instance);
		}
		return wxapi;
	}

	/** The exam user id kept in settings. */
	public String getFUserid() {
		return settings().getString("fUserid", "");
	}

	public String getImei() {
		String imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		return imei == null ? "" : imei;
	}

	public String getHostIP() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return "";
		}
	}

	public HttpChannel getChannel() {
		return channel;
	}
}
