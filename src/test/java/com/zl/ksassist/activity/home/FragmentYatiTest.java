/*
 * Walks a tap on the home screen's yati row through each gate in turn: no subject chosen, no bank
 * downloaded, a download still running, not bought, and finally the chapter list. The stub server
 * serves the bank download. StubServer.downloadGate holds that download open so the running case
 * can be observed, and the purchase state is faked through the settings preferences.
 */
package com.zl.ksassist.activity.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.category.YatiCategoryInfoActivity;
import com.zl.ksassist.activity.download.DownloadActivity;
import com.zl.ksassist.activity.download.DownloadLogic;
import com.zl.ksassist.activity.regist.ValidateBuyActivity;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.activity.subject.SubjectActivity;
import com.zl.ksassist.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;

import static com.zl.ksassist.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentYatiTest {

	private HomeActivity home;
	private ListView list;

	@Before
	public void startHome() throws Exception {
		useStubServer();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		list = (ListView) home.findViewById(R.id.lv_yati);
	}

	/** Taps the row and returns the screen it started, or null. */
	private Intent tap() {
		// Clicks row 0. getNextStartedActivity hands back each started screen only once, so a tap
		// that starts nothing yields null.
		list.performItemClick(list.getChildAt(0), 0, 0);
		return shadowOf(home).getNextStartedActivity();
	}

	private void assertStarted(Class<? extends Activity> activity, Intent started) {
		assertEquals(activity.getName(), started.getComponent().getClassName());
	}

	private void setBought(String subjectId) {
		// A "Y" stored under "yati_" plus the subject id is what the app reads as bought.
		app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("yati_" + subjectId, "Y").commit();
	}

	@Test
	public void fromHomeToChapters() throws Exception {
		TextView row = (TextView) list.getChildAt(0).findViewById(R.id.tv_more);
		assertEquals("押题试题", row.getText().toString());
		assertFalse(list.getChildAt(0).findViewById(R.id.tv_download_count).isShown());

		Intent started = tap();
		// With no subject chosen yet, the tap shows a toast and opens the subject picker.
		assertEquals(home.getString(R.string.no_lib), ShadowToast.getTextOfLatestToast());
		assertStarted(SubjectActivity.class, started);
		SubjectActivity subjects = Robolectric.buildActivity(SubjectActivity.class, started).setup().get();
		ListView subjectList = (ListView) subjects.findViewById(R.id.lv_list);
		// Picking the first subject saves it in the settings and closes the picker.
		subjectList.performItemClick(subjectList.getChildAt(0), 0, 0);
		assertTrue(subjects.isFinishing());
		assertTrue(app().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("subject", "").contains("执业药师"));

		// A subject without a bank gets a download prompt instead of a new screen.
		assertNull(tap());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.tip_download_lib, "执业药师"), shadowOf(dialog).getMessage().toString());
		StubServer.downloadGate = new CountDownLatch(1); // the download cannot end before the gate opens
		try {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// A condition that is already true idles the main looper once, so the work posted by
			// the click runs.
			idleUntil(() -> true);
			assertStarted(DownloadActivity.class, shadowOf(home).getNextStartedActivity());
			// While the gate holds the download open, another tap only shows a toast that the
			// download is running.
			assertNull(tap());
			assertEquals(home.getString(R.string.tip_lib_downloading, "执业药师"), ShadowToast.getTextOfLatestToast());
		} finally {
			// Opening and clearing the gate in finally keeps the server from blocking later
			// downloads if an assertion fails.
			StubServer.downloadGate.countDown();
			StubServer.downloadGate = null;
		}
		idleUntil(() -> !DownloadLogic.newInstance().isDownloading("执业药师"));
		TextView progress = (TextView) Robolectric.buildActivity(DownloadActivity.class).setup().get().findViewById(R.id.tv_download);
		assertEquals("执业药师：下载完成", progress.getText().toString());
		// A finished download leaves both the bank and the marker file in the subject folder.
		assertTrue(FileUtil.exist("yaoshi/MedicalDB.db"));
		assertTrue(FileUtil.exist("yaoshi/sign_new_db.txt"));

		// With the bank present but nothing bought, the tap leads to the purchase screen.
		assertStarted(ValidateBuyActivity.class, tap());
		assertEquals("您尚未购买押题试题，请先购买！", ShadowToast.getTextOfLatestToast());

		setBought("101");
		started = tap();
		assertStarted(YatiCategoryInfoActivity.class, started);
		ListView chapters = (ListView) Robolectric.buildActivity(YatiCategoryInfoActivity.class, started).setup().get().findViewById(R.id.lv_list);
		assertEquals(2, chapters.getAdapter().getCount());
		assertEquals("第一章 药理学", chapters.getAdapter().getItem(0));
	}

	@Test
	public void downloadComesBeforeThePurchaseChecks() throws Exception {
		Subject noId = chooseSubject(1);
		assertNull(tap());
		// Declining the prompt starts no screen and writes no bank.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> true);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(FileUtil.exist("yaoshi/MedicalDB.db"));

		installBank(noId, "/MedicalDB.db");
		setBought("");
		// With a bank installed and "Y" stored under an empty id, the tap still leads to the
		// purchase screen.
		assertStarted(ValidateBuyActivity.class, tap());
		assertEquals("您尚未购买押题试题，请先购买！", ShadowToast.getTextOfLatestToast());
	}
}
