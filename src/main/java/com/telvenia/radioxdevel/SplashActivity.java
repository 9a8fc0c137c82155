/*
 * Start-up screen that checks RadioTelveniaApplication.initStatus every 100 ms on a handler until
 * the config request finishes. DONE opens MainActivity and finishes the splash; ERROR resets the
 * status to PROGRESS, keeps polling and shows a retry dialog whose Retry sends the config request
 * again and whose Close exits the process. In car UI mode the task is moved to the background
 * before the screen is built.
 */
package com.telvenia.radioxdevel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.telvenia.radioin102.R;

public class SplashActivity extends AppCompatActivity {

	private static final String TAG = SplashActivity.class.getSimpleName();
	/**
	 * Self reference used as the intent and dialog context inside the runnable and dialog
	 * callbacks.
	 */
	private SplashActivity activity;
	long delayMillis = 100;
	Handler handler = new Handler();
	/**
	 * Each run either ends the wait or posts itself again after delayMillis, so only one poll is
	 * pending at a time.
	 */
	Runnable checkInitRunnable = new Runnable() {
		@Override
		public void run() {
			if(RadioTelveniaApplication.initStatus == RadioTelveniaApplication.InitStatus.DONE) {
				Log.d(TAG, "Waiting for initialization 3A initStatus "+ RadioTelveniaApplication.initStatus);
				// Releases the portrait lock set in onCreate before handing over to MainActivity.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				Intent intent = new Intent(activity, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			} else if(RadioTelveniaApplication.initStatus == RadioTelveniaApplication.InitStatus.ERROR ) {
				Log.d(TAG, "Waiting for initialization 3B initStatus "+ RadioTelveniaApplication.initStatus);
				// Reset before polling again, so the same failure shows the dialog only once, and
				// the next poll waits for the result of the retry.
				RadioTelveniaApplication.initStatus = RadioTelveniaApplication.InitStatus.PROGRESS;
				handler.postDelayed(checkInitRunnable, delayMillis);
				showErrorState();
			} else {
				Log.d(TAG, "Waiting for initialization 2 initStatus "+ RadioTelveniaApplication.initStatus);
				handler.postDelayed(checkInitRunnable, delayMillis);
			}

		}
	};

	private void showRetryDialog() {
		Activity parentActivity = this.activity;
		// Skips the dialog when the screen is finishing, since a dialog cannot be attached to a
		// window that is going away.
		if(parentActivity != null && !parentActivity.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setTitle(R.string.splash_dialog_title);
			builder.setMessage(R.string.splash_dialog_check_connection_msg);
			builder.setPositiveButton(R.string.splash_dialog_retry, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog , int which) {
					ProgressBar pb = (ProgressBar) findViewById(R.id.splash_progress_bar);
					pb.setVisibility(View.VISIBLE);

					AppCompatTextView tv = (AppCompatTextView) findViewById(R.id.splash_loading_textview);

					tv.setText(R.string.loading);
					// The outcome comes back through initStatus, which the running poll picks up.
					RadioTelveniaApplication.requestRadioResult(getApplicationContext());
				}
			});
			builder.setNegativeButton(R.string.splash_dialog_close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog , int which) {
					finish();
					// Close ends the whole process, not just this screen.
					System.exit(0);
				}
			});
			// Not cancelable, so only Retry or Close dismisses it.
			builder.setCancelable(false);
			final AlertDialog dialog = builder.create();
			dialog.show();
		}

	}

	public void showErrorState() {
		// The catch covers views missing from the layout, in which case neither the error text nor
		// the dialog is shown.
		try {
			ProgressBar pb = (ProgressBar) findViewById(R.id.splash_progress_bar);
			pb.setVisibility(View.INVISIBLE);

			AppCompatTextView tv = (AppCompatTextView) findViewById(R.id.splash_loading_textview);

			tv.setText(R.string.splash_dialog_title);
			showRetryDialog();
		} catch (NullPointerException ex) {
			Log.e(TAG, ex.toString());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Checked before the layout is set, so in car mode the screen moves to the background
		// right away.
		if (MyAndroidAutoMusicService.isCarUiMode(this)) {
			Log.d(TAG, "car step 6 IsCarUiMode 2");
			moveTaskToBack(true);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		this.activity = this;

		try {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		} catch (NullPointerException ex) {
			Log.e(TAG, ex.toString());
		}
		// Starts the first poll; later polls are posted by the runnable itself.
		handler.postDelayed(checkInitRunnable, delayMillis);



	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "OnResume 1");
		// Polling restarts only if MainActivity exists; a poll still pending is replaced, not
		// doubled.
		if(MainActivity.getInstance() != null) {
			Log.d(TAG, "OnResume 2");
			handler.removeCallbacks(checkInitRunnable);
			handler.postDelayed(checkInitRunnable, delayMillis);
		}
	}

	@Override
	protected void onDestroy() {
		// The poll ends with the screen, so a screen left before the init ends opens nothing.
		handler.removeCallbacks(checkInitRunnable);
		super.onDestroy();
	}
}
