/*
 * Builds the new-payment form: a description, an amount in the user's currency, and an optional
 * receipt phone and email. One shared click handler validates the fields and resolves the
 * card-reader Bluetooth device from the "bluetooth" shared preferences. It then fills a
 * PMStartPurchaseModel and, when the Bluetooth and internet checks pass, opens ActivityPayment
 * with the model as JSON. The QR icon asks for camera permission and starts a ZXing scan, and
 * setQR puts scanned text into the description. A layout listener swaps the big and small next
 * buttons as the visible height changes.
 */
package ru.elsatra.PayMe.Views;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.orhanobut.logger.Logger;

import java.util.Set;

import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PMCore.PMStartPurchaseModel;
import ru.elsatra.PayMe.ActivityMain;
import ru.elsatra.PayMe.ActivityPayment;
import ru.elsatra.PayMe.DataModule.ActiveBluetoothTerminal;
import ru.elsatra.PayMe.Engine.DebouncedOnClickListener;
import ru.elsatra.PayMe.Engine.Helpers.BluetoothHelper;
import ru.elsatra.PayMe.Engine.Helpers.DialogHelper;
import ru.elsatra.PayMe.Engine.Helpers.NetworkHelper;
import ru.elsatra.PayMe.Engine.Helpers.ValidationHelper;
import ru.elsatra.PayMe.Engine.Models.BluetoothDeviceData;
import ru.elsatra.PayMe.Engine.PhoneTextWatcher;
import ru.elsatra.PayMe.Engine.analytics.AppMetrica;
import ru.elsatra.PayMe.R;

public class ViewOrderCreate  extends FrameLayout {
    final String TAG = "ViewOrderCreate";
    EditText tbxPaymentDescribe;
    TextView tbxCurrencySymbol;
    EditText tbxAmount;
    EditText tbxReceiptPhone;
    EditText tbxReceiptEmail;
    Button btnCreate;
    Button btnNextLittle;
    ImageView qrCamera;
    /**
     * Root of the inflated layout; its height compared with the window root's height drives the
     * button swap below.
     */
    View layoutRoot;

