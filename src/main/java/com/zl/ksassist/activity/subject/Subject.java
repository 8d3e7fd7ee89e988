package com.zl.ksassist.activity.subject;

/**
 * A subject offered in res/raw/subjects.json. Its bank lives in the folder key; localRoute is the
 * bank's zip under that folder and downlink the server path it is fetched from.
 */
public class Subject {

	private String name;
	private String id;
	private String key;
	private String localRoute;
	private String downlink;
	private boolean isNewDb;

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getLocalRoute() {
		return localRoute;
	}

	public String getDownlink() {
		return downlink;
	}

	public boolean isNewDb() {
		return isNewDb;
	}

	public void setIsNewDb(boolean isNewDb) {
		this.isNewDb = isNewDb;
	}
}
