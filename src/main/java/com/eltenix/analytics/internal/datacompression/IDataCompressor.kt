/*
 * Compresses a whole byte array at a caller-chosen level into a new array.
 */
package com.eltenix.analytics.internal.datacompression

interface IDataCompressor {
    /**
     * Throws when the data cannot be compressed.
     */
    fun compressData(data: ByteArray, level: Int): ByteArray
}
