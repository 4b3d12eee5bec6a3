// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app.PayTask); the real SDK is not served.
// Billing stand-in: it never pays. pay() answers "user cancelled" unless a test called
// setNextAnswerForTest, whose answer is used once, by the next pay().
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public static final String CANCELLED = "resultStatus={6001};memo={用户取消};result={}";

	private static String nextAnswer;

	public PayTask(Activity activity) {
	}

	/** Used only by tests. */
	public static synchronized void setNextAnswerForTest(String answer) {
		nextAnswer = answer;
	}

	public String pay(String orderInfo) {
		synchronized (PayTask.class) {
			String answer = nextAnswer;
			nextAnswer = null;
			return answer != null ? answer : CANCELLED;
		}
	}
}
