/*
 * Binds one question detail to its inflated view: it fills the description and prompt, builds one
 * input row per option or blank, and shows or records the user's answer. The constructor builds
 * the input rows first. Outside the KsTest and Question modes, it then replays an earlier answer
 * when the detail's status isn't "0" and a reference answer exists. A click on the answer button,
 * or a call to doAnswer, reads the answer from the detail, grades it when the question compares
 * answers, writes a HistoryTable row and broadcasts the result. release frees the radio and check
 * wrappers.
 */
package com.zl.ksassist.activity.question.wrapper;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.question.QuestionDetail;
import com.zl.ksassist.activity.question.impl.ChooseItem;
import com.zl.ksassist.activity.question.impl.QuestionBlank;
import com.zl.ksassist.activity.question.impl.QuestionCheck;
import com.zl.ksassist.activity.question.impl.QuestionRadio;
import com.zl.ksassist.activity.question.impl.QuestionText;
import com.zl.ksassist.db.HistoryTable;
import com.zl.ksassist.util.EmotionUtil;

import java.util.ArrayList;
import java.util.List;

public class DetailWrapper implements OnClickListener {

	private TextView tvDetailDesc;
	private TextView tvDetailPrompt;
	private LinearLayout lineContent;
	private Button btnAnswer;
	private TextView tvAnswer;
	
	/**
	 * Set only for radio questions by updateContent; it holds the RadioWrapper rows and is freed
	 * in release.
	 */
	private RadioGrouper grouper = null;
	/**
	 * Set only for check questions; holds one CheckWrapper per option, in option order.
	 */
	private List<CheckWrapper> checkWrappers;
	
	private QuestionDetail detail;
	private Context context;
	
	/**
	 * Mode string: "KsTest" and "Question" skip replaying a past answer, and "fexam" keeps the
	 * answer box and prompt hidden after a click.
	 */
	private String mark;
	private ScrollView scroll;
	/**
	 * Text size in pixels for the texts and inputs; 0 leaves each layout's own size.
	 */
	private int ts;
	
	private boolean isNightOn;
	
	/**
	 * Read once when the wrapper is created and used for the description, prompt and inputs.
	 */
	private int textColor = MainApplication.getTextColor();
	
