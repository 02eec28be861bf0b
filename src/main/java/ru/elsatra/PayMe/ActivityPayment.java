/*
 * Runs one card purchase screen. It reads a PMStartPurchaseModel from the launching intent,
 * registers its callbacks on PMEngine's static hooks, and shows one step view at a time inside
 * layoutRoot as the engine reports progress: reader, processing, card validation, signature,
 * success or error. The errorOccured and paymentStatusUpdated callbacks switch to the UI thread
 * before they touch any view. Every step change goes through SetControl, which cross-fades the
 * views and recolors the background to match the step. Cancel, relogin and back actions leave by
 * starting ActivityMain or ActivityLogin, and location updates are requested from the permission
 * result and removed in onStop.
 */
package ru.elsatra.PayMe;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;
import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PMCore.PMEngineEvents;
import ru.elsatra.PMCore.PMSignatureView;
import ru.elsatra.PMCore.PMStartPurchaseModel;
import ru.elsatra.PMCore.ReaderUpdateEvents;
import ru.elsatra.PMCore.Update.UpdaterEvents;
import ru.elsatra.PayMe.DataModule.ActiveBluetoothTerminal;
import ru.elsatra.PayMe.Engine.Helpers.BluetoothHelper;
import ru.elsatra.PayMe.Engine.Helpers.DialogHelper;
import ru.elsatra.PayMe.Engine.Helpers.NetworkHelper;
import ru.elsatra.PayMe.Engine.Helpers.PermissionHelper;
import ru.elsatra.PayMe.Engine.NotifyHelpers;
import ru.elsatra.PayMe.Views.Payment.ViewErrorStep;
import ru.elsatra.PayMe.Views.Payment.ViewProcessingStep;
import ru.elsatra.PayMe.Views.Payment.ViewReaderStep;
import ru.elsatra.PayMe.Views.Payment.ViewSignatureControl;
import ru.elsatra.PayMe.Views.Payment.ViewSuccessStep;
import ru.elsatra.PayMe.Views.Payment.ViewValidateCardControl;

public class ActivityPayment extends ActivityBase {
    /**
     * Purchase parameters parsed with Gson from the intent extra; the same object goes to the
     * reader, signature, success and error views and to PMEngine.purchase.
     */
    PMStartPurchaseModel model;

    /**
     * Millisecond stamp taken from the intent; 0 means it is absent and turns off the start delay
     * in StartTransaction.
     */
    Long startTimestamp = 0L;

    /**
     * Step view now attached to layoutRoot, null before the first SetControl; it changes only when
     * a fade-out ends, or at once when nothing was shown yet, and onBackPressed branches on its
     * type.
     */
    View currentView;

    /**
     * Step views are built once in onCreate and reused across retries; only validateControl is
     * rebuilt, in RetryRequested.
     */
    ViewSignatureControl signatureControl;
    ViewReaderStep readerControl;
    ViewValidateCardControl validateControl;
    ViewErrorStep errorControl;
    ViewSuccessStep successControl;
    ViewProcessingStep processingControl;

    /**
     * Holds the step views; SetControl empties it before adding the next one.
     */
    FrameLayout layoutRoot;
    /**
     * Shared instance whose progress dialog is opened in updateRequired and later passed to
     * DialogHelper.UpdateCompleted by the reader update callbacks.
     */
    DialogHelper dh;

    LocationListener locationListener;
    /**
     * Latest fix stored by locationListener; null until the first update arrives.
     */
    Location location;
    LocationManager locationManager;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int PERMISSION_LOCATION = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the extra to hold PMStartPurchaseModel JSON.
        model = new Gson().fromJson(this.getIntent().getStringExtra("PMStartPurchaseModel"), PMStartPurchaseModel.class);
        // A missing device, or one without an address, is replaced by the currently active
        // Bluetooth terminal.
        if (model.device == null || model.device.getAddress() == null)
            model.device = ActiveBluetoothTerminal.device;
        // Defaults to 0 when the extra is absent, so the purchase starts without delay.
        startTimestamp = getIntent().getLongExtra("startTimestamp", 0);

        setContentView(R.layout.payment_layout);
        layoutRoot = findViewById(R.id.layout_root);
        dh = new DialogHelper();