    public ViewOrderCreate(final Context context) {
        super(context);

        inflate(context, R.layout.layout_create_payment, this);

        layoutRoot = findViewById(R.id.layoutRoot);
        tbxCurrencySymbol = (TextView)findViewById(R.id.tbxCurrencySymbol);
        tbxPaymentDescribe = (EditText)findViewById(R.id.tbxDescription);
        tbxAmount = (EditText)findViewById(R.id.tbxAmount);
        tbxReceiptPhone = (EditText)findViewById(R.id.tbxPhone);
        tbxReceiptEmail = (EditText)findViewById(R.id.tbxEmail);
        btnCreate = (Button)findViewById(R.id.btnNext);
        // btnNextLittle is null-checked everywhere below, so the layout may lack it.
        btnNextLittle = (Button)findViewById(R.id.btnNextLittle);
        qrCamera = findViewById(R.id.imageViewQR);

        qrCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMetrica.INSTANCE.click("NewPayment_QR");
                CameraPermissions(context);
            }
        });

        tbxCurrencySymbol.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
        // The symbol comes from PMEngine.CurrentUser; any exception here is only printed, and the
        // label keeps its layout text.
        try {
            tbxCurrencySymbol.setText(PMEngine.CurrentUser.currency.symbol);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        tbxPaymentDescribe.setHintTextColor(Color.GRAY);
        tbxReceiptEmail.setHintTextColor(Color.GRAY);
        tbxReceiptPhone.setHintTextColor(Color.GRAY);

        // One DebouncedOnClickListener instance, built with 1000, is shared by both next buttons
        // and the email field's Done key. Checks run in the order email, phone, amount, and the
        // first failure shows a dialog and stops.
        View.OnClickListener createOrder = new DebouncedOnClickListener(1000) {
            @Override
            public void onDebouncedClick(View v) {
                Logger.d("CreateOrder clicked");
                // An empty email is allowed; a non-empty one must match the Android EMAIL_ADDRESS
                // pattern.
                if (!tbxReceiptEmail.getText().toString().isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(tbxReceiptEmail.getText().toString()).matches())
                {
                    DialogHelper.ShowMessageDialog(context, "Введите корректный E-mail!");
                    return;
                }

                String phone = tbxReceiptPhone.getText().toString();
                // Up to 2 characters counts as no phone and passes; otherwise the length must be
                // 10 to 15, so 9 or 16 characters are rejected.
                if (phone.length() > 2 && (phone.length() < 10 || phone.length() > 15))
                {
                    DialogHelper.ShowMessageDialog(context, "Номер введен неправильно!");
                    return;
                }

                String amountString = tbxAmount.getText().toString();
                if (!ValidationHelper.ValidateAmountString(context, amountString))
                    return;

                PMStartPurchaseModel startModel = new PMStartPurchaseModel();
                    // device stays null unless a stored reader is found below; a null device does
                    // not stop the payment screen from opening.
                    startModel.device = null;

                    try {
                        Gson gson = new Gson();
                        // Both keys live in the private "bluetooth" preferences; the saved JSON
                        // under "Device" wins over the plain "DeviceName", and an empty string
                        // means not set.
                        String str_bt_name = context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).getString("DeviceName", "");
                        String str_bt_data = context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).getString("Device", "");


                        if (!str_bt_data.equals("")) {
                            // Looks the reader up by its stored address, without consulting the
                            // bonded list; a JSON record with no address leaves device null.
                            BluetoothDeviceData bluetoothData = gson.fromJson(str_bt_data, BluetoothDeviceData.class);
                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (bluetoothData.address != null) {
                                startModel.device = mBluetoothAdapter.getRemoteDevice(bluetoothData.address);
                            }
                        } else if (!str_bt_name.equals("")) {
                            Set<BluetoothDevice> pairedDevices;
                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            pairedDevices = mBluetoothAdapter.getBondedDevices();
                            // With no bonded devices the click ends here, with only a log warning
                            // and no dialog.
                            if (pairedDevices.isEmpty())
                            {
                                Logger.w("No devices paired...");
                                return;
                            }
                            // Takes the first bonded device whose name equals the stored name and
                            // caches its name and address as JSON under "Device", so later clicks
                            // take the address path above.
                            for (BluetoothDevice bt : pairedDevices)
                            {
                                if (str_bt_name.equals(bt.getName())) {
                                    startModel.device = bt;
                                    String deviceData = gson.toJson(new BluetoothDeviceData(bt.getName(), bt.getAddress()));
                                    Logger.d("Saving BT device:"+deviceData);
                                    context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE)
                                            .edit()
                                            .putString("Device",deviceData)
                                            .apply();
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.e("Failed to get device from settings");
                        e.printStackTrace();
                    }

                // The amount text already passed ValidationHelper above, so this is the same parse
                // that succeeded there.
                startModel.amount = Double.valueOf(tbxAmount.getText().toString());
                startModel.describe = tbxPaymentDescribe.getText().toString();
                startModel.email = tbxReceiptEmail.getText().toString();

                // A blank field or the bare "+7" leaves phone unset; otherwise the first two
                // characters become 8, so "+79001112233" is sent as "89001112233".
                if (tbxReceiptPhone.getText() != null && !tbxReceiptPhone.getText().toString().equals("") && !tbxReceiptPhone.getText().toString().equals("+7")) {
                    String phone7 = "8" + tbxReceiptPhone.getText().toString().substring(2);//8 вместо +7
                    startModel.phone = phone7;
                }


                if (!ValidationHelper.ValidateAmountString(context, tbxAmount.getText().toString()))
                    return;

                // Both BluetoothHelper.getBluetooth and the internet check must return true before
                // the payment screen opens.
                if (BluetoothHelper.getBluetooth(BluetoothAdapter.getDefaultAdapter()) && NetworkHelper.getInternetAccess(context)) {
                    Intent intent = new Intent(getContext(), ActivityPayment.class);

                    Gson gson = new Gson();
                    // The model travels as a JSON string extra, and its device is also kept in the
                    // static ActiveBluetoothTerminal.device.
                    intent.putExtra("PMStartPurchaseModel", gson.toJson(startModel));
                    ActiveBluetoothTerminal.device = startModel.device;

                    // A nonzero ActivityMain.startTimestamp is forwarded once and then reset to 0,
                    // so only the first payment started after it was set carries it.
                    if (ActivityMain.startTimestamp != 0L)
                    {
                        intent.putExtra("startTimestamp", ActivityMain.startTimestamp);
                        ActivityMain.startTimestamp = 0L;
                    }
                    AppMetrica.INSTANCE.click("NewPayment_Continue");
                    getContext().startActivity(intent);
                }
                else
                {
                    // Internet access is queried again to pick the message: a missing connection
                    // is reported first, otherwise the Bluetooth check is blamed.
                    if (!NetworkHelper.getInternetAccess(context)) {
                        DialogHelper.ShowMessageDialog(context, "Ошибка интернет подключения!");
                    }
                    else {
                        DialogHelper.ShowMessageDialog(context, "Ошибка bluetooth-соединения. Проверьте настройки Bluetooth.");
                    }
                }
            }
        };

        tbxAmount.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Keeps at most two digits after the decimal point: "12.345" splits into "12" and
                // "345", so the last character is deleted, leaving "12.34". Deleting from s here
                // fires this watcher again, which then finds two digits and stops.
                String []str = tbxAmount.getText().toString().split("\\.");
                if (str.length > 1 && !str[1].equals("") && str[1].length() > 2) {
                    s.delete(s.toString().length() - 1, s.toString().length());
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        // Phone formatting is delegated to PhoneTextWatcher on the same field.
        tbxReceiptPhone.addTextChangedListener(new PhoneTextWatcher(tbxReceiptPhone));
        tbxReceiptEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the Done action submits, passing this view as the clicked view; true is
                // returned for every action id, so other actions are consumed too.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    createOrder.onClick(ViewOrderCreate.this);
                return true;
            }
        });
        layoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                // heightDiff is how much shorter the root layout is than the window's root view,
                // and screenHeight is the display height in pixels; the context must be an
                // Activity for the cast. With heightDiff 400 and screenHeight 854 the small button
                // shows, while with screenHeight 1920 the big button stays whatever heightDiff is.
                int heightDiff = layoutRoot.getRootView().getHeight() - layoutRoot.getHeight();
                Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int screenHeight = size.y;
                // На маленьком экране при открытой клавиатуре показываем маленькую кнопку
                if (!(heightDiff > 150 && screenHeight < 960))
                {
                    btnCreate.setVisibility(View.VISIBLE);
                    if (btnNextLittle != null)
                        btnNextLittle.setVisibility(View.GONE);
                }
                else
                {
                    btnCreate.setVisibility(View.GONE);
                    if (btnNextLittle != null)
                        btnNextLittle.setVisibility(View.VISIBLE);
                }
            };

        });
        // Both buttons get the same createOrder instance that the email Done key calls.
        btnCreate.setOnClickListener(createOrder);
        if (btnNextLittle != null)
            btnNextLittle.setOnClickListener(createOrder);
    }

    /**
     * After a permission request the scan does not start from here; the result goes to
     * ActivityMain with code 787.
     * Requires an ActivityMain context.
     */
    private void CameraPermissions(Context context){

        // Below API 23, camera access is granted at install, so the scan starts at once; from API
        // 23 on, only an already granted permission starts it here.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            int permissionCheck=(context).checkSelfPermission(Manifest.permission.CAMERA);
            if(permissionCheck==PackageManager.PERMISSION_DENIED){
                Logger.e("camera permissions denied, trying to request them");
                ((ActivityMain)context).requestPermissions(new String[]{Manifest.permission.CAMERA},787);
            }else if(permissionCheck==PackageManager.PERMISSION_GRANTED){
                read_QR();
            }
        }else {
            read_QR();
        }
    }

    /**
     * Starts the ZXing scanner from the view's Activity with orientation unlocked; the result
     * returns to that Activity's onActivityResult, and any exception is only logged, so a failed
     * start shows the user nothing.
     */
    public void read_QR(){
        try {
            IntentIntegrator integrator = new IntentIntegrator((Activity  )this.getContext());
            integrator.setOrientationLocked(false);
            integrator.initiateScan();
        }
        catch (Exception e){
            Logger.e(e.getMessage());
        }
    }

    /**
     * Accepts scanned text of up to 499 characters as the payment description; 500 or more leaves
     * the field unchanged and shows a long toast.
     */
    public void setQR(String inputData)
    {
        if (inputData.length() > 499) {
            Toast.makeText(this.getContext(), "Слишком длинное назначение платежа, должно быть меньше 500 символов.", Toast.LENGTH_LONG).show();
        } else {
            tbxPaymentDescribe.setText(inputData);
        }
    }
}
