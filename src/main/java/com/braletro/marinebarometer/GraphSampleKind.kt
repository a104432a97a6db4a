/*
 * String constants that tag the kind of each graph sample; as plain strings, any value can be
 * stored or compared.
 */
package com.braletro.marinebarometer

object GraphSampleKind {
    const val NORMAL = "NORMAL"
    const val ECO = "ECO"
    const val NORMAL_INTERPOLATED = "NORMAL_INTERPOLATED"
    const val ECO_INTERPOLATED = "ECO_INTERPOLATED"
    const val LONG_GAP_INTERPOLATED = "LONG_GAP_INTERPOLATED"
}
