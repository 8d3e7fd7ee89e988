/*
 * Turns rows of a question bank into app objects: question types with their counts, random
 * question ids for a type, and one full Question per id. getExamTypes reads the app's shared
 * database, while the other two methods use the Database passed in. Every SQLite error is printed
 * and swallowed, so lists keep whatever was added before it and getQuestionByQuestionId returns
 * null.
 */
package com.zl.ksassist.db;

import SQLite.Database;
import SQLite.TableResult;

import android.text.TextUtils;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.activity.question.Question;
import com.zl.ksassist.activity.question.QuestionDetail;
import com.zl.ksassist.activity.question.QuestionTypeBean;
import com.zl.ksassist.activity.question.impl.ChooseItem;
import com.zl.ksassist.activity.question.impl.QuestionBlank;
import com.zl.ksassist.activity.question.impl.QuestionCheck;
import com.zl.ksassist.activity.question.impl.QuestionChoose;
import com.zl.ksassist.activity.question.impl.QuestionRadio;
import com.zl.ksassist.activity.question.impl.QuestionText;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads question types and questions from a bank's tQue and type tables.
 */
public class QuestionTable {

	/**
	 * The type ids in these lists choose the detail class in getQuestionByQuestionId; an id found
	 * in none of the three lists gets QuestionText.
	 */
	private static final List<Integer> RADIO_TYPES = Arrays.asList(1, 2, 3, 7, 11, 19, 21);
	private static final List<Integer> CHECK_TYPES = Arrays.asList(4, 6, 20, 22, 29);
	private static final List<Integer> BLANK_TYPES = Arrays.asList(10, 12, 14, 27);

	/** Appends the types whose ids the comma-separated types names, with their saved counts. */
	public static void getExamTypes(String types, List<QuestionTypeBean> list) {
		// A null or empty string leaves the list untouched and runs no query.
		if (TextUtils.isEmpty(types)) return;
		String[] ids = types.split(",");
		// One bound placeholder per id keeps the ids out of the SQL text; for "1,4" this gives
		// "?,?".
		String marks = TextUtils.join(",", Collections.nCopies(ids.length, "?"));
		try {
			TableResult result = MainApplication.getDb().get_table("select queTypeId, name, count from " + DatabaseUtil.QueType()
					+ " where queTypeId in (" + marks + ") order by queTypeId", ids);
			for (String[] row : result.rows) {
				// A type whose count column is null counts as 20.
				list.add(new QuestionTypeBean(Integer.parseInt(row[0]), row[1], row[2] == null ? 20 : Integer.parseInt(row[2])));
			}
		} catch (SQLite.Exception e) {
			e.printStackTrace();
		}
	}

	/** Appends up to count ids of the type's questions, drawn at random. */
	public static void getExamQuestionIds(Database db, int typeId, int count, List<Integer> questionIds) {
		try {
			// random() shuffles the rows and limit keeps count of them, so each call draws anew; a
			// type with fewer questions adds fewer ids.
			TableResult result = db.get_table("select queId from tQue where queTypeId = ? order by random() limit ?",
					new String[] {String.valueOf(typeId), String.valueOf(count)});
			for (String[] row : result.rows) {
				questionIds.add(Integer.valueOf(row[0]));
			}
		} catch (SQLite.Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The question with its detail, numbered by position; record carries the user's stored answer
	 * and status into it, otherwise it starts unanswered.
	 */
	public static Question getQuestionByQuestionId(Database db, int id, int position, boolean record) {
		try {
			TableResult result = db.get_table("select q.queId, q.cateId, q.queTypeId, t.name, q.publicText, q.queText, q.options,"
					+ " q.answer, q.prompt, q.userStatus, q.userAnswer from tQue q left join " + DatabaseUtil.QueType()
					+ " t on q.queTypeId = t.queTypeId where q.queId = ?", new String[] {String.valueOf(id)});
			// An unknown id returns null, just as a query error does.
			if (result.rows.isEmpty()) return null;
			String[] row = result.rows.get(0);
			Question question = new Question();
			question.setQuestionId(id);
			question.setCategoryId(row[1] == null ? 0 : Integer.parseInt(row[1]));
			question.setQuestionType(Integer.parseInt(row[2]));
			question.setQuestionTypeName(row[3]);
			question.setQuestionDesc(row[4]);
			question.setQuestionNo(position);
			int type = question.getQuestionType();
			// For example, type 4 is in CHECK_TYPES and gets QuestionCheck, while type 5 is in no
			// list and gets QuestionText.
			QuestionDetail detail = RADIO_TYPES.contains(type) ? new QuestionRadio(question)
					: CHECK_TYPES.contains(type) ? new QuestionCheck(question)
					: BLANK_TYPES.contains(type) ? new QuestionBlank(question) : new QuestionText(question);
			detail.setQuestionDeatilId(id);
			// The question holds only this one detail, so the detail's number is always 1.
			detail.setQuestionNo(1);
			detail.setQuestionDetailDesc(row[5]);
			detail.setQuestionAnswer(row[7]);
			detail.setQuestionDetailPrompt(row[8]);
			if (record) {
				detail.setUserStatus(row[9]);
				detail.setUserAnswer(row[10]);
			}
			// Options are stored as one "|"-separated text and keyed A, B, C in order. With
			// "x|y|z" and a stored answer "AC", items A and C come back selected.
			if (detail instanceof QuestionChoose && row[6] != null) {
				String[] options = row[6].split("\\|");
				for (int i = 0; i < options.length; i++) {
					ChooseItem choose = new ChooseItem();
					choose.setKey(String.valueOf((char) ('A' + i)));
					choose.setValue(options[i]);
					choose.setSelected(detail.getUserAnswer() != null && detail.getUserAnswer().contains(choose.getKey()));
					((QuestionChoose) detail).getChooses().add(choose);
				}
			}
			question.getDetails().add(detail);
			return question;
		} catch (SQLite.Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
