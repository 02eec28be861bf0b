/*
 * Checks a typed payment amount against the current user's transaction limits, showing a message
 * dialog and returning false at the first failed check, and true when all checks pass.
 */
package ru.elsatra.PayMe.Engine.Helpers;

import android.content.Context;

import java.util.Locale;

import ru.elsatra.PMCore.PMEngine;

public class ValidationHelper {

    public static boolean ValidateAmountString(Context context, String amountString)
    {
        if (amountString==null || amountString.isEmpty())
        {
            DialogHelper.ShowMessageDialog(context, "Введите сумму!");
            return false;
        }
        double amount;
        try {
            // Double.valueOf also accepts forms such as "1e3" or surrounding spaces; any parse
            // exception is reported as not a number.
            amount = Double.valueOf(amountString);
        } catch (Exception ignored) {
            DialogHelper.ShowMessageDialog(context, "Сумма должна быть числом!");
            return false;
        }
        // Both bounds are inclusive: with a minimum of 10.00, an amount of 10 passes and 9.99
        // fails.
        if (amount < PMEngine.CurrentUser.limits.min_transaction)
        {
            DialogHelper.ShowMessageDialog(context, "Сумма должна быть не менее " + String.format(Locale.US, "%.2f", PMEngine.CurrentUser.limits.min_transaction) + PMEngine.CurrentUser.currency.symbol + ".");
            return false;
        }
        if (amount > PMEngine.CurrentUser.limits.max_transaction)
        {
            DialogHelper.ShowMessageDialog(context, "Сумма должна быть не более " + String.format(Locale.US, "%.2f", PMEngine.CurrentUser.limits.max_transaction) + PMEngine.CurrentUser.currency.symbol + ".");
            return false;
        }

        return true;
    }
}
