/*
 * Streams MP3 frames to a Shoutcast v1, Shoutcast v2 or Icecast server over a raw TCP socket after
 * a plain-text handshake, and sends song-title updates over separate short connections. connect()
 * first clears any earlier session, then picks a handshake family by server type and tries its
 * variants in order. The first variant whose reply is accepted stores its socket and output stream
 * through keep(), and connect() then sets the connected flag. writeAudio() writes frames to that
 * stored stream, wrapping them in HTTP chunks only after the PUT variant, and flushes in batches.
 * disconnect() ends a chunked body, closes everything and clears the shared fields, and it also
 * runs after every failed attempt.
 */
package com.obrifen.cast.stream

import android.util.Base64
import com.obrifen.cast.data.ServerProfile
import com.obrifen.cast.data.ServerType
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Ham TCP ile ASCII başlık + MP3 gövdesi gönderen kaynak istemcisi.
 * Shoutcast v1 = yalnızca şifre satırı + icy-* header.
 * Shoutcast v2 = SOURCE (ICE/1.0) veya Ultravox GET.
 * Icecast = SOURCE (ICE/1.0) veya HTTP PUT (chunked).
 */
class StreamSourceClient {

    /**
     * Set only by keep() once a handshake succeeds and cleared by disconnect(); while out is null,
     * writeAudio drops frames.
     */
    private var socket: Socket? = null
    private var out: BufferedOutputStream? = null

    /**
     * True only after the Icecast PUT handshake, and every other handshake resets it to false. It
     * makes writeAudio frame each write as an HTTP chunk and makes disconnect send the terminating
     * chunk.
     */
    @Volatile
    private var useChunked = false

    /**
     * Set by connect() only after a handshake completes; cleared at the start of disconnect() and
     * when a write throws.
     */
    private val connected = AtomicBoolean(false)

    /** Periyodik flush: 10 karede bir veya en geç 120 ms'de bir. */
    private var framesSinceFlush = 0
    /**
     * Flush-batching state; keep() resets both, so the first 120 ms window starts at connection
     * time.
     */
    private var lastFlushMs = 0L

    val isConnected: Boolean get() = connected.get()

    fun connect(profile: ServerProfile) {
        // Closing any earlier session first means a reconnect never leaves the old socket open,
        // and a chunked session gets its terminating chunk.
        disconnect()

        val host = profile.host.trim()
        // Both checks throw IllegalArgumentException before any network I/O. The password is not
        // trimmed here, so a password made only of spaces passes.
        require(host.isNotEmpty()) { "Sunucu host bos" }
        require(profile.password.isNotEmpty()) { "Sifre bos" }

        // For example, a blank mount becomes "/stream" and "live" becomes "/live".
        val mount = normalizeMount(profile.mount)

        when (profile.type) {
            ServerType.SHOUTCAST_V1 -> connectShoutcastV1AutoPort(profile, host)
            ServerType.SHOUTCAST_V2_5, ServerType.SHOUTCAST_V2_6 -> connectShoutcastV2(profile, mount, host)
            ServerType.ICECAST_V2 -> connectIcecast(profile, mount, host)
        }
        // Reached only when the chosen helper returns normally; when every variant fails, the
        // helper throws the last error and the flag stays false.
        connected.set(true)
    }

    /** Önce verilen port, ardından port + 1 denenir. */
    private fun connectShoutcastV1AutoPort(profile: ServerProfile, host: String) {
        // linkedSetOf keeps insertion order, so port 8000 tries 8000 and then 8001.
        val ports = linkedSetOf(profile.port, profile.port + 1)
        var last: Exception? = null
        for (p in ports) {
            try {
                val sock = openSocket(host, p)
                // A failed handshake closes this port's socket and rethrows, so the outer catch
                // records the error and moves to the next port.
                try {
                    val input = BufferedInputStream(sock.getInputStream())
                    val out = BufferedOutputStream(sock.getOutputStream())
                    handshakeShoutcastV1(profile, out, input)
                    keep(sock, out)
                    return
                } catch (e: Exception) {
                    try {
                        sock.close()
                    } catch (_: Exception) {
                    }
                    throw e
                }
            } catch (e: Exception) {
                last = e
                disconnect()
            }
        }
        // Rethrows the failure from the last port tried, so the caller sees the port+1 error.
        throw last ?: IllegalStateException("Shoutcast v1 baglanamadi")
    }

