package com.zl.ksassist.activity.question.impl;

import com.zl.ksassist.activity.question.Question;
import com.zl.ksassist.activity.question.QuestionDetail;

/**
 * A fill-in detail: one blank per part of the reference answer, the parts joined by ";". What the
 * user types in the blanks, joined the same way, is its answer.
 */
public class QuestionBlank extends QuestionDetail {

	public QuestionBlank(Question question) {
		super(question);
	}

	public int getBlankCount() {
		return getQuestionAnswer() == null ? 1 : getQuestionAnswer().split(";", -1).length;
	}

	@Override
	public String calculateAnswer() {
		String answer = getUserAnswer();
		return answer == null || answer.replace(";", "").trim().isEmpty() ? "" : answer;
	}
}
