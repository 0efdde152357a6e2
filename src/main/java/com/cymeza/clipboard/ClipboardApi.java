/*
 * Copies text to the system clipboard as plain text with an empty label and then shows a short
 * toast with alertMessage; both steps run on the activity's UI thread, whatever thread the caller
 * is on.
 */
package com.cymeza.clipboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

public class ClipboardApi {
	public static void CopyLink(final String text, final String alertMessage, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				ClipData clip = ClipData.newPlainText("", text);
				ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);

				clipboard.setPrimaryClip(clip);
				Toast toast = Toast.makeText(activity, alertMessage, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}
}
