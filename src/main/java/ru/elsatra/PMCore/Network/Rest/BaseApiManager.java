/*
 * Sends the SDK's REST requests and reports results through the ApiEvents listener. Most
 * operations fill a request model on the calling thread, then start a new thread that calls
 * SendPostAndProcess. When the response is non-null and Events is set, that thread fires a
 * callback; a null response usually produces no callback at all, with purchases as the exception.
 * Login and GetUser write shared state: CurrentUser, the static BaseWebService.access_token and,
 * once, ClientParams.phoneId. getSlipCheque and checkCardRejectStatus instead return their
 * response on the caller's thread. checkUpdates wraps a GET against the TMS server in a Flowable.
 */
package ru.elsatra.PMCore.Network.Rest;

import android.os.Build;

import io.reactivex.Flowable;

import java.util.Calendar;

import ru.elsatra.PMCore.Devices.Readers.Readers;
import ru.elsatra.PMCore.Helpers.BuildHelper;
import ru.elsatra.PMCore.Helpers.ClientParams;
import ru.elsatra.PMCore.Helpers.LocationHelper;
import ru.elsatra.PMCore.Network.Rest.Models.PMCurrency;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.CheckCardRejectStatusRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.CheckCardVerificationRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.GetDayOrdersRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.GetUserRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.GiftDecodeRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.LoginRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.OrderReversalRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.OrderSlipRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.PaymentRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.CheckCardRejectStatusResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.CheckCardVerificationResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.CheckUpdatesResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.GetPaymentsResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.GiftDecodeResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.LoginResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.ReversalResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SessionResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SignResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SlipResponse;
import ru.elsatra.PMCore.Network.Rest.Models.TransactionType;
import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PMCore.PMStartPurchaseModel;

abstract class BaseApiManager extends BaseWebService {
    /**
     * Listener for results; while it is null, finished requests are dropped without notice.
     */
    public ApiEvents Events;
    public LoginResponse CurrentUser;
    protected String Locale;
    /**
     * Starts as the build-time TMS address; checkUpdates may overwrite it in dev builds, and the
     * new value then stays for every later call.
     */
    private String tmsURL = BuildHelper.TMSServer;

    BaseApiManager(String locale) {
        Locale = locale;
    }

