/*
 * Base for the answerable parts of a question. Each subclass turns the user's input into a string
 * in calculateAnswer, and isAnswerRight compares that string with the reference answer.
 */
package com.zl.ksassist.activity.question;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.zl.ksassist.R;
import com.zl.ksassist.util.EmotionUtil;

/**
 * One answerable part of a question, with the user's answer and status and the reference answer.
 */
public abstract class QuestionDetail {

	private Question question;
	private int questionNo;
	private int questionDeatilId;
	private String questionDetailDesc;
	/**
	 * Every new detail starts with the status "0".
	 */
	private String userStatus = "0";
	private String userAnswer;
	private String questionAnswer;
	private String questionDetailPrompt;

	public QuestionDetail(Question question) {
		this.question = question;
	}

	/** The user's answer as it is stored and compared. */
	public abstract String calculateAnswer();

	public boolean isAnswerRight() {
		// False when the reference answer is null or empty. Only the reference is trimmed, and the
		// comparison ignores case: " ab " matches "AB" but not " AB".
		return !TextUtils.isEmpty(questionAnswer) && questionAnswer.trim().equalsIgnoreCase(calculateAnswer());
	}

	/** The description as rich text, numbered when no is above 0; null where it is empty. */
	public SpannableStringBuilder getQuestionDetailDesc(Context context, int no) {
		if (TextUtils.isEmpty(questionDetailDesc)) return null;
		// When no is above 0, detail_no is formatted with the number and the description;
		// otherwise the plain description is used.
		return EmotionUtil.createRichText(no > 0 ? context.getString(R.string.detail_no, no, questionDetailDesc) : questionDetailDesc);
	}

	public void setQuestionDetailDesc(String questionDetailDesc) {
		this.questionDetailDesc = questionDetailDesc;
	}

	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	public int getQuestionNo() {
		return questionNo;
	}

	public void setQuestionNo(int questionNo) {
		this.questionNo = questionNo;
	}

	public int getQuestionDeatilId() {
		return questionDeatilId;
	}

	public void setQuestionDeatilId(int questionDeatilId) {
		this.questionDeatilId = questionDeatilId;
	}

	public String getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}

	public String getUserAnswer() {
		return userAnswer;
	}

	public void setUserAnswer(String userAnswer) {
		this.userAnswer = userAnswer;
	}

	public String getQuestionAnswer() {
		return questionAnswer;
	}

	public void setQuestionAnswer(String questionAnswer) {
		this.questionAnswer = questionAnswer;
	}

	public String getQuestionDetailPrompt() {
		return questionDetailPrompt;
	}

	public void setQuestionDetailPrompt(String questionDetailPrompt) {
		this.questionDetailPrompt = questionDetailPrompt;
	}
}
