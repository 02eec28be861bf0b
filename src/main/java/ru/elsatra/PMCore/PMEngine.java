/*
 * Drives card payments for an Android app by tying Bluetooth card readers, a REST API manager and
 * a reader firmware update manager together through static state. `init` must run first: it builds
 * the API manager and wires its callbacks, and `login` then fills `CurrentUser`, which `purchase`
 * needs for limit checks. A purchase runs as a callback chain. The reader connects, `ReaderReady`
 * authorizes the amount and installs the online PIN callback, card data arrives and is sent for
 * verification, `CVMCheckResult` either pays at once or asks for a signature, and `paymentSuccess`
 * or `paymentFailed` reports the outcome. Every step reads and writes the same static fields
 * (`reader`, `readerModelId`, `readerSn`, `model`, `card`, `iceData1`, `iceData2`, `signature`),
 * so only one reader session can be in progress at a time. Results reach the host app through the
 * `Events` listener.
 */
package ru.elsatra.PMCore;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Patterns;

import com.welbera.keypos.BlueKeypos;

import io.reactivex.Flowable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import ru.elsatra.PMCore.Devices.BaseBluetoothDevice;
import ru.elsatra.PMCore.Devices.Readers.BaseReader;
import ru.elsatra.PMCore.Devices.Readers.CardTypes;
import ru.elsatra.PMCore.Devices.Readers.Feitian.Pos600;
import ru.elsatra.PMCore.Devices.Readers.Readers;
import ru.elsatra.PMCore.Devices.Readers.Welbera.Vi218;
import ru.elsatra.PMCore.Helpers.BuildHelper;
import ru.elsatra.PMCore.Helpers.ClientParams;
import ru.elsatra.PMCore.Helpers.LocationHelper;
import ru.elsatra.PMCore.Network.Rest.ApiEvents;
import ru.elsatra.PMCore.Network.Rest.IBaseWebEvents;
import ru.elsatra.PMCore.Network.Rest.Models.Request_Lib;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.CheckCardRejectStatusRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.CheckCardRejectStatusResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.CheckCardVerificationResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.GetPaymentsResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.GiftDecodeResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.LoginResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SessionResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SlipResponse;
import ru.elsatra.PMCore.Network.Rest.Models.TransactionType;
import ru.elsatra.PMCore.Network.Rest.PayMeApiManager;
import ru.elsatra.PMCore.Update.ManagerDataSource;
import ru.elsatra.PMCore.Update.UpdateManager;
import ru.elsatra.PMCore.Update.UpdaterEvents;
import ru.elsatra.PMCore.Update.UpdaterFabric;

/**
 * All members are static, so the class acts as one process-wide engine and each new flow
 * overwrites the session fields of the last one.
 */
public class PMEngine {
    /**
     * Stages reported through `Events.paymentStatusUpdated`, sometimes with a `PurchaseResult` or
     * a card string as the second argument.
     */
    public enum PMStatus {
        ReaderConnecting,
        ReaderConnectionFailed,
        ReaderConnectionSuccess,
        ProcessingData,
        SignatureRequired,
        PaymentSuccess,
        PaymentFailed,
        Payment
    }

    /**
     * Replaces the shared `BlueKeypos` instance; `init` also creates a new one from its context
     * and stores it here.
     */
    public static void set_keypos(BlueKeypos keypos) {
        PMEngine.keypos = keypos;
    }

    public static BlueKeypos get_keypos() {
        return keypos;
    }
    /**
     * Shared keypad instance; it stays null until `init` or `set_keypos` runs.
     */
    private static BlueKeypos keypos;
    /**
     * Filled by the `loginSuccess` callback. `validatePurchaseModel` reads its limits and
     * `updateReader` reads its `access_token`, so both need a completed login.
     */
    public static LoginResponse CurrentUser;
    public static String EXTRA_DEVICE_NAME;
    public static String EXTRA_DEVICE_ADDRESS;
    public static String EXTRA_CONNECTED_ADDRESS;
    /**
     * Set by `setTestDeviceId`, but `init` overwrites it with the platform `ANDROID_ID`; it is
     * sent with login and purchase calls.
     */
    private static String deviceId;
    /**
     * Purchase model of the current session, replaced by `connectReader`, `getGiftData` and
     * `purchase`, and passed whole to `paymentPurchase`.
     */
    private static PMStartPurchaseModel model;
    /**
     * Reader model derived from the Bluetooth device. Every switch in this class uses it to choose
     * the reader class and the way card data is split.
     */
    private static Readers readerModelId;
    private static PayMeApiManager apiManager;
    /**
     * Raw magnetic data string from `MagDataReceived`. While it is non-null, the success and
     * failure callbacks skip sending `transactionResult` to the reader, so it marks a magstripe
     * session.
     */
    private static String card;
    /**
     * Card data pair sent to the verification and purchase calls; its meaning depends on the
     * reader model, as the `ICDataReceived` switch shows.
     */
    private static String iceData1;
    private static String iceData2;
    /**
     * Signature image bytes set by `continuePurchase`; null until the user signs.
     */
    private static byte[] signature;
    /**
     * Chooses the HTTP library used by the network layer. `init` switches it to okhttp.
     */
    public static Request_Lib choise_lib = Request_Lib.apache;
    public static ReaderUpdateEvents readerUpdateEvents;
    public static UpdaterEvents updaterEvents;
    public static CheckVersionEvents checkversionEvents;
    /**
     * Flag read by other code through `getSSL`; this class only stores it.
     */
    private static boolean SSL = true;


