/*
 * The main payment screen hosts a navigation drawer whose items swap a single content view inside
 * a frame. onCreate builds the drawer toggle, the order-creation view shown first and the item
 * click handler. setContentFrame replaces the content, stores the title and starts or stops
 * background device scanning. The current screen is tracked both in a ViewChanger and in the
 * static type field, which outlives the activity instance. Permission and scanner results are
 * routed to helpers and to the order-creation view, and logout wipes saved credentials before
 * returning to the login activity.
 */
package ru.elsatra.PayMe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.orhanobut.logger.Logger;

import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PayMe.Engine.Adapters.NavigationAdapter;
import ru.elsatra.PayMe.Engine.Helpers.AboutHelper;
import ru.elsatra.PayMe.Engine.Helpers.DialogHelper;
import ru.elsatra.PayMe.Engine.Helpers.LocationHelper;
import ru.elsatra.PayMe.Engine.Helpers.PermissionHelper;
import ru.elsatra.PayMe.Engine.Helpers.ScanHelper;
import ru.elsatra.PayMe.Engine.Models.StopRxJobs;
import ru.elsatra.PayMe.Engine.Models.ViewChanger;
import ru.elsatra.PayMe.Engine.Models.ViewType;
import ru.elsatra.PayMe.Engine.analytics.AppMetrica;
import ru.elsatra.PayMe.Views.ViewAbout;
import ru.elsatra.PayMe.Views.ViewOrderCreate;
import ru.elsatra.PayMe.Views.ViewOrdersReversal;
import ru.elsatra.PayMe.Views.ViewSettings;

