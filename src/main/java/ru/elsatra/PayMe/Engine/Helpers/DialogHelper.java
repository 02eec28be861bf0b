/*
 * Builds the app's dialogs: a static notice, a yes/cancel prompt, a blocking progress dialog shown
 * during updates, and two pickers for server environments. The notice and the prompt are shown
 * through runOnUiThread, so callers may be on any thread, but the Context they pass must be an
 * Activity. The environment picker maps each list position to a fixed API address, kabuki address
 * and label. setParams then pushes these into PMEngine, stores the position as "Env" in the "auth"
 * preferences, and clears saved credentials when the environment changes. The static preferences,
 * current_env and urlWeb are shared by all instances, and urlWeb must be assigned before an
 * environment is picked.
 */
package ru.elsatra.PayMe.Engine.Helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PayMe.Engine.Models.ShowUrlWebsocket;
import ru.elsatra.PayMe.R;

public class DialogHelper {

    /**
     * Held per instance so that DismissProgressDialog on the same instance can close it; calling
     * ShowProgressDialog twice replaces the reference, and the earlier dialog stays open.
     */
    private ProgressDialog pd;
    /**
     * Static "auth" preferences assigned by either picker and read by setParams, so it is null
     * until one of the pickers has opened.
     */
    static SharedPreferences preferences;
    /**
     * Position of the environment last applied; it is loaded from "Env" (default 0) when
     * ShowUrlDialog opens and compared in setParams to detect a switch.
     */
    static int current_env;
    /**
     * Static hook that setParams calls last; it is dereferenced without a null check, so it must
     * be set before an environment is picked.
     */
    public static ShowUrlWebsocket urlWeb;


