package com.braletro.marinebarometer

/**
 * Same text as WATCHDOG_APP_VERSION in the receiver; the two are separate constants.
 */
internal const val MAIN_APP_VERSION = "1.9.0"
