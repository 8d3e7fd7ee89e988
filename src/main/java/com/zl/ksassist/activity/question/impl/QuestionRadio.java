package com.zl.ksassist.activity.question.impl;

import com.zl.ksassist.activity.question.Question;

/**
 * A single-choice detail: its answer is the one selected key.
 */
public class QuestionRadio extends QuestionChoose {

	public QuestionRadio(Question question) {
		super(question);
	}

	@Override
	public String calculateAnswer() {
		for (ChooseItem choose : chooses) {
			if (choose.isSelected()) return choose.getKey();
		}
		return "";
	}
}
