/*
 * Carries the text of a successful response; getText stays null until send has succeeded.
 */
package com.gt.android.BTServiceS8;

/**
 * The text of a lyrics response, filled in by RequestSender.send.
 */
public class ResponseBody {
	private String text;

	void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
