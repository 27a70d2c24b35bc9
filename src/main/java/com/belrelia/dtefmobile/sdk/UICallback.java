package com.belrelia.dtefmobile.sdk;

import com.belrelia.dtefmobile.CKeyMapButtons;

import java.util.List;

/**
 * What the app implements to show the SDK's prompts. Calls come on the SDK's worker thread.
 */
public interface UICallback {

    void onMessage(String message);

    /** @return true for yes. */
    boolean onConfirmation(String message);

    /** @return the chosen option's index in options, or -1 to cancel. */
    int onSelectOption(String title, List<String> options);

    /** @return the typed value (an amount in cents), or null to cancel. */
    String onInput(InputModel<String> input);

    /** The on-screen keypad the pinpad reads the PIN through. */
    CKeyMapButtons onPinKeypad();

    /** PIN entry ended: the keypad may be hidden. */
    void onPinKeypadClose();
}
