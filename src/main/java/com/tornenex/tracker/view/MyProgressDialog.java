/*
 * Replaces ProgressDialog's own content with progressdialog_layout and shows the title and message
 * given at construction. The views are filled in onCreate, which runs on the first show, so the
 * layout's views exist only from then on.
 */
package com.tornenex.tracker.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.miretec.tracker.R;

/**
 * The app's progress dialog: a spinner with a title line and a message line; an empty line is hidden.
 */
public class MyProgressDialog extends ProgressDialog
{
	private final String title;
	private final String message;

	public MyProgressDialog(Activity activity, int theme, String title, String message)
	{
		super(activity, theme);
		this.title = title;
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progressdialog_layout);
		showLine((TextView) findViewById(R.id.header_title), title);
		showLine((TextView) findViewById(R.id.message), message);
	}

	private static void showLine(TextView view, String text)
	{
		view.setText(text);
		// TextUtils.isEmpty treats null and "" alike, so either one hides its line; a line of
		// spaces still shows.
		view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}
}
