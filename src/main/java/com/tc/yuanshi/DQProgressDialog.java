/*
 * A title-less dialog showing only a spinner on a transparent window; touches outside do not
 * dismiss it, but the back key still can.
 */
package com.tc.yuanshi;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 只有一个转圈的小进度框
 */
public class DQProgressDialog extends Dialog {

	public DQProgressDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCanceledOnTouchOutside(false);
	}
}
