/*
 * Tests the practice exam on a medical question bank that is installed before each test, with the
 * count of every question type set to 2. The settings screens save the chosen type ids per subject
 * through the app, and the counts into tQueType. KSActivity fetches questions one type at a time
 * as the user moves forward and keeps their ids in questionIds, which the tests read by
 * reflection. The helpers start activities, click and then idle the main looper, and read single
 * values from the bank through MainApplication.getDb().
 */
package com.zl.ksassist.activity.kszn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.zl.ksassist.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KSActivityTest {

	@Before
	public void bankWithCountsOfTwo() throws Exception {
		// With every count at 2, the expected sizes of questionIds are easy to work out.
		installBank(chooseSubject(0), "/MedicalDB.db");
		sql("update tQueType set count = 2");
	}

	private static void sql(String sql) throws Exception {
		MainApplication.getDb().exec(sql, null);
	}

	/**
	 * Returns the first column of the first row; throws when the query returns no rows.
	 */
	private static String value(String sql, int id) throws Exception {
		return MainApplication.getDb().get_table(sql, new String[] {String.valueOf(id)}).rows.get(0)[0];
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// When no intent is given, a plain intent for the class is used.
		return Robolectric.buildActivity(type, intent == null ? new Intent(app(), type) : intent).setup().get();
	}

	private static void click(View view) {
		view.performClick();
		shadowOf(getMainLooper()).idle();
	}

	private static String started(Activity a) {
		// getNextStartedActivity removes the intent it returns, so each call sees the next start.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void settingsOpensCountAndTypeSettings() {
		// A bare Activity acts as the caller, so the intent that actionLaunch starts can be
		// captured and replayed.
		Activity home = start(Activity.class, null);
		KSSettingActivity.actionLaunch(home, "考试设置");
		KSSettingActivity a = start(KSSettingActivity.class, shadowOf(home).getNextStartedActivity());
		assertEquals("考试设置", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		click(a.findViewById(R.id.btn_count_set));
		assertEquals(KSCountSettingActivity.class.getName(), started(a));
		click(a.findViewById(R.id.btn_type_set));
		assertEquals(KSTypeSettingActivity.class.getName(), started(a));
	}

	@Test
	public void typeSettingsSavePickedTypesPerSubject() {
		ListView list = start(KSTypeSettingActivity.class, null).findViewById(R.id.lv_type);
		assertEquals(5, list.getCount());
		assertEquals("识图题", list.getItemAtPosition(1));
		// Checking rows 0 to 2 saves "1,4,6", so the row order maps onto type ids 1, 4 and 6.
		for (int i = 0; i < 3; i++) list.performItemClick(null, i, i);
		KSTypeSettingActivity a = (KSTypeSettingActivity) list.getContext();
		click(a.findViewById(R.id.btn_save));
		assertTrue(a.isFinishing());
		assertEquals("1,4,6", app().getExamType("101"));
		// An empty subject key gives an empty type list.
		assertEquals("", app().getExamType(""));
		list = start(KSTypeSettingActivity.class, null).findViewById(R.id.lv_type);
		// On reopening, the saved types check their rows again.
		assertTrue(list.isItemChecked(1));
		assertFalse(list.isItemChecked(3));
	}

	@Test
	public void countSettingsSaveEditsToTheBank() throws Exception {
		app().saveExamType("101", "1,4,6");
		KSCountSettingActivity a = start(KSCountSettingActivity.class, null);
		ViewGroup rows = a.findViewById(R.id.line_item);
		assertEquals(3, rows.getChildCount());
		// For the three rows of types 1, 4 and 6: a number, a blank and a value that is not a
		// number.
		String[] names = {"单选题", "识图题", "多选题"}, edits = {"3", "", "x"};
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], ((TextView) rows.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
			EditText number = rows.getChildAt(i).findViewById(R.id.et_number);
			assertEquals("2", number.getText().toString());
			number.setText(edits[i]);
		}
		click(a.findViewById(R.id.btn_save));
		assertTrue(a.isFinishing());
		String count = "select count from tQueType where queTypeId = ?";
		// The 3 is saved, the blank and the "x" are both saved as 20, and type 10, which was not
		// picked, keeps its 2.
		assertEquals("3", value(count, 1));
		assertEquals("20", value(count, 4));
		assertEquals("20", value(count, 6));
		assertEquals("2", value(count, 10));
	}

	@Test
	public void withNoPickedTypesCountSettingsOfferTypesAndExamCloses() {
		KSCountSettingActivity a = start(KSCountSettingActivity.class, null);
		// No types are saved for this subject in the fresh bank, so the count screen asks for a
		// new choice instead of listing rows.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("所选择章节没有相关考试题型题目，请重新选择章节！", shadowOf(dialog).getMessage().toString());
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(KSTypeSettingActivity.class.getName(), started(a));
		// KSActivity finishes at once when no types are chosen.
		assertTrue(start(KSActivity.class, null).isFinishing());
	}

	/** Taps option rows of the shown question. */
	private static void tap(Activity a, int... rows) {
		// Clicks each given row in turn, idling after each click.
		ViewGroup content = a.findViewById(R.id.line_details).findViewById(R.id.line_content);
		for (int row : rows) click(content.getChildAt(row).findViewById(R.id.cb_choose));
	}

	@Test
	public void examDrawsTypesInOrderPictureLastAndScoresAnswers() throws Exception {
		app().saveExamType("101", "1,4,6,10");
		// Every stored answer is A, so option 0 is right and option 1 is wrong.
		sql("update tQue set answer = 'A'");
		KSActivity a = start(KSActivity.class, null);
		List<Integer> ids = ReflectionHelpers.getField(a, "questionIds");
		// Types come in the saved order 1, 6, 10, with the picture type 4 moved to the end
		// although it is saved second.
		int[] types = {1, 1, 6, 6, 10, 10, 4, 4};
		for (int p = 0; p < types.length; p++) {
			// The next type is fetched on reaching the second question of a pair: p 0 has 2 ids, p
			// 1 and 2 have 4, p 3 and 4 have 6, and from p 5 on there are 8.
			assertEquals("ids at " + p, Math.min(8, p + 2 + p % 2), ids.size());
			assertEquals(String.valueOf(types[p]), value("select queTypeId from tQue where queId = ?", ids.get(p)));
			// The submit button shows only on the last question, p 7.
			assertEquals(p == 7 ? View.VISIBLE : View.GONE, a.findViewById(R.id.btn_submit_ks).getVisibility());
			if (p == 0) tap(a, 1, 0); // wrong, then right: the later answer counts
			if (p == 1) tap(a, 1); // wrong
			if (p == 2 || p == 7) { // right, shown with the answer button
				tap(a, 0);
				click(a.findViewById(R.id.btn_answer));
			}
			if (p == 4) { // fill-in, right; p 5 left empty
				((EditText) a.findViewById(R.id.et_blank)).setText("A");
				click(a.findViewById(R.id.btn_answer));
			}
			if (p == 6) tap(a, 0); // right, sent on leaving
			if (p < 7) click(a.findViewById(R.id.btn_next)); // p 3 left unanswered
		}
		for (int i = 0; i < 2; i++) { // a second submit starts again from zero
			click(a.findViewById(R.id.btn_submit_ks));
			// Submitting opens the result activity, possibly after posted work, so the test waits
			// for its intent.
			idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
			Intent result = shadowOf(a).getNextStartedActivity();
			assertEquals(KSResultActivity.class.getName(), result.getComponent().getClassName());
			// Five answers are right: p 0, 2, 4, 6 and 7. P 1 is wrong, p 3 is unanswered and p 5
			// is empty.
			assertEquals(5, result.getIntExtra("right", -1));
			assertEquals(8, result.getIntExtra("total", -1));
			TextView shown = start(KSResultActivity.class, result).findViewById(R.id.tv_result);
			assertEquals("答对5题，共8题", shown.getText().toString());
		}
	}

	@Test
	public void fetchSkipsEmptyTypesOnlyOnceAndEndsWithoutPictureType() throws Exception {
		sql("delete from tQue where queTypeId = 1");
		// Type 1 now has no questions, and the picture type 4 is not chosen.
		app().saveExamType("101", "1,6,10");
		KSActivity a = start(KSActivity.class, null);
		List<Integer> ids = ReflectionHelpers.getField(a, "questionIds");
		// Type 1 yields nothing, so the first fetch moves on to type 6 and returns 2 ids.
		assertEquals(2, ids.size());
		assertEquals("6", value("select queTypeId from tQue where queId = ?", ids.get(0)));
		click(a.findViewById(R.id.btn_next));
		// Reaching the second question fetches type 10, which makes 4 ids.
		assertEquals(4, ids.size());
		click(a.findViewById(R.id.btn_last));
		click(a.findViewById(R.id.btn_next));
		// Going back and then forward again fetches nothing more.
		assertEquals(4, ids.size());
		click(a.findViewById(R.id.btn_next));
		assertEquals(View.GONE, a.findViewById(R.id.btn_submit_ks).getVisibility());
		click(a.findViewById(R.id.btn_next));
		// There is no type left to fetch, so the list stays at 4, submit appears and next is
		// hidden.
		assertEquals(4, ids.size());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_submit_ks).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_next).getVisibility());
	}

	@Test
	public void typesThatAddNoQuestionsAreSkippedOnTheWayToSubmit() throws Exception {
		// Types 4 and 6 add no questions; three nexts pass over them, and type 10 supplies
		// positions 2 and 3.
		sql("update tQueType set count = 0 where queTypeId in (4, 6)");
		app().saveExamType("101", "1,4,6,10");
		KSActivity a = start(KSActivity.class, null);
		for (int i = 0; i < 3; i++) click(a.findViewById(R.id.btn_next));
		List<Integer> ids = ReflectionHelpers.getField(a, "questionIds");
		assertEquals(4, ids.size());
		assertEquals("10", value("select queTypeId from tQue where queId = ?", ids.get(3)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_submit_ks).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_next).getVisibility());
	}

	@Test
	public void examOfTypesWithNoQuestionsOpensEmpty() throws Exception {
		sql("delete from tQue where queTypeId in (1, 6)");
		app().saveExamType("101", "1,6"); // no picture type: the fetch meets the appended null
		KSActivity a = start(KSActivity.class, null);
		// Both types have lost their questions, yet the activity opens with an empty list.
		assertTrue(((List<?>) ReflectionHelpers.getField(a, "questionIds")).isEmpty());
	}
}
