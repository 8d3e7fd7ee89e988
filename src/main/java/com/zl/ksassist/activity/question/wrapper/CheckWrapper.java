/*
 * Binds one ChooseItem to a CompoundButton row and keeps the button's checked state and the item's
 * selected flag in step.
 */
package com.zl.ksassist.activity.question.wrapper;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;

import com.zl.ksassist.activity.question.impl.ChooseItem;
import com.zl.ksassist.util.EmotionUtil;

/**
 * One option row of a multiple-choice detail: shows key and text, and a tap toggles the option.
 */
public class CheckWrapper implements OnClickListener {

	protected CompoundButton button;
	protected ChooseItem choose;

	public CheckWrapper(View view, ChooseItem choose, int ts, Context context) {
		this.choose = choose;
		button = (CompoundButton) view.findViewById(com.zl.ksassist.R.id.cb_choose);
		button.setText(EmotionUtil.createRichText(choose.getKey() + ". " + choose.getValue()));
		// ts is a size in pixels; 0 keeps the size set by the layout.
		if (ts != 0) button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
		// The checked state is set before the listener is attached.
		button.setChecked(choose.isSelected());
		button.setOnClickListener(this);
	}

	public void onClick(View v) {
		// A CompoundButton has already toggled itself when its click listener runs, so isChecked
		// gives the new state.
		choose.setSelected(button.isChecked());
	}

	/**
	 * Package-private so RadioWrapper can set the model and the button together.
	 */
	void setSelected(boolean selected) {
		choose.setSelected(selected);
		button.setChecked(selected);
	}

	public void release() {
		// Detaches the listener so a discarded row no longer writes to its ChooseItem.
		button.setOnClickListener(null);
	}
}
