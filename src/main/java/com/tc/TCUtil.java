/*
 * Static helpers for connectivity, number format checks, measuring before layout, image encoding
 * and downsizing, directory cleanup and sizing, readable sizes, and stream copying used by the
 * network and update code.
 */
package com.tc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class TCUtil {
	private static final int NET_PIC_SIZE = 1280;

	public static boolean isNetAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network the info is null, which counts as unavailable.
		return info != null && info.isConnected();
	}

	// 11-digit mainland mobile number starting with 1.
	public static boolean isPhoneNumberAvailable(String number) {
		return number != null && number.matches("1\\d{10}");
	}

	// Measures a view that is not laid out yet, so getMeasuredWidth/Height can be read.
	public static void measureView(View view) {
		ViewGroup.LayoutParams p = view.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		// Height is exact when the params give a positive pixel size, otherwise unspecified, so
		// the view reports its natural height.
		int heightSpec = p.height > 0 ? View.MeasureSpec.makeMeasureSpec(p.height, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);
	}

	public static byte[] bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality 100 argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	// Rewrites the picture at path as a JPEG (quality 80) whose longest side is at most 1280 px.
	public static void compressPic2NetSize(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions and does not allocate pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles the sample size until the longest side fits: 4000x3000 gives 4000, 2000, then
		// 1000, so sampleSize is 4 and the decode is 1000x750. An unreadable file leaves the size
		// at -1, so the loop stops at 1 and the null bitmap below returns without touching the
		// file.
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > NET_PIC_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return;
		}
		try {
			// Overwrites the source file in place.
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		bitmap.recycle();
	}

	// Deletes everything inside the directory; the directory itself stays.
	public static void deleteDir(String path) {
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Empties a subdirectory first because delete fails on a directory that still
					// has entries.
					deleteDir(file.getPath());
				}
				file.delete();
			}
		}
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	public static long getDirSize(File dir) {
		long size = 0;
		// listFiles returns null for a non-directory or an unreadable one, which counts as 0
		// bytes.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				size += file.isDirectory() ? getDirSize(file) : file.length();
			}
		}
		return size;
	}

	// "<n>B" below 1024 (so "0B"), else one decimal with KB, MB or GB (1024 steps): "1.5KB", "2.3MB".
	public static String getFileSize(long size) {
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024L * 1024) {
			// Locale.US keeps the decimal point whatever the device language.
			return String.format(Locale.US, "%.1fKB", size / 1024.0);
		} else if (size < 1024L * 1024 * 1024) {
			return String.format(Locale.US, "%.1fMB", size / (1024.0 * 1024));
		}
		return String.format(Locale.US, "%.1fGB", size / (1024.0 * 1024 * 1024));
	}

	/**
	 * 把in全部写到out，然后关闭两者
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int len;
		while((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		// Closes out and then in, so the caller must not use either stream afterwards.
		out.close();
		in.close();
	}
}
