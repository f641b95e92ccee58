/*
 * A notice dialog built fresh by getInstance from the dialog_notice_one layout. Chained setters
 * fill in its title, two text lines and buttons, and make each filled part visible, before the
 * caller shows it. Every setter returns the same dialog, so a caller can write
 * NoticeDialog.getInstance(c).setTitleText(..).setButtonLeftText(..).show(). Nothing here
 * dismisses the dialog on a click, so each click listener must do that itself.
 */
package com.tornenex.tracker.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miretec.tracker.R;

/**
 * A notice with a title, one or two lines of text and either one button or a left (confirm) and a
 * right (cancel) button. Each getInstance gives a new dialog; parts that are not set stay hidden.
 */
public class NoticeDialog extends Dialog
{
	private final TextView titleView;
	private final TextView text1View;
	private final TextView text2View;
	private final Button button;
	private final View twoButtons;
	private final Button buttonLeft;
	private final Button buttonRight;

	private NoticeDialog(Context context)
	{
		super(context, R.style.sytle_custom_dialog);
		// The content view must be set before the findViewById calls below, or they would find
		// nothing.
		setContentView(R.layout.dialog_notice_one);
		titleView = (TextView) findViewById(R.id.dialog_notice_one_title);
		text1View = (TextView) findViewById(R.id.dialog_notice_one_tv1);
		text2View = (TextView) findViewById(R.id.dialog_notice_one_tv2);
		button = (Button) findViewById(R.id.dialog_notice_one_btn);
		twoButtons = findViewById(R.id.dialog_notice_one_ll);
		buttonLeft = (Button) findViewById(R.id.dialog_notice_one_btn_left);
		buttonRight = (Button) findViewById(R.id.dialog_notice_one_btn_right);
	}

	public static NoticeDialog getInstance(Context context)
	{
		return new NoticeDialog(context);
	}

	/**
	 * Every text setter except the left and right button ones comes through here. A part becomes
	 * visible only when its text is given, so each part keeps the layout's visibility until then.
	 */
	private NoticeDialog showText(TextView view, String text)
	{
		view.setText(text);
		view.setVisibility(View.VISIBLE);
		return this;
	}

	public NoticeDialog setTitleText(String text)
	{
		return showText(titleView, text);
	}

	public NoticeDialog setText1(String text)
	{
		return showText(text1View, text);
	}

	public NoticeDialog setText2(String text)
	{
		return showText(text2View, text);
	}

	/** One button in place of the two. */
	public NoticeDialog setButtonText(String text)
	{
		// Hiding the two-button row is what turns this into the one-button form. Setting the left
		// or right text afterwards does not bring that row back.
		twoButtons.setVisibility(View.GONE);
		return showText(button, text);
	}

	public NoticeDialog setButtonClickListener(View.OnClickListener listener)
	{
		button.setOnClickListener(listener);
		return this;
	}

	public NoticeDialog setButtonLeftText(String text)
	{
		buttonLeft.setText(text);
		return this;
	}

	public NoticeDialog setButtonRightText(String text)
	{
		buttonRight.setText(text);
		return this;
	}

	public NoticeDialog setButtonLeftClickListener(View.OnClickListener listener)
	{
		buttonLeft.setOnClickListener(listener);
		return this;
	}

	public NoticeDialog setButtonRightClickListener(View.OnClickListener listener)
	{
		buttonRight.setOnClickListener(listener);
		return this;
	}
}
