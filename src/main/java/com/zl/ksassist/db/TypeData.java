/*
 * Plain data holder with a getter and setter for each field; TableType keeps a list of these for
 * each of its tables.
 */
package com.zl.ksassist.db;

import java.util.List;

/**
 * A column as PRAGMA table_info gives it, with the column's values of every row.
 */
public class TypeData {

	/**
	 * The column's position in the table, counted from 0 as SQLite reports it.
	 */
	private int cid;
	private String typeName;
	private String type;
	/**
	 * 1 when the column is declared NOT NULL, otherwise 0.
	 */
	private int notnull;
	private String defaultvalue;
	/**
	 * 0 for a column outside the primary key, otherwise its 1-based place within that key.
	 */
	private int pk;
	private List<String> typeValue;

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getNotnull() {
		return notnull;
	}

	public void setNotnull(int notnull) {
		this.notnull = notnull;
	}

	public String getDefaultvalue() {
		return defaultvalue;
	}

	public void setDefaultvalue(String defaultvalue) {
		this.defaultvalue = defaultvalue;
	}

	public int getPk() {
		return pk;
	}

	public void setPk(int pk) {
		this.pk = pk;
	}

	public List<String> getTypeValue() {
		return typeValue;
	}

	public void setTypeValue(List<String> typeValue) {
		this.typeValue = typeValue;
	}
}