    /**
     * Base URL of the update server. When it is null, `updateReader` falls back to
     * `BuildHelper.TMSServer` and keeps that value.
     */
    private static String tmsURL;

    public static void setTmsURL(String tmsURL) {
        PMEngine.tmsURL = tmsURL;
    }

    public static String getTmsURL() {
        return tmsURL;
    }

    public static String getAnswer() {
        return answer;
    }

    public static void setAnswer(String answer) {
        PMEngine.answer = answer;
    }

    /**
     * Holds a free-form string for other code. It starts empty, not null.
     */
    private static String answer = "";

    public static void offSSL() {
        SSL = false;
    }
    public static void onSSL() {
        SSL = true;
    }

    public static boolean getSSL() {
        return SSL;
    }

    public static String getAppName() {
        return appName;
    }

    /**
     * Serial number reported by the connected reader; it is reset to an empty string on
     * disconnect.
     */
    private static String readerSn = "";
    private static String appName = "";
    private static String appToken;
    public static PMEngineEvents Events;
    public static OnlinePINEvents onlinePINEvents;
    private static String TAG = "PMEngine";

    public static void setAddress(String address) {
        PMEngine.address = address;
    }

    public static String getAddress() {
        return address;
    }

    private static String address;

    public static void setKabuki(String kabuki) {
        PMEngine.kabuki = kabuki;
    }

    public static String getKabuki() {
        return kabuki;
    }

    private static String kabuki;
    /**
     * Changed only by the callback that `overrideOnlinePIN` installs.
     */
    private static Boolean OnlinePINEnabled = false;

    public static Boolean getOnlinePIN() {
        return OnlinePINEnabled;
    }

    //region Allow to update readers or not

    private static boolean updates_requared = false;
    /**
     * Created lazily by `hasUpdate` or `getInfo` with the reader passed on that first call.
     * `setUpdate`, `checkCounter`, `getReceiveUpdates`, `updateReader`, `ignoreUpdate`,
     * `refuseUpdate` and `checkUpdateSuccess` dereference it directly, so one of those two must
     * run first.
     */
    private static UpdateManager upMan;

    /**
     * Later calls reuse the manager built on the first call, so a different `reader` argument has
     * no effect once `upMan` exists.
     */
    public static Boolean hasUpdate(Context context, BaseReader reader){
        if(upMan == null)
            upMan = new UpdateManager(new UpdaterFabric(), new ManagerDataSource(), context.getSharedPreferences("ru.elsatra.PMCore.updater", Context.MODE_PRIVATE), reader, context);
        return upMan.hasUpdate();
    }

    /**
     * Only `receiveUpdates` is forwarded; the context and reader arguments are not read.
     */
    public static void setUpdate(Context context, Vi218 reader, Boolean receiveUpdates){
        upMan.setUpdates(receiveUpdates);
    }

    /**
     * Used after a successful payment. If the manager reports the update as required, it records a
     * refusal and returns true so the app is told `updateRequired`; otherwise it records an ignore
     * and returns false.
     */
    private static Boolean checkCounter(){
        if(upMan.isUpdateRequired()){
            refuseUpdate();
            return true;
        }
        else {
            ignoreUpdate();
            return false;
        }
    }

    /**
     * `updates` is false on the purchase path. In that case the online PIN callback is installed
     * before the update check, so the reader transaction starts only when that callback fires.
     */
    private static void getInfo(Context context, BaseReader reader, Boolean updates){
        if(!updates)
            overrideOnlinePIN();
        if(upMan == null)
            upMan = new UpdateManager(new UpdaterFabric(), new ManagerDataSource(), context.getSharedPreferences("ru.elsatra.PMCore.updater", Context.MODE_PRIVATE), reader, context);
        upMan.checkUpdatesFor(updates);
    }

    public static void checkUpdates(Context context, BaseReader reader){
        getInfo(context, reader, true);
    }

    public static Boolean getReceiveUpdates(){
        return upMan.getUpdatesFor();
    }

    /**
     * Derives a websocket URL from the update server URL and hands it to the manager together with
     * the user's token. `CurrentUser` must be logged in.
     */
    public static void updateReader(BluetoothDevice device){
        if(tmsURL == null )
            tmsURL = BuildHelper.TMSServer;
        String pattern = "(http)(s)?";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(tmsURL);
        String wsURL = m.replaceFirst("ws$2");
        // After the scheme swap, the fixed update host name is replaced by its `ws-` prefixed
        // form; only the first occurrence changes.
        p = Pattern.compile("tms.vendor.example");
        m = p.matcher(wsURL);
        wsURL = m.replaceFirst("ws-tms.vendor.example");
        upMan.updateReader(wsURL, device, CurrentUser.access_token);
    }

