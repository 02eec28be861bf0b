/*
 * Asks the user to type four characters and checks them against a value set through setValidCard.
 * Each text change starts a thread that waits one second and then checks the field on the UI
 * thread. A four-character match hides the keyboard and fires CardValidated once; a four-character
 * mismatch clears the field. The context must be an Activity, since it is cast for UI-thread
 * posting and focus lookup.
 */
package ru.elsatra.PayMe.Views.Payment;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import ru.elsatra.PayMe.R;

public class ViewValidateCardControl extends FrameLayout
{
    /**
     * Expected four characters; while it is null, no entry can match, so each four-character entry
     * is cleared.
     */
    String validCard;
    EditText tbxCard;
    /**
     * Set on the first match and never reset, so later delayed checks do nothing and CardValidated
     * fires at most once.
     */
    boolean validCardEntered = false;
    public CardValidationEvents Events;

    public interface CardValidationEvents
    {
        void CardValidated();
    }

    public void setValidCard(String validCard) {
        this.validCard = validCard;
    }

    /**
     * Posts the focus and keyboard request to the UI thread, so it can be called from any thread.
     */
    public void showKeyboard()
    {
        ((Activity)getContext()).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                tbxCard.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(tbxCard, 0);
            }
        });
    }

    public ViewValidateCardControl(final Context context)
    {
        super(context);
        inflate(context, R.layout.layout_validatecard, this);

        tbxCard = findViewById(R.id.tbxCard);
        tbxCard.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(final Editable s)
            {
                final TextWatcher tw = this;

                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try {
                            // The check runs one second after each edit; if the sleep is
                            // interrupted, the exception is printed and the check still runs.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ((Activity)context).runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The length is read when the delayed check runs, not when the
                                // edit happened, so several pending checks all see the current
                                // text.
                                if (tbxCard.getText().length()==4 && !validCardEntered)
                                {
                                    if (s.toString().equals(validCard))
                                    {
                                        validCardEntered = true;

                                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                                        View view = ((Activity)context).getCurrentFocus();

                                        if (view != null)
                                        {
                                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                        }

                                        if (Events != null) Events.CardValidated();
                                    }
                                    else
                                    {
                                        // The watcher is detached while clearing so that
                                        // setText("") does not schedule another delayed check.
                                        tbxCard.removeTextChangedListener(tw);
                                        tbxCard.setText("");
                                        tbxCard.addTextChangedListener(tw);
                                    }
                                }
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }
}
