/*
 * Entry screen that decides where the app goes after launch. On each connected resume it starts
 * LinphoneService if needed and polls on a worker thread until the service is ready. It then
 * either checks runtime permissions and opens SelectLogin, or refreshes the stored tokens over
 * gRPC and opens LinphoneActivity. Permission answers arrive in onRequestPermissionsResult, which
 * either continues, shows a rationale dialog that asks again, or sends the user to the app's
 * settings page. The static mainHandler carries work from the wait thread and the delayed hand-off
 * back to the main thread. The permissionsAnswered flag keeps the resume that follows a permission
 * answer from starting the flow a second time.
 */
package com.dalsano.mobile.dialer.activities.launcher;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import api.AuthServiceGrpc;
import api.RefreshTokenRequest;
import api.RefreshTokenResponse;

import com.dalsano.mobile.dialer.CoreManager;
import com.dalsano.mobile.dialer.LinphoneActivity;
import com.dalsano.mobile.dialer.LinphoneService;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.activities.selectlogin.SelectLogin;
import com.dalsano.mobile.dialer.data.AppConfig;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.data.NetworkChecker;
import com.dalsano.mobile.dialer.settings.SettingsManager;

import java.util.concurrent.TimeUnit;

public class LinphoneLauncherActivity extends Activity {
	/**
	 * Polls until LinphoneService reports ready. The thread clears this field itself when it
	 * finishes.
	 */
	private ServiceWaitThread serviceWaiter;
	/**
	 * Recreated on each connected onResume that runs the flow, on the main thread. The worker thread and the refresh
	 * task use it to post back to the main thread.
	 */
	private static Handler mainHandler;
	private AppPreferences prefs;
	/**
	 * Set to true just before the app details settings page is opened, and reset to false each
	 * time a denial is handled.
	 */
	static boolean openedSettings = false;
	/**
	 * Set when the answer to a permission request arrives; the resume that follows it does not
	 * start the flow again, as onRequestPermissionsResult has already moved on or shown a dialog.
	 */
	private boolean permissionsAnswered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A resource flag decides whether the screen is locked to portrait.
		if (getResources().getBoolean(R.bool.orientation_portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.launch_screen);
	}

	private void proceedAfterLaunch() {
		Log.e("NewLaunch", "NewLaunch---" + prefs.isLoggedIn());
		// Java groups this as (assistant flag && first start) || !loggedIn. A logged-out user
		// always takes the permission and login path. A logged-in user takes it only when both the
		// assistant flag and first start are true; otherwise the tokens are refreshed.
		if (getResources().getBoolean(R.bool.display_account_assistant_at_first_start)
				&& (SettingsManager.getInstance().isFirstStart()) || !prefs.isLoggedIn()) {
			checkPermissionsAndProceed();
		} else {
			new TokenRefreshTask().execute();
		}

	}

	/**
	 * Hold the last checkSelfPermission results, written as a side effect of hasAllPermissions.
	 */
	int phoneStatePermission = 0;
	int recordAudioPermission = 0;
	int writeContactsPermission = 0;
	int cameraPermission = 0;
	int readContactsPermission = 0;

	/**
	 * Hold the answers from the most recent request-code-200 result.
	 */
	boolean phoneStateGranted = false;
	boolean recordAudioGranted = false;
	boolean writeContactsGranted = false;
	boolean cameraGranted = false;
	boolean readContactsGranted = false;

