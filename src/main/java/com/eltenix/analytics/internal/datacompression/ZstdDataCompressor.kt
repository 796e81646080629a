/*
 * Backs IDataCompressor with the zstd library's one-shot Zstd.compress, passing level through
 * unchanged.
 */
package com.eltenix.analytics.internal.datacompression

import com.github.luben.zstd.Zstd

/**
 * One zstd frame, with the content size in its header.
 */
class ZstdDataCompressor : IDataCompressor {
    override fun compressData(data: ByteArray, level: Int): ByteArray = Zstd.compress(data, level)
}
