/*
 * Runs the listening side of the desktop connection. It binds a server socket on the configured
 * port when not in USB mode, accepts connections one at a time, and handles each request on this
 * same thread. kill() stops the loop from another thread by clearing isRunning and closing the
 * socket.
 */
package rils.apps.touchportal.services

import android.content.Context
import android.util.Log

import java.io.IOException
import java.net.BindException
import java.net.ServerSocket
import java.net.SocketException

import rils.apps.touchportal.Connection

class IncomingServerThread(val context: Context): Thread() {
    lateinit var server: ServerSocket
    var isRunning = true

    @Throws(IOException::class)
    fun kill() {
        isRunning = false
        // In USB mode, or before the port was bound, there is no server socket to close
        if (::server.isInitialized) server.close()
    }

    override fun run() {
        while (isRunning) {
            // Check if the server is running on a proper port
            if (!::server.isInitialized) {
                // Server is not setup, we setup it here
                val port = Connection.getConnectionPortTwo(context)

                // In USB mode no socket is bound, and the check repeats every second until that
                // mode ends.
                if (Connection.isUsingUsb(context)) {
                    // If we use a USB connection we check every second if USB is connected
                    sleep(1000L)
                    continue
                }

                try {
                    server = ServerSocket(port)
                } catch (e: BindException) {
                    Log.i("TP", "Could not connect to the selected port: $port")
                    sleep(500L)
                } catch (e: SocketException) {
                    // If there is not internet connection etc Socket Exception may happen
                    Log.i("TP", "Could not connect to the selected port (Socket Exception): $port")
                    sleep(500L)
                }

                // After a bind, whether it worked or failed, the loop restarts so the
                // initialization check runs again.
                continue
            }

            // This blocks the thread until someone connects from TouchPortal Desktop
            // kill() closes the server socket, which ends the wait with a SocketException
            val incomingSocket = try { server.accept() } catch (e: SocketException) { if (isRunning) throw e else break }

            // Analyze whatever there is incoming on this thread
            val t = IncomingRequestThread(incomingSocket, context)
            // Handled before the next accept; the socket is closed once the request is handled
            incomingSocket.use { t.run() }
        }

        if (::server.isInitialized) server.close()
    }
}
