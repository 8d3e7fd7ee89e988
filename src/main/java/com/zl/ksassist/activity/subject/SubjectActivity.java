/*
 * Shows every subject from the raw subjects resource as a plain text list. Tapping a row saves
 * that subject through the app as the current one and closes the screen. The parsed array is kept
 * after onCreate so that a click can map its row back to a Subject.
 */
package com.zl.ksassist.activity.subject;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

import java.io.InputStreamReader;

/**
 * Lists the subjects of res/raw/subjects.json; the one picked becomes the current subject.
 */
public class SubjectActivity extends SecondaryBaseActivity implements AdapterView.OnItemClickListener {

	private Subject[] subjects;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		initTitleBar(getString(R.string.choose_subject));
		subjects = new Gson().fromJson(new InputStreamReader(getResources().openRawResource(R.raw.subjects)), Subject[].class);
		String[] names = new String[subjects.length];
		for (int i = 0; i < subjects.length; i++) {
			names[i] = subjects[i].getName();
		}
		ListView list = (ListView) findViewById(R.id.lv_list);
		// Row positions match the array indices because names was filled in the same order, and
		// onItemClick relies on this.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		getApp().saveCurrentSubject(subjects[position]);
		doBack(false);
	}
}