    public void Login(String deviceId, String appToken, String username, String password, String ver) {
        ClientParams clientParams = new ClientParams();
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.app_token = appToken;
        loginRequest.login = username;
        loginRequest.password = password;
        loginRequest.locale = Locale;
        loginRequest.phoneId = deviceId;
        // The static phoneId is filled only while it is still empty, so the first device id seen
        // by Login or GetUser is kept for the process.
        if (ClientParams.phoneId.equals("")) {
            ClientParams.phoneId = deviceId;
        }
        loginRequest.client_os = clientParams.get_client_os();
        // Uses the caller's version with a literal SDK suffix rather than get_client_app_version,
        // so ver "2.3" is sent as "2.3 | SDK 1.1.0 srvProd".
        loginRequest.client_app_version = ver + " | SDK 1.1.0 srvProd";
        loginRequest.client_device_name = clientParams.getDeviceName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; a null response ends the thread with no callback, so
                // a failed login is not reported to Events.
                LoginResponse lr = BaseApiManager.this.SendPostAndProcess("login", loginRequest, LoginResponse.class);

                if (lr != null) {
                    // A missing currency defaults to RUB with the ruble sign; for KZT the tenge
                    // sign is filled in only when the server sent an empty symbol.
                    if (lr.currency == null) {
                        lr.currency = new PMCurrency();
                        lr.currency.code = "RUB";
                        lr.currency.symbol = "\u20BD";
                    } else if (lr.currency.code.equals("KZT")) {
                        if (lr.currency.symbol.isEmpty())
                            lr.currency.symbol = "\u20B8";
                    }

                    // User and token are stored before loginSuccess fires, so the callback can
                    // already read CurrentUser.
                    BaseApiManager.this.CurrentUser = lr;
                    BaseWebService.access_token = lr.access_token;
                    if (BaseApiManager.this.Events != null)
                        BaseApiManager.this.Events.loginSuccess();
                }
            }
        }).start();
    }

    /**
     * Reuses a token from an earlier session: it is stored synchronously before the request
     * starts. Unlike Login, the response's token is not copied back, and a KZT symbol is always
     * replaced.
     */
    public void GetUser(String deviceId, String accessToken) {
        BaseWebService.access_token = accessToken;
        GetUserRequest getUserRequest = new GetUserRequest();
        getUserRequest.phoneId = deviceId;
        if (ClientParams.phoneId.equals("")) {
            ClientParams.phoneId = deviceId;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoginResponse lr = BaseApiManager.this.SendPostAndProcess("get_user", getUserRequest, LoginResponse.class);
                if (lr != null) {
                    if (lr.currency == null) {
                        lr.currency = new PMCurrency();
                        lr.currency.code = "RUB";
                        lr.currency.symbol = "\u20BD";
                    } else if (lr.currency.code.equals("KZT")) {
                        lr.currency.symbol = "\u20B8";
                    }
                    BaseApiManager.this.CurrentUser = lr;
                    if (BaseApiManager.this.Events != null)
                        BaseApiManager.this.Events.loginSuccess();
                }
            }
        }).start();
    }

    public void getSession() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request body is a bare Object, so no fields are sent.
                SessionResponse lr = BaseApiManager.this.SendPostAndProcess("get_session", new Object(), SessionResponse.class);
                if (lr != null && BaseApiManager.this.Events != null) BaseApiManager.this.Events.sessionReceived(lr);
            }
        }).start();
    }

    public void CheckCardVerification(Readers readers, String sn, String data1, String data2) {
        CheckCardVerificationRequest request = new CheckCardVerificationRequest();
        request.device_ice_data1 = data1;
        request.device_ice_data2 = data2;
        request.device_serial = sn;
        // The reader type is sent as its enum ordinal, so reordering the Readers constants changes
        // the id the server receives.
        request.device_model_id = readers.ordinal();

        new Thread(new Runnable() {
            @Override
            public void run() {
                CheckCardVerificationResponse lr = BaseApiManager.this.SendPostAndProcess("checkcvm", PMEngine.getAnswer(), request, CheckCardVerificationResponse.class);
                if (lr != null && BaseApiManager.this.Events != null)
                    BaseApiManager.this.Events.CVMCheckResult(lr);
            }
        }).start();
    }

    public void getMonthPayments() {
        Calendar startDate = Calendar.getInstance();
        // The window is the last 30 days up to now: a call at 14:00 asks for 14:00 thirty days
        // back through 14:00 today.
        startDate.add(Calendar.DAY_OF_YEAR, -30);
        GetDayOrdersRequest orderRequest = new GetDayOrdersRequest();
        orderRequest.date_from = startDate.getTime();
        orderRequest.date_to = Calendar.getInstance().getTime();

        new Thread(new Runnable() {
            @Override
            public void run() {
                GetPaymentsResponse lr = BaseApiManager.this.SendPostAndProcess("payments", orderRequest, GetPaymentsResponse.class);
                if (lr != null && BaseApiManager.this.Events != null)
                    BaseApiManager.this.Events.getPaymentsResult(lr);
            }
        }).start();
    }

    public void paymentReversal(String trans_id) {
        // The start callback fires synchronously on the caller's thread before the request; a null
        // response later gives no completion callback.
        if (BaseApiManager.this.Events != null) BaseApiManager.this.Events.OrderReversalStarted();
        OrderReversalRequest reversalRequest = new OrderReversalRequest();
        reversalRequest.trans_id = trans_id;

        new Thread(new Runnable() {
            @Override
            public void run() {
                ReversalResponse lr = BaseApiManager.this.SendPostAndProcess("reversal", reversalRequest, ReversalResponse.class);
                if (lr != null && BaseApiManager.this.Events != null)
                    BaseApiManager.this.Events.OrderReversaled(lr.trans_id, lr.response_code);
            }
        }).start();
    }

    /**
     * Blocking call on the caller's thread; the response, possibly null, is returned directly
     * instead of through Events.
     */
    public SlipResponse getSlipCheque(String trans_id) {
        OrderSlipRequest slipRequest = new OrderSlipRequest();
        slipRequest.trans_id = trans_id;
        return this.SendPostAndProcess("getslipcheque", slipRequest, SlipResponse.class);
    }

    public void GiftDecode(String serialNumber, String data, int deviceModelId) {
        GiftDecodeRequest giftRequest = new GiftDecodeRequest();
        giftRequest.sn = serialNumber;
        giftRequest.ice_data1 = data;
        // Unlike the other card calls, the model id is passed through as given rather than taken
        // from a Readers ordinal.
        giftRequest.device_model_id = deviceModelId;

        new Thread(new Runnable() {
            @Override
            public void run() {
                GiftDecodeResponse lr = BaseApiManager.this.SendPostAndProcess("gift_decode", giftRequest, GiftDecodeResponse.class);
                if (lr != null && BaseApiManager.this.Events != null)
                    BaseApiManager.this.Events.GiftDataResult(lr);
            }
        }).start();
    }

    public void paymentPurchase(String deviceId, String ver, TransactionType type, final Readers readers, final String serialNumber, final PMStartPurchaseModel purchaseData, final String IcData1, final String IcData1_1, final String IcData2, final byte[] sign, final Object data) {
        ClientParams clientParams = new ClientParams();
        final PaymentRequest orderPay = new PaymentRequest();
        orderPay.payment_amount = purchaseData.amount;
        // Location is sampled from LocationHelper once, when the request is built, not when it is
        // sent.
        orderPay.payment_lat = LocationHelper.getInstance().latitude;
        orderPay.payment_lng = LocationHelper.getInstance().longitude;
        orderPay.payment_description = purchaseData.describe;
        orderPay.customer_email = purchaseData.email;
        orderPay.customer_phone = purchaseData.phone;
        orderPay.device_serial = serialNumber;

        orderPay.device_model_id = readers.ordinal();
        orderPay.client_os = clientParams.get_client_os();
        orderPay.client_app_version = ver + " | SDK 1.1.0 srvProd";
        orderPay.client_device_name = clientParams.get_client_device_name();
        orderPay.payment_info = purchaseData.addInfo;
        //Добавление параметров
        orderPay.merchant_id = purchaseData.merchantId;
        orderPay.terminal_id = purchaseData.terminalId;
        orderPay.phoneId = deviceId;

        // IcData1 alone takes precedence; otherwise IcData1_1 and IcData2 are used only as a pair.
        // If IcData1 is null and either of the pair is null, neither card-data field is set.
        if (IcData1 != null) {
            orderPay.device_ice_data1 = IcData1;
        } else if(IcData1_1 != null && IcData2 != null) {
            orderPay.device_ice_data1 = IcData1_1;
            orderPay.device_ice_data2 = IcData2;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                PurchaseResult lr;
                // With a signature, the raw bytes are uploaded first and their id is attached as
                // customer_sign before the purchase is posted; if the upload yields no id, no
                // purchase is sent.
                if (sign != null) {
                    SignResponse img = BaseApiManager.this.SendRawPostAndProcess("sign", sign, SignResponse.class);
                    if (img != null && img.id != null) {
                        orderPay.customer_sign = img.id;
                        lr = BaseApiManager.this.SendPostAndProcess("purchase", orderPay, PurchaseResult.class);
                    } else {
                        // Leaving lr null makes the code below also send paymentFailed(null), so
                        // the caller gets both the -1001 event and the failure callback.
                        lr = null;
                        // PM wrong sign
                        if (BaseApiManager.this.Events != null) {
                            BaseApiManager.this.BaseEvents.OnEventOccured(-1001, "Не удалось отправить подпись");
                        }
                    }
                } else {
                    lr = BaseApiManager.this.SendPostAndProcess("purchase", orderPay, PurchaseResult.class);
                }
                if (lr != null) {
                    // Code 0 means success. On any other code a response_code of 0 is replaced
                    // with -2 and a "no bank response" description, so a failed result never
                    // reports 0: code 5 with response_code 0 becomes response_code -2.
                    if (lr.code == 0) {
                        if (BaseApiManager.this.Events != null)
                            BaseApiManager.this.Events.paymentSuccess(lr);
                    } else {
                        if (lr.response_code == 0) {
                            lr.response_code = -2;
                            lr.response_description = "Нет ответа от банка";
                        }
                        if (BaseApiManager.this.Events != null)
                            BaseApiManager.this.Events.paymentFailed(lr);
                    }
                } else if (BaseApiManager.this.Events != null)
                    BaseApiManager.this.Events.paymentFailed(null);
            }
        }).start();
    }

    /**
     * Avoids repeating the maker: manufacturer "acme" with model "X1" gives "Acme X1", and model
     * "acme X1" gives "Acme X1". The prefix check is case-sensitive, so "Acme" with "acme X1"
     * gives "Acme acme X1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input gives "". Only the first character is touched, so "aBC" becomes "ABC"
     * and "Abc" is returned unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public CheckCardRejectStatusResponse checkCardRejectStatus(CheckCardRejectStatusRequest checkCardRejectStatusRequest) {
        // Blocking call; the response, or null, is returned on the caller's thread.
        return this.SendPostAndProcess("ic_cid_check", checkCardRejectStatusRequest, CheckCardRejectStatusResponse.class);
    }

    public Flowable<Object> checkUpdates(String serverDeviceId) {
        // Parsing and re-rendering normalises the id, so "00A1F" becomes "a1f". This runs at call
        // time, so a non-hex id, or one above 7FFFFFFFFFFFFFFF, throws before any Flowable is
        // returned.
        String HexStr = Long.toHexString(Long.valueOf(serverDeviceId, 16));

        // generate calls this lambda on each downstream request. Every call performs one blocking
        // GET on the thread that requests, then emits and completes, so a subscriber receives one
        // item.
        return Flowable.generate(emitter -> {
            if(BuildHelper.isDev){
                // The override applies only in dev builds and is written into the tmsURL field, so
                // it also affects later calls.
                if(PMEngine.getTmsURL()!=null) {
                    tmsURL = PMEngine.getTmsURL();
                }
            }

            try {
                // The TMS base addresses in BuildHelper end without a slash, so the path supplies
                // one, followed by the normalised hex id and the info suffix.
                CheckUpdatesResponse response = this.GetProcess(tmsURL + "/v1/devices/" + HexStr + "/info", CheckUpdatesResponse.class);
                emitter.onNext(response);
                emitter.onComplete();
            } catch (Exception e) {
                // Any failure, whether network or parsing, is reported as the same generic
                // connection error, and the original exception is not attached.
                emitter.onError(new Throwable("Ошибка интернет подключения"));
            }
        });
    }
}
