package com.zl.ksassist.activity.question.wrapper;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import com.zl.ksassist.activity.question.impl.ChooseItem;

/**
 * One option row of a single-choice detail: picking it clears the group's other options and
 * answers at once through the listener.
 */
public class RadioWrapper extends CheckWrapper {

	private final RadioGrouper grouper;
	private final OnClickListener listener;

	public RadioWrapper(View view, ChooseItem choose, RadioGrouper grouper, OnClickListener listener, int ts, Context context) {
		super(view, choose, ts, context);
		this.grouper = grouper;
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		for (RadioWrapper radio : grouper.getRadios()) {
			radio.setSelected(radio == this);
		}
		listener.onClick(v);
	}
}
