package com.zl.ksassist.activity.question;

/**
 * A question type of the bank and how many of its questions an exam draws.
 */
public class QuestionTypeBean {

	private final int id;
	private final String name;
	private int count;

	public QuestionTypeBean(int id, String name, int count) {
		this.id = id;
		this.name = name;
		this.count = count;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
