/*
 * Supplies the values and actions behind a help screen: device model, OS release, Android ID,
 * build version and build time, the saved reader name, and a static label for the selected server.
 * As a click listener it either opens the dialer with the support number, or checks write-storage
 * permission first. With that permission held, it captures the current window as a JPEG on
 * external storage and hands the file to an email chooser. The server label is shared through
 * static state: the URL dialog writes it through setUrls, and any caller can read it back through
 * getUrls.
 */
package ru.elsatra.PayMe.Engine.Helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;

import androidx.core.content.FileProvider;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elsatra.PayMe.BuildConfig;
import ru.elsatra.PayMe.Engine.analytics.AppMetrica;
import ru.elsatra.PayMe.R;

/**
 * Handles clicks for the support-call row and the email row only; any other view id falls through
 * the switch and nothing happens.
 */
public class AboutHelper implements View.OnClickListener {

    private Activity context;
    /**
     * Request code given to requestPermissions, so the hosting activity can match the permission
     * result to this request.
     */
    private int permission;
    /**
     * Static, so every instance and caller sees the same label; it stays null until setUrls is
     * first called.
     */
    private static String Url;

    public AboutHelper(Activity context, int permission) {
        this.context = context;
        this.permission = permission;
    }

    //звонок в поддержку
    public void call_phone(Context activity) {
        // Records an analytics click before the dialer opens, so the event is logged even if no
        // dialer app can handle the intent.
        AppMetrica.INSTANCE.click("Help");
        String number = "80000000000".trim();

        String uri = "tel:" + number;
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // NEW_TASK lets the dial intent start even when the Context passed in is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(uri));
        activity.startActivity(intent);

    }

    //устройство
    public String get_Platform() {
        return Build.MODEL;
    }

    //ос
    public String get_OS() {
        return Build.VERSION.RELEASE;
    }

    //id устройства
    public String get_phoneId() {
        String deviceId = "";
        try {
            // On any exception the error is logged and the empty string set above is returned
            // instead.
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            Logger.e("deviceId not found", ex.getMessage());
        }
        return deviceId;
    }

    //url, на котором он работает
    public static String getUrls() {
        return AboutHelper.Url;
    }
    public static void setUrls(String url){
        Url = url;
    }

    //дата приложения
    public String getDate() {
        long yourmilliseconds = BuildConfig.TIMESTAMP;
        Date resultdate = new Date(yourmilliseconds);
        // BuildConfig.TIMESTAMP is epoch milliseconds captured at build time, shown as
        // day.month.year and 24-hour time in the device's default time zone; Locale.US keeps the
        // digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        return sdf.format(resultdate);
    }

    //подключеная касса
    public String get_Reader() {
        // "Device" holds the JSON written by BluetoothHelper.getDevice; a missing entry,
        // unparsable JSON or an absent "name" key all end in the empty string.
        String deviceData = context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).getString("Device", "");
        JSONObject obj = null;
        try {
            obj = new JSONObject(deviceData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (obj != null) {
            try {
                return obj.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return "";
    }

    public void takeScreenshot() {
        Date now = new Date();
        // The stamp becomes the file name, so two captures within the same second write to the
        // same file and the later one replaces the earlier.
        CharSequence stamp = DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);

        try {
            String mPath = Environment.getExternalStorageDirectory().toString() + "/" + stamp + ".jpg";
            View v1 = context.getWindow().getDecorView().getRootView();
            // The drawing cache is switched on only long enough to copy it; createBitmap makes a
            // copy, so the bitmap stays usable after the cache is turned off.
            v1.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);

            File imageFile = new File(mPath);

            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 80;

            // The stream is flushed and closed before the file is shared, so the receiving app
            // reads a complete image; any failure here is logged and no email is sent.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();

            sendEmail(context, imageFile);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    private void sendEmail(Activity activity, File file){
        AppMetrica.INSTANCE.click("Help_SendEmail");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Помощь");

        Uri uri;
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N){
            uri = FileProvider.getUriForFile(
                    activity,
                    "ru.elsatra.PayMe.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, "Уточните, как нам опознать вас (телефон и/или email в БО)");
        activity.startActivity(Intent.createChooser(intent, "Sending email..."));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llCallSupport:
                call_phone(context);
                break;
            case R.id.layoutEmail:
                askPermissions(context, permission);
                break;
        }
    }

    private void askPermissions(Activity context, int permissionCode) {
        // Before API 23 storage permission is granted at install time, so capture starts at once;
        // when it is denied, this call only requests the permission and takes no screenshot.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
            int hasWRITE_EXTERNAL_STORAGE = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(hasWRITE_EXTERNAL_STORAGE  == PackageManager.PERMISSION_DENIED){
                Logger.e("STORAGE permissions denied, trying to request them");
                context.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
            } else {
                takeScreenshot();
            }
        } else {
            takeScreenshot();
        }
    }

    public String getVersion(){
        return BuildConfig.VERSION_NAME;
    }
}