    public static void ignoreUpdate(){
        upMan.ignoreUpdate();
    }

    public static void refuseUpdate(){
        upMan.refuseUpdate();
    }

    public static Boolean checkUpdateSuccess(){
        return upMan.checkUpdateSuccess();
    }
    //endregion

    public static void connectReader(Context context, BluetoothDevice device) {
        // Set before the thread starts so callers see the model at once; the thread then derives
        // it again from `model.device`.
        readerModelId = BaseBluetoothDevice.getDeviceModel(device);

        // Connection work runs on a new thread so the Bluetooth setup does not block the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Clears any card data left from an earlier session before a new model object is
                // created.
                iceData1 = null;
                iceData2 = null;
                card = null;
                signature = null;
                model = new PMStartPurchaseModel();
                model.device = device;
                readerModelId = BaseBluetoothDevice.getDeviceModel(model.device);

                // Only `Vi218` and `FeitianPos600` create a new reader object here. The other
                // cases leave `reader` as it was.
                switch (readerModelId) {
                    case AudioCombo:
                        break;
                    case ICR_K2:
                        break;
                    case Vi218:
                        reader = new Vi218();
                        ((Vi218) reader).BaseEvents = new Vi218.BaseReaderEvents() {
                            @Override
                            public void ErrorOccured(String message) {
                                if (Events != null)
                                    Events.errorOccured(0, message);
                            }
                        };
                        break;
                    case FeitianPos600:
                        reader = new Pos600();
                        ((Pos600) reader).BaseEvents = new Pos600.BaseReaderEvents() {
                            @Override
                            public void ErrorOccured(String message) {
                                if (Events != null)
                                    Events.errorOccured(0, message);
                            }
                        };
                }
                // This listener only reports readiness and errors. Card callbacks are empty, so
                // this flow connects the reader but starts no transaction.
                reader.Events = new BaseReader.ICRK2Events() {
                    @Override
                    public void ReaderReady(String SN) {
                        try {
                            if (Events != null) {
                                Events.paymentStatusUpdated(PMStatus.ReaderConnectionSuccess, null);
                            }
                            readerSn = SN;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void CardInserted() {
                    }

                    @Override
                    public void ICDataReceived(String emvTL, String emvData, CardTypes cardType, String SN) {
                    }

                    @Override
                    public void MagDataReceived(String magData, String SN) {
                    }

                    @Override
                    public void OnErrorOccured(String data) {
                        if (Events != null) {
                            Events.errorOccured(0, data);
                        }
                    }
                };
                if (Events != null) {
                    Events.paymentStatusUpdated(PMStatus.ReaderConnecting, null);
                }
                // Connection starts last so both listeners are attached before any reader event
                // can arrive.
                reader.initConnection(context, device);
            }
        }).start();
    }

    /**
     * Encodes bytes as lowercase hex, two characters per byte; for example {0x1A, 0xFF} becomes
     * "1aff".
     */
    public static String bytesToHex(byte[] bytes) {
        return new String(Hex.encodeHex(bytes));
    }

    /**
     * Throws `DecoderException` when the string has an odd length or a non-hex character; for
     * example "1a2" fails and "1aff" gives two bytes.
     */
    public static byte[] hexStringToByteArray(String s) throws org.apache.commons.codec.DecoderException {
        return Hex.decodeHex(s.toCharArray());
    }

    public static String getReaderSn() {
        return readerSn;
    }

    public static BaseReader getReader() {
        return reader;
    }

    public static void setReader(BaseReader reader) {
        PMEngine.reader = reader;
    }

    private static BaseReader reader;

    public static void setReaderSn(String readerSn) {
        PMEngine.readerSn = readerSn;
    }

    /**
     * `init` reads `ANDROID_ID` unconditionally afterwards, so a value set here lasts only until
     * `init` runs.
     */
    public static void setTestDeviceId(String deviceId){
        PMEngine.deviceId = deviceId;
    }

    /**
     * Works even when no reader exists. It clears the reader, serial and card data, but keeps
     * `model` and `signature`.
     */
    public static void disconnectReader() {
        if (reader != null) {
            reader.disconnect();
        }
        reader = null;
        readerSn = "";
        iceData1 = null;
        iceData2 = null;
        card = null;
    }

    /**
     * Replaces the online PIN callback with one that does nothing and always creates a `Vi218`
     * reader object. A flowable is returned only when the device's model is `Vi218`; any other
     * model gets null.
     */
    public static Flowable<String> connectReaderRx(Context context, BluetoothDevice device) {
        onlinePINEvents = new OnlinePINEvents() {
            @Override
            public void setOnlinePIN(Boolean onlinePINEnabled) {
            }
        };

        readerModelId = BaseBluetoothDevice.getDeviceModel(device);

        reader = new Vi218();

        if (readerModelId == Readers.Vi218) {
            return reader.initConnectionForWebsocket(context, device);
        }

        return null;
    }

    /**
     * Clears the session strings like `disconnectReader` but keeps the `reader` reference. It
     * returns null unless a reader exists and the model is `Vi218`.
     */
    public static Flowable<Boolean> disconnectReaderRx() {
        Logger.Companion.d("readerModelId", readerModelId.toString());

        readerSn = "";
        iceData1 = null;
        iceData2 = null;
        card = null;

        return (reader == null || readerModelId != Readers.Vi218) ? null : reader.disconnectForWebsocket();
    }

    /**
     * Must run before any method that uses `apiManager`. It stores the app credentials, builds the
     * API manager, creates the keypad and registers every API callback used by the payment chain.
     */
    public static void init(Context context, String token, String name, String baseUrl) {
        appName = name;
        appToken = token;

        apiManager = new PayMeApiManager(baseUrl);

        try {
            // Reads the platform ID only when no test ID was set; exceptions here are printed and
            // otherwise ignored.
            if (deviceId.isEmpty())
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        keypos = new BlueKeypos(context);
        set_keypos(keypos);

        // Each `init` call selects okhttp, whatever value was set before.
        choise_lib = Request_Lib.okhttp;

        try {
            // Overwrites `deviceId` with `ANDROID_ID` in every case; only a null pointer failure
            // is caught and logged.
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch(NullPointerException e) {
            Logger.Companion.e("PMEngine.init", e.getMessage());
        }
        // Every web-level event is reported as an error. If a purchase session is active, the
        // reader is also told the transaction failed and is then disconnected.
        apiManager.BaseEvents = new IBaseWebEvents() {
            @Override
            public void OnEventOccured(int responseCode, String responseDescription) {
                if (Events != null) {
                    Events.errorOccured(responseCode, responseDescription);
                }

                if (reader != null && model != null && readerModelId != null) {
                    switch (readerModelId) {
                        case AudioCombo:
                            break;
                        case ICR_K2:
                            break;
                        case Vi218:
                            ((Vi218) reader).transactionResult(false, null);
                            break;
                        case FeitianPos600:
                            ((Pos600) reader).transactionResult(false, null);
                            break;
                    }
                    disconnectReader();
                }
            }
        };

        apiManager.Events = new ApiEvents() {
            @Override
            public void loginSuccess() {
                // Copies the user from the manager so the engine's other methods can read limits
                // and the token.
                CurrentUser = apiManager.CurrentUser;
                if (Events != null && CurrentUser != null) {
                    Events.loginSuccess(CurrentUser);
                }
            }

            @Override
            public void sessionReceived(SessionResponse sessionResponse) {
                Logger.Companion.d("PMEngine.init", "Session received");
                try {
                    InputStream inputStream = new ByteArrayInputStream(sessionResponse.session.getBytes("UTF-8"));
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    StringBuilder builder = new StringBuilder();
                    // Scans for the BEGIN marker, then joins the trimmed lines up to the END
                    // marker into one base64 string with the PEM armor removed.
                    while ((line = bufferedReader.readLine()) != null) {
                        if (line.contains("-----BEGIN PUBLIC KEY-----")) {
                            while ((line = bufferedReader.readLine()) != null) {
                                if (line.contains("-----END PUBLIC KEY")) {
                                    break;
                                }

                                builder.append(line.trim());
                            }
                            break;
                        }
                    }

                    // `line` is null both when the BEGIN marker never appears and when the END
                    // marker is missing after it, so either case fails here.
                    if (line == null) {
                        throw new IOException("PUBLIC KEY not found");
                    }

                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    // The joined base64 is decoded into DER bytes and read as an X.509
                    // `SubjectPublicKeyInfo`, the usual body of a PEM public key.
                    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(builder.toString(), Base64.DEFAULT));
                    PublicKey publicKey = keyFactory.generatePublic(keySpec);

                    // RSA with OAEP padding (SHA-1 and MGF1) from the BouncyCastle provider; the
                    // key bytes are encrypted with the server's key.
                    Cipher cipher2 = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding", "BC");
                    cipher2.init(Cipher.ENCRYPT_MODE, publicKey);

                    // Random session key for 3DES, sent RSA-encrypted with the server public key
                    SecureRandom secureRandom = new SecureRandom();
                    // 24 random bytes give a three-key DESede key.
                    byte[] mkeyb = new byte[24];
                    secureRandom.nextBytes(mkeyb);

                    byte[] c2 = cipher2.doFinal(mkeyb);

                    // The RSA ciphertext is sent as hex and forms the first half of the new
                    // `iceData2`.
                    String s = bytesToHex(c2);

                    byte[] data = null;
                    try {
                        // `iceData2` still holds the hex card data that the `AudioCombo` branch
                        // stored before calling `getSession`.
                        data = hexStringToByteArray(iceData2);
                    } catch (org.apache.commons.codec.DecoderException ex) {
                        ex.printStackTrace();

                        // Bad hex ends the flow with `PaymentFailed` and code -3; no server call
                        // is made.
                        if (Events != null) {
                            PurchaseResult result = new PurchaseResult();

                            result.response_description = "Ошибка подключения ридера";
                            result.response_code = -3;

                            Events.paymentStatusUpdated(PMStatus.PaymentFailed, result);
                        }

                        return;
                    }

                    // Fixed 8-byte IV, one DESede block long, so each message's first block
                    // depends only on the key and the data.
                    byte[] iv = {102, 102, 102, 102, 102, 102, 102, 102};

                    // PKCS7 padding always adds 1 to 8 bytes; for example 20 data bytes encrypt to
                    // 24 bytes, and 16 bytes also encrypt to 24.
                    Cipher c = Cipher.getInstance("DESede/CBC/PKCS7Padding");

                    SecretKeySpec secretKeySpec2 = new SecretKeySpec(mkeyb, "DESede");
                    IvParameterSpec ivParameters = new IvParameterSpec(iv);
                    c.init(Cipher.ENCRYPT_MODE, secretKeySpec2, ivParameters);

                    byte[] encryptedData = c.doFinal(data);

                    // `iceData1` becomes the server's session key id, and `iceData2` becomes the
                    // RSA-wrapped key hex, an underscore, then the 3DES ciphertext hex.
                    iceData1 = sessionResponse.key_id;
                    iceData2 = s + '_' + bytesToHex(encryptedData);

                    // The verification result comes back in `CVMCheckResult`.
                    apiManager.CheckCardVerification(readerModelId, readerSn, iceData1, iceData2);

                } catch (InvalidKeySpecException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchPaddingException | InvalidAlgorithmParameterException | NoSuchProviderException | IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void CVMCheckResult(CheckCardVerificationResponse checkCardVerificationResponse) {
                if (checkCardVerificationResponse != null) {
                    if (!checkCardVerificationResponse.sign_required) {
                        apiManager.paymentPurchase(deviceId, appName, TransactionType.BankCard, readerModelId, readerSn, model, null, iceData1, iceData2, signature, null);
                    } else {
                        if (Events != null) {
                            Events.paymentStatusUpdated(PMStatus.SignatureRequired, null);
                        }
                    }
                } else {
                    if (Events != null) {
                        Events.errorOccured(-1001, "Ошибка интернет подключения");
                        // The disconnect happens only when a listener is registered, because it
                        // sits inside the `Events` null check.
                        disconnectReader();
                    }
                }
            }

            @Override
            public void paymentSuccess(PurchaseResult purchaseResult) {
                if (reader != null && readerSn != null && card == null) {
                    switch (readerModelId) {
                        case AudioCombo:
                            break;
                        case ICR_K2:
                            break;
                        case Vi218:
                            ((Vi218) reader).transactionResult(true, purchaseResult.emv_data);
                            break;
                        case FeitianPos600:
                            ((Pos600) reader).transactionResult(true, purchaseResult.emv_data);
                            break;
                    }
                }

                if(Events != null){
                    // Uses the context given to `init`. The update manager is built here if
                    // needed, and `checkCounter` records a refusal or an ignore before deciding
                    // whether the app sees `updateRequired`.
                    if(hasUpdate(context, getReader())) {
                        if(checkCounter())
                            Events.updateRequired();
                    }
                    // Calls `hasUpdate` a second time only for the log.
                    Logger.Companion.d("hasUpdate", String.valueOf(hasUpdate(context, getReader())));
                    Events.paymentStatusUpdated(PMStatus.PaymentSuccess, purchaseResult);
                    Events.paymentDataReceived(purchaseResult);
                }

                // The reader is closed whether or not a listener exists.
                disconnectReader();
            }

            @Override
            public void paymentFailed(PurchaseResult purchaseResult) {
                if (reader != null && readerSn != null && card == null) {
                    switch (readerModelId) {
                        case AudioCombo:
                            break;
                        case ICR_K2:
                            break;
                        case Vi218:
                            ((Vi218) reader).transactionResult(false, purchaseResult.emv_data);
                            reader = null;
                            disconnectReader();
                            break;
                        case FeitianPos600:
                            ((Pos600) reader).transactionResult(false, purchaseResult.emv_data);
                            break;
                    }
                }
                if (Events != null) {
                    Events.paymentStatusUpdated(PMStatus.PaymentFailed, purchaseResult);
                    Events.paymentDataReceived(purchaseResult);
                }
            }

            // Simple forwards from the API manager to the app listener, each skipped when no
            // listener is set.
            @Override
            public void getPaymentsResult(GetPaymentsResponse getPaymentsResponse) {
                if (Events != null) {
                    Events.getPaymentsResult(getPaymentsResponse);
                }
            }

            @Override
            public void OrderReversaled(String orderId, int code) {
                if (Events != null) {
                    Events.reversalPaymentResult(orderId, code);
                }
            }

            @Override
            public void GiftDataResult(GiftDecodeResponse response) {
                if (Events != null) {
                    Events.giftDataReceived(response.decrypted_data);
                }
            }

            @Override
            public void checkUpdates(Boolean received) {
                if(Events != null)
                    Events.checkUpdates(received);
            }
        };
    }

    /**
     * Uses the stored serial, which is an empty string after any disconnect.
     */
    public static Flowable<Object> isNeedUpdates() {
        return apiManager.checkUpdates(getReaderSn());
    }

    public static Flowable<Object> isNeedUpdates(String readerSn) {
        return apiManager.checkUpdates(readerSn);
    }

    // Logs in with login and password
    public static void login(String login, String password) {
        // The result arrives through `loginSuccess`, which fills `CurrentUser`.
        apiManager.Login(deviceId, appToken, login, password, appName);
    }

    public static void login(String userId) {
        // Fetches a user by id with the device id, not a password; any result arrives through the
        // API callbacks.
        apiManager.GetUser(deviceId, userId);
    }

    /**
     * Returns names only for devices that `isReader` accepts; if no devices are available, the
     * list is empty rather than null.
     */
    public static ArrayList<String> getDevices() {
        Set<BluetoothDevice> devices = BaseBluetoothDevice.GetAvailableDevices();

        ArrayList<String> result = new ArrayList<>();

        if (devices != null) {
            for (BluetoothDevice device : devices) {
                if (BaseBluetoothDevice.isReader(device)) {
                    result.add(device.getName());
                }
            }
        }

        return result;
    }

    /**
     * Same filter as `getDevices`, but returns the device objects needed by the connect and
     * purchase methods.
     */
    public static ArrayList<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> devices = BaseBluetoothDevice.GetAvailableDevices();
        ArrayList<BluetoothDevice> result = new ArrayList<>();

        if (devices != null) {
            for (BluetoothDevice device : devices) {
                if (BaseBluetoothDevice.isReader(device)) {
                    result.add(device);
                }
            }
        }

        return result;
    }

    public static void beginScanDevices(Context context) {
        Logger.Companion.d("PMEngine.beginScanDev", "Beginning devices scan");
        BaseBluetoothDevice.beginScanDevices(context);
    }

    public static void stopScanDevices(Context context) {
        Logger.Companion.d("PMEngine.stopScanDev", "Ending devices scan");
        BaseBluetoothDevice.stopScanDevices(context);
    }

    /**
     * Reads a gift card. Once the reader is ready, it authorizes a zero amount and starts the
     * transaction at once, without waiting for the online PIN step. Only a magstripe read is
     * decoded, and the result arrives through `GiftDataResult`.
     */
    public static void getGiftData(Context context, BluetoothDevice device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                iceData1 = null;
                iceData2 = null;
                card = null;
                signature = null;
                model = new PMStartPurchaseModel();
                model.device = device;
                readerModelId = BaseBluetoothDevice.getDeviceModel(model.device);

                switch (readerModelId) {
                    case AudioCombo:
                        break;
                    case ICR_K2:
                        break;
                    case Vi218:
                        reader = new Vi218();
                        ((Vi218) reader).BaseEvents = new Vi218.BaseReaderEvents() {
                            @Override
                            public void ErrorOccured(String message) {
                                if (Events != null) {
                                    Events.errorOccured(0, message);
                                }
                            }
                        };
                        break;
                    case FeitianPos600:
                        reader = new Pos600();
                        ((Pos600) reader).BaseEvents = new Pos600.BaseReaderEvents() {
                            @Override
                            public void ErrorOccured(String message) {
                                if (Events != null)
                                    Events.errorOccured(0, message);
                            }
                        };
                        break;
                }
                reader.Events = new BaseReader.ICRK2Events() {
                    @Override
                    public void ReaderReady(String SN) {
                        if (Events != null) {
                            Events.paymentStatusUpdated(PMStatus.ReaderConnectionSuccess, null);
                        }

                        readerSn = SN;

                        // Today's date is formatted as two-digit year, month and day, with the US
                        // locale so the digits do not depend on device settings.
                        DateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.US);
                        Calendar cal = Calendar.getInstance();
                        // Uses the same fixed first argument as `purchase`, with an amount of 0.
                        reader.authorize("1234567812345678", 0L, dateFormat.format(cal.getTime()));

                        reader.startTransaction();
                    }

                    @Override
                    public void CardInserted() {
                        if (Events != null) {
                            Events.paymentStatusUpdated(PMStatus.ProcessingData, null);
                        }
                    }

                    @Override
                    public void ICDataReceived(String emvTL, String emvData, CardTypes cardType, String SN) {
                        if (Events != null) {
                            Events.errorOccured(-1, "Используйте карту магнитной полосой");
                        }
                    }

                    @Override
                    public void MagDataReceived(String magData, String SN) {
                        // The raw magnetic data is stored and sent to the decode call together
                        // with the reader serial.
                        card = SN;
                        if (Events != null) {
                            Events.paymentStatusUpdated(PMStatus.ProcessingData, null);
                        }
                        apiManager.GiftDecode(readerSn, SN, 0);
                    }

                    @Override
                    public void OnErrorOccured(String data) {
                        if (Events != null) {
                            Events.errorOccured(0, data);
                        }
                    }
                };
                if (Events != null) {
                    Events.paymentStatusUpdated(PMStatus.ReaderConnecting, null);
                }
                reader.initConnection(context, device);
            }
        }).start();
    }

    /**
     * Checks run in order and the first failure throws with a message meant for the user;
     * `CurrentUser` must be set. The limits are inclusive, so an amount equal to `min_transaction`
     * passes.
     */
    public static void validatePurchaseModel(PMStartPurchaseModel model) throws Exception {
        if (model.amount < CurrentUser.limits.min_transaction) {
            throw new Exception("Слишком малая сумма транзакции, проверьте ваши лимиты!");
        }

        if (model.amount > CurrentUser.limits.max_transaction) {
            throw new Exception("Слишком большая сумма транзакции, проверьте ваши лимиты!");
        }

        // Email is optional; only a non-empty value must match the platform email pattern.
        if (model.email != null && !model.email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(model.email).matches()) {
            throw new Exception("Некорректный емейл!");
        }

        // Phone is optional; a non-empty value must be 10 to 15 characters long, so 9 is rejected
        // and 15 is accepted.
        if (model.phone != null && !model.phone.isEmpty() && (model.phone.length() < 10 || model.phone.length() > 15)) {
            throw new Exception("Некорректный номер телефона!");
        }

        if (model.device == null) {
            throw new Exception("Не указан Pin-Pad!");
        }
    }

    /**
     * The installed callback stores the PIN flag, reports that the connection succeeded and starts
     * the transaction on whichever reader is current when it fires.
     */
    private static void overrideOnlinePIN() {
        onlinePINEvents = new OnlinePINEvents() {
            @Override
            public void setOnlinePIN(Boolean onlinePINEnabled) {
                OnlinePINEnabled = onlinePINEnabled;
                if (Events != null) {
                    Events.paymentStatusUpdated(PMStatus.ReaderConnectionSuccess, null);
                }
                reader.startTransaction();
            }
        };
    }

    /**
     * Validation runs on the caller's thread and reports failures as code 0 without starting a
     * connection. The reader work then runs on a new thread.
     */
    public static void purchase(Context context, PMStartPurchaseModel startPurchaseModel) {
        try {
            validatePurchaseModel(startPurchaseModel);
        } catch (Exception ex) {
            if (Events != null) {
                Events.errorOccured(0, ex.getMessage());
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The session model is replaced only inside the thread, after validation has
                // passed.
                model = startPurchaseModel;
                iceData1 = null;
                iceData2 = null;
                card = null;
                signature = null;
                readerModelId = BaseBluetoothDevice.getDeviceModel(model.device);

                switch (readerModelId) {
                    case AudioCombo:
                        break;
                    case ICR_K2:
                        break;
                    case Vi218:
                        reader = new Vi218();
                        Logger.Companion.d("PMEngine.purchase", "using Vi218 reader");
                        ((Vi218) reader).BaseEvents = new Vi218.BaseReaderEvents() {
                            @Override
                            public void ErrorOccured(String message) {
                                if (Events != null)
                                    Events.errorOccured(0, message);

                                disconnectReader();
                            }
                        };
                        break;
                    case FeitianPos600:
                        Logger.Companion.d("PMEngine.purchase", "using Pos600 reader");
                        reader = new Pos600();
                        ((Pos600) reader).BaseEvents = new Pos600.BaseReaderEvents() {
                            @Override
                            public void ErrorOccured(String message) {
                                if (Events != null)
                                    Events.errorOccured(0, message);

                                disconnectReader();
                            }
                        };
                        break;
                }
                reader.Events = new BaseReader.ICRK2Events() {
                    @Override
                    public void ReaderReady(String SN) {
                        try {
                            readerSn = SN;

                            DateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.US);
                            Calendar cal = Calendar.getInstance();
                            // The amount is sent in minor units, rounded to the nearest unit; for
                            // example 12.34 becomes 1234.
                            reader.authorize("1234567812345678", Math.round(startPurchaseModel.amount * 100.0), dateFormat.format(cal.getTime()));

                            // With `false`, this installs the online PIN callback and runs the
                            // update check; the transaction starts only when that callback is
                            // invoked.
                            getInfo(context, getReader(), false);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void CardInserted() {
                        if (Events != null) {
                            Events.paymentStatusUpdated(PMStatus.ProcessingData, null);
                        }
                    }

                    // Each model packs chip data differently, so the two `iceData` values and the
                    // next call are chosen per model.
                    @Override
                    public void ICDataReceived(String emvTL, String emvData, CardTypes cardType, String SN) {
                        if (Events != null) {
                            Events.paymentStatusUpdated(PMStatus.ProcessingData, null);
                        }
                        switch (readerModelId) {
                            case Vi218:
                                // `Vi218` data must have the form "A_B" with at least one
                                // underscore: the part before it becomes `iceData1` and the part
                                // after it becomes `iceData2`.
                                iceData1 = emvData.split("_")[0];
                                iceData2 = emvData.split("_")[1];
                                apiManager.CheckCardVerification(readerModelId, readerSn, iceData1, iceData2);
                                break;
                            case FeitianPos600:
                                iceData1 = emvData;
                                iceData2 = emvData;
                                // On `Pos600`, a magnetic card read reported here skips
                                // verification and asks for a signature straight away, passing the
                                // serial as the status payload.
                                if (cardType == CardTypes.Magnet) {
                                    if (Events != null) {
                                        Events.paymentStatusUpdated(PMStatus.SignatureRequired, SN);
                                    }
                                } else {
                                    apiManager.CheckCardVerification(Readers.FeitianPos600, readerSn, emvData, emvData);
                                }
                                break;
                            case ICR_K2:
                                iceData1 = emvData;
                                // `ICR_K2` sends the chip data with the fixed marker "emv" as the
                                // second value.
                                iceData2 = "emv";
                                apiManager.CheckCardVerification(readerModelId, readerSn, iceData1, iceData2);
                                break;
                            case AudioCombo:
                                iceData1 = "emv";
                                iceData2 = emvData;
                                // `AudioCombo` data is encrypted in `sessionReceived` before
                                // verification, so a session is requested first.
                                apiManager.getSession();
                                break;
                        }
                    }

                    @Override
                    public void MagDataReceived(String magData, String SN) {
                        card = SN;

                        String cardNumber = null;

                        switch (readerModelId) {
                            case Vi218:
                                // The first three hex bytes give three field lengths, and those
                                // fields are skipped. For example, a prefix "020300" means 2+3+0=5
                                // bytes, so 10 hex characters are skipped. The last 4 hex
                                // characters are also dropped.
                                int length1 = Integer.parseInt(SN.substring(0, 2), 16);
                                int length2 = Integer.parseInt(SN.substring(2, 4), 16);
                                int length3 = Integer.parseInt(SN.substring(4, 6), 16);

                                String result = SN.substring((length1 + length2 + length3) * 2, SN.length() - 4);
                                // The text after the last "1A" is decoded from hex to characters,
                                // so a remainder "AB1A3132" leaves "3132", which decodes to "12".
                                // Without a "1A", the whole remainder is decoded.
                                String[] t2_b2 = result.split("1A");
                                String t2 = t2_b2[t2_b2.length - 1];

                                try {
                                    cardNumber = new String(hexStringToByteArray(t2));
                                } catch (org.apache.commons.codec.DecoderException ex) {
                                    ex.printStackTrace();
                                }
                                Logger.Companion.d("PMEngine.MagDataRec", cardNumber != null ? "track 2 decoded" : "track 2 not decoded");
                                break;
                            case ICR_K2:
                                // `ICR_K2` disconnects as soon as the magnetic data arrives.
                                reader.disconnect();
                                break;
                            case AudioCombo:
                                // For `AudioCombo`, the first 8 characters of the data become the
                                // reader serial.
                                readerSn = SN.substring(0, 8);
                                break;
                        }

                        if (Events != null) {
                            // Every model then asks for a signature. The card number is non-null
                            // only when the `Vi218` decode succeeded.
                            Events.paymentStatusUpdated(PMStatus.SignatureRequired, cardNumber);
                        }
                    }

                    @Override
                    public void OnErrorOccured(String data) {
                        if (Events != null) {
                            Events.errorOccured(0, data);
                        }
                    }
                };
                if (Events != null) {
                    Events.paymentStatusUpdated(PMStatus.ReaderConnecting, null);
                }
                reader.initConnection(context, model.device);
            }
        }).start();

        // Runs on the caller's thread right after the worker starts, in parallel with the reader
        // connection.
        LocationHelper.getInstance().updateLocation(context);
    }

    public static Boolean checkVersion(String fromServer){
        ClientParams cP =  new ClientParams();
        return cP.checkVersion(fromServer);
    }

    /**
     * Call this after `SignatureRequired`. It reuses the stored session fields and, unlike the
     * no-signature path in `CVMCheckResult`, passes the stored magnetic data `card`.
     */
    public static void continuePurchase(PMSignatureView view) {
        if (Events != null) {
            Events.paymentStatusUpdated(PMStatus.ProcessingData, null);
        }
        signature = view.getPngImage();

        apiManager.paymentPurchase(deviceId, appName, TransactionType.BankCard, readerModelId, readerSn, model, card, iceData1, iceData2, signature, null);
    }

    /**
     * Same as the view overload, but takes the signature bytes directly.
     */
    public static void continuePurchase(byte[] sign) {
        if (Events != null) {
            Events.paymentStatusUpdated(PMStatus.ProcessingData, null);
        }
        signature = sign;

        apiManager.paymentPurchase(deviceId, appName, TransactionType.BankCard, readerModelId, readerSn, model, card, iceData1, iceData2, signature, null);
    }

    /**
     * Only closes the reader and clears the session fields.
     */
    public static void cancelPurchase() {
        disconnectReader();
    }

    public static void getPayments() {
        // Results arrive asynchronously through `getPaymentsResult`.
        apiManager.getMonthPayments();
    }

    public static void paymentReversal(String orderId) {
        // The outcome arrives through `OrderReversaled` as the order id and a code.
        apiManager.paymentReversal(orderId);
    }

    public static SlipResponse getSlipCheque(String orderId) {
        // Returns the manager's result directly instead of through the `Events` listener.
        return apiManager.getSlipCheque(orderId);
    }

    public static CheckCardRejectStatusResponse checkCardRejectStatus(CheckCardRejectStatusRequest checkCardRejectStatusRequest) {
        // Like the slip call, this returns the result directly rather than through a callback.
        return apiManager.checkCardRejectStatus(checkCardRejectStatusRequest);
    }
}
