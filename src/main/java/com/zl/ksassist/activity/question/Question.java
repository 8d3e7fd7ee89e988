package com.zl.ksassist.activity.question;

import com.zl.ksassist.activity.question.impl.QuestionBlank;
import com.zl.ksassist.activity.question.impl.QuestionChoose;

import java.util.ArrayList;
import java.util.List;

/**
 * A question: its type, the stem its details share, its number on screen and its details.
 */
public class Question {

	private int questionId;
	private int categoryId;
	private int questionType;
	private String questionTypeName;
	private String questionDesc;
	private int questionNo;
	private List<QuestionDetail> details = new ArrayList<QuestionDetail>();

	/** True where the answer can be marked right or wrong: the choice and fill-in questions, not free text. */
	public boolean isAnswerCompare() {
		return !details.isEmpty() && (details.get(0) instanceof QuestionChoose || details.get(0) instanceof QuestionBlank);
	}

	public int getQuestionId() {
		return questionId;
	}

	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getQuestionType() {
		return questionType;
	}

	public void setQuestionType(int questionType) {
		this.questionType = questionType;
	}

	public String getQuestionTypeName() {
		return questionTypeName;
	}

	public void setQuestionTypeName(String questionTypeName) {
		this.questionTypeName = questionTypeName;
	}

	public String getQuestionDesc() {
		return questionDesc;
	}

	public void setQuestionDesc(String questionDesc) {
		this.questionDesc = questionDesc;
	}

	public int getQuestionNo() {
		return questionNo;
	}

	public void setQuestionNo(int questionNo) {
		this.questionNo = questionNo;
	}

	public List<QuestionDetail> getDetails() {
		return details;
	}
}
