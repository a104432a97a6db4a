/*
 * Lists the QNH, QFE and QNE modes; fromStored maps null or unknown names to QNH.
 */
package com.braletro.marinebarometer

enum class AltimeterMode {
    QNH,
    QFE,
    QNE;

    fun displayLabel(): String = name

    companion object {
        fun fromStored(value: String?): AltimeterMode =
            values().firstOrNull { it.name == value } ?: QNH
    }
}
