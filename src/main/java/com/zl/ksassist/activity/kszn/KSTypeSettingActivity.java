/*
 * Shows the bank's question types as a multiple-choice list and checks the ones already saved for
 * the current subject. On save it stores the checked type ids as one comma-joined string through
 * saveExamType. ids and the adapter's names are filled from the same rows, so list position i
 * stands for ids.get(i).
 */
package com.zl.ksassist.activity.kszn;

import SQLite.TableResult;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.db.DatabaseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks the exam's question types from the bank; saved per subject for getExamType.
 */
public class KSTypeSettingActivity extends SecondaryBaseActivity {

	private ListView lvType;
	private final List<String> ids = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ks_type_set);
		initTitleBar(getString(R.string.type_set));
		findViewById(R.id.btn_save).setOnClickListener(this);
		List<String> names = new ArrayList<String>();
		try {
			TableResult result = MainApplication.getDb().get_table("select queTypeId, name from " + DatabaseUtil.QueType() + " order by queTypeId", null);
			for (String[] row : result.rows) {
				ids.add(row[0]);
				names.add(row[1]);
			}
		} catch (SQLite.Exception e) {
			// A failed query is only logged. get_table fails before the loop, so both lists stay
			// empty.
			e.printStackTrace();
		}
		lvType = (ListView) findViewById(R.id.lv_type);
		lvType.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lvType.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		// The saved string is split on commas and compared as text; for example, "2,5" checks the
		// rows whose id is 2 or 5. The default "" splits into one empty string that matches no id,
		// so nothing is checked.
		List<String> picked = Arrays.asList(getApp().getExamType(getApp().getCurrentSubject().getId()).split(","));
		for (int i = 0; i < ids.size(); i++) {
			lvType.setItemChecked(i, picked.contains(ids.get(i)));
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_save) {
			List<String> picked = new ArrayList<String>();
			for (int i = 0; i < ids.size(); i++) {
				if (lvType.isItemChecked(i)) picked.add(ids.get(i));
			}
			// Ids are joined in list order: with ids 1, 2 and 3 and rows 0 and 2 checked, this
			// saves "1,3". With nothing checked it saves "".
			getApp().saveExamType(getApp().getCurrentSubject().getId(), TextUtils.join(",", picked));
			// doBack(false) sets RESULT_OK and finishes the screen.
			doBack(false);
		}
		// Reached for every click. SecondaryBaseActivity.onClick acts only on the back button, so
		// the save click is not handled a second time.
		super.onClick(v);
	}
}
