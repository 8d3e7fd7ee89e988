/*
 * Tests the payment result screen; WXAPIFactory.answer sets the code and message the activity will
 * be handed, with -1 for failure, 0 for success and -2 for cancelled. unpaidAgain sets it back to
 * -1 after each test. Only a successful payment sends the "com.zl.wxpayresult" broadcast, and only
 * when the activity finishes.
 */
package com.zl.wkcksassist.wxapi;

import android.content.Intent;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zl.ksassist.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.zl.ksassist.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

	@After
	public void unpaidAgain() {
		WXAPIFactory.answer(-1, "（未支付）");
	}

	private ActivityController<WXPayEntryActivity> start() {
		return Robolectric.buildActivity(WXPayEntryActivity.class, new Intent(app(), WXPayEntryActivity.class)).setup();
	}

	private String result(WXPayEntryActivity activity) {
		return ((TextView) activity.findViewById(R.id.text_result)).getText().toString();
	}

	@Test
	public void unpaidShowsFailureAndSendsNothing() {
		WXPayEntryActivity activity = start().get();
		assertEquals("支付结果", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
		// The message passed to answer is appended to the failure text.
		assertEquals("支付失败（未支付）", result(activity));
		activity.finish();
		assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
	}

	@Test
	public void paidShowsSuccessAndBroadcastsOnFinish() {
		WXAPIFactory.answer(0, null);
		WXPayEntryActivity activity = start().get();
		assertEquals("支付成功", result(activity));
		// Nothing is broadcast until the activity finishes.
		assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
		activity.finish();
		assertEquals("com.zl.wxpayresult", shadowOf(app()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void cancelledNewIntentShowsCancel() {
		ActivityController<WXPayEntryActivity> controller = start();
		// The result is read again from the new intent, which now reports a cancellation.
		WXAPIFactory.answer(-2, null);
		controller.newIntent(new Intent(app(), WXPayEntryActivity.class));
		assertEquals("用户取消支付", result(controller.get()));
	}
}