    private fun handshakeShoutcastV1(profile: ServerProfile, out: BufferedOutputStream, input: BufferedInputStream) {
        // Shoutcast v1 sends the password alone as the first line, with no username or Base64, and
        // trims it, unlike basicAuth.
        val pass = profile.password.trim() + "\r\n"
        out.write(pass.toByteArray(Charsets.US_ASCII))
        out.flush()

        // End of stream with no reply becomes "" through orEmpty, which fails the check below and
        // gets the explanatory message.
        val ack = readLineAscii(input)?.trim().orEmpty()
        // Any line starting with OK (which also covers OK2) or containing 200 counts as
        // acceptance.
        val ackOk =
            ack.startsWith("OK", ignoreCase = true) ||
                ack.contains("200") ||
                ack.equals("OK2", ignoreCase = true)
        if (!ackOk) {
            throw IllegalStateException(
                "Shoutcast v1 reddetti: ${ack.ifBlank { "yanit yok — port/sifre yanlis veya kaynak dolu (port+1 denendi)" }}. " +
                    "Kontrol: sifre, port (veya port+1), baska encoder/AutoDJ kapali mi?",
            )
        }

        // İlk "OK" satırından sonra olası ek başlık satırlarını boşalt
        drainHeaders(input)

        // After acceptance, the stream details go out as icy-* lines ended by a blank line, and
        // every later byte is audio. sanitize keeps a CR or LF in the station name from ending the
        // block early.
        val header =
            "icy-name:${sanitize(profile.stationName)}\r\n" +
                "icy-genre:Various\r\n" +
                "icy-url:https://station.example\r\n" +
                "icy-pub:1\r\n" +
                "icy-br:${profile.bitrateKbps}\r\n" +
                "icy-irc:N/A\r\n" +
                "icy-aim:N/A\r\n" +
                "content-type:audio/mpeg\r\n\r\n"
        out.write(header.toByteArray(Charsets.US_ASCII))
        out.flush()
        useChunked = false
    }

    private fun connectShoutcastV2(profile: ServerProfile, mount: String, host: String) {
        // A mount that contains "streamid", or that is neither "/" nor "/stream", is used as is;
        // the other two become "/streamid=1". For example, "/live" stays "/live", and "/stream"
        // becomes "/streamid=1".
        val m = if (mount.contains("streamid", ignoreCase = true) || mount != "/" && mount != "/stream") {
            mount
        } else {
            "/streamid=1"
        }
        var last: Exception? = null
        // Three variants, each on a fresh socket: SOURCE on the chosen mount, SOURCE on the
        // normalized mount, then an Ultravox-style GET. When the mount was kept as is, the first
        // two send the same request.
        for (attempt in listOf(
            {
                sockInOut(host, profile.port) { input, out, sock ->
                    sourceIceHandshake(profile, m, host, out, input, "Shoutcast2")
                    keep(sock, out)
                }
            },
            {
                sockInOut(host, profile.port) { input, out, sock ->
                    sourceIceHandshake(profile, mount, host, out, input, "Shoutcast2")
                    keep(sock, out)
                }
            },
            {
                sockInOut(host, profile.port) { input, out, sock ->
                    ultravoxHandshake(profile, host, out, input)
                    keep(sock, out)
                }
            },
        )) {
            try {
                // Returns normally only after the handshake passed and keep() stored the socket;
                // sockInOut closes the socket itself when the block throws.
                attempt()
                return
            } catch (e: Exception) {
                last = e
                // Clears the shared fields and the connected flag before the next variant runs.
                disconnect()
            }
        }
        throw last ?: IllegalStateException("Shoutcast v2 baglanamadi")
    }

    private fun connectIcecast(profile: ServerProfile, mount: String, host: String) {
        var last: Exception? = null
        // SOURCE with a raw body is tried first, then PUT with a chunked body.
        for (attempt in listOf(
            {
                sockInOut(host, profile.port) { input, out, sock ->
                    sourceIceHandshake(profile, mount, host, out, input, "Icecast")
                    keep(sock, out)
                    useChunked = false
                }
            },
            {
                sockInOut(host, profile.port) { input, out, sock ->
                    putIcecastHandshake(profile, mount, host, out, input)
                    keep(sock, out)
                }
            },
        )) {
            try {
                attempt()
                return
            } catch (e: Exception) {
                last = e
                disconnect()
            }
        }
        throw last ?: IllegalStateException("Icecast baglanamadi")
    }

