package com.obrifen.cast.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import kotlin.ranges.coerceAtLeast

/**
 * Thread-safe halka buffer (decoder yazar / encoder okur).
 * Tasma olursa en eski veriyi sessizce atar.
 */
class PcmRingBuffer(capacityBytes: Int) {
    /**
     * Capacity is never below 4096 bytes.
     */
    private val buf = ByteArray(capacityBytes.coerceAtLeast(4096))
    private var readPos = 0
    private var writePos = 0
    private var size = 0

    @Synchronized fun clear() {
        readPos = 0; writePos = 0; size = 0
    }

    @Synchronized fun available(): Int = size
    @Synchronized fun capacity(): Int = buf.size
    @Synchronized fun freeSpace(): Int = buf.size - size

    /** Veriyi ekle. Yer yoksa en eski byte'lari silerek sigdir. */
    @Synchronized fun write(src: ByteArray, offset: Int, length: Int): Int {
        if (length <= 0) return 0
        var off = offset; var len = length
        while (len > 0) {
            // When full, the oldest bytes are dropped. With 65536 bytes of capacity that is 1024
            // bytes, never fewer than 256 and never more than the bytes still to write.
            if (size == buf.size) {
                // en eski veriden buf.size/64 (en az 256) byte at, yeni veriye yer ac
                val drop = (buf.size / 64).coerceAtLeast(256).coerceAtMost(len)
                readPos = (readPos + drop) % buf.size
                size -= drop
            }
            val space = buf.size - size
            if (space <= 0) break
            // The copy stops at the physical end of the array, and the next pass wraps to index 0.
            val chunk = min(len, min(space, buf.size - writePos))
            System.arraycopy(src, off, buf, writePos, chunk)
            writePos = (writePos + chunk) % buf.size
            size += chunk; off += chunk; len -= chunk
        }
        // Because old data is dropped to make room, all requested bytes normally get written.
        return length - len
    }

    /** PCM oku. Yeterli veri yoksa okuduğu kadarını döndür. */
    @Synchronized fun read(dst: ByteArray, offset: Int, length: Int): Int {
        // A short read returns what is buffered, and 0 when empty; it never blocks.
        val n = min(length, size)
        if (n <= 0) return 0
        var off = offset; var len = n
        while (len > 0) {
            val chunk = min(len, buf.size - readPos)
            System.arraycopy(buf, readPos, dst, off, chunk)
            readPos = (readPos + chunk) % buf.size
            size -= chunk; off += chunk; len -= chunk
        }
        return n
    }

    /** ShortArray yardımcısı (little-endian 16-bit olarak yazar). */
    fun writeShorts(samples: ShortArray, count: Int) {
        // count must not exceed samples.size. Each sample takes two bytes.
        val bytes = ByteArray(count * 2)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, count)
        write(bytes, 0, bytes.size)
    }
}
