/*
 * Grades a multiple-select question from the inherited chooses list: the selected option keys are
 * joined in list order, and the stored answer counts as right if, trimmed and ignoring case, it
 * equals either the space-separated or the unseparated join.
 */
package com.zl.ksassist.activity.question.impl;

import android.text.TextUtils;

import com.zl.ksassist.activity.question.Question;

public class QuestionCheck extends QuestionChoose {

	public QuestionCheck(Question question) {
		super(question);
	}

	@Override
	public boolean isAnswerRight() {
		return !TextUtils.isEmpty(getQuestionAnswer()) && 
				(getQuestionAnswer().trim().equalsIgnoreCase(calculateAnswer()) ||
						getQuestionAnswer().trim().equalsIgnoreCase(calculateAnswer2()));
	}

	@Override
	public String calculateAnswer() {
		String answer = "";
		for (int i = 0; i < chooses.size(); i++) {
			if (chooses.get(i).isSelected()) {
				String key = chooses.get(i).getKey();
				if (!TextUtils.isEmpty(answer)) answer += " ";
				answer += key;
			}
		}
		
		if ("".equals(answer)) {
			answer = "未选择";
		}
		return answer;
	}

	/**
	 * With A and C selected, calculateAnswer gives "A C" and this gives "AC"; with nothing
	 * selected this gives "".
	 */
	public String calculateAnswer2() {
		String answer = "";
		for (int i = 0; i < chooses.size(); i++) {
			if (chooses.get(i).isSelected()) {
				String key = chooses.get(i).getKey();
				answer += key;
			}
		}
		return answer;
	}

}