    private fun sourceIceHandshake(
        profile: ServerProfile,
        mount: String,
        host: String,
        out: BufferedOutputStream,
        input: BufferedInputStream,
        label: String,
    ) {
        // basicAuth falls back to the username "source".
        val auth = basicAuth(profile)
        val req =
            "SOURCE $mount ICE/1.0\r\n" +
                "Host: $host:${profile.port}\r\n" +
                "Authorization: Basic $auth\r\n" +
                "User-Agent: IRCMedia/1.6\r\n" +
                "Content-Type: audio/mpeg\r\n" +
                "ice-name: ${sanitize(profile.stationName)}\r\n" +
                "ice-public: 1\r\n" +
                "ice-genre: Various\r\n" +
                "ice-url: https://station.example\r\n" +
                "ice-bitrate: ${profile.bitrateKbps}\r\n" +
                "ice-audio-info: ice-samplerate=44100;ice-bitrate=${profile.bitrateKbps};ice-channels=2\r\n\r\n"
        out.write(req.toByteArray(Charsets.US_ASCII))
        out.flush()

        // "HTTP/1.0 200 OK" yields 200, and a missing or unparsable status line yields -1.
        val status = readHttpStatus(input)
        drainHeaders(input)
        // Only 100 and 200 are accepted; anything else throws, and the caller moves on to its next
        // variant.
        if (status != 100 && status != 200) {
            throw IllegalStateException("$label reddetti (HTTP $status). Mount/sifre/port kontrol edin.")
        }
        useChunked = false
    }

    private fun putIcecastHandshake(
        profile: ServerProfile,
        mount: String,
        host: String,
        out: BufferedOutputStream,
        input: BufferedInputStream,
    ) {
        val auth = basicAuth(profile)
        // The request declares chunked transfer encoding, so every audio frame after it must be
        // sent as a chunk; that is why useChunked is set below.
        val req =
            "PUT $mount HTTP/1.1\r\n" +
                "Host: $host:${profile.port}\r\n" +
                "Authorization: Basic $auth\r\n" +
                "User-Agent: IRCMedia/1.6\r\n" +
                "Content-Type: audio/mpeg\r\n" +
                "Ice-Public: 1\r\n" +
                "Ice-Name: ${sanitize(profile.stationName)}\r\n" +
                "Ice-Description: IRCMedia\r\n" +
                "Ice-Genre: Various\r\n" +
                "Ice-Audio-Info: ice-samplerate=44100;ice-bitrate=${profile.bitrateKbps};ice-channels=2\r\n" +
                "Transfer-Encoding: chunked\r\n\r\n"
        out.write(req.toByteArray(Charsets.US_ASCII))
        out.flush()

        val status = readHttpStatus(input)
        drainHeaders(input)
        if (status != 100 && status != 200) {
            throw IllegalStateException("Icecast PUT reddetti (HTTP $status). Mount/sifre kontrol edin.")
        }
        useChunked = true
    }

    private fun ultravoxHandshake(
        profile: ServerProfile,
        host: String,
        out: BufferedOutputStream,
        input: BufferedInputStream,
    ) {
        val auth = basicAuth(profile)
        // Always requests /streamid=1, whatever mount the profile holds.
        val req =
            "GET /streamid=1 HTTP/1.1\r\n" +
                "Host: $host:${profile.port}\r\n" +
                "Authorization: Basic $auth\r\n" +
                "User-Agent: IRCMedia/1.6\r\n" +
                "Content-Type: audio/mpeg\r\n" +
                "icy-metadata: 1\r\n" +
                "ultravox-max-message-length: 1024\r\n" +
                "ultravox-version: 2.1\r\n\r\n"
        out.write(req.toByteArray(Charsets.US_ASCII))
        out.flush()

        val status = readHttpStatus(input)
        drainHeaders(input)
        if (status != 100 && status != 200) {
            throw IllegalStateException("Shoutcast Ultravox reddetti (HTTP $status)")
        }
        useChunked = false
    }

