/*
 * Runs the exam-paper activity in Robolectric against StubServer, whose static maps record the
 * last query per path, the cached answers keyed "examId:queId" and the submissions per exam. Every
 * activity is started through start, which keeps its controller so that destroyAll can tear it
 * down. clearServer empties the maps first, so each test sees only its own traffic. noServer
 * points the "settings" domain at a closed port to make requests fail, and paperOnDisk puts a
 * paper and its picture on disk so the activity can run offline. Answers persist in the
 * "exam_1001" preferences, which the tests read through answers().
 */
package com.zl.ksassist.activity.kszn;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zl.ksassist.R;
import com.zl.ksassist.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;

import static com.zl.ksassist.AppTestSupport.app;
import static com.zl.ksassist.AppTestSupport.idleUntil;
import static com.zl.ksassist.AppTestSupport.useStubServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FKSActivityTest {

	/**
	 * Holds every controller built by start so destroyAll can finish it; a test that destroys one
	 * itself removes it from here first, so it is not destroyed twice.
	 */
	private final List<ActivityController<FKSActivity>> started = new ArrayList<>();

	/**
	 * The StubServer maps are static, so without this clearing they would carry entries from
	 * earlier tests into these assertions.
	 */
	@Before
	public void clearServer() {
		StubServer.lastQuery.clear();
		StubServer.cachedAnswers.clear();
		StubServer.submissions.clear();
	}

	@After
	public void destroyAll() {
		// Pauses, stops and destroys in lifecycle order, so no activity keeps running into the
		// next test.
		for (ActivityController<FKSActivity> c : started) c.pause().stop().destroy();
	}

	/**
	 * The tests show that "ab" picks the mode: with A, btn_last stays visible, and with B it is
	 * hidden.
	 */
	private FKSActivity start(String examId, String ab) {
		ActivityController<FKSActivity> c = Robolectric.buildActivity(FKSActivity.class, new Intent(app(), FKSActivity.class)
				.putExtra("examId", examId).putExtra("ab", ab).putExtra("dur", 0L)).setup();
		started.add(c);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // a stored paper shows after 200 ms
		return c.get();
	}

	private static void noServer() throws Exception {
		// Port 0 makes the system pick a free port, and closing the socket at once leaves a port
		// that refuses connections. commit writes synchronously, so the next start reads the new
		// domain.
		ServerSocket s = new ServerSocket(0);
		s.close();
		app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("domain", "localhost:" + s.getLocalPort()).commit();
	}

	/** The paper, and its picture so that no fetch outlives the test. */
	private static void paperOnDisk(String examId) throws Exception {
		// The paper always comes from exam1001.xml whatever examId is given, so exam 9999 gets a
		// paper that the server does not hold.
		Files.copy(new File("stubs/stubserver/data/exam1001.xml").toPath(), FileUtil.newFileByName("exam" + examId + ".xml").toPath());
		Files.copy(new File("stubs/stubserver/data/images/pic1.png").toPath(), FileUtil.newFileByName("images/pic1.png").toPath());
	}

	private static SharedPreferences answers() { return app().getSharedPreferences("exam_1001", Context.MODE_PRIVATE); }

	private static String text(FKSActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	/**
	 * True only when the question-number view shows exactly number no.
	 */
	private static boolean shows(FKSActivity a, int no) { return ("第" + no + "题").equals(text(a, R.id.tv_question_no)); }

	/**
	 * The first child of line_details is the view of the question now shown.
	 */
	private static View detail(FKSActivity a) { return ((ViewGroup) a.findViewById(R.id.line_details)).getChildAt(0); }

	/**
	 * Clicks the check box of option row i, then runs the work that the click posted to the main
	 * looper.
	 */
	private static void option(FKSActivity a, int i) {
		((ViewGroup) detail(a).findViewById(R.id.line_content)).getChildAt(i).findViewById(R.id.cb_choose).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void answer(FKSActivity a) {
		detail(a).findViewById(R.id.btn_answer).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fills in the blank and then presses the answer button, as a user would.
	 */
	private static void type(FKSActivity a, String s) {
		((EditText) detail(a).findViewById(R.id.et_blank)).setText(s);
		answer(a);
	}

	@Test
	public void downloadsAnswersResumesAndSubmitsForScore() throws Exception {
		useStubServer();
		FKSActivity a = start("1001", "B");
		// Waits until question 1 is shown and the downloaded paper is on disk.
		idleUntil(() -> shows(a, 1) && FileUtil.exist("exam1001.xml"));
		assertEquals("单选题", text(a, R.id.tv_title));
		// While in the foreground, the activity reports joining the room for exam 1001 and reports
		// screen=2.
		idleUntil(() -> StubServer.lastQuery.getOrDefault("/apiApp/examRoomIn.php", "").contains("examId=1001")
				&& StubServer.lastQuery.getOrDefault("/apiApp/examRoomScreen.php", "").contains("screen=2"));
		// Option index 1 is B; moving to the next question sends it, and it is stored under queId
		// 101 both on the server and locally.
		option(a, 1);
		a.findViewById(R.id.btn_next).performClick();
		idleUntil(() -> "B".equals(StubServer.cachedAnswers.get("1001:101")));
		assertEquals("B", answers().getString("101", null));
		assertTrue(shows(a, 2));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_last).getVisibility()); // mode B: no way back

		// The ActivityManager shadow returns this process list, which marks the app's own process
		// as in the background; tearing the activity down is then reported to the server as
		// screen=1.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.processName = app().getPackageName();
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(info));
		// remove(0) also takes the controller out of started, so destroyAll does not touch it
		// again.
		started.remove(0).pause().stop().destroy();
		idleUntil(() -> StubServer.lastQuery.get("/apiApp/examRoomScreen.php").contains("screen=1"));

		noServer(); // the second start works from the stored paper
		// Question 101 is already answered, so the paper resumes at question 2.
		FKSActivity b = start("1001", "B");
		assertTrue(shows(b, 2));
		assertEquals("多选题", text(b, R.id.tv_title));
		useStubServer();
		// Options 0 and 2 are stored as "A C", with the keys separated by a space.
		option(b, 0);
		option(b, 2);
		answer(b);
		idleUntil(() -> shows(b, 3)); // multiple choice moves on by itself
		assertEquals("A C", answers().getString("102", null));
		type(b, "肝脏");
		b.findViewById(R.id.btn_next).performClick();
		idleUntil(() -> shows(b, 4));
		// The expected submission below has no entry for 104, so this typed answer is not sent.
		type(b, "首过效应");
		b.findViewById(R.id.btn_next).performClick();
		// Question 5 needs its picture, so the test also waits until images/pic1.png is on disk.
		idleUntil(() -> shows(b, 5) && FileUtil.exist("images/pic1.png"));
		assertEquals(View.VISIBLE, b.findViewById(R.id.btn_submit_ks).getVisibility());
		option(b, 2);
		answer(b);
		idleUntil(() -> "C".equals(StubServer.cachedAnswers.get("1001:105")));
		b.findViewById(R.id.btn_submit_ks).performClick();
		// The score dialog takes the place of the progress dialog once the submission returns.
		idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("[{\"queid\":\"101\",\"useranswer\":\"B\"},{\"queid\":\"102\",\"useranswer\":\"A C\"},"
				+ "{\"queid\":\"103\",\"useranswer\":\"肝脏\"},{\"queid\":\"105\",\"useranswer\":\"C\"}]", StubServer.submissions.get("1001"));
		idleUntil(() -> "肝脏".equals(StubServer.cachedAnswers.get("1001:103"))); // the fill-in answer is cached too
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你的得分为：60", shadowOf(dialog).getMessage().toString()); // 101, 102 and 103 right of 5
		// Confirming the score closes the activity, deletes the paper and clears the stored
		// answers.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(b.isFinishing());
		assertFalse(FileUtil.exist("exam1001.xml"));
		assertTrue(answers().getAll().isEmpty());
		// Two files are expected: the paper renamed to exam1001.xml followed by digits, and the
		// same name followed by "ans".
		String[] files = app().getFilesDir().list((dir, name) -> name.startsWith("exam"));
		Arrays.sort(files); // paper renamed, answers kept
		assertTrue(files.length == 2 && files[0].matches("exam1001\\.xml\\d+") && files[1].equals(files[0] + "ans"));
		// The kept answers file still holds question 101's answer as JSON.
		assertTrue(new String(Files.readAllBytes(FileUtil.getFileByName(files[1]).toPath())).contains("\"101\":\"B\""));
	}

	@Test
	public void statusAnswerLeavesDownloadProgressUp() throws Exception {
		useStubServer();
		// The latch keeps the paper download open, so the progress dialog is still up when the
		// status reply arrives.
		StubServer.downloadGate = new CountDownLatch(1);
		FKSActivity a;
		try {
			a = start("1001", "B");
			// Feeds a status reply of 0 with HTTP 200 straight into callback, using the token read
			// from postStatusTimestamp; the download's progress dialog must stay showing.
			a.callback(ReflectionHelpers.getField(a, "postStatusTimestamp"), "{\"status\":0}".getBytes(), 200);
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		} finally {
			// Releasing the latch in finally means a failed assertion does not leave the server
			// waiting forever.
			StubServer.downloadGate.countDown();
		}
		// Once the latch is released, the download ends: question 1 is shown and the dialog is
		// dismissed.
		idleUntil(() -> shows(a, 1) && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void storedPaperResumesAfterLastAnsweredQuestion() throws Exception {
		noServer();
		paperOnDisk("1001");
		// Questions 101 and 102 are answered, so the paper resumes at the question that follows
		// them, question 3.
		answers().edit().putString("101", "B").putString("102", "A").commit();
		FKSActivity a = start("1001", "A");
		assertTrue(shows(a, 3));
		assertEquals("填空题", text(a, R.id.tv_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_last).getVisibility()); // mode A: back allowed
		// Question 105 is the last question; once it is answered, the paper resumes there rather
		// than moving past the end.
		answers().edit().putString("105", "A").commit();
		a = start("1001", "A");
		assertTrue(shows(a, 5)); // the last question answered: stays there
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_submit_ks).getVisibility());
	}

	@Test
	public void unknownExamAndNoServerShowTheirMessages() throws Exception {
		useStubServer();
		// The server does not know exam 9999, so it answers with a message and no paper file is
		// written.
		start("9999", "B");
		idleUntil(() -> "考试不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(FileUtil.exist("exam9999.xml"));

		paperOnDisk("9999"); // a paper the server does not hold: submit answers its msg
		FKSActivity a = start("9999", "B");
		a.findViewById(R.id.btn_submit_ks).performClick();
		// The second toast is the one that answers the submit.
		idleUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("考试不存在", ShadowToast.getTextOfLatestToast());
		// When the submission fails for lack of a network, the activity stays open and the paper
		// is kept on disk.
		noServer();
		a.findViewById(R.id.btn_submit_ks).performClick();
		idleUntil(() -> "交卷失败，请检查网络!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		assertTrue(FileUtil.exist("exam9999.xml"));
	}
}
