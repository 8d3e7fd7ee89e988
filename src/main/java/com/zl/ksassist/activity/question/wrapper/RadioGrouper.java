/*
 * Collects the RadioWrapper rows of one single-choice detail so that each row can clear the
 * others.
 */
package com.zl.ksassist.activity.question.wrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The option rows of one single-choice detail.
 */
public class RadioGrouper {

	private final List<RadioWrapper> radios = new ArrayList<RadioWrapper>();

	public List<RadioWrapper> getRadios() {
		return radios;
	}

	public void release() {
		for (RadioWrapper radio : radios) {
			radio.release();
		}
		// Emptied after the release so the group can be filled again.
		radios.clear();
	}
}