    fun writeAudio(frame: ByteArray) {
        // Frames are dropped silently when no session is stored or after the flag was cleared, so
        // a producer may keep calling during teardown.
        val o = out ?: return
        if (!connected.get()) return
        try {
            if (useChunked) {
                // A chunk is its hex size, CRLF, the data, then CRLF; a 417-byte frame is prefixed
                // with "1a1\r\n".
                val sz = Integer.toHexString(frame.size)
                o.write(sz.toByteArray(Charsets.US_ASCII))
                o.write("\r\n".toByteArray(Charsets.US_ASCII))
                o.write(frame)
                o.write("\r\n".toByteArray(Charsets.US_ASCII))
            } else {
                o.write(frame)
            }
            framesSinceFlush++
            val now = System.currentTimeMillis()
            // Flushes after 10 frames or 120 ms since the last flush, whichever comes first. With
            // a frame every 26 ms, the time rule fires on about every fifth frame.
            if (framesSinceFlush >= 10 || (now - lastFlushMs) >= 120L) {
                o.flush()
                framesSinceFlush = 0
                lastFlushMs = now
            }
        } catch (e: Exception) {
            // Later calls then return early, but out and socket stay set until disconnect() runs;
            // the exception still reaches the caller.
            connected.set(false)
            throw e
        }
    }

    fun disconnect() {
        // Cleared first so that writeAudio stops before the streams close.
        connected.set(false)
        try {
            // The zero-length chunk ends a PUT body before the close; errors are ignored because
            // the link may already be dead.
            if (useChunked) {
                out?.write("0\r\n\r\n".toByteArray(Charsets.US_ASCII))
                out?.flush()
            }
        } catch (_: Exception) {
        }
        try {
            // Each close is guarded on its own, so a failure closing the stream still lets the
            // socket close and both fields get cleared.
            out?.close()
        } catch (_: Exception) {
        }
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        out = null
        socket = null
    }

    private fun openSocket(host: String, port: Int): Socket {
        // TCP_NODELAY sends small writes at once. The buffer sizes are hints, and any error
        // setting them is ignored.
        val sock = Socket()
        sock.tcpNoDelay = true
        sock.keepAlive = true
        try {
            sock.sendBufferSize = 256 * 1024
        } catch (_: Exception) {
        }
        try {
            sock.receiveBufferSize = 64 * 1024
        } catch (_: Exception) {
        }
        // A 10 s connect timeout applies. The 12 s read timeout makes a silent server fail the
        // handshake read with SocketTimeoutException instead of blocking.
        sock.connect(InetSocketAddress(host, port), 10_000)
        sock.soTimeout = 12_000
        return sock
    }

    private inline fun sockInOut(
        host: String,
        port: Int,
        block: (BufferedInputStream, BufferedOutputStream, Socket) -> Unit,
    ) {
        val sock = openSocket(host, port)
        sock.usePair(block)
    }

    /**
     * On success the socket stays open for the block to hand to keep(). On any exception the
     * socket is closed and the exception rethrown, so a failed variant does not keep its socket
     * open.
     */
    private inline fun Socket.usePair(block: (BufferedInputStream, BufferedOutputStream, Socket) -> Unit) {
        try {
            val input = BufferedInputStream(getInputStream())
            val out = BufferedOutputStream(getOutputStream())
            block(input, out, this)
        } catch (e: Exception) {
            try {
                close()
            } catch (_: Exception) {
            }
            throw e
        }
    }

    private fun keep(sock: Socket, output: BufferedOutputStream) {
        // 0 removes the read timeout, since nothing is read from the socket after the handshake.
        sock.soTimeout = 0
        socket = sock
        out = output
        framesSinceFlush = 0
        lastFlushMs = System.currentTimeMillis()
    }

