/*
 * Pages through a list of question ids, loading one question at a time from the current subject's
 * bank and building a DetailWrapper view for each of its details. onCreate calls initData once.
 * initDataImpl fills questionIds and may move curPosition, then updateQuestion loads the question
 * at curPosition. updateView is posted to the handler, so the views are built after onCreate
 * returns. Back and forward then reload and redraw the screen; going forward first makes every
 * wrapper answer and calls record().
 */
package com.zl.ksassist.activity.question;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.question.wrapper.DetailWrapper;
import com.zl.ksassist.db.QuestionTable;
import com.zl.ksassist.util.EmotionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The question screen: shows questionIds[curPosition], its stem and one DetailWrapper per detail,
 * with back and forward through questionIds. Subclasses fill questionIds in initDataImpl().
 */
public class QuestionActivity extends SecondaryBaseActivity {

	/**
	 * Ids in display order. curPosition indexes into this list, and the number on screen is
	 * curPosition + 1.
	 */
	protected List<Integer> questionIds = new ArrayList<Integer>();
	protected int curPosition = 0;
	protected Question question;
	/**
	 * Passed to every DetailWrapper. The value "Record" also sets the last argument of
	 * QuestionTable.getQuestionByQuestionId to true.
	 */
	protected String mark = "Question";
	protected View back, forward, errorCorrection, note, collect;
	protected TextView tvTitle;
	protected Handler handler = new Handler();
	protected Runnable updater = new Runnable() {
		public void run() {
			updateView();
		}
	};
	private ScrollView scroll;
	private TextView tvNo, tvDesc;
	private LinearLayout lineDetails;
	private final List<DetailWrapper> wrappers = new ArrayList<DetailWrapper>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		initTitleBar(getIntent().getStringExtra("categoryName"));
		tvTitle = (TextView) findViewById(R.id.tv_title);
		back = findViewById(R.id.btn_last);
		forward = findViewById(R.id.btn_next);
		errorCorrection = findViewById(R.id.btn_error);
		note = findViewById(R.id.btn_note);
		collect = findViewById(R.id.btn_collect);
		scroll = (ScrollView) findViewById(R.id.sv_question);
		tvNo = (TextView) findViewById(R.id.tv_question_no);
		tvDesc = (TextView) findViewById(R.id.tv_question_desc);
		lineDetails = (LinearLayout) findViewById(R.id.line_details);
		back.setOnClickListener(this);
		forward.setOnClickListener(this);
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		onResumeImpl();
	}

	protected void onResumeImpl() {
	}

	protected void initData() {
		initDataImpl();
		updateQuestion();
		handler.post(updater);
	}

	public void initDataImpl() {
	}

	public void updateQuestion() {
		// When curPosition is out of range, including on an empty list, question keeps its
		// previous value, which is null before the first load.
		if (curPosition >= 0 && curPosition < questionIds.size()) {
			question = QuestionTable.getQuestionByQuestionId(MainApplication.getDb(), questionIds.get(curPosition),
					curPosition + 1, "Record".equals(mark));
		}
	}

	public void updateView() {
		// Old wrappers are released before their views are removed, so the discarded option rows
		// stop writing to their ChooseItems.
		for (DetailWrapper wrapper : wrappers) {
			wrapper.release();
		}
		wrappers.clear();
		lineDetails.removeAllViews();
		// With no question the details area stays empty, and the number and stem keep whatever
		// they showed before.
		if (question == null) return;
		tvNo.setText(getString(R.string.question_no, question.getQuestionNo()));
		tvDesc.setVisibility(TextUtils.isEmpty(question.getQuestionDesc()) ? View.GONE : View.VISIBLE);
		tvDesc.setText(EmotionUtil.createRichText(question.getQuestionDesc()));
		// 1 when the question has more than one detail, otherwise 0; it is passed on to each
		// DetailWrapper.
		int order = question.getDetails().size() > 1 ? 1 : 0;
		for (QuestionDetail detail : question.getDetails()) {
			View view = LayoutInflater.from(this).inflate(R.layout.item_detail, lineDetails, false);
			lineDetails.addView(view);
			wrappers.add(new DetailWrapper(mark, view, detail, this, order, scroll, 0, false));
		}
		// Both buttons are made visible first, and then setLastNextShow, which subclasses can
		// override, decides which ones stay.
		back.setVisibility(View.VISIBLE);
		forward.setVisibility(View.VISIBLE);
		setLastNextShow();
	}

	protected void setLastNextShow() {
		// INVISIBLE keeps the buttons' space in the layout. With 3 ids, position 0 hides back and
		// position 2 hides forward; with an empty list both are hidden.
		back.setVisibility(curPosition > 0 ? View.VISIBLE : View.INVISIBLE);
		forward.setVisibility(curPosition < questionIds.size() - 1 ? View.VISIBLE : View.INVISIBLE);
	}

	/** Records the shown details' answers, then moves to the next question. */
	protected void doNext() {
		// The answers and record() also run on the last question, where the position then stays
		// where it is.
		for (DetailWrapper wrapper : wrappers) {
			wrapper.doAnswer();
		}
		record();
		if (curPosition < questionIds.size() - 1) {
			curPosition++;
			updateQuestion();
			updateView();
		}
	}

	protected void doLast() {
		if (curPosition > 0) {
			curPosition--;
			updateQuestion();
			updateView();
		}
	}

	/** Called as the user leaves a question; the exam screens keep nothing here. */
	protected void record() {
	}

	public void onClick(View v) {
		if (v == back) {
			doLast();
		} else if (v == forward) {
			doNext();
		} else {
			super.onClick(v);
		}
	}
}
