/*
 * Shows the about screen, where AboutHelper supplies the version text, release date, platform, OS,
 * reader and phone id and also handles clicks on the support and email rows. The helper is built
 * with PERMISSION_STORAGE so that a later permission result with that code makes it take a
 * screenshot. ActivityBase lets this screen open without a signed-in user, and going back always
 * starts the login screen.
 */
package ru.elsatra.PayMe;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import ru.elsatra.PayMe.Engine.Helpers.AboutHelper;
import ru.elsatra.PayMe.Views.AboutView;

public class AboutActivity extends ActivityBase implements AboutView {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.view_about_layout);

    a_help = new AboutHelper(this, PERMISSION_STORAGE);

    llCallSupport = (LinearLayout) findViewById(R.id.llCallSupport);

    lblVersion = (TextView) findViewById(R.id.textVersion);
    lblReleaseDate = (TextView) findViewById(R.id.textReleaseDate);
    lblPlatform = (TextView) findViewById(R.id.textPlatform);
    lblOS = (TextView) findViewById(R.id.textOS);
    lblReader = (TextView) findViewById(R.id.textReader);
    lblEmail = (LinearLayout) findViewById(R.id.layoutEmail);
    phoneId = (TextView) findViewById(R.id.textPhoneId);

    // Must follow the findViewById calls, since both methods use the views just found.
    setParams(a_help);
    setListeners(a_help);
  }

  @Override
  public void setParams(AboutHelper a_help) {
    lblReleaseDate.setText(a_help.getDate());
    lblVersion.setText(String.format("%s %s", a_help.getVersion(), AboutHelper.getUrls()));
    lblPlatform.setText(a_help.get_Platform());
    lblOS.setText(a_help.get_OS());
    lblReader.setText(a_help.get_Reader());
    phoneId.setText(a_help.get_phoneId());
  }

  @Override
  public void setListeners(AboutHelper a_help) {
    llCallSupport.setOnClickListener(a_help);
    lblEmail.setOnClickListener(a_help);
  }

  /**
   * Starts login first, then lets the default handling finish this activity.
   */
  @Override
  public void onBackPressed() {
    startActivity(new Intent(this, ActivityLogin.class));
    super.onBackPressed();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode){
      case PERMISSION_STORAGE:
        try {
          a_help.takeScreenshot();
        }
        catch (Exception ex){
          Logger.e(ex.getMessage());
        }
    }
  }

  TextView lblVersion;
  TextView lblReleaseDate;
  LinearLayout lblEmail;
  TextView phoneId;
  LinearLayout llCallSupport;
  TextView lblPlatform;
  TextView lblOS;
  TextView lblReader;
  AboutHelper a_help = null;

  final public static int PERMISSION_STORAGE = 676;
}
