// A stand-in for the Android LAME wrapper com.naman14:androidlame (not published on Maven), for this
// test host: only the builder members encoder/Mp3Encoder.kt calls; AndroidLame encodes with jump3r.
package com.naman14.androidlame

class LameBuilder {
    enum class Mode { STEREO, JSTEREO, MONO, DEFAULT }

    internal var inRate = 44100
    internal var outRate = 0
    internal var channels = 2
    internal var kbps = 128
    internal var q = 5
    internal var chMode = Mode.DEFAULT

    fun setInSampleRate(rate: Int) = apply { inRate = rate }
    fun setOutSampleRate(rate: Int) = apply { outRate = rate }
    fun setOutChannels(n: Int) = apply { channels = n }
    fun setOutBitrate(kbps: Int) = apply { this.kbps = kbps }
    fun setQuality(quality: Int) = apply { q = quality }
    fun setMode(mode: Mode) = apply { chMode = mode }
    fun build() = AndroidLame(this)
}
