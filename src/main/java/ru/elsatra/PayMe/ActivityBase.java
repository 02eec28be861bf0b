/*
 * Sends the user to the login screen and finishes the current activity when PMEngine.CurrentUser
 * is null, checking on both create and resume.
 */
package ru.elsatra.PayMe;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.elsatra.PMCore.PMEngine;

public class ActivityBase extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    CheckUserExistance();
  }

  private void CheckUserExistance() {
    // The login and about screens are exempt, so they can open without a user and no redirect loop
    // starts.
    if((!(this instanceof ActivityLogin)) && (!(this instanceof AboutActivity)) && (PMEngine.CurrentUser == null)) {
      startActivity(new Intent(this, ActivityLogin.class));
      finish();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    CheckUserExistance();
  }
}
