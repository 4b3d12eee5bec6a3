/*
 * The three outcomes of a payment, as produced by TCAlipayResult.
 */
package com.tc.pay;

public enum TCPayStatus {
	Success, Cancel, Failed
}
