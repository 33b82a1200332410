/*
 * Reads one request from a connected socket, checks that its text parses, and hands it on
 * according to its prefix. A request has the form identifier=payload. Page, button, refresh and
 * full-button payloads are forwarded as they are through local broadcasts, while package lists and
 * icons go to Connection. The thread reads only what is already available, so it polls with short
 * sleeps rather than blocking until a terminator arrives.
 */
package rils.apps.touchportal.services

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.Socket

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import rils.apps.touchportal.Connection
import rils.apps.touchportal.Logger

class IncomingRequestThread(val incomingSocket: Socket, val context: Context): Thread() {

    override fun run() {
        val broadcaster = LocalBroadcastManager.getInstance(context)

        incomingSocket.tcpNoDelay = true
        // Get input stream
        val socketData = BufferedInputStream(incomingSocket.inputStream)

        var dataAsString = ""
        // The bytes are gathered and decoded as a whole, so a character split between reads stays whole
        val received = ByteArrayOutputStream()

        // The socket is polled for a fixed eight rounds. Each round drains the buffered bytes,
        // then either waits 200 ms while the text is under ten characters or tries to parse the
        // payload, waiting 20 ms if that fails.
        var validationAttempts = 0
        while (validationAttempts < 8) {
            // available() does not block, so this takes only bytes that are already buffered; data
            // arriving later is picked up in a following round.
            while (socketData.available() > 0) {
                val total = socketData.available()
                val data = ByteArray(total)
                val count = socketData.read(data, 0, total)

                // Add data to the String
                try {
                    received.write(data, 0, count)
                    // The whole buffer is decoded again after every read, so dataAsString always
                    // reflects all the bytes received so far.
                    dataAsString = received.toString("UTF-8")
                } catch (e: OutOfMemoryError) {
                    return
                }
            }

            validationAttempts++

            // We check if the JSON gets loaded correctly, (and not broken because of some data loss)
            if (dataAsString.length < 10) {
                Logger.logInfo("Slowdown in communication...")
                Thread.sleep(200)

                continue
            }
            try {
                // Without an = sign, indexOf returns -1 and substring throws
                // StringIndexOutOfBoundsException, which is caught below.
                val index = dataAsString.indexOf("=")
                val identifier = dataAsString.substring(0, index)
                val jsonData = dataAsString.substring(index + 1)

                //
                // Validate the JSON data
                //
                if (identifier.contains("ufp") || identifier.contains("rfp") || identifier.contains("ui") || identifier.contains("ub")) {
                    JSONObject(jsonData)
                } else {
                    JSONArray(jsonData)
                }
            } catch (e: JSONException) {
                Logger.logInfo("Broken data found (1), trying to fix this... $validationAttempts tries")
                Thread.sleep(20)
            } catch (e: StringIndexOutOfBoundsException) {
                Logger.logInfo("Broken data found (2), trying to fix this... $validationAttempts tries")
                Thread.sleep(20)
            } catch (e: OutOfMemoryError) {
                Logger.logInfo("Out of memory issue")
                // Running out of memory abandons the request with nothing broadcast.
                return
            }
        }

        // Check if there is anything in the dataAsString
        if (dataAsString.trim().length < 1)
            return

        // Check if there is a control word at the beginning - an equal sign. Control MUST be in front of "="
        val indexOfControlWord = dataAsString.indexOf("=")
        if (indexOfControlWord < 0)
            return

        //
        // Get the identifier
        //
        val identifier = dataAsString.substring(0, indexOfControlWord)

        // The first matching branch wins, and most checks use contains, so the identifier only
        // needs to include the keyword.
        if (identifier.contains("ufp")) {
            val i = Intent("ACTION_UPDATE_DEVICE")
            i.putExtra("INCOMING_REQUEST_UPDATE_PAGE_EXTRA_PAGE_JSON", dataAsString.substring(indexOfControlWord + 1))
            broadcaster.sendBroadcast(i)
        } else if (identifier.contains("bct")) {
            val dataStart = indexOfControlWord + 1
            val dataWithPageIndex = dataAsString.substring(dataStart)
            // Too short to hold the three-digit index
            if (dataWithPageIndex.length < 3) return
            // The first three characters are the button index, kept as a string: bct=007Play gives
            // index 007 and title Play.
            val buttonIndex = dataWithPageIndex.substring(0, 3)
            val buttonText = dataWithPageIndex.substring(3)

            val i = Intent("ACTION_UPDATE_DEVICE")
            i.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TITLE", buttonText)
            i.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_INDEX", buttonIndex)
            broadcaster.sendBroadcast(i)
        } else if (identifier.contains("upkg")) {
            val dataStart = indexOfControlWord + 1
            val packageJsonData = dataAsString.substring(dataStart)

            // A payload that is not a JSON array is dropped without any notice.
            try {
                val packageList = JSONArray(packageJsonData)
                Connection.handleUpdateMessage(context, packageList)
            } catch (e: JSONException) {}
        }
        else if (identifier == "ui") {
            // Unlike the other branches, this one needs the identifier to be exactly ui.
            Connection.onNewIcon(context, dataAsString.substring(indexOfControlWord + 1))
        }
        else if (identifier.contains("rfp")) {
            val i = Intent("ACTION_REFRESH_DEVICE")
            i.putExtra("INCOMING_REQUEST_REFRESH_PAGE_EXTRA_PAGE_JSON", dataAsString.substring(indexOfControlWord + 1))
            broadcaster.sendBroadcast(i)
        }
        else if (identifier.contains("ub")) {
            val i = Intent("ACTION_UPDATE_FULL_BUTTON")
            i.putExtra("INCOMING_REQUEST_UPDATE_FULL_BUTTON_JSON", dataAsString.substring(indexOfControlWord + 1))
            broadcaster.sendBroadcast(i)
        }
        else {
            Log.i("TP", "Found unknown request from TP Desktop")
        }
    }

}
