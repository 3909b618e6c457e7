/*
 * Keeps imported SoundFont files in a private virtual_instruments folder under the app's files
 * directory. It copies content from a Uri into that folder and resolves names back to files for
 * listing, loading and deletion.
 */
package com.example.playersf2

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream

class LibraryManager(private val context: Context) {

    private val libraryDir = File(context.filesDir, "virtual_instruments")

    /**
     * The folder is created at construction, so the other methods can assume it exists.
     */
    init {
        if (!libraryDir.exists()) {
            libraryDir.mkdirs()
        }
    }

    fun importFile(uri: Uri): Boolean {
        return try {
            // A null stream from the resolver returns false before anything is written, and any
            // exception also yields false.
            val inputStream = context.contentResolver.openInputStream(uri) ?: return false
            // Both streams are closed by use, even when naming the file, opening it or copyTo throws.
            inputStream.use { input ->
                val fileName = getFileName(uri) ?: "imported_instrument_${System.currentTimeMillis()}.sf2"
                // Keep only the last path component so the file stays inside the library
                val destFile = File(libraryDir, File(fileName).name)
                // FileOutputStream truncates, so importing a name already in the library
                // overwrites that file.
                val outputStream = FileOutputStream(destFile)

                outputStream.use { output ->
                    input.copyTo(output)
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * A file Uri uses its last path segment. Other schemes query DISPLAY_NAME on the first row,
     * and a missing row or column gives null, which importFile replaces with a timestamped .sf2
     * name.
     */
    private fun getFileName(uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "file") {
            result = uri.lastPathSegment
        } else {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index != -1) {
                        result = cursor.getString(index)
                    }
                }
            }
        }
        return result
    }

    /**
     * Lists only .sf2 files, matched case-insensitively. A null from listFiles becomes an empty
     * list.
     */
    fun getFiles(): List<File> {
        return libraryDir.listFiles { file -> 
            file.extension.equals("sf2", ignoreCase = true) 
        }?.toList() ?: emptyList()
    }

    /**
     * Returns false both when the file is absent and when deletion fails.
     */
    fun deleteFile(fileName: String): Boolean {
        val file = File(libraryDir, fileName)
        return if (file.exists()) file.delete() else false
    }

    /**
     * Performs no existence check, so the caller gets a File even for names not in the library.
     */
    fun getFile(fileName: String): File {
        return File(libraryDir, fileName)
    }
}
