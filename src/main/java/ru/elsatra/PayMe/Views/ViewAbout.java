/*
 * Inflates the about screen and builds one AboutHelper for it, which supplies the label texts and
 * also handles clicks on the support-call and email rows. The constructor looks up all views
 * first, then fills them, then attaches listeners, so both later steps depend on the lookups being
 * done.
 */
package ru.elsatra.PayMe.Views;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.elsatra.PayMe.ActivityMain;
import ru.elsatra.PayMe.Engine.Helpers.AboutHelper;
import ru.elsatra.PayMe.R;

public class ViewAbout extends FrameLayout implements AboutView {

    LinearLayout llCallSupport;
    TextView lblVersion;
    TextView lblReleaseDate;
    TextView lblPlatform;
    TextView lblOS;
    TextView lblReader;
    TextView phoneId;
    LinearLayout lblEmail;

    public ViewAbout(Context context) {
        super(context);

        inflate(context, R.layout.view_about_layout, this);

        // The context is cast to Activity, so this view can only be created with an Activity
        // context; ActivityMain.PERMISSION_STORAGE is handed to the helper.
        AboutHelper helper = new AboutHelper((Activity) this.getContext(),ActivityMain.PERMISSION_STORAGE);

        llCallSupport = (LinearLayout) findViewById(R.id.llCallSupport);
        lblVersion = (TextView) findViewById(R.id.textVersion);
        lblReleaseDate = (TextView) findViewById(R.id.textReleaseDate);
        lblPlatform = (TextView) findViewById(R.id.textPlatform);
        lblOS = (TextView) findViewById(R.id.textOS);
        lblReader = (TextView) findViewById(R.id.textReader);
        lblEmail = (LinearLayout) findViewById(R.id.layoutEmail);
        phoneId = (TextView) findViewById(R.id.textPhoneId);

        this.setParams(helper);
        this.setListeners(helper);
    }

    @Override
    public void setParams(AboutHelper helper) {
        lblReleaseDate.setText(helper.getDate());
        // The version label joins the helper's version and the static getUrls value with one
        // space.
        lblVersion.setText(String.format("%s %s", helper.getVersion(), AboutHelper.getUrls()));
        lblPlatform.setText(helper.get_Platform());
        lblOS.setText(helper.get_OS());
        lblReader.setText(helper.get_Reader());
        phoneId.setText(helper.get_phoneId());
    }

    @Override
    public void setListeners(AboutHelper helper) {
        llCallSupport.setOnClickListener(helper);
        lblEmail.setOnClickListener(helper);
    }
}
