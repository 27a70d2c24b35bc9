package com.belrelia.mobile.logger

/**
 * Logger names; the APOS ones are the names the pinpad classes log under.
 */
object LogType {
    enum class DTEFMobile(val value: String) { LOGCAT("LOGCAT") }

    enum class APOS(val value: String) {
        DEFAULT("Pinpad"),
        EMV("APOSChipController"),
        BC("BC"),
        CALLBACKS("PinpadCallbacks"),
        APOSCardController("APOSEventController"),
        APOSPinpadController("APOSPinpadController"),
        PinpadProviderAPOS("PinpadProviderAPOS")
    }
}