	/**
	 * From API 23 on, when any of the five permissions is missing, shows a full-screen dialog that
	 * cannot be cancelled, and its button requests the permissions. Otherwise it goes straight to
	 * login.
	 */
	private void checkPermissionsAndProceed() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!hasAllPermissions()) {
				Dialog dialog = new Dialog(LinphoneLauncherActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_permission_infoalert);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					dialog.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
				}
				dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_bg));
				dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				dialog.setCanceledOnTouchOutside(false);
				dialog.onBackPressed();
				dialog.setCancelable(false);

				TextView body = (TextView) dialog.findViewById(R.id.body);
				Button submitButn = (Button) dialog.findViewById(R.id.submit_butn);

				body.setText(getResources().getString(R.string.PermissionDes));
				submitButn.setText(getResources().getString(R.string.ok));

				submitButn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Checked again at click time, because permission state can change between
						// showing the dialog and tapping its button.
						if (hasAllPermissions()) {
							goToLogin();
						} else {
							if(!hasAllPermissions()) {
								// Request code 200 routes the answer to the matching case in
								// onRequestPermissionsResult.
								requestRequiredPermissions();
							}else{
								goToLogin();
							}
						}
					}
				});

				dialog.show();
			} else {
				goToLogin();
			}
		} else {
			// Below API 23, permissions are granted at install time, so no runtime check is
			// needed.
			goToLogin();
		}
	}


	/**
	 * All five must be granted for a true result.
	 */
	private boolean hasAllPermissions(){
		phoneStatePermission = ContextCompat.checkSelfPermission(getApplicationContext(),"android.permission.READ_PHONE_STATE");
		recordAudioPermission = ContextCompat.checkSelfPermission(getApplicationContext(),"android.permission.RECORD_AUDIO");
		writeContactsPermission = ContextCompat.checkSelfPermission(getApplicationContext(),"android.permission.WRITE_CONTACTS");
		cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(),"android.permission.CAMERA");
		readContactsPermission = ContextCompat.checkSelfPermission(getApplicationContext(),"android.permission.READ_CONTACTS");

		return phoneStatePermission == PackageManager.PERMISSION_GRANTED
				&& recordAudioPermission == PackageManager.PERMISSION_GRANTED
				&& writeContactsPermission == PackageManager.PERMISSION_GRANTED
				&& readContactsPermission == PackageManager.PERMISSION_GRANTED
				&& cameraPermission == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The order of this array sets the grantResults indices that onRequestPermissionsResult reads:
	 * phone state, audio, write contacts, read contacts, camera.
	 */
	private void requestRequiredPermissions(){
		ActivityCompat.requestPermissions(LinphoneLauncherActivity.this,
				new String[]{ Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.RECORD_AUDIO,
						Manifest.permission.WRITE_CONTACTS,
						Manifest.permission.READ_CONTACTS,
						Manifest.permission.CAMERA},
				200);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is consumed once, so a later resume, such as coming back from the settings
		// page, runs the whole flow again.
		if (permissionsAnswered) {
			permissionsAnswered = false;
			return;
		}
		// prefs must be assigned here before proceedAfterLaunch or TokenRefreshTask read it.
		prefs = new AppPreferences(LinphoneLauncherActivity.this);
		NetworkChecker mChecker = new NetworkChecker(LinphoneLauncherActivity.this);
		if (mChecker.isConnected()) {
			// Created on the main thread, so the handler posts to the main looper.
			mainHandler = new Handler();

			// When the service is already ready the flow continues at once; otherwise the service
			// is started and ServiceWaitThread waits for it.
			if (LinphoneService.isReady()) {
				proceedAfterLaunch();
			} else {
				startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
				serviceWaiter = new ServiceWaitThread();
				serviceWaiter.start();
			}
		} else {

			// Offline case: a dialog that cannot be cancelled, whose only button closes the
			// launcher. This screen offers no retry.
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_networkerrorpopup);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			final TextView title = (TextView) dialog.findViewById(R.id.title);
			final TextView body = (TextView) dialog.findViewById(R.id.body);
			final Button okButn = (Button) dialog.findViewById(R.id.ok_butn);
			title.setText(getResources().getString(R.string.network_connection_error));
			body.setText(getResources().getString(R.string.network_connection_error_mgs));
			okButn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			});

			dialog.show();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Log.e("permission", "---------");
		switch (requestCode) {
			case 200:
				// Set before any branching so that the resume which follows this answer does not
				// start the flow again.
				permissionsAnswered = true;
				if (grantResults.length>0) {
					 // The indices follow the order of the requested array. The grants are
					 // combined, so every permission must be granted to reach login.
					 phoneStateGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
					 recordAudioGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
					 writeContactsGranted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
					 readContactsGranted = grantResults[3] == PackageManager.PERMISSION_GRANTED;
					 cameraGranted = grantResults[4] == PackageManager.PERMISSION_GRANTED;

					if(phoneStateGranted && recordAudioGranted
							&& writeContactsGranted && cameraGranted && readContactsGranted){
						//success continue
						goToLogin();
					}else{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

							openedSettings = false;
							// The rationale checks run in a fixed order, and only the first
							// permission for which the system advises a rationale gets a dialog.
							// Each dialog's button requests all five permissions again.
							if (shouldShowRequestPermissionRationale("android.permission.READ_PHONE_STATE")) {
								final Dialog dialog = new Dialog(LinphoneLauncherActivity.this);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setContentView(R.layout.dialog_permission_infoalert);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
									dialog.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
								}
								dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_bg));
								dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
								dialog.setCancelable(false);
								dialog.onBackPressed();

								TextView body = (TextView) dialog.findViewById(R.id.body);
								Button submitButn = (Button) dialog.findViewById(R.id.submit_butn);

								body.setText(getResources().getString(R.string.PermissionDes));
								submitButn.setText(getResources().getString(R.string.ok));

								submitButn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.cancel();
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
											requestPermissions(
													new String[]{Manifest.permission.READ_PHONE_STATE,
															Manifest.permission.RECORD_AUDIO,
															Manifest.permission.WRITE_CONTACTS,
															Manifest.permission.READ_CONTACTS,
															Manifest.permission.CAMERA},
													200);
										}

										// Records in preferences that the rationale for phone
										// state was shown.
										prefs.setPhoneStatePermissionAsked("true");
									}
								});

								dialog.show();

							} else if (shouldShowRequestPermissionRationale("android.permission.RECORD_AUDIO")) {
								final Dialog dialog = new Dialog(LinphoneLauncherActivity.this);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setContentView(R.layout.dialog_permission_infoalert);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
									dialog.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
								}
								dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_bg));
								dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
								dialog.setCancelable(false);
								dialog.onBackPressed();

								TextView body = (TextView) dialog.findViewById(R.id.body);
								Button submitButn = (Button) dialog.findViewById(R.id.submit_butn);

								body.setText(getResources().getString(R.string.PermissionDes));
								submitButn.setText(getResources().getString(R.string.ok));

								submitButn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.cancel();
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
											requestPermissions(
													new String[]{Manifest.permission.READ_PHONE_STATE,
															Manifest.permission.RECORD_AUDIO,
															Manifest.permission.WRITE_CONTACTS,
															Manifest.permission.READ_CONTACTS,
															Manifest.permission.CAMERA},
													200);
										}

										// Records in preferences that the rationale for audio was
										// shown.
										prefs.setAudioPermissionAsked("true");

									}
								});

								dialog.show();

							} else if (shouldShowRequestPermissionRationale("android.permission.WRITE_CONTACTS")) {
								final Dialog dialog = new Dialog(LinphoneLauncherActivity.this);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setContentView(R.layout.dialog_permission_infoalert);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
									dialog.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
								}
								dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_bg));
								dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
								dialog.setCancelable(false);
								dialog.onBackPressed();

								TextView body = (TextView) dialog.findViewById(R.id.body);
								Button submitButn = (Button) dialog.findViewById(R.id.submit_butn);

								body.setText(getResources().getString(R.string.PermissionDes));
								submitButn.setText(getResources().getString(R.string.ok));

								submitButn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.cancel();

										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
											requestPermissions(
													new String[]{Manifest.permission.READ_PHONE_STATE,
															Manifest.permission.RECORD_AUDIO,
															Manifest.permission.WRITE_CONTACTS,
															Manifest.permission.READ_CONTACTS,
															Manifest.permission.CAMERA},
													200);
										}

										prefs.setContactsPermissionAsked("true");
									}
								});

								dialog.show();

							} else if (shouldShowRequestPermissionRationale("android.permission.READ_CONTACTS")) {
								final Dialog dialog = new Dialog(LinphoneLauncherActivity.this);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setContentView(R.layout.dialog_permission_infoalert);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
									dialog.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
								}
								dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_bg));
								dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
								dialog.setCancelable(false);
								dialog.onBackPressed();

								TextView body = (TextView) dialog.findViewById(R.id.body);
								Button submitButn = (Button) dialog.findViewById(R.id.submit_butn);

								body.setText(getResources().getString(R.string.PermissionDes));
								submitButn.setText(getResources().getString(R.string.ok));
								submitButn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.cancel();

										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
											requestPermissions(
													new String[]{Manifest.permission.READ_PHONE_STATE,
															Manifest.permission.RECORD_AUDIO,
															Manifest.permission.WRITE_CONTACTS,
															Manifest.permission.READ_CONTACTS,
															Manifest.permission.CAMERA},
													200);
										}

										// The READ_CONTACTS branch writes the same contacts flag
										// as the WRITE_CONTACTS branch.
										prefs.setContactsPermissionAsked("true");
									}
								});

								dialog.show();

							} else if (shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
								final Dialog dialog = new Dialog(LinphoneLauncherActivity.this);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setContentView(R.layout.dialog_permission_infoalert);
								dialog.setCancelable(false);
								dialog.onBackPressed();

								TextView body = (TextView) dialog.findViewById(R.id.body);
								Button submitButn = (Button) dialog.findViewById(R.id.submit_butn);

								body.setText(getResources().getString(R.string.PermissionDes));
								submitButn.setText(getResources().getString(R.string.ok));
								submitButn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.cancel();

										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
											// Here CAMERA comes before READ_CONTACTS, so in the
											// next result index 3 holds camera and index 4 read
											// contacts. Because all five grants are combined, the
											// decision is unchanged.
											requestPermissions(
													new String[]{Manifest.permission.READ_PHONE_STATE,
															Manifest.permission.RECORD_AUDIO,
															Manifest.permission.WRITE_CONTACTS,
															Manifest.permission.CAMERA,
															Manifest.permission.READ_CONTACTS},
													200);
										}

										// The camera branch also writes the contacts flag.
										prefs.setContactsPermissionAsked("true");
									}
								});

								dialog.show();

							}
							else {
								// Reached when no denied permission calls for a rationale, for
								// example after "don't ask again", when the system will not
								// prompt. The button therefore opens this app's details page in
								// settings.
								final Dialog dialog = new Dialog(LinphoneLauncherActivity.this);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setContentView(R.layout.dialog_permission_infoalert);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
									dialog.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
								}
								dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_bg));
								dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
								dialog.setCancelable(false);
								dialog.onBackPressed();
								TextView body = (TextView) dialog.findViewById(R.id.body);

								Button submitButn = (Button) dialog.findViewById(R.id.submit_butn);

								body.setText(getResources().getString(R.string.PermissionDes));
								submitButn.setText(getResources().getString(R.string.settings_capital));
								submitButn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();

										// Set before leaving the app for the settings page.
										openedSettings = true;

										Intent intent = new Intent();
										intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
										intent.setData(uri);
										// NEW_TASK is needed because the page is started from the
										// application context rather than from an activity.
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										getApplicationContext().startActivity(intent);

									}
								});
								dialog.show();
							}
						}

					}


				}
				break;
		}

	}

	private class ServiceWaitThread extends Thread {
		@Override
		public void run() {
			// Polls every 30 ms with no timeout until the service is ready.
			while (!LinphoneService.isReady()) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
					// An interrupt is turned into an unchecked exception, which ends this thread
					// without posting.
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			// proceedAfterLaunch shows dialogs and starts activities, so it is posted to the main
			// thread instead of being run here.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					proceedAfterLaunch();
				}
			});
			serviceWaiter = null;
		}
	}

	private void goToLogin() {
		Log.e("goToLogin", "goToLogin-----");
		Intent intent = new Intent();
		intent.setClass(LinphoneLauncherActivity.this,SelectLogin.class);
		// Forwards the extras, action, type and data of the intent that launched this screen to
		// SelectLogin.
		if (getIntent() != null && getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		intent.setAction(getIntent().getAction());
		intent.setType(getIntent().getType());
		intent.setData(getIntent().getData());
		startActivity(intent);
		// finish removes the launcher from the back stack, so Back does not return to it.
		finish();

		// Signals the end of launch after the hand-off to login.
		CoreManager.getInstance().onLaunchComplete();
	}


	/**
	 * Exchanges the stored refresh token for new tokens. On a response it saves them and opens
	 * LinphoneActivity in place of this screen; without one it opens SelectLogin.
	 */
	public class TokenRefreshTask extends AsyncTask<String, Void, RefreshTokenResponse> {
		/**
		 * Built per task and shut down in onTokenRefreshed.
		 */
		private ManagedChannel apiClient;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected RefreshTokenResponse doInBackground(String... strings) {
			return refreshToken(strings);
		}

		@Override
		protected void onPostExecute(RefreshTokenResponse refreshTokenResponse) {
			onTokenRefreshed(refreshTokenResponse);
		}

		protected RefreshTokenResponse refreshToken(String... strings) {

			int port = 0;
			// Port 0 when no port is configured; otherwise the configured string is parsed.
			if (TextUtils.isEmpty(AppConfig.serverPort)) {
				port = 0;
			} else {
				port = Integer.valueOf(AppConfig.serverPort);
			}

			try {
				// A TLS channel with a blocking stub, which is acceptable here because this runs
				// on the AsyncTask worker thread.
				apiClient = ManagedChannelBuilder.forAddress(AppConfig.serverHost, port).useTransportSecurity().build();

				return AuthServiceGrpc.newBlockingStub(apiClient).refreshToken(RefreshTokenRequest.newBuilder()
								.setRefreshToken(prefs.getRefreshToken())
								.build());
			} catch (Exception ex) {
				Log.e("refresh", ex.getMessage() + "");
			}
			return null;
		}

		protected void onTokenRefreshed(RefreshTokenResponse refreshTokenResponse) {

			try {
				// Blocks the main thread for up to one second while the channel closes.
				apiClient.shutdown().awaitTermination(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			if (refreshTokenResponse != null) {
				// Each token is stored on its own, so a new access token is saved even if the
				// refresh token check fails.
				if(refreshTokenResponse.getAccessToken()!=null){
					prefs.setAccessToken(refreshTokenResponse.getAccessToken());
				}

				if(refreshTokenResponse.getRefreshToken()!=null){
					prefs.setRefreshToken(refreshTokenResponse.getRefreshToken());
				}

				// After 500 ms on the main handler, the launch intent is reused with its class
				// changed to LinphoneActivity, so its extras and data carry over, and this screen
				// finishes.
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startActivity(getIntent().setClass(LinphoneLauncherActivity.this, LinphoneActivity.class));
						finish();
					}
				}, 500);
				// Runs immediately, before the delayed start of LinphoneActivity.
				CoreManager.getInstance().onLaunchComplete();
			} else {
				// The tokens could not be renewed: the user signs in again.
				Toast.makeText(LinphoneLauncherActivity.this, "Your session could not be renewed, please log in again", Toast.LENGTH_SHORT).show();
				goToLogin();
			}
		}
	}
}
