/*
 * Serves one accepted socket on its own thread, reading newline-separated "identifier=payload"
 * entries and writing queued text lines back. Each entry becomes either a local broadcast or a
 * call on Connection. run wraps the socket streams, queues a current-page request first, then
 * loops: when bytes are waiting it gathers them over eight rounds and dispatches them, and after
 * every pass it calls trySendingFromQueue. The streams and the messages list are shared by run,
 * addMessageToQueue and kill. kill closes everything and clears isRunning, and run calls it in its
 * finally block however the loop ends.
 */
package rils.apps.touchportal.services

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import rils.apps.touchportal.Api
import rils.apps.touchportal.Connection
import rils.apps.touchportal.PageInfo
import rils.apps.touchportal.R
import rils.apps.touchportal.SettingsUtil
import rils.apps.touchportal.ToolUtil

/**
 * The not-allowed and out-of-memory paths cast ctx to Activity, so those paths need an Activity
 * context. pageInfo is only used for the first queued request.
 */
class IncomingUsbRequestThread(val incomingSocket: Socket, val ctx: Context, val pageInfo: PageInfo): Thread() {

    /**
     * Cleared only by kill; run checks it once per loop pass.
     */
    var isRunning = true
    /**
     * Assigned in run before the loop. If run never got that far, kill's access to the stream
     * throws, and its catch swallows that.
     */
    lateinit var inputStream: BufferedInputStream
    lateinit var outputStream: BufferedOutputStream
    /**
     * Outgoing lines in first-in, first-out order; index 0 is removed and written first.
     */
    private val messages = ArrayList<String>()
    /**
     * Set while trySendingFromQueue is writing, so a call that finds it set returns at once.
     */
    val isSendingOut = AtomicBoolean(false)
    /**
     * Set at construction and whenever a keep-alive is queued. Replies to "pingtp" do not update
     * it.
     */
    var lastPing = System.currentTimeMillis()

    /**
     * Each call writes the head of the queue and then calls itself, so one call writes every
     * queued line. With an empty queue it only checks the keep-alive timer; a "pongtp" queued
     * there goes out on the next call.
     */
    private fun trySendingFromQueue() {
        if(isSendingOut.get()) return
        isSendingOut.set(true)

        if(messages.size > 0) {
            val toSend = messages.removeAt(0)
            // The writer is flushed but not closed, since closing it would close outputStream.
            // Each line is on the socket before the next is removed.
            val writer = PrintWriter(outputStream)
            writer.println(toSend)
            writer.flush()
            // Cleared before recursing; otherwise the recursive call would stop at the guard and
            // leave the rest queued.
            isSendingOut.set(false)
            trySendingFromQueue()
        }else{
            // Send a keep-alive message when idle for more than 10 secs
            if(lastPing + 10000 < System.currentTimeMillis()) {
                addMessageToQueue("pongtp")
                lastPing = System.currentTimeMillis()
            }
            isSendingOut.set(false)
        }
    }

    fun addMessageToQueue(msg: String) {
        messages.add(msg)
    }

    /**
     * Each close has its own try, so one failure does not skip the others. isRunning is cleared
     * last.
     */
    fun kill() {
        try {
            inputStream.close()
        }catch(e: Exception) {}
        try {
            outputStream.close()
        }catch(e: Exception) {}
        try {
            incomingSocket.close()
        }catch(e: Exception) {}
        try {
            messages.clear()
        }catch(e: Exception) {}
        isRunning = false
    }

