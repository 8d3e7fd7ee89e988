/*
 * Adds to QuestionDetail the list of ChooseItems that subclasses such as QuestionRadio read in
 * calculateAnswer.
 */
package com.zl.ksassist.activity.question.impl;

import com.zl.ksassist.activity.question.Question;
import com.zl.ksassist.activity.question.QuestionDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * A detail answered by selecting options.
 */
public abstract class QuestionChoose extends QuestionDetail {

	protected List<ChooseItem> chooses = new ArrayList<ChooseItem>();

	public QuestionChoose(Question question) {
		super(question);
	}

	/**
	 * Returns the field itself, so callers add options to it directly.
	 */
	public List<ChooseItem> getChooses() {
		return chooses;
	}
}