        // Overwrites the engine's static callback holder, so engine events reach the activity that
        // set it most recently.
        PMEngine.Events = new PMEngineEvents() {
            public void updateRequired() {
                // A yes answer opens a progress dialog and starts the reader update only when
                // there is internet access; a no answer dismisses the dialog and disconnects the
                // reader.
                dh.ShowAskDialog(ActivityPayment.this, "Для вашего ридера доступны обновления. Обновить сейчас?", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dh.ShowProgressDialog(ActivityPayment.this);
                        dialog.dismiss();
                        // Without internet the progress dialog is closed, a message is shown and
                        // the reader is disconnected, so the update is never started.
                        if (NetworkHelper.getInternetAccess(getApplicationContext())) {
                            PMEngine.updateReader(BluetoothHelper.getDevice(getApplicationContext()));
                        } else {
                            dh.DismissProgressDialog();
                            DialogHelper.ShowMessageDialog(getApplicationContext(), "Отсутствует подключение к интернету.");
                            PMEngine.disconnectReader();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dh.DismissProgressDialog();
                        PMEngine.disconnectReader();
                    }
                });
            }

            // Step views are touched only inside runOnUiThread; the log call runs on the caller's
            // thread.
            public void errorOccured(final int errorCode, final String error) {
                Logger.d("Processing Error: " + error);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: error "Declined" with errorCode 51 shows "Declined" and then
                        // the code on a new line; errorCode 0 adds nothing.
                        errorControl.setError(ActivityPayment.this, model, error + (errorCode != 0 ? ("\nКод: " + errorCode) : ""));
                        // Code 2 marks the error fatal. Cancelling a fatal error opens
                        // ActivityLogin instead of ActivityMain.
                        if (errorCode == 2) {
                            errorControl.setFatal(true);
                        }
                        SetControl(errorControl);
                        NotifyHelpers.failNotify(ActivityPayment.this);
                    }
                });
            }

            // Maps each engine status to a step change; statuses not listed in the switch leave
            // the screen unchanged.
            public void paymentStatusUpdated(final PMEngine.PMStatus status, final Object addInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (status) {
                            case SignatureRequired:
                                Logger.d("Signature required");
                                // Null addInfo goes straight to the signature step. Otherwise
                                // addInfo is the card number: validateControl gets its last four
                                // characters, and its CardValidated handler then moves on to
                                // signatureControl.
                                if (addInfo == null) {
                                    SetControl(signatureControl);
                                } else {
                                    String cardNumber = (String) addInfo;
                                    // Needs at least four characters; for a number ending in 4242
                                    // the value passed is "4242".
                                    validateControl.setValidCard(cardNumber.substring(cardNumber.length() - 4, cardNumber.length()));
                                    SetControl(validateControl);
                                }
                                break;
                            case ReaderConnecting:
                                readerControl.startConnectingAnimation();
                                break;
                            case ReaderConnectionFailed:
                                errorControl.setError(ActivityPayment.this, model, "Ошибка интернет подключения!. Попробуйте еще раз.");
                                SetControl(errorControl);
                                break;
                            case ReaderConnectionSuccess:
                                // Before the swipe prompt appears, internet access is checked;
                                // without it the error step is shown and the reader is
                                // disconnected.
                                if (NetworkHelper.getInternetAccess(getApplicationContext())) {
                                    readerControl.startSwipingAnimation();
                                } else {
                                    errorControl.setError(ActivityPayment.this, model, "Ошибка интернет подключения!");
                                    SetControl(errorControl);
                                    PMEngine.disconnectReader();
                                }
                                break;
                            case ProcessingData:
                                // Same internet check before the processing step, with the same
                                // error path.
                                if (NetworkHelper.getInternetAccess(getApplicationContext())) {
                                    SetControl(processingControl);
                                } else {
                                    errorControl.setError(ActivityPayment.this, model, "Ошибка интернет подключения!");
                                    SetControl(errorControl);
                                    PMEngine.disconnectReader();
                                }
                                break;
                            case PaymentFailed:
                                // addInfo must be a PurchaseResult here. A null result only
                                // disconnects the reader and leaves the current step on screen.
                                PurchaseResult res = (PurchaseResult) addInfo;
                                if (res != null) {
                                    Logger.d("Processing Error: " + res.message);
                                    PMEngine.disconnectReader();
                                    errorControl.setError(ActivityPayment.this, model, res.message + (res.response_code != 0 ? ("\nКод: " + res.response_code) : ""));
                                    // Response code 2 is handled like errorCode 2 in errorOccured:
                                    // the error step is marked fatal.
                                    if (res.response_code == 2) {
                                        errorControl.setFatal(true);
                                    }
                                    SetControl(errorControl);
                                    NotifyHelpers.failNotify(ActivityPayment.this);
                                } else {
                                    PMEngine.disconnectReader();
                                }
                                break;
                            case PaymentSuccess:
                                PMEngine.disconnectReader();
                                SetControl(successControl);
                                NotifyHelpers.successNotify(ActivityPayment.this);
                                PMEngine.disconnectReader();
                                break;
                        }
                    }
                });
            }
        };

        // Each step is built before any engine call that could report a status for it.
        readerControl = new ViewReaderStep(this, model);
        processingControl = new ViewProcessingStep(this);
        signatureControl = new ViewSignatureControl(this, model);
        signatureControl.Events = new ViewSignatureControl.SignEvents() {
            // Hands the captured signature to the engine and shows the processing step until a
            // later status replaces it.
            public void SignReceived(PMSignatureView sig) {
                SetControl(processingControl);
                PMEngine.continuePurchase(sig);
            }

            @Override
            public void SignCanceled() {
                // Cancels the engine purchase before leaving for ActivityMain.
                PMEngine.cancelPurchase();
                CancelPayment();
            }
        };
        errorControl = new ViewErrorStep(this);
        errorControl.Events = new ViewErrorStep.ErrorEvents() {
            public void RetryRequested() {
                // A retry clears the old signature and rebuilds validateControl with the same
                // handler, then runs StartTransaction again, including its delay check.
                signatureControl.Clear();

                validateControl = new ViewValidateCardControl(ActivityPayment.this);
                validateControl.Events = new ViewValidateCardControl.CardValidationEvents() {
                    public void CardValidated() {
                        SetControl(signatureControl);
                    }
                };
                StartTransaction();
            }

            @Override
            public void CancelRequested() {
                // For a fatal error only ActivityLogin is started; otherwise CancelPayment starts
                // ActivityMain.
                if (errorControl.isFatal()) {
                    startActivity(new Intent(ActivityPayment.this, ActivityLogin.class));
                } else {
                    CancelPayment();
                }
            }

            @Override
            public void ReloginRequired() {
                // Cancels the engine purchase before opening ActivityLogin; the fatal path in
                // CancelRequested does not cancel it.
                PMEngine.cancelPurchase();
                startActivity(new Intent(ActivityPayment.this, ActivityLogin.class));
            }
        };
        successControl = new ViewSuccessStep(this, model);
        validateControl = new ViewValidateCardControl(this);
        validateControl.Events = new ViewValidateCardControl.CardValidationEvents() {
            public void CardValidated() {
                SetControl(signatureControl);
            }
        };
        // Only onLocationChanged does anything: it keeps the newest fix in location.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Logger.d("Location changed: " + location.toString());
                ActivityPayment.this.location = location;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // Results of update checks are only logged.
        PMEngine.updaterEvents = new UpdaterEvents() {
            @Override
            public void checkUpdates(Boolean available) {
                ru.elsatra.PMCore.Logger.Companion.d("checkUpdates", String.valueOf(available));
            }

            @Override
            public void errorOccured(int errorCode, String error) {
                ru.elsatra.PMCore.Logger.Companion.d("checkUpdates errorOccured", errorCode + "  " + error);
            }
        };

        // All three outcomes go through DialogHelper.UpdateCompleted with dh; an update error
        // reports the same message as a successful update.
        PMEngine.readerUpdateEvents = new ReaderUpdateEvents() {
            @Override
            public void UpdateResult(Boolean result) {
                DialogHelper.UpdateCompleted(dh, ActivityPayment.this, "Обновление завершено.");
            }

            @Override
            public void DisableInternet() {
                DialogHelper.UpdateCompleted(dh, ActivityPayment.this, "Отсутствует подключение к интернету.");
            }

            @Override
            public void errorOccured(int errorCode, String error) {
                DialogHelper.UpdateCompleted(dh, ActivityPayment.this, "Обновление завершено.");
            }
        };
        // Runs only after all step views and listeners exist, because engine callbacks use them.
        // On recreation from saved state the purchase already running is not started again: its
        // callbacks now reach this instance, which shows the reader step.
        if (savedInstanceState == null)
            StartTransaction();
        else
            SetControl(readerControl);

        // Stops device scanning; StartPurchase stops it again right before the purchase, which on
        // the delayed path runs up to 5000 ms later.
        PMEngine.stopScanDevices(getApplicationContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_LOCATION: {
                // Needs both the first and the second result granted; otherwise a dialog tells the
                // user that location access is off.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    try {
                        // The network provider is preferred over GPS, and with neither no updates
                        // are requested. A minimum time and distance of 0 deliver every update.
                        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                        } else if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)){
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                        }
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                } else {
                    PermissionHelper.ShowMessageDialog(this, this, "Отключены сведения о местоположении, проверьте разрешения приложения");
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        try {
            // locationManager is set only after the permission was granted, so it can still be
            // null here.
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back never closes the activity directly. The reader and
        // processing steps only show a hint, the error step behaves like its Cancel, and the
        // signature, validation and success steps open ActivityMain; with no step shown nothing
        // happens.
        if (currentView instanceof ViewReaderStep)
            DialogHelper.ShowMessageDialog(this, "Что бы отменить оплату, нажмите кнопку \"Отмена\" на устройстве!");
        else if (currentView instanceof ViewProcessingStep)
            DialogHelper.ShowMessageDialog(this, "Дождитесь ответа от сервера!");
        else if (currentView instanceof ViewErrorStep)
            ((ViewErrorStep) currentView).Events.CancelRequested();
        else if (currentView instanceof ViewSignatureControl || currentView instanceof ViewValidateCardControl || currentView instanceof ViewSuccessStep) {
            startActivity(new Intent(this, ActivityMain.class));
        }
    }

    /**
     * Starts ActivityMain without finishing this activity and without cancelling the engine
     * purchase.
     */
    private void CancelPayment() {
        this.startActivity(new Intent(ActivityPayment.this, ActivityMain.class));
    }

    /**
     * Shows the reader step first, then starts the purchase. When startTimestamp is set and less
     * than 5000 ms have passed, the delay is the time left until 5000 ms. For example, 1200 ms
     * after the stamp the purchase runs 3800 ms later; at 5000 ms or more it runs at once.
     */
    private void StartTransaction() {
        SetControl(readerControl);
        long now = System.currentTimeMillis();
        // Within 5 seconds of startTimestamp the purchase is started with a delay
        if (startTimestamp != 0 && now - startTimestamp < 5000) {
            // new Handler() binds to the calling thread's Looper, so this has to run on a thread
            // that has one, such as the UI thread during onCreate.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    StartPurchase();
                }
            }, 5000 - (now - startTimestamp));
        } else {
            StartPurchase();
        }
    }

    /**
     * Failures from the engine are printed and shown on the error step.
     */
    private void StartPurchase() {
        try {
            // Scanning is stopped again because on the delayed path this runs seconds after
            // onCreate stopped it.
            PMEngine.stopScanDevices(getApplicationContext());
            PMEngine.purchase(ActivityPayment.this.getApplicationContext(), model);
        } catch (Exception e) {
            e.printStackTrace();
            // Shows the exception's message as the error text.
            errorControl.setError(ActivityPayment.this, model, e.getMessage());
            SetControl(errorControl);
        }
    }

    /**
     * Does nothing when content is already the current view. Otherwise, on the UI thread, the
     * current view fades out over 300 ms, content replaces it and fades in over 300 ms; with no
     * current view, content is added and faded in at once. currentView changes only when the
     * fade-out ends, so a second call within those 300 ms compares against the old view.
     */
    private void SetControl(final View content) {
        if (currentView != content) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                    fadeOut.setDuration(300);
                    fadeOut.setFillAfter(true);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Removing the old step first also detaches any earlier copy of
                            // content, so the reused view can be added again without already
                            // having a parent.
                            layoutRoot.removeAllViews();
                            layoutRoot.addView(content);
                            currentView = content;

                            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                            fadeIn.setFillAfter(true);
                            fadeIn.setDuration(300);

                            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The keyboard opens only after the validation view has fully
                                    // faded in.
                                    if (content instanceof ViewValidateCardControl) {
                                        validateControl.showKeyboard();
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            currentView.startAnimation(fadeIn);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    if (currentView != null) {
                        currentView.startAnimation(fadeOut);
                    } else {
                        layoutRoot.addView(content);
                        currentView = content;
                        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                        fadeIn.setFillAfter(true);
                        fadeIn.setDuration(300);
                        currentView.startAnimation(fadeIn);
                    }
                    // The background color is picked by step type: one color for the error step,
                    // another for success and a third for every other step.
                    if (content instanceof ViewErrorStep) {
                        animateColor("#d86c6c");
                    } else if (content instanceof ViewSuccessStep) {
                        animateColor("#01ae93");
                    } else {
                        animateColor("#367cca");
                    }
                }
            });
        }
    }

    /**
     * Fades layoutRoot's background from its current color to colorTo over 300 ms, starting after
     * 500 ms, by interpolating the ARGB channels. The cast needs a ColorDrawable background, and
     * setBackgroundColor keeps it a ColorDrawable for later calls.
     */
    public void animateColor(String colorTo) {
        ColorDrawable colorDrawable = (ColorDrawable) layoutRoot.getBackground();
        int colorFrom = colorDrawable.getColor();

        // colorTo must be a string that Color.parseColor accepts, such as "#RRGGBB".
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, Color.parseColor(colorTo));
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                layoutRoot.setBackgroundColor((int) animator.getAnimatedValue());
            }
        });
        colorAnimation.setDuration(300);
        colorAnimation.setStartDelay(500);
        colorAnimation.start();
    }
}
