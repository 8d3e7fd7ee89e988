-- Schema of a subject's question bank (<key>/MedicalDB.db).
CREATE TABLE sysConfig (name TEXT PRIMARY KEY, value TEXT);
CREATE TABLE tQueType (queTypeId INTEGER PRIMARY KEY, name TEXT, count INTEGER DEFAULT 20);
CREATE TABLE vCateList (cateId INTEGER PRIMARY KEY AUTOINCREMENT, parentId INTEGER, cateName TEXT, cateType INTEGER);
CREATE TABLE tQue (queId INTEGER PRIMARY KEY AUTOINCREMENT, cateId INTEGER, queTypeId INTEGER, publicText TEXT, queText TEXT, options TEXT, answer TEXT, prompt TEXT, difficulty INTEGER DEFAULT 0, userStatus TEXT DEFAULT '0', userAnswer TEXT, userTime TEXT, userNote TEXT, userFav TEXT DEFAULT '0');
CREATE TABLE tQueLog (logId INTEGER PRIMARY KEY AUTOINCREMENT, queId INTEGER, userAnswer TEXT, logTime TEXT);
CREATE TABLE ConfigTable (name TEXT PRIMARY KEY, value TEXT);
CREATE TABLE tKnowledge (knowId INTEGER PRIMARY KEY, queId INTEGER, content TEXT);