    override fun run() {
        try {
            val localBroadcaster =  LocalBroadcastManager.getInstance(ctx)
            if(!incomingSocket.isClosed) {
                try {
                    // Disables Nagle's algorithm, so short lines such as "pongtp" go out without
                    // waiting to be merged. A failure here is ignored.
                    incomingSocket.tcpNoDelay = true
                }catch (e: Exception) {}

                val socketInputStream = incomingSocket.inputStream
                val socketOutputStream = incomingSocket.outputStream
                if(socketInputStream != null && socketOutputStream != null) {
                    inputStream = BufferedInputStream(socketInputStream)
                    outputStream = BufferedOutputStream(socketOutputStream)
                    // Queued before the loop, so it is written by the first trySendingFromQueue
                    // call at the end of the first pass.
                    messages.add(Api.getRequestCurrentPageMessage(ctx, pageInfo).toJsonString())
                }else{
                    kill()
                    return
                }

                while(isRunning) {
                    // A closed socket ends the loop, and kill makes sure the streams are closed
                    // too.
                    if(incomingSocket.isClosed) {
                        kill()
                        break
                    }

                    // available() counts bytes readable without blocking, so this branch never
                    // waits on read.
                    if(inputStream.available() > 0) {
                        var dataString = ""
                        var dataBytes: ByteArray
                        // Bytes are gathered and the whole is decoded, so a character split between
                        // two reads stays whole.
                        val received = ByteArrayOutputStream()
                        // counter grows every round and a successful trial parse does not stop the
                        // loop, so the gathering always takes eight rounds. Rounds that wait sleep
                        // 50 ms or 20 ms, so the gathering waits at most 400 ms.
                        val maxRepeats = 8
                        var counter = 0

                        // Collect incoming data over a few rounds, waiting between them for the rest to arrive
                        while(counter < maxRepeats) {
                            while (inputStream.available()>0) {
                                // The array is sized by available(), but read may return fewer
                                // bytes; count limits what is kept.
                                dataBytes = ByteArray(inputStream.available())
                                val count = inputStream.read(dataBytes, 0, dataBytes.size)
                                try {
                                    received.write(dataBytes, 0, count)
                                    // The whole buffer is decoded again each time, so dataString
                                    // always holds every byte received so far.
                                    dataString = received.toString("UTF-8")
                                }catch(e: OutOfMemoryError){}
                            }

                            counter++
                            if(dataString.length < 10) {
                                Thread.sleep(50)
                            }else{
                                try {
                                    // Trial parse only: its result is discarded, and a failure
                                    // just means another short wait. Without "=", pos is -1 and
                                    // substring throws StringIndexOutOfBoundsException, which
                                    // leads to the 20 ms sleep.
                                    val pos = dataString.indexOf("=")
                                    val identifier = dataString.substring(0, pos)
                                    val data = dataString.substring(pos+1)

                                    // Payloads for "ufp", "rfp", "ui" and "ub" are tried as a JSON
                                    // object; all others as an array.
                                    if(identifier.contains("ufp") || identifier.contains("rfp") || identifier.contains("ui") || identifier.contains("ub")) {
                                        JSONObject(data)
                                    }else{
                                        JSONArray(data)
                                    }
                                }catch(e: JSONException) {
                                    Thread.sleep(20)
                                }catch(e: StringIndexOutOfBoundsException) {
                                    Thread.sleep(20)
                                }catch(e: Exception) {
                                    Thread.sleep(20)
                                }catch(e: OutOfMemoryError) {
                                    Thread.sleep(20)
                                }catch(e: StackOverflowError) {
                                    Thread.sleep(20)
                                }
                            }
                        }

                        // Whitespace is trimmed only for the empty check and the single "pingtp"
                        // check. Entries are later split from the untrimmed dataString.
                        val trimmedData = dataString.trim()
                        if(trimmedData.isEmpty()) continue

                        when(trimmedData) {
                            "pingtp" -> {
                                addMessageToQueue("pongtp")
                                continue
                            }
                            else -> {
                                // The marker may appear anywhere in the text. If it does, the
                                // message is shown on the UI thread and no entry in this batch is
                                // handled.
                                if(dataString.contains("TPNotAllowedTP")) {
                                    (ctx as Activity).runOnUiThread {
                                        ToolUtil.showMessage(ctx, ctx.getString(R.string.title_secure_connection_not_allowed), ctx.getString(R.string.body_secure_connection_not_allowed, SettingsUtil.getAppIdCode(ctx)))
                                    }
                                }else{
                                    // Data may contain multiple entries
                                    for(entry in dataString.lines()) {
                                        if(entry.isBlank()) continue

                                        // A line without "=" is answered only if it is exactly
                                        // "pingtp" after trimming; anything else is skipped.
                                        val eqPos = entry.indexOf("=")
                                        if(eqPos == -1) {
                                            // Maybe a ping
                                            when(entry.trim()) {
                                                "pingtp" -> addMessageToQueue("pongtp")
                                            }
                                            continue
                                        }else if(eqPos <= 6){
                                            val entryIdentifier = entry.substring(0, eqPos)
                                            val dataJson = entry.substring(eqPos + 1)
                                            // Identifiers are matched by contains, in the order
                                            // ufp, bct, upkg, ui, rfp, ub. The first match wins,
                                            // so an identifier holding two of these goes to the
                                            // earlier one.
                                            if(entryIdentifier.contains("ufp")) {
                                                val intent = Intent("ACTION_UPDATE_DEVICE").apply {
                                                    putExtra("INCOMING_REQUEST_UPDATE_PAGE_EXTRA_PAGE_JSON", dataJson)
                                                }
                                                localBroadcaster.sendBroadcast(intent) // Send update page broadcast
                                            }else if (entryIdentifier.contains("bct")) {
                                                // Only the button label changes. An entry too short
                                                // to hold the index is skipped.
                                                if (dataJson.length < 3) continue
                                                // Example: payload "007Play" gives index "007" and
                                                // title "Play". The index is passed on as a String.
                                                val buttonIndex = dataJson.substring(0, 3) // index has 3 digits
                                                val text = dataJson.substring(3)
                                                val intent = Intent("ACTION_UPDATE_DEVICE").apply {
                                                    putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TITLE", text)
                                                    putExtra("INCOMING_REQUEST_UPDATE_BUTTON_INDEX", buttonIndex)
                                                }
                                                localBroadcaster.sendBroadcast(intent) // Send update button title broadcast
                                            }else{
                                                if(entryIdentifier.contains("upkg")) {
                                                    val messageJsonArray: JSONArray
                                                    try {
                                                        // Bad JSON skips only this entry, not the rest of
                                                        // the batch.
                                                        messageJsonArray = JSONArray(dataJson)
                                                    }catch (e: JSONException) {
                                                        Log.e("TP", "Error: Could not parse data")
                                                        continue
                                                    }

                                                    // Each array element is passed to
                                                    // Connection.handleMessage on its own. An element
                                                    // that is not an object is skipped silently.
                                                    if(messageJsonArray.length() <= 0) continue
                                                    val lastIndex = messageJsonArray.length() - 1
                                                    if(lastIndex < 0) continue

                                                    for(maIndex in 0..lastIndex) {
                                                        try { Connection.handleMessage(ctx, messageJsonArray.getJSONObject(maIndex)) }catch(e: JSONException) {}
                                                    }
                                                }else if(entryIdentifier == "ui") {
                                                    // Exact match, unlike the contains checks around it.
                                                    Connection.onNewIcon(ctx, dataJson)
                                                }else if(entryIdentifier.contains("rfp")) {
                                                    val intent = Intent("ACTION_REFRESH_DEVICE").apply {
                                                        putExtra("INCOMING_REQUEST_REFRESH_PAGE_EXTRA_PAGE_JSON", dataJson)
                                                    }
                                                    localBroadcaster.sendBroadcast(intent)
                                                }else if(entryIdentifier.contains("ub")) {
                                                    val intent = Intent("ACTION_UPDATE_FULL_BUTTON").apply {
                                                        putExtra("INCOMING_REQUEST_UPDATE_FULL_BUTTON_JSON", dataJson)
                                                    }
                                                    localBroadcaster.sendBroadcast(intent)
                                                }else{
                                                    Log.e("TP", "(USB) Found unknown request")
                                                }
                                            }
                                        }
                                    } // end for
                                }
                            }
                        }
                    }else{
                        // When idle, a pass runs about every 100 ms, which also paces the
                        // keep-alive check.
                        Log.e("TP", "Listening for communication....")
                        sleep(100)
                    }
                    // Runs after every pass, busy or idle, so queued replies and keep-alives go
                    // out within one pass.
                    trySendingFromQueue()
                } // end while(isRunning)
            }
        }catch(e:OutOfMemoryError) {
            (ctx as Activity).runOnUiThread {
                // Reached when any step runs out of memory. The thread then ends.
                ToolUtil.showMessage(ctx, "Out of Memory", "Touch Portal cannot access enough memory to process your page or button. Usually this happens when large images are used. Please check if you buttons or pages have any big images and remove them.")
            }
        }catch (e: IOException) {
            // Read and write failures end the thread here.
            Log.e("TP", "Error in USB communication (IO): " + e.message)
        }finally {
            // However the thread ends, the socket and streams are closed.
            kill()
        }
    }
}
