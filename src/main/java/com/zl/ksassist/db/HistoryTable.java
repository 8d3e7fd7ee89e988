package com.zl.ksassist.db;

import SQLite.Database;

/**
 * Stores the user's answers on the question rows of the bank.
 */
public class HistoryTable {

	public static final HistoryTable instance = new HistoryTable();

	/** Status 3 right, 2 wrong, 1 not compared; the row is the question's. */
	public void answer(Database db, int detailId, int status, int questionId, String answer) {
		if (db == null) return;
		try {
			db.get_table("update tQue set userStatus = ?, userAnswer = ?, userTime = ? where queId = ?",
					new String[] {String.valueOf(status), answer, String.valueOf(System.currentTimeMillis()), String.valueOf(questionId)});
		} catch (SQLite.Exception e) {
			e.printStackTrace();
		}
	}
}
