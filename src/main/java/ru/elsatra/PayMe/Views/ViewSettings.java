/*
 * Settings screen for choosing a Bluetooth card reader and checking or installing reader firmware
 * updates. The constructor inflates the layout, asks for location permissions once, builds the
 * reader list through updateDeviceList and installs callbacks into static hooks on PMEngine and
 * ActivityMain, replacing whatever an earlier instance set there. updateDeviceList fills a spinner
 * from the saved device, then bonded devices, then scan results delivered through PMEngine.Events,
 * and saves each selection to the "bluetooth" preferences. The update button connects to the saved
 * reader and asks whether an update exists. The answer, direct or through
 * updaterEvents.checkUpdates, reaches requestUpdate, which can start PMEngine.updateReader, whose
 * outcome arrives through readerUpdateEvents.
 */
package ru.elsatra.PayMe.Views;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import net.steamcrafted.loadtoast.LoadToast;

import ru.elsatra.PMCore.Devices.Readers.Welbera.Vi218;
import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PMCore.PMEngineEvents;
import ru.elsatra.PMCore.ReaderUpdateEvents;
import ru.elsatra.PMCore.Update.UpdaterEvents;
import ru.elsatra.PayMe.ActivityMain;
import ru.elsatra.PayMe.Engine.Helpers.BluetoothHelper;
import ru.elsatra.PayMe.Engine.Helpers.DialogHelper;
import ru.elsatra.PayMe.Engine.Helpers.LocationHelper;
import ru.elsatra.PayMe.Engine.Helpers.NetworkHelper;
import ru.elsatra.PayMe.Engine.Helpers.PermissionHelper;
import ru.elsatra.PayMe.Engine.Helpers.ScanHelper;
import ru.elsatra.PayMe.Engine.Helpers.ViewMeasure;
import ru.elsatra.PayMe.Engine.Models.BluetoothDeviceData;
import ru.elsatra.PayMe.Engine.Models.StopRxJobs;
import ru.elsatra.PayMe.Engine.Models.ViewType;
import ru.elsatra.PayMe.R;

public class ViewSettings extends FrameLayout {
    final String TAG = "ViewSettings";
    /**
     * Set to true once the list and listeners are built, and back to false when PMEngine reports
     * the device scan finished.
     */
    boolean scanBegan = false;
    Spinner spinner;
    /**
     * Rebuilt on every updateDeviceList call; the update flows call show, success, error and hide
     * on it.
     */
    public LoadToast loadToast;
    public Button checkupdatesButton;
    /**
     * Replaced on every updateDeviceList call, so callbacks that read the field use the newest
     * helper, not the one that opened a dialog.
     */
    DialogHelper dialogHelper;
    Flowable<Boolean> Job;

    /**
     * The callbacks set up here capture the context and this view, so they keep acting on this
     * instance until another ViewSettings replaces the static hooks.
     */
    public ViewSettings(Context context) {
        super(context);
        inflate(context, R.layout.layout_settings_layout, this);
        // The static flag is set before asking, so only the first ViewSettings triggers the
        // request; later instances and the refresh button go through askPermissions directly.
        if (!PermissionHelper.permissionsAsked) {
            PermissionHelper.permissionsAsked = true;
            askPermissions(context);
        }

        // Below Android M there are no runtime permissions, so the location is set at once instead
        // of waiting for a grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LocationHelper.set_location(getContext());
        }

        updateDeviceList(context);

        // Refresh asks for permissions again, stops any running scan thread before starting a new
        // one so two never run together, then rebuilds the whole list, hiding this button until
        // the scan ends.
        final Button btnUpdateList = findViewById(R.id.buttonUpdateList);
        btnUpdateList.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                askPermissions(context);
                ScanHelper.set_context(context);
                ScanHelper.stop_thread(context);
                ScanHelper.run_thread();

