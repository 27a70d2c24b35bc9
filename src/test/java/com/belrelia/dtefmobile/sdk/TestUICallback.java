package com.belrelia.dtefmobile.sdk;

import android.content.Context;
import android.widget.Button;

import com.belrelia.dtefmobile.CKeyMapButtons;

import java.util.List;

/**
 * The app's UICallback in tests: it shows nothing, confirms, and chooses no option, gives no input
 * and no keypad. Tests override what they watch or answer.
 */
public class TestUICallback implements UICallback {

    /** An on-screen PIN keypad of plain buttons. */
    public static CKeyMapButtons keypad(Context context) {
        CKeyMapButtons keys = new CKeyMapButtons();
        keys.btn0 = new Button(context);
        keys.btn1 = new Button(context);
        keys.btn2 = new Button(context);
        keys.btn3 = new Button(context);
        keys.btn4 = new Button(context);
        keys.btn5 = new Button(context);
        keys.btn6 = new Button(context);
        keys.btn7 = new Button(context);
        keys.btn8 = new Button(context);
        keys.btn9 = new Button(context);
        keys.btnCancel = new Button(context);
        keys.btnConfirm = new Button(context);
        keys.btnClear = new Button(context);
        return keys;
    }

    public void onMessage(String message) {
    }

    public boolean onConfirmation(String message) {
        return true;
    }

    public int onSelectOption(String title, List<String> options) {
        return -1;
    }

    public String onInput(InputModel<String> input) {
        return null;
    }

    public CKeyMapButtons onPinKeypad() {
        return null;
    }

    public void onPinKeypadClose() {
    }
}
