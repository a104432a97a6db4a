/*
 * Two-state altimeter link flag; fromStored maps null or unknown stored names to UNLINKED.
 */
package com.braletro.marinebarometer

enum class AltimeterLinkState {
    LINKED,
    UNLINKED;

    fun displayLabel(): String = if (this == LINKED) "Linked" else "Unlinked"

    companion object {
        fun fromStored(value: String?): AltimeterLinkState =
            values().firstOrNull { it.name == value } ?: UNLINKED
    }
}
