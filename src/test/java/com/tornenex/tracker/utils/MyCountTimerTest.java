/*
 * Calls MyCountTimer's tick and finish directly on a TextView, without running a real countdown,
 * and checks that a timer given only the view leaves it enabled and showing the register string.
 */
package com.tornenex.tracker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.miretec.tracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The count-down shown on a button until it may be pressed again. */
@RunWith(RobolectricTestRunner.class)
public class MyCountTimerTest
{
	@Test
	public void aTimerGivenOnlyItsButtonEndsOnTheRegisterText()
	{
		Context context = RuntimeEnvironment.getApplication();
		TextView button = new TextView(context);
		MyCountTimer timer = new MyCountTimer(button);
		// One tick with 30 s left, then finish; only the state after finish is checked.
		timer.onTick(30000);
		timer.onFinish();
		assertEquals(context.getString(R.string.lgoin_tv_register), button.getText().toString());
		assertTrue(button.isEnabled());
	}
}
