/*
 * Lists the effects SoundFx.render can synthesize, one sound each.
 */
package com.obrifen.cast.audio

enum class SfxKind { BIP, DROP, ALKIS, JINGLE_STING, HORN, LAUGH, WHOOSH, NEWS_STING }
