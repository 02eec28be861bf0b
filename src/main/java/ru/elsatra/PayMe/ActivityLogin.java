/*
 * Runs the login screen: it restores remembered credentials, signs in through PMEngine and, on
 * success, opens ActivityMain. Sign-in either reuses an access token stored encrypted in the
 * "auth" preferences or sends the phone number and password, and the result comes back through the
 * PMEngine.Events callbacks set here. A successful remembered login stores the username, a starred
 * password and the encrypted token, while any error clears them. Editing either field clears the
 * stored token, so the next sign-in falls back to the typed credentials.
 */
package ru.elsatra.PayMe;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import ru.elsatra.PMCore.Helpers.BuildHelper;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.LoginResponse;
import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PMCore.PMEngineEvents;
import ru.elsatra.PayMe.Engine.Helpers.AboutHelper;
import ru.elsatra.PayMe.Engine.Helpers.DialogHelper;
import ru.elsatra.PayMe.Engine.Helpers.KeyStoreHelper;
import ru.elsatra.PayMe.Engine.Models.ShowUrlWebsocket;
import ru.elsatra.PayMe.Engine.PhoneTextWatcher;
import ru.elsatra.PayMe.Engine.analytics.AppMetrica;

public class ActivityLogin extends ActivityBase{
	/**
	 * Keystore alias used both to create the key and to encrypt and decrypt the stored token.
	 */
	private static final String ALIAS = "PAYME_GENERIC";

	EditText tbxPassword;
	EditText tbxUsername;
	RelativeLayout rootLayout;
	CheckBox chbxRememberMe;
	Button btnSignIn;
	Button btnSupport;
	SharedPreferences preferences;
	View focusTheif;

