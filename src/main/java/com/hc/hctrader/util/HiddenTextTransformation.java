package com.hc.hctrader.util;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows the typed text in upper case (account names and instrument codes) while the text itself
 * keeps what was typed; the lower-case letters are hidden behind their upper-case forms.
 */
public class HiddenTextTransformation extends ReplacementTransformationMethod {

	private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
	private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	@Override
	protected char[] getOriginal() {
		return LOWER;
	}

	@Override
	protected char[] getReplacement() {
		return UPPER;
	}
}
