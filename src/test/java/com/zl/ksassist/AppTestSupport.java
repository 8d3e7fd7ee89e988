package com.zl.ksassist;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.util.FileUtil;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stub server, the app pointed at it, subjects and banks. */
public class AppTestSupport {

	private static HttpServer server;

	public static MainApplication app() {
		return (MainApplication) RuntimeEnvironment.getApplication();
	}

	/** Starts the stub server once and points the app's domain setting at it. */
	public static void useStubServer() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
		}
		app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putString("domain", "localhost:" + server.getAddress().getPort()).commit();
	}

	/** Subject i of res/raw/subjects.json, saved as the current subject. */
	public static Subject chooseSubject(int i) {
		Subject subject = new Gson().fromJson(new InputStreamReader(app().getResources().openRawResource(R.raw.subjects)), Subject[].class)[i];
		app().saveCurrentSubject(subject);
		return subject;
	}

	/** Builds the sample bank of the subject as its folder + name. */
	public static File installBank(Subject subject, String name) throws Exception {
		File file = FileUtil.newFileByName(subject.getKey() + name);
		StubServer.buildBank(file, subject.getKey());
		return file;
	}

	/** Runs the main looper until done holds, for at most 20 s. */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		assertTrue("timed out", done.call());
	}
}