    /**
     * The notice cannot be dismissed by back or by touching outside, only by its single close
     * button; the builder is configured on the caller's thread, while creating and showing happen
     * on the UI thread.
     */
    public static void ShowMessageDialog(final Context context, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder
                .setTitle("Уведомление")
                .setMessage(message)
                .setPositiveButton("Закрыть", null);

            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        AlertDialog dialog = builder.create();
                        dialog.show();

                        // The font is set after show because the message view exists only once the
                        // dialog is displayed; any exception in showing or styling is caught, so
                        // it never reaches the UI thread.
                        TextView messageText = dialog.findViewById(android.R.id.message);
                        Typeface custom_font = Typeface.createFromAsset(context.getAssets(),  "fonts/Roboto-Regular.ttf");
                        messageText.setTypeface(custom_font);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Static but takes the instance that opened the progress dialog, because that instance holds
     * the reference to dismiss. The steps run in order: close the progress dialog, queue the
     * notice, then disconnect the reader.
     */
    public static void UpdateCompleted(DialogHelper self, final Context context, final String message) {
        self.DismissProgressDialog();
        ShowMessageDialog(context, message);
        PMEngine.disconnectReader();
    }

    public void ShowProgressDialog(Context context) {
        pd = new ProgressDialog(context);
        pd.setMessage("Идет обновление. Пожалуйста подождите. Не закрывайте приложение и не выключайте терминал.");
        pd.setCanceledOnTouchOutside(false);
        pd.show();
    }

    public void DismissProgressDialog() {
        if(pd != null){
            pd.dismiss();
        }
    }

    /**
     * The yes and no listeners may be null, which simply closes the dialog; unlike
     * ShowMessageDialog, an exception raised on the UI thread here is not caught.
     */
    public void ShowAskDialog(final Context context, final String message, DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder
                .setMessage(message)
                .setPositiveButton("Да", onYes)
                .setNegativeButton("Отмена", onNo);

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = builder.create();
                dialog.show();

                TextView messageText = dialog.findViewById(android.R.id.message);
                Typeface custom_font = Typeface.createFromAsset(context.getAssets(),  "fonts/Roboto-Regular.ttf");
                messageText.setTypeface(custom_font);
            }
        });
    }

    /**
     * The nine list entries are matched by position to the switch cases 0 to 8, so any entry that
     * is added or moved needs a matching case. The username, password and rememberMe views are
     * passed on to setParams, which clears them when the environment changes.
     */
    public void ShowUrlDialog(Context context, TextView textView, EditText username, EditText password, CheckBox rememberMe) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle("Select URl: ");

        preferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("SrvMob0");
        arrayAdapter.add("SrvBeta");

        arrayAdapter.add("SrvBo0");
        arrayAdapter.add("SrvBo1");

        arrayAdapter.add("SrvKz0");
        arrayAdapter.add("SrvKz1");

        arrayAdapter.add("SrvStage");
        arrayAdapter.add("SrvTestApiMobile");
        arrayAdapter.add("Свой url");

        // Read before any choice is made, so setParams can compare the new position with the
        // stored one.
        current_env = preferences.getInt("Env", 0);

        // Cancel does not leave the setting unchanged: it applies the first environment at
        // position 0. If the stored environment was different, the saved credentials are also
        // cleared.
        builderSingle.setNegativeButton(
                "Cancel",
                (dialog, which) -> {
                    setParams(textView, "https://mob-0-api-mobile.vendor.example/", "https://mob-0-kabuki.vendor.example/", "mob0", 0, username, password, rememberMe);
                    dialog.dismiss();
                });

        builderSingle.setAdapter(
                arrayAdapter, (dialog, which) -> {
                    switch (which){
                        case 0:{
                            setParams(textView, "https://mob-0-api-mobile.vendor.example/", "https://mob-0-kabuki.vendor.example/",  "mob0", which, username, password, rememberMe);
                            break;
                        }
                        case 1:{
                            setParams(textView, "https://beta-api-mobile.vendor.example/", "https://beta-kabuki.vendor.example/", "beta", which, username, password, rememberMe);
                            break;
                        }
                        case 2:{
                            setParams(textView, "https://bo-0-api-mobile.vendor.example/", "https://bo-0-api-mobile.vendor.example/", "bo0", which, username, password,  rememberMe);
                            break;
                        }
                        case 3:{
                            setParams(textView, "https://bo-1-api-mobile.vendor.example/", "https://bo-1-api-mobile.vendor.example/", "bo1", which, username, password, rememberMe);
                            break;
                        }
                        case 4:{
                            setParams(textView, "https://kz-0-api-mobile.vendor.example/", "https://kz-0-kabuki.vendor.example/","kz0", which, username, password, rememberMe);
                            break;
                        }
                        case 5:{
                            setParams(textView, "https://kz-1-api-mobile.vendor.example/", "https://kz-1-kabuki.vendor.example/","kz1", which, username, password, rememberMe);
                            break;
                        }
                        case 6:{
                            setParams(textView, "https://stage-api-mobile.vendor.example/", "https://stage-kabuki.vendor.example/","stage", which, username, password, rememberMe);
                            break;
                        }
                        case 7:{
                            setParams(textView, "https://test-api-mobile.vendor.example/", "https://arc-0-kabuki.vendor.example/","test api", which, username, password, rememberMe);
                            break;
                        }
                        case 8:{
                            AlertDialog.Builder builderInner = new AlertDialog.Builder(context);
                            builderInner.setIcon(R.drawable.ic_launcher);
                            builderInner.setTitle("Write URl: ");

                            final EditText input = new EditText(context);
                            input.setText("http://");
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT);
                            input.setLayoutParams(lp);
                            builderInner.setView(input);

                            builderInner.setNegativeButton("Cancel",
                                    (dialog1, which2) -> dialog.dismiss());

                            builderInner.setPositiveButton("Enter", (dialog13, which1) -> {
                                setParams(textView,input.getText().toString(),input.getText().toString(), "self url" ,which, username, password, rememberMe);
                                PMEngine.offSSL();
                            });
                            builderInner.show();
                        }
                            break;

                    }
                });
        builderSingle.show();
    }

    /**
     * Picks the TMS websocket address by list position, 0 to 8, and passes only that address to
     * PMEngine; no preference, label or credential state is touched. Cancel applies a fixed
     * address rather than keeping the current one.
     */
    public void showUrlTMS(Context context) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle("Select websocket URl: ");

        preferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("https://mob-0-ws-tms.vendor.example");
        arrayAdapter.add("https://beta-tms.vendor.example");

        arrayAdapter.add("https://bo-0-tms.vendor.example");
        arrayAdapter.add("https://bo-1-tms.vendor.example");

        arrayAdapter.add("https://kz-0-tms.vendor.example");
        arrayAdapter.add("https://kz-1-tms.vendor.example");

        arrayAdapter.add("https://stage-tms.vendor.example");
        arrayAdapter.add("https://test-api-tms.vendor.example");
        arrayAdapter.add("Свой url");

        builderSingle.setNegativeButton(
                "Cancel",
                (dialog, which) -> {
                    setWebsocket("https://kz-1-ws-tms.vendor.example");
                    dialog.dismiss();
                });

        builderSingle.setAdapter(
                arrayAdapter, (dialog, which) -> {
                    switch (which){
                        case 0:{
                            setWebsocket("https://mob-0-tms.vendor.example");
                            break;
                        }
                        case 1:{
                            setWebsocket("https://beta-tms.vendor.example");
                            break;
                        }
                        case 2:{
                            setWebsocket("https://bo-0-tms.vendor.example");
                            break;
                        }
                        case 3:{
                            setWebsocket("https://bo-1-tms.vendor.example");
                            break;
                        }
                        case 4:{
                            setWebsocket("https://kz-0-tms.vendor.example");
                            break;
                        }
                        case 5:{
                            setWebsocket("https://kz-1-tms.vendor.example");
                            break;
                        }
                        case 6:{
                            setWebsocket("https://stage-tms.vendor.example");
                            break;
                        }
                        case 7:{
                            setWebsocket("https://test-api-tms.vendor.example");
                            break;
                        }
                        case 8:{
                            AlertDialog.Builder builderInner = new AlertDialog.Builder(context);
                            builderInner.setIcon(R.drawable.ic_launcher);
                            builderInner.setTitle("Write URl: ");

                            final EditText input = new EditText(context);
                            input.setText("http://");
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT);
                            input.setLayoutParams(lp);
                            builderInner.setView(input);

                            builderInner.setNegativeButton("Cancel",
                                    (dialog1, which2) -> dialog.dismiss());

                            builderInner.setPositiveButton("Enter", (dialog13, which1) -> {
                                // The typed text is passed on unchecked, and unlike the API picker
                                // the SSL setting is left as it is.
                                setWebsocket(input.getText().toString());
                            });
                            builderInner.show();
                        }
                        break;

                    }
                });
        builderSingle.show();
    }

    private void setWebsocket(String websocket){
        PMEngine.setTmsURL(websocket);
    }


    /**
     * Example: "Env" is stored as 0 and the user picks position 1. Since 1 != 0, Token and
     * Password become "" and RememberMe becomes false, and the three fields are emptied; then
     * current_env and "Env" become 1. Picking 1 again keeps the credentials.
     */
    private void setParams(TextView view,String url, String kabuki, String name, int env, EditText username, EditText password, CheckBox rememberMe){
        PMEngine.onSSL();
        PMEngine.setAddress(url);
        PMEngine.setKabuki(kabuki);
        view.setText(name);
        AboutHelper.setUrls(name);

        if(env != current_env){
            // The credentials are overwritten with empty values rather than removed, so readers of
            // these keys get "" or false afterwards.
            preferences.edit().putString("Token", "").apply();
            preferences.edit().putString("Password", "").apply();
            preferences.edit().putBoolean("RememberMe", false).apply();

            username.setText("");
            password.setText("");
            rememberMe.setChecked(false);
        }

        current_env = env;
        preferences.edit().putInt("Env", env).apply();

        // The hook runs only after the addresses, the label and "Env" are all updated.
        urlWeb.showUrl();
    }

}