public class ActivityMain  extends ActivityBase implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Any connection failure shows a dialog saying location detection is turned off.
        PermissionHelper.ShowMessageDialog(this,this,"Отключено определение местоположения!");
    }

    private ViewChanger changer;

    public static StopRxJobs stopRxJobs;

    /**
     * Static, so the value survives activity recreation; it defaults to settings, is updated on
     * every drawer navigation and is reset to new_payment on back.
     */
    public static ViewType type = ViewType.settings;
    public static Long startTimestamp = 0L;

    public final int PERMISSION_LOCATION = 10;
    public final int REQUEST_CAMERA_PERMISSION = 787;

    FrameLayout mContentFrame;
    String mTitle;
    private ActionBar topBar;

    public static final int PERMISSION_STORAGE = 676;
    public View currentContent;
    public boolean permissionsAsked = false;

    ViewOrderCreate vocCurrent;


    private final String TAG = "ActivityMain";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);

        // The changer is seeded from the static type, so a recreated activity starts from the last
        // screen type chosen rather than from a fixed default.
        this.changer = new ViewChanger(type);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mTitle = "Новый платёж";

        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        topBar = getSupportActionBar();
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            // This field shadows the outer topBar so the drawer callbacks keep their own reference
            // to the action bar.
            ActionBar topBar = getSupportActionBar();

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                topBar.setTitle(mTitle);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Opening the drawer hides the soft keyboard so it does not cover the menu.
                if (drawerView != null) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
                }
                topBar.setTitle(mTitle);
                invalidateOptionsMenu();
            }
        };


        if (topBar != null) {
            topBar.setDisplayHomeAsUpEnabled(true);
            topBar.setHomeButtonEnabled(true);
        }

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        vocCurrent = new ViewOrderCreate(this);


        mDrawerList.setAdapter(new NavigationAdapter(this, 0));
        ViewSettings viewSettings = new ViewSettings(this);

        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only positions 1 to 5 act; position 0 and anything higher fall to default and
                // change nothing.
                switch (position) {
                    case 1:
                        AppMetrica.INSTANCE.click("NewPayment");
                        // The same vocCurrent instance is reused, so an order being entered keeps
                        // its state across navigation; history and about are rebuilt on each
                        // click.
                        setContentFrame("Новый платёж", vocCurrent);
                        changer.change(ViewType.new_payment);
                        type = ViewType.new_payment;
                        break;
                    case 2:
                        AppMetrica.INSTANCE.click("PaymentsHistory");
                        setContentFrame("История платежей", new ViewOrdersReversal(ActivityMain.this));
                        changer.change(ViewType.history);
                        type = ViewType.history;
                        break;
                    case 3:
                        AppMetrica.INSTANCE.click("Customize");
                        setContentFrame("Настройки", viewSettings);
                        changer.change(ViewType.settings);
                        type = ViewType.settings;
                        break;
                    case 4:
                        setContentFrame("О Программе", new ViewAbout(ActivityMain.this));
                        changer.change(ViewType.about);
                        type = ViewType.about;
                        break;
                    case 5:
                        // The changer and type switch to logout before the user answers, so
                        // choosing "No" leaves type set to logout.
                        is_logout();
                        changer.change(ViewType.logout);
                        type = ViewType.logout;
                        break;
                    default:
                        break;
                }
            }
        });

        mContentFrame = (FrameLayout) findViewById(R.id.content_frame);
        mDrawerList.setSelection(0);
        // The first screen is added directly rather than through setContentFrame, so
        // currentContent stays null and scanning is neither started nor stopped here.
        mContentFrame.addView(vocCurrent);


        SharedPreferences bluetoothSP = getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        String device_name = bluetoothSP.getString("DeviceName", "");
        String device_mac = bluetoothSP.getString("Device", "");
        Log.v(TAG, "Device from settings: " + device_mac);
        // Only when both the stored name and MAC are empty is the user warned and sent to
        // settings, which also starts device scanning.
        if (device_mac.equals("") && device_name.equals("")) {
            DialogHelper.ShowMessageDialog(this, "Pin-Pad не обнаружен! Выберите подходящее устройство из списка.");
            setContentFrame("Настройки", viewSettings);
            if (topBar != null) topBar.setTitle(mTitle);
            setTitle(mTitle);
        }
    }



    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after state restore so the drawer indicator matches whether the drawer is
        // actually open.
        mDrawerToggle.syncState();
        setTitle(mTitle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The toggle consumes the home button tap to open or close the drawer; other items go to
        // the superclass.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setContentFrame(String title, View contentView) {
        mTitle = title;
        mDrawerLayout.closeDrawers();
        // Clearing the frame first keeps exactly one screen in it; without this, views would stack
        // on top of each other.
        mContentFrame.removeAllViews();
        mContentFrame.addView(contentView);
        currentContent = contentView;

        // Device scanning runs only while the settings screen is shown
        if (title.equals("Настройки")) {
            // The context is set in both branches because run_thread and stop_thread rely on it;
            // the branch is chosen by comparing the title string, so renaming the settings title
            // would break the check.
            ScanHelper.set_context(getApplicationContext());
            ScanHelper.run_thread();
        } else {
            ScanHelper.set_context(getApplicationContext());
            ScanHelper.stop_thread(getApplicationContext());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Type is reset to new_payment on every back press, even when the press only closes the
        // drawer or opens the logout dialog.
        changer.change(ViewType.new_payment);
        type = ViewType.new_payment;
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawers();
        } else if ((currentContent instanceof ViewOrdersReversal) ||
                (currentContent instanceof ViewSettings) ||
                (currentContent instanceof ViewAbout)) {
            setContentFrame("Новый платёж", vocCurrent);
            topBar.setTitle("Новый платёж");
            mDrawerList.setItemChecked(0, true);
        } else {
            is_logout();
        }

    }

    private void is_logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Выход");
        // The prompt shows the user name held in PMEngine.CurrentUser.
        builder.setMessage("Выйти из учётной записи " + PMEngine.CurrentUser.user_name + "?");
        builder.setNegativeButton("Нет", null);
        builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityMain.this.Logout();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_LOCATION:
                // Location is set up only if both of the first two results are granted; otherwise
                // a dialog recommends allowing location access.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    LocationHelper.set_location(this);
                } else {
                    PermissionHelper.ShowMessageDialog(this,this,"Рекомендуем разрешить определение Вашего местоположения в момент работы с приложением.");
                }
                break;
            case PERMISSION_STORAGE:
                try {
                    // The screenshot is attempted again without checking the grant result, and any
                    // failure is only logged.
                    new AboutHelper(this, PERMISSION_STORAGE).takeScreenshot();
                } catch (Exception error) {
                    Logger.e(error.getMessage());
                }
                break;
            case REQUEST_CAMERA_PERMISSION:
                // Reading the QR code is retried without checking whether the camera permission
                // was granted.
                vocCurrent.read_QR();
                break;
        }
    }

    private void Logout() {
        SharedPreferences authSP = getSharedPreferences("auth", Context.MODE_PRIVATE);
        // Each key is written through its own editor and apply call, so remember-me is turned off
        // and the stored user name, password and token are emptied.
        authSP.edit().putBoolean("RememberMe", false).apply();
        authSP.edit().putString("Username", "").apply();
        authSP.edit().putString("Password", "").apply();
        authSP.edit().putString("Token", "").apply();

        Intent I = new Intent(ActivityMain.this, ActivityLogin.class);
        // NEW_TASK together with CLEAR_TASK drops this activity from the back stack, so back from
        // the login screen cannot return here.
        I.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(I);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // parseActivityResult returns null for results that did not come from the scanner; those
        // are passed on to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (result != null) {
            // Null contents means the scan was cancelled, which is reported in a toast; otherwise
            // the decoded text goes to the order-creation view.
            if (result.getContents() == null) {
                Toast.makeText(this, "Отмена чтения QR-кода", Toast.LENGTH_LONG).show();
            } else {
                vocCurrent.setQR(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }
}
