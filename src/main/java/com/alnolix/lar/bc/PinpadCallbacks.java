package com.alnolix.lar.bc;

/**
 * What the pinpad library asks of the application: showing messages, the PIN entry screen and
 * menus, and learning that an operation was aborted.
 */
public interface PinpadCallbacks {

    /**
     * Shows a message; messageId selects the text and line2 is free text (may be null).
     */
    int onShowMessage(int messageId, String line2);

    /**
     * Shows the PIN entry screen with the amount and the number of digits typed so far.
     */
    int onShowPinEntry(String line1, long amount, int numDigits);

    void onAbort();

    /**
     * Shows a menu of items; the choice is given back through menuResult.
     */
    void onShowMenu(int titleId, String titleParameter, String[] items, MenuResult menuResult);

    /**
     * Receives the answer to a menu.
     */
    interface MenuResult {

        /**
         * @param result result code, 0 when an item was chosen
         * @param item   index of the chosen item
         */
        void setResult(int result, int item);
    }
}
