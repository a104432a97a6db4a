package com.braletro.marinebarometer

import android.net.Uri

/**
 * Small immutable view of a SAF document row.
 */
private data class SafDocumentInfo(
    val uri: Uri,
    val name: String?,
    val isDirectory: Boolean,
    val length: Long
)