                updateDeviceList(context);
            }
        });
        Button btnBluetooth = findViewById(R.id.btnBluetooth);
        btnBluetooth.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the system Bluetooth settings screen through an explicit component. If
                // that activity cannot be started the exception is only printed and nothing is
                // shown to the user.
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Replaces the static updater hook. On error it undoes what the update button set up:
        // re-enables the button, marks the load toast as failed, shows a message only while the
        // settings screen is current, and disconnects.
        PMEngine.updaterEvents = new UpdaterEvents() {
            @Override
            public void errorOccured(int eventId, String errorMessage) {
                if (checkupdatesButton != null)
                    checkupdatesButton.setEnabled(true);
                if (loadToast != null)
                    loadToast.error();

                if (ActivityMain.type.equals(ViewType.settings)) {
                    Toast.makeText(context, "Не удалось подключиться к терминалу.", Toast.LENGTH_LONG).show();
                }
                PMEngine.disconnectReader();
            }

            @Override
            public void checkUpdates(Boolean hasUpdate) {
                ((Activity) context).runOnUiThread(() -> {
                    requestUpdate(hasUpdate);
                });
            }
        };
        // Every outcome of a reader update, including failure or no internet, ends in
        // UpdateCompleted with the dialog helper current at callback time.
        PMEngine.readerUpdateEvents = new ReaderUpdateEvents() {
            @Override
            public void errorOccured(int eventId, String errorMessage) {
                DialogHelper.UpdateCompleted(dialogHelper, context, "Обновление завершено.");
            }

            @Override
            public void UpdateResult(Boolean result) {
                DialogHelper.UpdateCompleted(dialogHelper, context, "Обновление завершено.");
            }

            @Override
            public void DisableInternet() {
                DialogHelper.UpdateCompleted(dialogHelper, context, "Отсутствует подключение к интернету.");
            }
        };

        // Lets ActivityMain cancel a pending update check: the button is re-enabled, the toast
        // hidden and the reader disconnected.
        ActivityMain.stopRxJobs = new StopRxJobs() {
            @Override
            public void stopJob() {
                if (checkupdatesButton != null)
                    checkupdatesButton.setEnabled(true);
                if (loadToast != null)
                    loadToast.hide();
                PMEngine.disconnectReader();
            }
        };
    }

    /**
     * Two parallel lists back the spinner: devices holds the entries and finalBtNames, the
     * adapter's backing list, holds the names, so position N in one matches N in the other. A
     * placeholder name sits alone in finalBtNames while devices is empty and is cleared when the
     * first real device is added. Example: saved device A, then bonded devices A and B, gives
     * names [A, B] with A added once.
     */
    public void updateDeviceList(Context context) {
        ViewMeasure viewMeasure = new ViewMeasure();
        dialogHelper = new DialogHelper();
        // The toast's vertical offset is the screen DPI from ViewMeasure times its translation
        // factor.
        loadToast = new LoadToast(context)
                .setText("Проверяем...")
                .setProgressColor(getResources().getColor(R.color.drawer_selected_color))
                .setTranslationY(viewMeasure.getDPI((ActivityMain) context) * viewMeasure.getTranslationY());
        // Hides the refresh button and shows the searching indicators; deviceScanFinished reverses
        // this on the UI thread.
        checkupdatesButton = findViewById(R.id.btnUpdate);
        ((Button) findViewById(R.id.buttonUpdateList)).setVisibility(View.GONE);
        ((ProgressBar) findViewById(R.id.progressBarUpdateList)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.textViewSearchingDevices)).setVisibility(View.VISIBLE);

        spinner = findViewById(R.id.spinner);
        List<BluetoothDeviceData> devices = new ArrayList<>();
        List<String> finalBtNames = new ArrayList<>();
        finalBtNames.add("Pin-Pad'ов не обнаружено!");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, finalBtNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Gson gson = new Gson();

        String legacyName = context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).getString("DeviceName", "");
        String deviceJson = context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).getString("Device", "");

        // A device saved as JSON takes precedence over the legacy name-only entry. It is used only
        // if both name and address parsed; a parse failure is logged and the placeholder stays.
        if (!deviceJson.equals("")) {
            /* saved device stored as json */
            Log.v("ViewSettings", "Found saved device");
            try {
                BluetoothDeviceData savedDevice = gson.fromJson(deviceJson, BluetoothDeviceData.class);
                if (savedDevice != null && savedDevice.address != null && savedDevice.name != null) {
                    devices.add(savedDevice);
                    adapter.clear();
                    adapter.add(savedDevice.name);
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        } else if (!legacyName.equals("")) {
            Log.v("ViewSettings", "Found saved device [legacy]");
            List<BluetoothDevice> pairedDevices = PMEngine.getBondedDevices();
            if (pairedDevices.isEmpty()) {
                Logger.w("No devices paired...");
            } else {
                // There are paired devices. Get the name and address of each paired device.
                for (BluetoothDevice device : pairedDevices) {
                    if (!legacyName.equals(device.getName()))
                        continue;
                    Log.v("ViewSettings", "Found bonded saved device [legacy]");
                    String deviceHardwareAddress = device.getAddress(); // MAC address
                    if (deviceHardwareAddress != null) {
                        adapter.clear();
                        BluetoothDeviceData deviceData = new BluetoothDeviceData(legacyName, deviceHardwareAddress);
                        adapter.add(legacyName);
                        devices.add(deviceData);

                        // migrate the legacy entry to the json format
                        String savedDeviceJson = gson.toJson(deviceData);
                        Logger.d("Saving BT device:" + savedDeviceJson);
                        context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit().putString("Device", savedDeviceJson).apply();
                    }
                }
            }
        }

        // searching in bonded devices/paired
        Logger.d("iterating bonded devices");
        // Adds every bonded device with an address that is not already listed, comparing by
        // address, so a saved device that is also bonded appears once.
        List<BluetoothDevice> pairedDevices = PMEngine.getBondedDevices();
        Logger.d(" bonded devices count: " + pairedDevices.size());
        for (BluetoothDevice device : pairedDevices) {
            Logger.d("iterating bonded device " + device.getName());
            boolean bondedDeviceExitst = false;
            for (BluetoothDeviceData dev : devices) {
                if (dev.address.equals(device.getAddress())) {
                    bondedDeviceExitst = true;
                }
            }
            if (bondedDeviceExitst) continue;

            String deviceHardwareAddress = device.getAddress(); // MAC address
            if (deviceHardwareAddress != null) {
                // The placeholder is removed only while no real device has been added yet; once
                // one is listed, clearing would drop it.
                if (devices.isEmpty()) {
                    adapter.clear();
                }
                BluetoothDeviceData d = new BluetoothDeviceData(device.getName(), deviceHardwareAddress);
                Logger.d("adding  bonded device " + device.getName() + " : " + deviceHardwareAddress);
                adapter.add(d.name);
                devices.add(d);
            }
        }

        // Replaces the global engine listener with one bound to this instance's lists and adapter,
        // so scan results from any later scan go to the list built here.
        PMEngine.Events = new PMEngineEvents() {

            @Override
            public void paymentStatusUpdated(PMEngine.PMStatus status, Object addInfo) {
                switch (status) {
                    case ReaderConnecting:
                        Log.d("ReaderConnecting", "True");
                        break;
                    // On a successful connection the update check runs only with internet access;
                    // otherwise the progress dialog is closed, the user is told and the reader is
                    // disconnected.
                    case ReaderConnectionSuccess:
                        if (NetworkHelper.getInternetAccess(context)) {
                            PMEngine.checkUpdates(context, (Vi218) PMEngine.getReader());
                        } else {
                            dialogHelper.DismissProgressDialog();
                            DialogHelper.ShowMessageDialog(context, "Отсутствует подключение к интернету.");
                            PMEngine.disconnectReader();
                        }
                        break;
                    case ReaderConnectionFailed:
                        dialogHelper.DismissProgressDialog();
                        // The connection failure dialog is shown only when the settings screen is
                        // not current.
                        if (!ActivityMain.type.equals(ViewType.settings)) {
                            DialogHelper.ShowMessageDialog(context, "Не удалось подключиться к ридеру.");
                        }
                        PMEngine.disconnectReader();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void deviceScanFinished() {
                scanBegan = false;
                ((ActivityMain) context).runOnUiThread(new Runnable() {
                    public void run() {
                        ((Button) findViewById(R.id.buttonUpdateList)).setVisibility(View.VISIBLE);
                        ((ProgressBar) findViewById(R.id.progressBarUpdateList)).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.textViewSearchingDevices)).setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void deviceListUpdated(BluetoothDevice device) {
                String deviceHardwareAddress = device.getAddress(); // MAC address

                boolean bondedDeviceExitst = false;
                for (BluetoothDeviceData dev : devices) {
                    if (dev.address.equals(deviceHardwareAddress)) {
                        bondedDeviceExitst = true;
                    }
                }
                if (bondedDeviceExitst) return;

                if (devices.isEmpty())
                    adapter.clear();
                String btname = device.getName();
                if (btname == null) btname = deviceHardwareAddress;

                devices.add(new BluetoothDeviceData(btname, deviceHardwareAddress));
                adapter.add(btname);
            }
        };

        // The adapter is attached only after the saved and bonded entries are in place, so the
        // first selection event sees the full initial list.
        spinner.setAdapter(adapter);
        scanBegan = true;
        checkupdatesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requires Bluetooth to be on and internet access. The button is disabled and the
                // toast shown before connecting, and the error paths and updaterEvents re-enable
                // them later.
                if (BluetoothHelper.getBluetooth(BluetoothAdapter.getDefaultAdapter()) && NetworkHelper.getInternetAccess(context)) {
                    checkupdatesButton.setEnabled(false);
                    loadToast.show();
                    BluetoothDevice device = BluetoothHelper.getDevice(context);

                    if (device != null) {
                        // Connection runs on the io scheduler and the result is handled on the
                        // main thread. A non-empty reader id means success: if no stored update is
                        // known the engine checks, and the answer arrives through
                        // updaterEvents.checkUpdates; otherwise requestUpdate is called directly.
                        // If the user has left the settings screen the reader is just
                        // disconnected.
                        PMEngine.connectReaderRx(context, device)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(reader_id -> {
                                    if (ActivityMain.type.equals(ViewType.settings)) {
                                        if (reader_id.length() > 0) {
                                            if (!PMEngine.hasUpdate(context, (Vi218) PMEngine.getReader())) {
                                                PMEngine.checkUpdates(context, PMEngine.getReader());
                                            } else {
                                                requestUpdate(true);
                                            }
                                        } else {
                                            Toast.makeText(context, "Не удалось подключиться к терминалу.", Toast.LENGTH_LONG).show();
                                            PMEngine.disconnectReader();
                                        }
                                    } else {
                                        PMEngine.disconnectReader();
                                    }
                                }, err -> {
                                    if (checkupdatesButton != null)
                                        checkupdatesButton.setEnabled(true);
                                    if (loadToast != null)
                                        loadToast.error();

                                    if (ActivityMain.type.equals(ViewType.settings)) {
                                        Toast.makeText(context, "Не удалось подключиться к терминалу.", Toast.LENGTH_LONG).show();
                                    }
                                    PMEngine.disconnectReader();
                                });
                    } else {
                        // No saved reader could be resolved, so the user is asked to pick one from
                        // the list.
                        dialogHelper.DismissProgressDialog();
                        DialogHelper.ShowMessageDialog(context, "Терминал не подключен. Выберите его из списка.");
                        if (loadToast != null)
                            loadToast.error();
                    }
                } else if (!NetworkHelper.getInternetAccess(context)) {
                    DialogHelper.ShowMessageDialog(context, "Ошибка интернет подключения!");
                } else {
                    DialogHelper.ShowMessageDialog(context, "Ошибка bluetooth-соединения. Проверьте настройки Bluetooth.");
                }
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // While devices is empty the only entry is the placeholder, so nothing is saved.
                if (devices.isEmpty()) {
                    return;
                }

                String btname = finalBtNames.get(position);
                Logger.d("Bluetooth device selected: " + btname);

                // The same position indexes devices, so the chosen entry is saved as JSON under
                // "Device", the key updateDeviceList and the update flow read.
                String deviceJson = new Gson().toJson(devices.get(position));
                Logger.d("Saving BT device:" + deviceJson);
                context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit().putString("Device", deviceJson).apply();

                if (checkupdatesButton != null)
                    checkupdatesButton.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    // stores the local start time
    private void getSystemTime() {
        // Stores the current wall-clock time in milliseconds in the shared ActivityMain field.
        ActivityMain.startTimestamp = System.currentTimeMillis();
    }

    /**
     * On Android M and later, if either location permission is denied both are requested together
     * through the activity with request code 10. Earlier versions grant them at install, so
     * nothing is asked.
     */
    private void askPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkCoarseLocationPermission = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            int checkFineLocationPermission = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (checkCoarseLocationPermission == PackageManager.PERMISSION_DENIED || checkFineLocationPermission == PackageManager.PERMISSION_DENIED) {
                Logger.e("geolocation permissions denied, trying to request them");
                ((ActivityMain) context).requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 10);
            }
        }
    }

    /**
     * Disconnects first, since the update check is over and the reader is connected again only if
     * the user agrees. The button and toast are reset to a finished state before any dialog is
     * shown.
     */
    private void requestUpdate(Boolean hasUpdate) {
        final Context context = getContext();
        PMEngine.disconnectReader();
        checkupdatesButton.setEnabled(true);
        loadToast.success();
        if (hasUpdate) {
            dialogHelper.ShowAskDialog(context, "Для вашего ридера доступны обновления. Обновить сейчас?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // The progress dialog stays open while reconnecting and updating;
                            // failConnectUpdate or readerUpdateEvents closes it.
                            dialogHelper.ShowProgressDialog(context);
                            dialog.dismiss();
                            BluetoothDevice device = BluetoothHelper.getDevice(context);
                            if (device != null) {
                                // The reader is connected again because the check disconnected it.
                                // On a non-empty id the update starts with the saved device looked
                                // up again; the other cases mirror the update button's handling.
                                PMEngine.connectReaderRx(context, device)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(reader_id -> {
                                            if (ActivityMain.type.equals(ViewType.settings)) {
                                                if (reader_id.length() > 0) {
                                                    PMEngine.updateReader(BluetoothHelper.getDevice(context));
                                                } else {
                                                    failConnectUpdate(context);
                                                    PMEngine.disconnectReader();
                                                }
                                            } else {
                                                PMEngine.disconnectReader();
                                            }
                                        }, err -> {
                                            if (checkupdatesButton != null)
                                                checkupdatesButton.setEnabled(true);
                                            if (loadToast != null)
                                                loadToast.error();

                                            if (ActivityMain.type.equals(ViewType.settings)) {
                                                failConnectUpdate(context);
                                            }
                                            PMEngine.disconnectReader();
                                        });
                            } else {
                                failConnectUpdate(context);
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog12, int which) {
                            // Declining closes any progress dialog and leaves the reader
                            // disconnected.
                            dialogHelper.DismissProgressDialog();
                            PMEngine.disconnectReader();
                        }
                    });
        } else {

            Toast.makeText(context, "Для вашего ридера нет обновлений.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the connection failure message and closes the progress dialog opened when the user
     * accepted the update.
     */
    private void failConnectUpdate(Context context) {
        Toast.makeText(context, "Не удалось подключиться к терминалу.", Toast.LENGTH_LONG).show();
        dialogHelper.DismissProgressDialog();
    }


}
