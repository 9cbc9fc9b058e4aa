/*
 * Lists the provider kinds a CloudAccount can point to.
 */
package com.syrolin.audiobooks.model

enum class CloudProviderType {
    HARI_CLOUD_EDGE,
    GOOGLE_DRIVE_OAUTH,
    GOOGLE_DRIVE_SHARED,
    GOOGLE_DRIVE_SAF,
    LOCAL_FOLDER,
    WEBDAV,
    YOUTUBE
}