	private final String TAG = "ActivityLogin";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);

		AppMetrica.INSTANCE.initial(getApplicationContext(), getApplication());

		rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);

		final KeyStoreHelper kh = new KeyStoreHelper(getApplicationContext());

		focusTheif = findViewById(R.id.focus_thief);

		tbxUsername = (EditText) findViewById(R.id.tbxUsername);
		tbxPassword = (EditText) findViewById(R.id.tbxPassword);
		chbxRememberMe = (CheckBox) findViewById(R.id.chbxRememberMe);
		btnSignIn = (Button) findViewById(R.id.btnSignIn);
		btnSupport = (Button) findViewById(R.id.btnSupport);

		preferences = getSharedPreferences("auth", Context.MODE_PRIVATE);

		// These restores run before the text watchers are attached, so they don't clear the saved
		// token.
		boolean isRemember = preferences.getBoolean("RememberMe", false);
		chbxRememberMe.setChecked(isRemember);
		if (isRemember) {
			tbxUsername.setText("".concat(preferences.getString("Username", "")));
			tbxPassword.setText("".concat(preferences.getString("Password", "")));
		}

		PackageInfo packageInfo = null;
		try {
			packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// Without package info the method ends here, and none of the callbacks or listeners below
		// are set.
		if (packageInfo == null) {
			return;
		}

		TextView textViewVersion = (TextView) findViewById(R.id.textView);

		// Dev builds let the user pick server URLs in a dialog; other builds clear the URL text
		// that the about screen appends to the version.
		if (BuildHelper.isDev) {
			DialogHelper dialogHelper = new DialogHelper();
			dialogHelper.ShowUrlDialog(this, textViewVersion, tbxUsername, tbxPassword, chbxRememberMe);
		} else {
			AboutHelper.setUrls("");
		}

		PMEngine.Events = new PMEngineEvents() {
			@Override
			public void errorOccured(int Code, final String Message) {
				Logger.d("errorOccured: " + Message + " <" + Code + ">");

				// Wipes the saved token, password and remember flag so the next attempt starts
				// from typed credentials. The UI work goes through runOnUiThread so it runs on the
				// main thread whichever thread calls back.
				preferences.edit().putString("Token", "").apply();
				preferences.edit().putString("Password", "").apply();
				preferences.edit().putBoolean("RememberMe", false).apply();
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							DialogHelper.ShowMessageDialog(ActivityLogin.this, Message);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Re-enables the fields and clears the password; that edit also fires the
						// token-reset watcher.
						set_views();
					}

				});
			}

			@Override
			public void loginSuccess(LoginResponse response) {
				Logger.d("loginSuccess");
				preferences.edit().putBoolean("RememberMe", chbxRememberMe.isChecked()).apply();
				if (chbxRememberMe.isChecked()) {
					preferences.edit().putString("Username", tbxUsername.getText().toString()).apply();

					// A string of '*' as long as the password, e.g. 6 stars for a 6-character
					// password, so the real password is not written to preferences and the
					// restored field only shows its length.
					String stars = new String(new char[tbxPassword.getText().toString().length()]).replace("\0", "*");
					preferences.edit().putString("Password", stars).apply();

					String value = response.access_token;
					String encryptStr = kh.encryptStr(value, ALIAS);

					// If encryption returns null, no new token is saved and only a toast reports
					// it.
					if (encryptStr != null) {
						preferences.edit().putString("Token", encryptStr).apply();
					} else {
						Toast.makeText(getApplicationContext(), "Ошибка с шифрованием токена.", Toast.LENGTH_LONG).show();
					}
				}

				AppMetrica.INSTANCE.login(chbxRememberMe.isChecked());

				startActivity(new Intent(ActivityLogin.this, ActivityMain.class));
			}
		};

		DialogHelper.urlWeb = new ShowUrlWebsocket() {
			@Override
			public void showUrl() {
				DialogHelper dialog = new DialogHelper();
				dialog.showUrlTMS(ActivityLogin.this);
			}
		};

		final PackageInfo finalPackageInfo = packageInfo;
		final View.OnClickListener signIn = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Inputs stay disabled until errorOccured calls set_views; success leaves them
				// disabled and opens ActivityMain.
				tbxUsername.setEnabled(false);
				tbxPassword.setEnabled(false);
				chbxRememberMe.setEnabled(false);
				btnSignIn.setEnabled(false);

				String AppToken = getResources().getString(R.string.app_token);

				// The client string is the package name, version name and version code in
				// parentheses.
				PMEngine.init(ActivityLogin.this, AppToken, finalPackageInfo.packageName + " " + finalPackageInfo.versionName + " (" + finalPackageInfo.versionCode + ")", "ru");

				String encryptedToken = preferences.getString("Token", null);
				String encryptedIV = preferences.getString("IV", null);
				// A stored token exists only after a remembered login with no edits since, so it
				// signs in by token. Otherwise the username is sent as "7" plus everything after
				// its first two characters, e.g. +79991112233 becomes 79991112233.
				if (encryptedToken != null && encryptedToken.length() > 0) {
					String token = kh.decryptString(encryptedToken, ALIAS);
					PMEngine.login(token);
				} else {
					PMEngine.login("7" + tbxUsername.getText().toString().substring(2), tbxPassword.getText().toString());
				}
			}
		};

		tbxPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				// The Done key runs the same sign-in and catches its exceptions; the listener
				// returns true for every action, so it consumes them all.
				switch (i) {
					case EditorInfo.IME_ACTION_DONE:
						try {
							signIn.onClick(textView);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
				}
				return true;
			}
		});

		TextWatcher resetTokenWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Any edit to username or password drops the saved token, forcing a credential
				// login.
				preferences.edit().putString("Token", "").apply();
			}
		};

		tbxUsername.addTextChangedListener(new PhoneTextWatcher(tbxUsername));
		tbxUsername.addTextChangedListener(resetTokenWatcher);
		tbxPassword.addTextChangedListener(resetTokenWatcher);

		btnSignIn.setOnClickListener(signIn);

		btnSupport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(ActivityLogin.this, AboutActivity.class));
			}
		});

		// Calls createKeyInThread for ALIAS on a background thread; any exception is discarded.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					kh.createKeyInThread(ALIAS);
				} catch (Exception ignored) {
				}
			}
		}).start();
	}

	/**
	 * Restores input after a failed login and empties the password field.
	 */
	private void set_views() {
		tbxUsername.setEnabled(true);
		tbxPassword.setEnabled(true);
		tbxPassword.setText("");
		chbxRememberMe.setEnabled(true);
		btnSignIn.setEnabled(true);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
