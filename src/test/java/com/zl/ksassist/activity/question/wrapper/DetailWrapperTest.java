/*
 * Tests the question views inside line_details: option rows with cb_choose, fill-in blanks and the
 * tv_answer text, together with the userStatus and userAnswer values written to tQue. Each time a
 * question is marked, a "com.detailwrapper.result" broadcast is sent, and results() turns these
 * into "queId ans qa ret fn" strings so a test can check their order. start installs the bank,
 * saves types 1,6,10,15,4 and runs the given SQL before the activity opens, so deleting questions
 * or setting counts to zero decides which questions appear. The last test calls QuestionCheck
 * directly.
 */
package com.zl.ksassist.activity.question.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.kszn.FKSActivity;
import com.zl.ksassist.activity.kszn.KSActivity;
import com.zl.ksassist.activity.question.Question;
import com.zl.ksassist.activity.question.impl.ChooseItem;
import com.zl.ksassist.activity.question.impl.QuestionCheck;
import com.zl.ksassist.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.zl.ksassist.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailWrapperTest {

	/** One question of each kind, in exam order: radio 1, multiple 4, fill-in 7, free text 9, picture 11. */
	private static final String FIVE = "delete from tQue where queId not in (1, 4, 7, 9, 11)";

	private KSActivity start(String... setup) throws Exception {
		installBank(chooseSubject(0), "/MedicalDB.db");
		app().saveExamType("101", "1,6,10,15,4");
		// get_table runs any statement, not only queries, so the setup deletes and updates go
		// through it.
		for (String sql : setup) MainApplication.getDb().get_table(sql, null);
		KSActivity a = Robolectric.buildActivity(KSActivity.class, new Intent(app(), KSActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Returns the status and the answer joined by a space; an answer that is not set prints as
	 * "null".
	 */
	private static String row(int queId) throws Exception {
		String[] r = MainApplication.getDb().get_table("select userStatus, userAnswer from tQue where queId = ?",
				new String[] {String.valueOf(queId)}).rows.get(0);
		return r[0] + " " + r[1];
	}

	private static ViewGroup rows(Activity a) {
		return (ViewGroup) a.findViewById(R.id.line_details).findViewById(R.id.line_content);
	}

	private static CompoundButton option(Activity a, int i) {
		return (CompoundButton) rows(a).getChildAt(i).findViewById(R.id.cb_choose);
	}

	private static void click(Activity a, int id, int times) {
		for (int i = 0; i < times; i++) a.findViewById(id).performClick();
	}

	private static String answer(Activity a) {
		return ((TextView) a.findViewById(R.id.tv_answer)).getText().toString();
	}

	/** The "com.detailwrapper.result" broadcasts as "queId ans qa ret fn". */
	private static List<String> results() {
		List<String> all = new java.util.ArrayList<String>();
		for (Intent it : shadowOf(app()).getBroadcastIntents()) {
			// ret and fn are read from the extras as objects, so an extra that is not set prints
			// as null.
			if ("com.detailwrapper.result".equals(it.getAction())) all.add(it.getIntExtra("queId", 0) + " "
					+ it.getStringExtra("ans") + " " + it.getStringExtra("qa") + " " + it.getExtras().get("ret") + " " + it.getExtras().get("fn"));
		}
		return all;
	}

	@Test
	public void radioSelectsAloneAndAnswersAtOnce() throws Exception {
		KSActivity a = start(FIVE);
		// A radio question is marked on the tap itself, so the answer button is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.btn_answer).getVisibility());
		assertEquals(4, rows(a).getChildCount());

		option(a, 0).performClick();
		assertEquals("你的答案：A\n参考答案：B\n回答错误", answer(a));
		TextView tv = a.findViewById(R.id.tv_answer);
		assertEquals(View.VISIBLE, tv.getVisibility());
		assertEquals(a.getResources().getColor(R.color.heavy_red), tv.getCurrentTextColor());
		// Status 2 goes with a wrong answer here, and status 3 with the right one below.
		assertEquals("2 A", row(1));

		option(a, 1).performClick();
		// Picking B clears A, so only one option is ever checked.
		assertFalse(option(a, 0).isChecked());
		assertEquals("你的答案：B\n参考答案：B\n回答正确", answer(a));
		assertEquals("3 B", row(1));
		// Each tap sent one broadcast, and neither of them carries fn.
		assertEquals("[1 A B false null, 1 B B true null]", results().toString());
	}

	@Test
	public void multipleChoiceTogglesAndIsMarkedOnAnswerOrOnMovingOn() throws Exception {
		KSActivity a = start(FIVE);
		click(a, R.id.btn_next, 1);
		click(a, R.id.btn_answer, 1);
		// Pressing answer with nothing chosen records nothing.
		assertEquals("0 null", row(4));

		// B is tapped twice, so it is off again and A and C remain.
		for (int i : new int[] {0, 1, 2, 1}) option(a, i).performClick();
		click(a, R.id.btn_answer, 1);
		assertEquals("你的答案：A C\n参考答案：A C\n回答正确", answer(a));
		assertEquals("3 A C", row(4));

		option(a, 2).performClick();
		click(a, R.id.btn_next, 1);
		// Moving on marks the question again: A alone is wrong, giving status 2.
		assertEquals("2 A", row(4));
		// The second broadcast, sent on moving on, carries fn true.
		assertEquals("[4 A C A C true null, 4 A A C false true]", results().toString());
	}

	@Test
	public void blanksAreMarkedAndFreeTextShowsReferenceAndBothStoreTyped() throws Exception {
		KSActivity a = start(FIVE);
		click(a, R.id.btn_next, 2);
		assertEquals(2, rows(a).getChildCount());
		for (int i = 0; i < 2; i++) {
			View blank = rows(a).getChildAt(i);
			assertEquals("第" + (i + 1) + "空", ((TextView) blank.findViewById(R.id.tv_tip)).getText().toString());
			((EditText) blank.findViewById(R.id.et_blank)).setText(i == 0 ? " 肝脏 " : "肾");
		}
		click(a, R.id.btn_answer, 1);
		// The blanks are joined with ';', and the second one differs from the reference, so the
		// answer is wrong.
		assertEquals("你的答案：肝脏;肾\n参考答案：肝脏;肾脏\n回答错误", answer(a));
		assertEquals("2 肝脏;肾", row(7));

		click(a, R.id.btn_next, 1);
		((EditText) rows(a).findViewById(R.id.et_blank)).setText("首过效应 ");
		click(a, R.id.btn_answer, 1);
		assertTrue(answer(a).startsWith("参考答案：口服药物"));
		// A free-text question gets status 1 and its trimmed text, with no right or wrong.
		assertEquals("1 首过效应", row(9));
		assertEquals("[7 肝脏;肾 肝脏;肾脏 false null, 7 肝脏;肾 肝脏;肾脏 false true]", results().toString()); // free text: none

		// Going back rebuilds question 7 with its two blanks.
		click(a, R.id.btn_last, 1);
		assertEquals(2, rows(a).getChildCount());
	}

	@Test
	public void pictureIsFetchedAndAnnounced() throws Exception {
		useStubServer();
		// All types except 4 are set to zero and question 12 is deleted, so question 11 is the
		// picture question shown.
		KSActivity a = start("update tQueType set count = 0 where queTypeId <> 4", "delete from tQue where queId = 12");
		idleUntil(() -> FileUtil.getFileByName("images/pic1.png").length() > 0);
		assertTrue(shadowOf(app()).getBroadcastIntents().stream()
				.anyMatch(it -> "com.zkzx.emotion.util.download_image".equals(it.getAction())));

		option(a, 0).performClick();
		option(a, 1).performClick();
		click(a, R.id.btn_answer, 1);
		// The multiple-choice answer A B is right and gets status 3.
		assertEquals("3 A B", row(11));
	}

	@Test
	public void examPaperKeepsAnswerHiddenAndRedrawsPicture() throws Exception {
		useStubServer();
		ActivityController<FKSActivity> c = Robolectric.buildActivity(FKSActivity.class,
				new Intent(app(), FKSActivity.class).putExtra("examId", "1001").putExtra("ab", "A")).setup();
		Activity a = c.get();
		// The paper loads asynchronously, so the test waits until question 101's four options
		// exist.
		idleUntil(() -> rows(a) != null && rows(a).getChildCount() == 4);
		option(a, 0).performClick();
		// On the paper the answer text stays hidden, yet the result is still broadcast.
		assertEquals(View.GONE, a.findViewById(R.id.tv_answer).getVisibility());
		assertEquals("[101 A B false null]", results().toString());

		click(a, R.id.btn_next, 4);
		// Four nexts reach the picture question, which is first drawn with a ColorDrawable in
		// place of the picture; the test then waits for the picture to replace it.
		assertTrue(picture(a) instanceof ColorDrawable);
		idleUntil(() -> !(picture(a) instanceof ColorDrawable));
		// Destroying the controller stops its work before the test ends.
		c.destroy();
	}

	private static Drawable picture(Activity a) {
		Spanned text = (Spanned) ((TextView) a.findViewById(R.id.tv_detail_desc)).getText();
		// Takes the first ImageSpan of the description; throws if there is none.
		return text.getSpans(0, text.length(), ImageSpan.class)[0].getDrawable();
	}

	@Test
	public void multipleChoiceRules() {
		QuestionCheck check = new QuestionCheck(new Question());
		for (String key : new String[] {"A", "B", "C"}) {
			ChooseItem item = new ChooseItem();
			item.setKey(key);
			check.getChooses().add(item);
		}
		check.setQuestionAnswer("A C");
		// With nothing selected, the answer text is "未选择" and the answer counts as wrong.
		assertEquals("未选择", check.calculateAnswer());
		assertFalse(check.isAnswerRight());

		check.getChooses().get(0).setSelected(true);
		check.getChooses().get(2).setSelected(true);
		// Case and spaces are ignored, so all three forms match the selection A and C.
		for (String answer : new String[] {"A C", " ac ", "a c"}) {
			check.setQuestionAnswer(answer);
			assertTrue(answer, check.isAnswerRight());
		}
		// A subset, a superset, an empty string and null are all wrong.
		for (String answer : new String[] {"A", "A B C", "", null}) {
			check.setQuestionAnswer(answer);
			assertFalse(answer, check.isAnswerRight());
		}
	}
}
