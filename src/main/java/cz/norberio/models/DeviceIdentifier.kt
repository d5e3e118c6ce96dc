/*
 * Holds a device's id, export key and domain, and builds the HTTPS URL that fetches that device's
 * JSON output.
 */
package cz.norberio.models

import android.net.Uri

data class DeviceIdentifier(
    val id: String,
    val key: String,
    val domain: Domain
) {
    /**
     * valueOf matches constant names such as "DATLOG_EU", not host strings like "datlog.eu"; any
     * other string throws.
     */
    @Throws(IllegalArgumentException::class)
    constructor(id: String, key: String, domainString: String) : this(id, key, Domain.valueOf(domainString))

    /**
     * Uri.Builder percent-encodes id and key as query values.
     */
    fun formDeviceUrl(): String =
        Uri.Builder()
            .scheme("https")
            .authority(domain.domainString)
            .appendPath("vystup-json-android.php")
            .appendQueryParameter("id", id)
            .appendQueryParameter("export_key", key)
            .build().toString()

    enum class Domain(val domainString: String) {
        CZ("norberio.cz"),
        EU("tmep.eu"),
        DATLOG_CZ("datlog.cz"),
        DATLOG_EU("datlog.eu")
    }
}
