/*
 * Keeps the text of an EditText starting with the +7 prefix. After each change, text shorter than
 * two characters is replaced by +7 with the cursor placed after it.
 */
package ru.elsatra.PayMe.Engine;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class PhoneTextWatcher implements TextWatcher {

    EditText tbxPhone;

    public PhoneTextWatcher(EditText tbxPhone){
        this.tbxPhone = tbxPhone;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length()<2) {
            tbxPhone.setText("+7");
            tbxPhone.setSelection(2);
        }
        // Leading characters are deleted one at a time until the field's text begins with +7.
        while (!tbxPhone.getText().toString().substring(0, 2).equals("+7"))
            s.delete(0, 1);
    }
}