	public DetailWrapper(String mark, View view, QuestionDetail detail, Context context, 
			int order, ScrollView scroll, int ts, boolean isOn) {
		this.isNightOn = isOn;
		this.ts = ts;
		this.scroll = scroll;
		this.context = context;
		this.detail = detail;
		this.mark = mark;
		
		tvDetailDesc = (TextView) view.findViewById(R.id.tv_detail_desc);
		if (ts != 0) tvDetailDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
		tvDetailDesc.setTextColor(textColor);
		
		// order -1 hides the description; 0 shows it as is, and a positive order shows it through
		// detail_no together with the question number.
		if (order == -1) {
			tvDetailDesc.setVisibility(View.GONE);
		}
		else {
			tvDetailDesc.setVisibility(View.VISIBLE);
			tvDetailDesc.setMovementMethod(LinkMovementMethod.getInstance()); 
			
			if (order == 0) {
				SpannableStringBuilder text = detail.getQuestionDetailDesc(context, order);
				if (text == null) {
					if (!TextUtils.isEmpty(detail.getQuestionDetailDesc(context, order) )) {
						tvDetailDesc.setText(detail.getQuestionDetailDesc(context, order).toString());
					}
				}
				else {
					tvDetailDesc.setText(text);
				}
			}
			else if (order > 0) {
				// The description is fetched by the question's own number, not by order, so order
				// only picks this branch.
				int no = detail.getQuestionNo();
				SpannableStringBuilder text = detail.getQuestionDetailDesc(context, no);
				if (text == null) {
					if (!TextUtils.isEmpty(detail.getQuestionDetailDesc(context, no))) {
						tvDetailDesc.setText(context.getString(R.string.detail_no, no, detail.getQuestionDetailDesc(context, no).toString()));
					}
				}
				else {
					tvDetailDesc.setText(text);
				}
			}
		}
		
		tvDetailPrompt = (TextView) view.findViewById(R.id.tv_detail_prompt);
		tvDetailPrompt.setMovementMethod(LinkMovementMethod.getInstance()); 
		if (ts != 0) tvDetailPrompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
		tvDetailPrompt.setTextColor(textColor);
		// Alpha 100 of 255 makes the background translucent; the answer box and every input row
		// get the same value.
		tvDetailPrompt.getBackground().setAlpha(100);
		// The prompt text is always set, but it is made visible only further down, once an answer
		// is shown.
		tvDetailPrompt.setText(detail.getQuestionDetailPrompt());
		
		btnAnswer = (Button) view.findViewById(R.id.btn_answer);
		btnAnswer.setOnClickListener(this);
		
		lineContent = (LinearLayout) view.findViewById(R.id.line_content);
		tvAnswer = (TextView) view.findViewById(R.id.tv_answer);
		tvAnswer.setMovementMethod(LinkMovementMethod.getInstance()); 
		if (ts != 0) tvAnswer.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
		tvAnswer.getBackground().setAlpha(100);
		
		// Radio questions are answered by selecting an option, so no answer button
		if (detail instanceof QuestionRadio) {
			btnAnswer.setVisibility(View.GONE);
		}
		else {
			btnAnswer.setVisibility(View.VISIBLE);
		}
		
		// Must run before the replay below, which reads the text input as the first child of
		// lineContent.
		updateContent();
		
		// Replays an earlier answer; skipped in the KsTest and Question modes, when the status is
		// "0", and when there is no reference answer.
		if (!"KsTest".equalsIgnoreCase(mark) && !"Question".equalsIgnoreCase(mark) &&
				!"0".equalsIgnoreCase(detail.getUserStatus()) && !TextUtils.isEmpty(detail.getQuestionAnswer())) {
			tvAnswer.setVisibility(View.VISIBLE);
			// Compared questions show the user's answer, the reference answer and a right or wrong
			// label, in black (content_color at night) when right and in heavy_red when wrong.
			if (detail.getQuestion().isAnswerCompare()) {
				boolean result = detail.isAnswerRight();
				tvAnswer.setText(EmotionUtil.createRichText(context.getString(R.string.answer, detail.calculateAnswer(), detail.getQuestionAnswer(), 
					context.getString(result ? R.string.answer_right : R.string.answer_wrong))));
				if (result) {
					tvAnswer.setTextColor(context.getResources().getColor(android.R.color.black));
					if (isNightOn) {
						tvAnswer.setTextColor(context.getResources().getColor(R.color.content_color));
					}
				}
				else {
					tvAnswer.setTextColor(context.getResources().getColor(R.color.heavy_red));
				}
			}
			else {
				// Other questions show only the reference answer; a text question also gets its
				// saved text put back into the EditText, reached as the first child of the
				// item_text root, and any cast failure is only logged.
				if (detail instanceof QuestionText) {
					try {
						LinearLayout line = (LinearLayout) lineContent.getChildAt(0);
						EditText et = (EditText) line.getChildAt(0);
						if (!TextUtils.isEmpty(detail.calculateAnswer())) {
							et.setText(detail.calculateAnswer());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				tvAnswer.setText(EmotionUtil.createRichText(context.getString(R.string.answer_only, detail.getQuestionAnswer())));
			}
			
			if (!TextUtils.isEmpty(detail.getQuestionDetailPrompt())) {
				tvDetailPrompt.setVisibility(View.VISIBLE);
			}
			
			// Scrolls to the bottom so the revealed answer is in view.
			if (scroll != null) scroll.fullScroll(ScrollView.FOCUS_DOWN);
		}
	}
	
	private void updateContent() {
		// Each row is added to lineContent with a top margin of activity_vertical_margin; radio
		// and check rows use their night layouts when isNightOn is set.
		if (detail instanceof QuestionRadio) {
			grouper = new RadioGrouper();
			List<ChooseItem> chooses = ((QuestionRadio) detail).getChooses();
			for (int i = 0; i < chooses.size(); i ++) {
				View view = LayoutInflater.from(context).inflate(isNightOn ? R.layout.item_radio_night : R.layout.item_radio, null);
				view.getBackground().setAlpha(100);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
				lineContent.addView(view, params);
				// The grouper's list keeps the rows in option order, and this wrapper is handed to
				// each RadioWrapper.
				grouper.getRadios().add(new RadioWrapper(view, chooses.get(i), grouper, this, ts, context));
			}
		}
		else if (detail instanceof QuestionCheck) {
			checkWrappers = new ArrayList<CheckWrapper>();
			List<ChooseItem> chooses = ((QuestionCheck) detail).getChooses();
			for (int i = 0; i < chooses.size(); i ++) {
				View view = LayoutInflater.from(context).inflate(isNightOn ? R.layout.item_check_night : R.layout.item_check, null);
				view.getBackground().setAlpha(100);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
				lineContent.addView(view, params);
				checkWrappers.add(new CheckWrapper(view, chooses.get(i), ts, context));
			}
		}
		else if (detail instanceof QuestionText) {
			// A text question gets a single input row, which doClick and the replay read back by
			// position.
			View view = LayoutInflater.from(context).inflate(R.layout.item_text, null);
			view.getBackground().setAlpha(100);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
			EditText etBlank = (EditText) view.findViewById(R.id.et_blank);
			if (ts != 0) etBlank.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
			etBlank.setTextColor(textColor);
			if (isNightOn) {
				etBlank.setTextColor(context.getResources().getColor(R.color.content_color));
			}
			lineContent.addView(view, params);
		}
		else if (detail instanceof QuestionBlank) {
			// One row per blank, each with a tip numbered from 1, so a count of 3 gives tips 1, 2
			// and 3; a count of 0 adds no rows.
			int count = ((QuestionBlank) detail).getBlankCount();
			for (int i = 0; i < count; i ++) {
				View view = LayoutInflater.from(context).inflate(R.layout.item_blank, null);
				view.getBackground().setAlpha(100);
				EditText etBlank = (EditText) view.findViewById(R.id.et_blank);
				if (ts != 0) etBlank.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
				etBlank.setTextColor(textColor);
				if (isNightOn) {
					etBlank.setTextColor(context.getResources().getColor(R.color.content_color));
				}
				
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
				lineContent.addView(view, params);
				
				TextView tvTip = (TextView) view.findViewById(R.id.tv_tip);
				tvTip.setText(context.getString(R.string.blank_tip, i + 1));
				if (ts != 0) tvTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
				tvTip.setTextColor(textColor);
				if (isNightOn) {
					tvTip.setTextColor(context.getResources().getColor(R.color.content_color));
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		doClick();
	}
	
	private void doClick() {
		// In fexam mode a click does not reveal the answer box.
		if (!"fexam".equals(mark)) {
			tvAnswer.setVisibility(View.VISIBLE);
		}
		if (detail instanceof QuestionText) {
			try {
				// Relies on the item_text root being a LinearLayout whose first child is the
				// EditText; a mismatch is only logged, and the earlier user answer stays.
				LinearLayout line = (LinearLayout) lineContent.getChildAt(0);
				EditText et = (EditText) line.getChildAt(0);
				String text = et.getText().toString().trim();
				detail.setUserAnswer(text);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (detail instanceof QuestionBlank) {
			// The blanks' texts, in order and joined by ";", are the answer.
			String text = "";
			// Each row's text is trimmed and an empty blank keeps its slot, so "a", empty and " c
			// " give "a;;c".
			for (int i = 0; i < lineContent.getChildCount(); i ++) {
				EditText et = (EditText) lineContent.getChildAt(i).findViewById(R.id.et_blank);
				text += (i > 0 ? ";" : "") + et.getText().toString().trim();
			}
			detail.setUserAnswer(text);
		}
		String result = detail.calculateAnswer();
		// Because && binds before ||, text questions always pass, even when empty, while other
		// types need a non-empty answer that isn't the not-selected placeholder.
		if (!TextUtils.isEmpty(result) && !"未选择".equals(result) || detail instanceof QuestionText) {
			// With no reference answer, the box that was just shown is hidden again.
			if (TextUtils.isEmpty(detail.getQuestionAnswer())) {
				tvAnswer.setVisibility(View.GONE);
			}
			if (detail.getQuestion().isAnswerCompare()) {
				boolean ret = detail.isAnswerRight();
				tvAnswer.setText(EmotionUtil.createRichText(context.getString(R.string.answer, detail.calculateAnswer(), detail.getQuestionAnswer(), 
						context.getString(ret ? R.string.answer_right : R.string.answer_wrong))));
				if (ret) {
					tvAnswer.setTextColor(context.getResources().getColor(android.R.color.black));
					if (isNightOn) {
						tvAnswer.setTextColor(context.getResources().getColor(R.color.content_color));
					}
				}
				else {
					tvAnswer.setTextColor(context.getResources().getColor(R.color.heavy_red));
				}
				
				// The history row is keyed by the question's first detail id and the question id,
				// with status 3 when right and 2 when wrong; the detail's own status is set to the
				// same value as a string.
				HistoryTable.instance.answer(MainApplication.getDb(), 
						detail.getQuestion().getDetails().get(0).getQuestionDeatilId(), detail.isAnswerRight() ? 3 : 2, detail.getQuestion().getQuestionId(), detail.calculateAnswer());
				detail.setUserStatus(ret ? "3" : "2");
				
				// Receivers of com.detailwrapper.result get this detail's id, the user answer, the
				// reference answer and the grade.
				Intent it = new Intent("com.detailwrapper.result");
				it.putExtra("queId", detail.getQuestionDeatilId());
				it.putExtra("ans", detail.calculateAnswer());
				it.putExtra("qa", detail.getQuestionAnswer());
				it.putExtra("ret", ret);
				context.sendBroadcast(it);
			}
			else {
				tvAnswer.setText(EmotionUtil.createRichText(context.getString(R.string.answer_only, detail.getQuestionAnswer())));
				
				// Answers that are not compared are recorded with status 1, with no grade and no
				// broadcast.
				HistoryTable.instance.answer(MainApplication.getDb(), 
						detail.getQuestion().getDetails().get(0).getQuestionDeatilId(), 1 , detail.getQuestion().getQuestionId(), detail.calculateAnswer());
			}
			
			// The prompt appears and the view scrolls only when a reference answer exists, and the
			// prompt stays hidden in fexam mode.
			if (!TextUtils.isEmpty(detail.getQuestionAnswer())) {
				if (!"fexam".equals(mark)) {
					if (!TextUtils.isEmpty(detail.getQuestionDetailPrompt())) {
						tvDetailPrompt.setVisibility(View.VISIBLE);
					}
				}
				
				if (scroll != null) scroll.fullScroll(ScrollView.FOCUS_DOWN);
			}
		}
	}
	
	/**
	 * Records the current answer without touching any view. It reads no input rows into the detail
	 * and skips empty answers and the placeholder, text questions included. Its broadcast also
	 * carries fn set to true.
	 */
	public void doAnswer() {
		String result = detail.calculateAnswer();
		if (!TextUtils.isEmpty(result) && !"未选择".equals(result)) {
			if (detail.getQuestion().isAnswerCompare()) {
				boolean ret = detail.isAnswerRight();
				
				HistoryTable.instance.answer(MainApplication.getDb(), 
						detail.getQuestion().getDetails().get(0).getQuestionDeatilId(), detail.isAnswerRight() ? 3 : 2 , detail.getQuestion().getQuestionId(), result);
				detail.setUserStatus(ret ? "3" : "2");
				
				Intent it = new Intent("com.detailwrapper.result");
				it.putExtra("queId", detail.getQuestionDeatilId());
				it.putExtra("ans", result);
				it.putExtra("qa", detail.getQuestionAnswer());
				it.putExtra("ret", ret);
				it.putExtra("fn", true);
				context.sendBroadcast(it);
			}
			else {
				HistoryTable.instance.answer(MainApplication.getDb(), 
						detail.getQuestion().getDetails().get(0).getQuestionDeatilId(), 1, detail.getQuestion().getQuestionId(), result);
			}
		}
	}
	
	/**
	 * Frees the radio group and every check wrapper, then nulls both, so a second call does
	 * nothing.
	 */
	public void release() {
		if (grouper != null) {
			grouper.release();
			grouper = null;
		}
		
		if (checkWrappers != null) {
			for (int i = 0; i < checkWrappers.size(); i ++) {
				checkWrappers.get(i).release();
			}
			checkWrappers.clear();
			checkWrappers = null;
		}
	}
}
