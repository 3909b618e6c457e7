/*
 * Serializes an AppState to a JSON object whose "tracks" array holds one object per TrackState
 * with its six fields. It writes that JSON either through the content resolver to a document URI
 * or directly to a File. Each save then stores the same JSON string in preferences under
 * "last_state", so loadStateFromPrefs returns the latest save, whichever target it went to. All
 * three loads go through parse, which turns any read or format failure into null.
 */
package com.example.playersf2

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Writes and reads configurations as JSON, to document URIs and to files. Every save also keeps
 * the state in the "PlayerSf2Prefs" preferences, which loadStateFromPrefs restores at start.
 * Anything that cannot be read as a configuration loads as null.
 */
class StateManager(private val context: Context) {

    private val prefs = context.getSharedPreferences("PlayerSf2Prefs", Context.MODE_PRIVATE)

    fun saveStateToFile(state: AppState, uri: Uri) {
        val json = toJson(state)
        // Mode "wt" truncates, so a shorter configuration leaves no tail of an earlier, longer
        // one. A null stream becomes an IOException, which also skips the preferences copy below.
        val output = context.contentResolver.openOutputStream(uri, "wt") ?: throw IOException("Cannot open $uri")
        output.use { it.write(json.toByteArray()) }
        // This runs only after the write succeeded, so a failed save leaves the previous
        // "last_state" in place.
        keepInPrefs(json)
    }

    fun loadStateFromFile(uri: Uri): AppState? = parse {
        // A null stream throws inside parse's try block, so an unreadable URI loads as null
        // instead of crashing.
        context.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
    }

    fun saveStateToInternalFile(state: AppState, file: File) {
        val json = toJson(state)
        file.writeText(json)
        keepInPrefs(json)
    }

    fun loadStateFromInternalFile(file: File): AppState? = parse { file.readText() }

    fun loadStateFromPrefs(): AppState? {
        // A missing key returns null without attempting a parse.
        val json = prefs.getString("last_state", null) ?: return null
        return parse { json }
    }

    private fun keepInPrefs(json: String) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("last_state", json).apply()
    }

    private fun toJson(state: AppState): String {
        val tracks = JSONArray()
        state.tracks.forEach { track ->
            tracks.put(JSONObject()
                .put("index", track.index)
                .put("sf2FileName", track.sf2FileName ?: JSONObject.NULL)
                .put("presetIndex", track.presetIndex)
                .put("volume", track.volume)
                .put("isActive", track.isActive)
                .put("instrumentName", track.instrumentName))
        }
        return JSONObject().put("tracks", tracks).toString()
    }

    private fun parse(read: () -> String): AppState? {
        return try {
            // Input such as {"tracks": 3} fails here with a JSONException, so it loads as null.
            val tracks = JSONObject(read()).getJSONArray("tracks")
            AppState((0 until tracks.length()).map { i ->
                val track = tracks.getJSONObject(i)
                TrackState(
                    index = track.getInt("index"),
                    sf2FileName = if (track.isNull("sf2FileName")) null else track.getString("sf2FileName"),
                    presetIndex = track.getInt("presetIndex"),
                    volume = track.getInt("volume"),
                    isActive = track.getBoolean("isActive"),
                    instrumentName = track.getString("instrumentName")
                )
            })
        } catch (e: Exception) {
            // A missing key or a wrong type in any one track discards the whole configuration,
            // with no partial result.
            null
        }
    }
}
