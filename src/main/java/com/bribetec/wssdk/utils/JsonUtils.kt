/*
 * Loads a bundled asset and parses it as a JSON object, returning null instead of throwing.
 */
package com.bribetec.wssdk.utils

import android.content.Context
import org.json.JSONObject
import java.io.IOException

class JsonUtils {
    companion object {
        fun loadJSONFromAsset(context: Context, fileName: String): JSONObject? {
            return try {
                val inputStream = context.assets.open(fileName)
                // The buffer is sized by available(), then filled by one read before UTF-8
                // decoding.
                val size = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer)
                inputStream.close()
                val json = String(buffer, Charsets.UTF_8)
                parseJSON(json)
            } catch (e: IOException) {
                null
            }
        }

        private fun parseJSON(jsonString: String): JSONObject? {
            return try {
                JSONObject(jsonString)
            } catch (e: Exception) {
                null
            }
        }
    }
}
