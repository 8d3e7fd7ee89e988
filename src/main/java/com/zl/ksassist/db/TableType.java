package com.zl.ksassist.db;

import java.util.List;

/**
 * A table of a bank: its name, its CREATE statement and columns, and type 0 (to create) or 1 (to
 * give new columns).
 */
public class TableType {

	private String tableName;
	private String sql;
	private List<TypeData> typeList;
	private int type;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public List<TypeData> getTypeList() {
		return typeList;
	}

	public void setTypeList(List<TypeData> typeList) {
		this.typeList = typeList;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
