/*
 * Turns an Identifiers value into a map of request headers and wraps it, with the JSON body and
 * the compressor, in a RequestContent. A new header map is built on every getContent call, and an
 * optional id that is null gets no header at all rather than an empty value.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.datacompression.IDataCompressor

class ContentBuilder(private var dataCompressor: IDataCompressor) : IContentBuilder {

    companion object {
        const val KEY_DEVICE_ID = "DeviceId"
        const val KEY_PREVIOUS_DEVICE_ID = "PreviousDeviceId"
        const val KEY_USER_ID = "UserId"
        const val KEY_PREVIOUS_USER_ID = "PreviousUserId"
        private const val KEY_BACKEND_DEVICE_ID = "EltenixId"
        private const val KEY_BACKEND_CROSS_PLATFORM_ID = "CrossPlatformEltenixId"
        private const val KEY_ID_TIMESTAMP = "EltenixIdTimestamp"
        const val KEY_PLATFORM_KEY = "PlatformKey"
        private const val KEY_ID_ENCODING = "X-Id-Encoding"
    }

    /**
     * mutableMapOf keeps insertion order, so base64Headers later yields headers in the order they
     * are put here; the non-string Eltenix ids and the timestamp are written with toString.
     */
    private fun putHeaders(ids: Identifiers): Map<String, String> {
        val headers: MutableMap<String, String> = mutableMapOf()
        headers[KEY_DEVICE_ID] = ids.deviceId
        ids.previousDeviceId?.let { headers[KEY_PREVIOUS_DEVICE_ID] = it }
        ids.userId?.let { headers[KEY_USER_ID] = it }
        ids.previousUserId?.let { headers[KEY_PREVIOUS_USER_ID] = it }
        ids.eltenixId?.let { headers[KEY_BACKEND_DEVICE_ID] = it.toString() }
        ids.crossPlatformEltenixId?.let { headers[KEY_BACKEND_CROSS_PLATFORM_ID] = it.toString() }
        ids.eltenixIdTimestamp?.let { headers[KEY_ID_TIMESTAMP] = it.toString() }
        ids.platformKey?.let { headers[KEY_PLATFORM_KEY] = it }
        // Always added. It marks the ids listed in RequestContent.encodingKeys as base64-encoded,
        // while the Eltenix ids and timestamp stay plain.
        headers[KEY_ID_ENCODING] = "base64"
        return headers
    }

    /**
     * DeviceId is the only id that is always sent.
     */
    override fun getContent(json: String, ids: Identifiers): IRequestContent =
        RequestContent(json, putHeaders(ids), dataCompressor)
}
