/*
 * Polls DownloadLogic for the current subject's download and shows it as a bar and a line of text.
 * The refresher runs on this screen's Handler and posts itself again every 500 ms while the value
 * is between 0 and 99. onDestroy removes it so it never runs against a closed screen.
 */
package com.zl.ksassist.activity.download;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.subject.Subject;

/**
 * Shows the progress of the current subject's download, refreshed twice a second.
 */
public class DownloadActivity extends SecondaryBaseActivity {

	private final Handler handler = new Handler();
	private ProgressBar bar;
	private TextView tvDownload;
	private final Runnable refresher = new Runnable() {
		public void run() {
			Subject subject = getApp().getCurrentSubject();
			Integer value = DownloadLogic.newInstance().getProgress(subject.getName());
			// When no download was started under this name, nothing is shown and polling stops
			// here.
			if (value == null) return;
			// FAILED leaves the bar where it was. 100 shows the done text, and any other value
			// shows the percentage; for example, 42 fills download_progress with the name and 42.
			if (value == DownloadLogic.FAILED) {
				tvDownload.setText(getString(R.string.download_failed, subject.getName()));
			} else {
				bar.setProgress(value);
				tvDownload.setText(value == 100 ? getString(R.string.download_done, subject.getName())
						: getString(R.string.download_progress, subject.getName(), value));
			}
			// After the run that shows 100 or FAILED, isDownloading is false and no further run is
			// posted.
			if (DownloadLogic.newInstance().isDownloading(subject.getName())) {
				handler.postDelayed(this, 500);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		initTitleBar(getString(R.string.download));
		bar = (ProgressBar) findViewById(R.id.pb_download);
		tvDownload = (TextView) findViewById(R.id.tv_download);
		handler.post(refresher);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(refresher);
	}
}
