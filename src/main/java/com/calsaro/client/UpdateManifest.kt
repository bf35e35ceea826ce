/*
 * Pairs an update version string with an sha256 value that may be null.
 */
package com.calsaro.client

internal data class UpdateManifest(
    val version: String,
    val sha256: String?,
)
