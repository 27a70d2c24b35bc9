package com.belrelia.dtefmobile;

import android.app.Activity;
import android.widget.Button;

/**
 * The app's on-screen PIN keypad, handed to the smart POS pinpad for PIN entry.
 */
public class CKeyMapButtons {
    public Button btn0;
    public Button btn1;
    public Button btn2;
    public Button btn3;
    public Button btn4;
    public Button btn5;
    public Button btn6;
    public Button btn7;
    public Button btn8;
    public Button btn9;
    public Button btnCancel;
    public Button btnConfirm;
    public Button btnClear;
    public Activity activity;
}
