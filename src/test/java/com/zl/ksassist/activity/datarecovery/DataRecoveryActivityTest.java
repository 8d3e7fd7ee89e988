/*
 * Drives the repair screen against real SQLite bank files under Robolectric. Each test builds the
 * subject's old bank with oldBank, and sometimes a newer bank under the folder's new/ path. It
 * then clicks the repair button or answers the startup dialog and checks the resulting tables,
 * files, toasts and labels. The sql helpers return rows as "|"-joined strings, which the
 * assertions compare directly.
 */
package com.zl.ksassist.activity.datarecovery;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.download.DownloadActivity;
import com.zl.ksassist.activity.download.DownloadLogic;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import SQLite.Database;

import static com.zl.ksassist.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataRecoveryActivityTest {

	/** Runs each statement on the bank; returns the rows of the last one, columns joined by |. */
	private static List<String> sql(Database db, String... statements) throws Exception {
		// The result stays empty when no statement is given. Each statement's rows replace the
		// previous ones, and a statement that is not a query gives no rows.
		String[] rows = {};
		for (String s : statements) {
			// String.join writes a null column as "null"; a row (13, 'added', null) becomes
			// "13|added|null".
			rows = db.get_table(s, null).rows.stream().map(r -> String.join("|", r)).toArray(String[]::new);
		}
		return Arrays.asList(rows);
	}

	private static List<String> sql(File bank, String... statements) throws Exception {
		Database db = new Database();
		db.open(bank.getPath());
		try {
			return sql(db, statements);
		} finally {
			db.close();
		}
	}

	/** The subject's old bank with the user's values, lacking tKnowledge and tQue.difficulty, and the marker. */
	private static File oldBank(Subject s) throws Exception {
		File old = installBank(s, "/MedicalDB.db");
		sql(old, "DROP TABLE tKnowledge", "ALTER TABLE tQue DROP COLUMN difficulty",
				"UPDATE tQue SET queText = 'old text', userStatus = '2', userAnswer = 'A', userTime = '30', userNote = 'mine', userFav = '1' WHERE queId = 1",
				"UPDATE tQue SET userAnswer = '', userNote = '', userFav = '0' WHERE queId = 2",
				"UPDATE tQue SET userNote = 'gone' WHERE queId = 12",
				"UPDATE tQueType SET name = 'old' WHERE queTypeId = 1",
				"UPDATE ConfigTable SET value = 'kept'", "INSERT INTO tQueLog (queId, userAnswer) VALUES (1, 'A')");
		// Without this marker the screen answers with a toast instead of repairing, as
		// missingSubjectMarkerOrBankIsReported shows.
		FileUtil.newFileByName(s.getKey() + "/sign_new_db.txt").createNewFile();
		return old;
	}

	private static DataRecoveryActivity start() {
		return Robolectric.buildActivity(DataRecoveryActivity.class).setup().get();
	}

	/**
	 * Idling after the click runs the work the click posted to the main looper before the caller
	 * asserts.
	 */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void repairCarriesUserValuesIntoNewestBankAndAppReadsIt() throws Exception {
		Subject s = chooseSubject(0);
		File old = oldBank(s);
		// tNote exists in both banks, and the new one has an extra column, so the repair must take
		// the new structure.
		sql(old, "CREATE TABLE tNote (id INTEGER, text TEXT)");
		File fresh = installBank(s, "/new/MedicalDB.db");
		sql(fresh, "UPDATE tQue SET queText = 'new text', difficulty = 3 WHERE queId = 1",
				"UPDATE tQue SET userAnswer = 'B', userNote = 'theirs', userFav = '1' WHERE queId = 2",
				"DELETE FROM tQue WHERE queId = 12",
				"INSERT INTO tQue (queId, cateId, queTypeId, queText, answer) VALUES (13, 1, 1, 'added', 'C')",
				"UPDATE sqlite_sequence SET seq = 100 WHERE name = 'tQue'",
				"CREATE TABLE tNote (id INTEGER, text TEXT, extra TEXT)", "INSERT INTO tNote VALUES (1, 'n', 'x')"); // the last table, matched
		assertEquals(Arrays.asList("0"), sql(MainApplication.getDb(), "SELECT count(*) FROM pragma_table_info('tQue') WHERE name = 'difficulty'"));

		DataRecoveryActivity activity = start(); // its download offer is left unanswered
		Button btn = activity.findViewById(R.id.data_recovery_btn);
		btn.performClick();
		assertEquals("正在修复……", btn.getText().toString());
		assertFalse(btn.isEnabled());
		// The button may read done before the worker's last step, deleting the backup copy.
		idleUntil(() -> "修复完成".equals(btn.getText().toString()) && !FileUtil.exist(s.getKey() + "/MedicalDBCopy.db"));
		assertEquals("修复完成", ((TextView) activity.findViewById(R.id.progress_tx)).getText().toString());
		assertTrue(btn.isEnabled());
		// The new bank's file no longer exists once the repair has finished.
		assertFalse(fresh.exists());

		// Rows and structure of the new bank; the old user values unless empty or "0".
		assertEquals(Arrays.asList("1|new text|3|2|A|30|mine|1", "13|added|0|0|null|null|null|0"), sql(old, "SELECT queId, queText,"
				+ " difficulty, userStatus, userAnswer, userTime, userNote, userFav FROM tQue WHERE queId IN (1, 12, 13)"));
		// Row 2's old values were empty or "0", so the new bank's B, theirs and 1 remain.
		assertEquals(Arrays.asList("B|theirs|1"), sql(old, "SELECT userAnswer, userNote, userFav FROM tQue WHERE queId = 2"));
		// tKnowledge was missing from the old bank and arrives with the new bank's two rows.
		assertEquals(Arrays.asList("2"), sql(old, "SELECT count(*) FROM tKnowledge"));
		assertEquals(Arrays.asList("1|n|x"), sql(old, "SELECT * FROM tNote"));
		// Type names come from the new bank and replace 'old'.
		assertEquals(Arrays.asList("单选题"), sql(old, "SELECT name FROM tQueType WHERE queTypeId = 1"));
		// ConfigTable and tQueLog keep the old bank's content, while sqlite_sequence takes the new
		// bank's 100.
		assertEquals(Arrays.asList("kept"), sql(old, "SELECT value FROM ConfigTable"));
		assertEquals(Arrays.asList("1|A"), sql(old, "SELECT queId, userAnswer FROM tQueLog"));
		assertEquals(Arrays.asList("100"), sql(old, "SELECT seq FROM sqlite_sequence WHERE name = 'tQue'"));

		// A second click after the repair closes the screen, and the app then reads the repaired
		// bank.
		btn.performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Arrays.asList("3"), sql(MainApplication.getDb(), "SELECT difficulty FROM tQue WHERE queId = 1"));
	}

	@Test
	public void failedTableCreationFailsTheRepair() throws Exception {
		Subject s = chooseSubject(0);
		// A view named tKnowledge makes the creation of that table fail.
		sql(oldBank(s), "CREATE VIEW tKnowledge AS SELECT queId FROM tQue"); // the new table's name is taken
		installBank(s, "/new/MedicalDB.db");
		DataRecoveryActivity activity = start();
		Button btn = activity.findViewById(R.id.data_recovery_btn);
		TextView status = activity.findViewById(R.id.progress_tx);
		btn.performClick();
		// Waiting for either ending keeps a wrong success from stalling the test until the
		// timeout.
		idleUntil(() -> "修复失败".equals(status.getText().toString()) || "修复完成".equals(btn.getText().toString()));
		assertEquals("修复失败", status.getText().toString());
	}

	@Test
	public void withoutNewBankItDownloadsItAndDecliningDeletesIt() throws Exception {
		useStubServer();
		Subject s = chooseSubject(0);
		oldBank(s);
		// A mobile connection as a phone reports it, type name included.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true);
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
		DataRecoveryActivity activity = start();
		activity.findViewById(R.id.data_recovery_btn).performClick();
		// With no new bank present, the button first asks whether to download the newest one.
		assertEquals("数据修复必须下载最新题库，是否确定下载最新题库！",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		answer(DialogInterface.BUTTON_POSITIVE); // not on WIFI
		assertEquals(DownloadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The download runs against the stub server set up above, and the new bank it writes under
		// new/ has the difficulty column.
		idleUntil(() -> !DownloadLogic.newInstance().isDownloading(s.getName()));
		assertEquals(Arrays.asList("1"), sql(FileUtil.getFileByName(s.getKey() + "/new/MedicalDB.db"),
				"SELECT count(*) FROM pragma_table_info('tQue') WHERE name = 'difficulty'"));
		DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		assertEquals("执业药师：下载完成", ((TextView) download.findViewById(R.id.tv_download)).getText().toString());

		// Reopening with the downloaded bank present raises a dialog, and declining it deletes
		// that bank.
		start();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(FileUtil.exist(s.getKey() + "/new/MedicalDB.db"));
	}

	@Test
	public void missingSubjectMarkerOrBankIsReported() throws Exception {
		// With no subject chosen, confirming the startup dialog only shows a toast.
		DataRecoveryActivity activity = start();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("请选择科目！", ShadowToast.getTextOfLatestToast());

		Subject s = chooseSubject(0);
		installBank(s, "/MedicalDB.db");
		activity = start();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("旧版数据库无需更新修复！", ShadowToast.getTextOfLatestToast());
		// The reset makes sure the next toast comes from the button click.
		ShadowToast.reset();
		activity.findViewById(R.id.data_recovery_btn).performClick();
		assertEquals("旧版数据库无需更新修复！", ShadowToast.getTextOfLatestToast());

		// The marker is present but the bank now lies only under new/, so there is no old bank to
		// repair.
		FileUtil.newFileByName(s.getKey() + "/sign_new_db.txt").createNewFile();
		FileUtil.renameFile(s.getKey() + "/MedicalDB.db", s.getKey() + "/new/MedicalDB.db");
		activity = start();
		activity.findViewById(R.id.data_recovery_btn).performClick();
		// The toast may come from background work, hence the wait; the new bank stays in place.
		idleUntil(() -> "请确定科目是否下载！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(FileUtil.exist(s.getKey() + "/new/MedicalDB.db"));
	}
}
