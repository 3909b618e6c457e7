/*
 * Reads the preset list out of a SoundFont 2 file by walking its RIFF chunks, without loading
 * anything beyond the preset headers. parsePresets checks the RIFF and sfbk tags and skips
 * top-level chunks until it finds a LIST chunk of type pdta. It then scans that chunk's sub-chunks
 * for phdr and decodes each record through the little-endian helpers below.
 */
package com.example.playersf2

import java.io.File
import java.io.RandomAccessFile

object Sf2Parser {
    data class Sf2Preset(val name: String, val bank: Int, val presetId: Int) {
        /**
         * Formats bank and preset as zero-padded numbers, e.g. bank 0, preset 5, name Piano gives
         * 000:005 - Piano.
         */
        override fun toString(): String = String.format("%03d:%03d - %s", bank, presetId, name)
    }

    fun parsePresets(file: File): List<Sf2Preset> {
        val presets = mutableListOf<Sf2Preset>()
        try {
            RandomAccessFile(file, "r").use { raf ->
                if (readFourCC(raf) != "RIFF") return emptyList()
                // Skips the RIFF size field; the loop below relies on the file length instead.
                raf.skipBytes(4)
                if (readFourCC(raf) != "sfbk") return emptyList()

                while (raf.filePointer < raf.length()) {
                    val chunkId = readFourCC(raf)
                    val chunkSize = readIntLE(raf)
                    if (chunkId == "LIST") {
                        if (readFourCC(raf) == "pdta") {
                            // The pointer has already passed the 4-byte list type, which chunkSize
                            // includes, so this is where the LIST data ends.
                            val endOfPdta = raf.filePointer - 4 + chunkSize
                            while (raf.filePointer < endOfPdta) {
                                val subChunkId = readFourCC(raf)
                                val subChunkSize = readIntLE(raf)
                                if (subChunkId == "phdr") {
                                    // Each preset header record is 38 bytes long
                                    val count = subChunkSize / 38
                                    // A 76-byte phdr gives a count of 2; any remainder under 38
                                    // bytes is ignored.
                                    for (i in 0 until count) {
                                        val nameBytes = ByteArray(20)
                                        raf.readFully(nameBytes)
                                        // Trimming every char up to space strips the NUL padding
                                        // of the 20-byte name field as well as spaces.
                                        val name = String(nameBytes, Charsets.US_ASCII).trim { it <= ' ' }
                                        val presetId = readShortLE(raf)
                                        val bankId = readShortLE(raf)
                                        // The remaining 14 bytes of each record are not needed for
                                        // the list.
                                        raf.skipBytes(14)
                                        // The terminal EOP record ends the list and is not added
                                        // itself.
                                        if (name.equals("EOP", ignoreCase = true)) break
                                        presets.add(Sf2Preset(name, bankId, presetId))
                                    }
                                    return presets
                                } else {
                                    raf.skipBytes(subChunkSize)
                                }
                            }
                            break
                        } else raf.skipBytes(chunkSize - 4)
                    } else raf.skipBytes(chunkSize)
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
        return presets
    }

    private fun readFourCC(raf: RandomAccessFile): String {
        val b = ByteArray(4)
        raf.readFully(b)
        return String(b, Charsets.US_ASCII)
    }

    private fun readIntLE(raf: RandomAccessFile): Int {
        val b1 = raf.read(); val b2 = raf.read(); val b3 = raf.read(); val b4 = raf.read()
        // Little-endian order: the bytes 10 00 00 00 give 16.
        return (b4 shl 24) or (b3 shl 16) or (b2 shl 8) or b1
    }

    private fun readShortLE(raf: RandomAccessFile): Int {
        val b1 = raf.read(); val b2 = raf.read()
        // Gives an unsigned value from 0 to 65535.
        return (b2 shl 8) or b1
    }
}
