/*
 * Lists the names of the chapters in vCateList that match the intent's parent and type, in cateId
 * order. The rows are plain and have no tap action. The names are read once in onCreate from the
 * current subject's bank through MainApplication.getDb().
 */
package com.zl.ksassist.activity.category;

import SQLite.TableResult;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the chapters (vCateList) of one type under a parent chapter.
 */
public class YatiCategoryInfoActivity extends SecondaryBaseActivity {

	public static final int TYPE_YATI = 1;

	/**
	 * Packs parentId and type as int extras. onCreate reads them back with the defaults 0 and
	 * TYPE_YATI.
	 */
	public static void actionLuanch(Activity activity, int parentId, int type) {
		activity.startActivity(new Intent(activity, YatiCategoryInfoActivity.class)
				.putExtra("parentId", parentId).putExtra("type", type));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		initTitleBar(getString(R.string.yati));
		List<String> names = new ArrayList<String>();
		try {
			// Both extras are passed as strings in the order of the two placeholders: parentId,
			// then cateType. Only the first column, cateName, is kept from each row.
			TableResult result = MainApplication.getDb().get_table(
					"select cateName from vCateList where parentId = ? and cateType = ? order by cateId",
					new String[] {String.valueOf(getIntent().getIntExtra("parentId", 0)), String.valueOf(getIntent().getIntExtra("type", TYPE_YATI))});
			for (String[] row : result.rows) {
				names.add(row[0]);
			}
		} catch (SQLite.Exception e) {
			e.printStackTrace();
		}
		((ListView) findViewById(R.id.lv_list)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
