/*
 * Holds the settings for one streaming server connection. The defaults give a Shoutcast v1 server
 * on port 8000 at 160 kbps.
 */
package com.obrifen.cast.data

data class ServerProfile(
    val id: String,
    val name: String,
    val type: ServerType = ServerType.SHOUTCAST_V1,
    val host: String = "",
    val port: Int = 8000,
    val mount: String = "/stream",
    val password: String = "",
    val username: String = "source",
    val bitrateKbps: Int = 160,
    val stationName: String = "IRCMedia"
)
