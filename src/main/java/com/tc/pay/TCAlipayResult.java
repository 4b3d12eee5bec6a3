/*
 * Pulls the status code out of a semicolon-separated payment result string and maps it to a
 * TCPayStatus.
 */
package com.tc.pay;

public class TCAlipayResult {
	private String resultStatus;

	// raw: resultStatus={9000};memo={...};result={...}
	public TCAlipayResult(String raw) {
		for (String part : raw.split(";")) {
			if (part.startsWith("resultStatus={") && part.endsWith("}")) {
				// 14 is the length of resultStatus={, so resultStatus={9000} yields 9000.
				resultStatus = part.substring(14, part.length() - 1);
			}
		}
	}

	public TCPayStatus getResult() {
		// 9000 maps to Success and 6001 to Cancel; any other code, or no status at all, gives
		// Failed.
		if ("9000".equals(resultStatus)) {
			return TCPayStatus.Success;
		} else if ("6001".equals(resultStatus)) {
			return TCPayStatus.Cancel;
		}
		return TCPayStatus.Failed;
	}
}
