package com.lorvinex.cert_upload

/**
 * Represents a display name for a certificate option to be shown in a selection list.
 * Contains text to display to user and an ID corresponding to this
 * name.
 */
data class CertificateOption(
    val id: Int,
    val name: String
) {
    /**
     * Returns only the name, so list widgets that display toString() show the name without the id.
     */
    override fun toString(): String {
        return name
    }
}
