/*
 * Free-text question whose answer is the user's text, round-tripped through the platform default
 * charset; empty text gives "", and an exception falls back to the raw text.
 */
package com.zl.ksassist.activity.question.impl;

import android.text.TextUtils;

import com.zl.ksassist.activity.question.Question;
import com.zl.ksassist.activity.question.QuestionDetail;

public class QuestionText extends QuestionDetail {
	
	private String text;

	public QuestionText(Question question) {
		super(question);
	}

	@Override
	public String calculateAnswer() {
		if (TextUtils.isEmpty(getUserAnswer())) return "";
		try {
			return new String(getUserAnswer().getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getUserAnswer();
	}

}