    companion object {
        /**
         * Runs on its own connection, separate from any streaming session. Icecast uses
         * /admin/metadata with Basic auth, and every other type uses admin.cgi with the password
         * in the query.
         */
        fun sendMetadata(profile: ServerProfile, title: String) {
            when (profile.type) {
                ServerType.ICECAST_V2 -> updateIcecastMetadata(profile, title)
                else -> updateShoutcastMetadata(profile, title)
            }
        }

        private fun updateIcecastMetadata(profile: ServerProfile, title: String) {
            val mount = normalizeMount(profile.mount)
            // The title is URL-encoded as UTF-8, so "A & B" becomes "A+%26+B".
            val path = "/admin/metadata?mode=updinfo&mount=$mount&song=${URLEncoder.encode(title, "UTF-8")}"
            val auth = basicAuth(profile)
            // use closes the socket. The 8 s limit covers only the connect, and readBytes waits
            // until the server closes, as Connection: close asks. Errors here reach the caller.
            Socket().use { sock ->
                sock.connect(InetSocketAddress(profile.host.trim(), profile.port), 8000)
                val req =
                    "GET $path HTTP/1.0\r\n" +
                        "Host: ${profile.host}:${profile.port}\r\n" +
                        "Authorization: Basic $auth\r\n" +
                        "User-Agent: IRCMedia/1.6\r\n" +
                        "Connection: close\r\n\r\n"
                sock.getOutputStream().write(req.toByteArray(Charsets.US_ASCII))
                sock.getOutputStream().flush()
                sock.getInputStream().readBytes()
            }
        }

        private fun updateShoutcastMetadata(profile: ServerProfile, title: String) {
            val q =
                "mode=updinfo&song=${URLEncoder.encode(title, "UTF-8")}&pass=${URLEncoder.encode(profile.password, "UTF-8")}"
            val path = "/admin.cgi?$q"
            // Every failure is swallowed here, unlike the Icecast path.
            try {
                Socket().use { sock ->
                    sock.connect(InetSocketAddress(profile.host.trim(), profile.port), 8000)
                    val req =
                        "GET $path HTTP/1.0\r\n" +
                            "Host: ${profile.host}:${profile.port}\r\n" +
                            "User-Agent: IRCMedia/1.6 (Mozilla Compatible)\r\n" +
                            "Connection: close\r\n\r\n"
                    sock.getOutputStream().write(req.toByteArray(Charsets.US_ASCII))
                    sock.getOutputStream().flush()
                    sock.getInputStream().readBytes()
                }
            } catch (_: Exception) {
            }
        }

        private fun basicAuth(profile: ServerProfile): String {
            // A blank username becomes "source". NO_WRAP keeps the Base64 text free of line breaks
            // inside the header line.
            val user = profile.username.ifBlank { "source" }
            return Base64.encodeToString("${user}:${profile.password}".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        }

        /**
         * Replaces CR and LF with spaces and keeps at most 64 characters.
         */
        private fun sanitize(s: String) = s.replace("\r", " ").replace("\n", " ").take(64)

        private fun normalizeMount(raw: String): String {
            val t = raw.trim().ifBlank { "/stream" }
            return if (t.startsWith("/")) t else "/$t"
        }

        private fun drainHeaders(input: BufferedInputStream) {
            var n = 0
            // Reads at most 16 lines and stops at the first blank one, which ends the headers, or
            // at end of stream.
            while (n++ < 16) {
                val line = readLineAscii(input) ?: return
                if (line.isBlank()) break
            }
        }

        private fun readHttpStatus(input: BufferedInputStream): Int {
            val line = readLineAscii(input) ?: return -1
            // Splits on single spaces, so "HTTP/1.1 200 OK" and "ICY 200 OK" both give 200. A
            // one-word "OK2" falls through to the OK check below.
            val parts = line.trim().split(" ")
            if (parts.size >= 2) {
                return parts[1].toIntOrNull() ?: -1
            }
            if (line.startsWith("OK", ignoreCase = true)) return 200
            return -1
        }

        /** Akış sonunda hiç veri okunmadıysa null döner; satır en fazla ~512 karakter. */
        private fun readLineAscii(input: BufferedInputStream): String? {
            val sb = StringBuilder()
            while (true) {
                val b = input.read()
                // At end of stream, partial text is returned, and null is returned only when
                // nothing was read.
                if (b < 0) return if (sb.isEmpty()) null else sb.toString()
                if (b == '\n'.code) break
                // Dropping CR lets both CRLF and bare LF end a line. Each byte becomes one char,
                // so bytes above 127 map to Latin-1 characters.
                if (b != '\r'.code) sb.append(b.toChar())
                // A longer line is returned in pieces, and the next call reads the rest.
                if (sb.length > 512) break
            }
            return sb.toString()
        }
    }
}
