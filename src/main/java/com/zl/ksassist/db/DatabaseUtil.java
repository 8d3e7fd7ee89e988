package com.zl.ksassist.db;

public class DatabaseUtil {

	/** The question-type table: queTypeId, name, count. */
	public static String QueType() {
		return "tQueType";
	}
}
