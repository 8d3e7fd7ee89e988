/*
 * Replaces each image tag in a text with an ImageSpan. The span shows the picture from local
 * storage when that file decodes, and otherwise a grey 48×32 box while a background download
 * starts. A finished download writes the file first and broadcasts afterwards, so the next
 * createRichText call finds the file and shows the real picture.
 */
package com.zl.ksassist.util;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.network.http.ResponseCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the pictures of question text, written as {@code <img src="name.png">}. A picture not yet
 * on disk is fetched from the server's images/ in the background; when it arrives
 * "com.zkzx.emotion.util.download_image" is broadcast so that open screens redraw.
 */
public class EmotionUtil {

	public static final String ACTION_DOWNLOAD_IMAGE = "com.zkzx.emotion.util.download_image";
	private static final Pattern IMG = Pattern.compile("<img src=\"([^\"]+)\"\\s*/?>");
	/**
	 * Holds the names of pictures whose download is in flight, so repeated renders of the same
	 * text start only one request per picture.
	 */
	private static final Set<String> fetching = new HashSet<String>();

	public static SpannableStringBuilder createRichText(String text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
		Matcher matcher = IMG.matcher(builder.toString());
		while (matcher.find()) {
			File file = FileUtil.getFileByName("images/" + matcher.group(1));
			// A file that exists but fails to decode also falls back to the grey box and starts a
			// fresh download.
			Drawable picture = file.exists() ? Drawable.createFromPath(file.getPath()) : null;
			if (picture == null) {
				fetch(matcher.group(1));
				picture = new ColorDrawable(0xFFBDBDBD);
				picture.setBounds(0, 0, 48, 32);
			} else {
				picture.setBounds(0, 0, picture.getIntrinsicWidth(), picture.getIntrinsicHeight());
			}
			// The span covers the whole tag, so the picture is drawn in place of the tag's text.
			builder.setSpan(new ImageSpan(picture, file.getPath()), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}

	private static void fetch(final String name) {
		if (!fetching.add(name)) return;
		String url = "http://" + MainApplication.domain() + "/images/" + name;
		MainApplication.getInstance().getChannel().request(new HttpRequest(System.currentTimeMillis(), url, new ResponseCallback() {
			public void callback(long timestamp, byte[] response, int netStatus) {
				// The name is removed before any check, so a failed or non-200 answer lets a later
				// render try the download again.
				fetching.remove(name);
				if (netStatus != 200 || response == null) return;
				try {
					FileOutputStream out = new FileOutputStream(FileUtil.newFileByName("images/" + name));
					out.write(response);
					out.close();
					MainApplication.getContext().sendBroadcast(new Intent(ACTION_DOWNLOAD_IMAGE));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}
}
