/*
 * Accepts TCP clients on the given server socket and starts one ClientThread per connection,
 * passing each the shared executor and printer manager. Clients get ids counting up from 0. The
 * loop ends only when accept throws, which exit causes by closing the socket; the exception is
 * then logged and the thread finishes.
 */
package com.galvator.boha.usbprinterlib.printstation;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import com.galvator.boha.usbprinterlib.usbprint.USBPrinterManager;

import java.net.ServerSocket;
import java.net.Socket;

public class ServerThread extends Thread {

    private final ServerSocket serverSocket;
    private final IExecutor executor;
    private final USBPrinterManager printManager;
    private final Context context;

    public ServerThread(Context context, final ServerSocket serverSocket, final IExecutor executor,
                        final USBPrinterManager manager) {
        this.context = context;
        this.serverSocket = serverSocket;
        this.executor = executor;
        this.printManager = manager;
    }

    @Override
    public void run() {
        Socket clientSocket;
        int id = 0;

        log("[Run Server Thread] "+ serverSocket.getLocalPort());

        try {

            // Tags this thread's network traffic for accounting; each accepted socket is tagged as
            // well so its traffic is counted under the same tag.
            TrafficStats.setThreadStatsTag(1024);

            while (true) {
                clientSocket = serverSocket.accept();
                TrafficStats.tagSocket(clientSocket);
                log("New client connected ("+id+")");

                new ClientThread(context, id, clientSocket, executor, printManager).start();

                id++;
            }

        } catch (Exception e) {
            log("Error: " + e.getMessage() + " [stop server]");
            e.printStackTrace();
        }
        log("[End Server Thread]");
    }

    public void exit() {
        // Interrupting alone does not unblock accept; closing the socket makes accept throw and
        // ends run, and close errors are ignored.
        interrupt();
        try {
            serverSocket.close();
        } catch (Exception e) {
        }
        log("exit");
    }

    private static void log(String msg) {
        Log.d("ServerThread", msg);
    }
}
