/*
 * Image view that downloads its picture on the shared AsyncTask pool and decodes it off the main
 * thread. It stores the raw bytes in the shared HTTP cache, then shows the bitmap and reports the
 * outcome to the listener on the main thread.
 */
package com.tc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.net.TCNetUtil;
import com.tc.net.httpclient.TCHttpCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TCImageView extends ImageView {

	public TCImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * 后台下载图片，存入TCHttpCache后显示，结果在主线程回调
	 */
	public void setImageURL(final String url, final TCStatusListener tcStatusListener) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				InputStream in = TCNetUtil.httpGet2InputStream(url, null, false);
				// A failed request ends here with null, which onPostExecute reports as failure.
				if(in == null) {
					return null;
				}
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// The whole body is buffered so the same bytes can be both decoded and cached.
					TCUtil.copy(in, out);
					byte[] data = out.toByteArray();
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					// Only bytes that decode into a bitmap are cached, so unreadable responses
					// never enter the cache.
					if(bitmap != null) {
						TCHttpCache.sharedCache().put(url, data);
					}
					return bitmap;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if(bitmap != null) {
					setImageBitmap(bitmap);
				}
				// The listener is called on every outcome, so it must not be null.
				tcStatusListener.onTCStatus(bitmap != null, null);
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
}
