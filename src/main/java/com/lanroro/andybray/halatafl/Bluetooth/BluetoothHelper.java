package com.lanroro.andybray.halatafl.Bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.lanroro.andybray.halatafl.R;
import com.lanroro.andybray.halatafl.Utils;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Links two devices over an RFCOMM socket: the host listens and the guest connects. Each string
 * given to sendData arrives whole, as one onBluetoothDataReceived call, on the other device, and
 * every listener call comes on the main thread.
 */
public class BluetoothHelper {

    private static final String TAG = "BluetoothHelper";
    private static final String SERVICE_NAME = "HalaTafl";
    // Host and guest must look for the same service, so the UUID is fixed for the app.
    private static final UUID APP_UUID = UUID.fromString("734f3fca-ff40-432b-8eed-554ee6a642fc");

    // Statuses passed to onBluetoothStatusChanged
    public static final int STATUS_CONNECTED = 3;
    public static final int STATUS_CONNECTION_LOST = 4;
    /**
     * The cancel listener reports this directly instead of posting it, because postStatus drops
     * everything once stopped is set.
     */
    public static final int STATUS_CANCELLED = 5;
    public static final int STATUS_CONNECTION_FAILED = 6;

    public interface BluetoothHelperListener {
        void onBluetoothDataReceived(String message);

        void onBluetoothStatusChanged(int status);
    }

    private final Activity activity;
    private final BluetoothHelperListener listener;
    private final BluetoothAdapter adapter;
    /**
     * Everything posted here runs on the main thread, whichever thread posts it, so listener calls
     * always come on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BluetoothServerSocket serverSocket;
    /**
     * Written by the worker and read by stop() and sendData on the main thread.
     */
    private volatile BluetoothSocket socket;
    private volatile DataOutputStream out;
    private Thread worker;
    private AlertDialog connectDialog;
    /**
     * Read on the main thread when posted statuses and messages run, so one set after posting
     * still drops them.
     */
    private volatile boolean stopped = false;
    /**
     * Guarded by connectionLost's lock and never cleared, so a helper reports at most one lost
     * link.
     */
    private boolean lost = false;

    /**
     * The activity must implement BluetoothHelperListener.
     */
    public BluetoothHelper(Activity activity) {
        this.activity = activity;
        // Throws ClassCastException when the activity does not implement BluetoothHelperListener.
        this.listener = (BluetoothHelperListener) activity;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public String getLocalBluetoothName() {
        // Needs an adapter; there is none on a device without Bluetooth, where isBluetoothEnabled
        // is false.
        String name = adapter.getName();
        return name == null ? "" : name;
    }

    /**
     * Host side: waits in the background for one guest to connect.
     */
    public void accept() {
        try {
            serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, APP_UUID);
        } catch (IOException e) {
            Utils.e(TAG, "listen failed: " + e.getMessage());
            // No worker is started, so this status is the only answer to accept().
            postStatus(STATUS_CONNECTION_FAILED);
            return;
        }

        startWorker(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket accepted;
                try {
                    accepted = serverSocket.accept();
                } catch (IOException e) {
                    postStatus(STATUS_CONNECTION_FAILED);
                    return;
                }
                // The accepted socket stays open; only further guests are refused.
                close(serverSocket);    // only one guest is taken
                // The read loop runs on this same worker thread.
                connected(accepted);
            }
        });
    }

    /**
     * Guest side: connects in the background to the host's device.
     */
    public void connect(final BluetoothDevice device) {
        startWorker(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket client = null;
                try {
                    client = device.createRfcommSocketToServiceRecord(APP_UUID);
                    socket = client;    // so that stop() can break off the connect
                    client.connect();
                } catch (IOException e) {
                    Utils.e(TAG, "connect failed: " + e.getMessage());
                    // client is still null if creating the socket threw; close ignores null.
                    close(client);
                    postStatus(STATUS_CONNECTION_FAILED);
                    return;
                }
                connected(client);
            }
        });
    }

    /**
     * Shows a message until the link is made or fails. Cancelling it stops the helper and reports
     * STATUS_CANCELLED.
     */
    public void showConnectDialog(String message) {
        connectDialog = new AlertDialog.Builder(activity, R.style.MyAlertDialog)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Going through cancel() makes the button and the back key take the same
                        // path.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleared before stop() so stop does not dismiss a dialog that is already
                        // going.
                        connectDialog = null;
                        stop();
                        listener.onBluetoothStatusChanged(STATUS_CANCELLED);
                    }
                })
                .create();
        // Only the cancel button or the back key ends the dialog.
        connectDialog.setCanceledOnTouchOutside(false);
        connectDialog.show();
    }

    /**
     * Sends one message; it does nothing until connected.
     */
    public void sendData(String data) {
        // Read once, since another thread may set out to null between the check and the write.
        DataOutputStream stream = out;
        if (stream == null)
            return;

        try {
            // writeUTF puts the length first, so the reader gets back exactly this string
            stream.writeUTF(data);
            stream.flush();
        } catch (IOException e) {
            // A failed write is reported the same way as a failed read, and only once.
            connectionLost();
        }
    }

    /**
     * Closes the sockets and ends the background thread. Nothing is reported after this.
     */
    public synchronized void stop() {
        // Set first so statuses and messages already posted are dropped when they run.
        stopped = true;
        dismissConnectDialog();
        close(serverSocket);
        close(socket);
        out = null;
        // a blocked accept or read does not always end when its socket closes
        if (worker != null)
            worker.interrupt();
    }

    private void startWorker(Runnable runnable) {
        // Only the latest thread is kept, so stop() interrupts only that one.
        worker = new Thread(runnable, TAG);
        worker.start();
    }

    private void connected(BluetoothSocket connectedSocket) {
        // runs on the worker thread, which then reads until the link ends
        DataInputStream in;
        // Shares the lock with stop(): either stop ran first and the socket is closed here, or the
        // streams are set first and stop closes the socket.
        synchronized (this) {
            if (stopped) {
                close(connectedSocket);
                return;
            }
            try {
                in = new DataInputStream(connectedSocket.getInputStream());
                out = new DataOutputStream(connectedSocket.getOutputStream());
                // Kept so stop() and connectionLost close the linked socket.
                socket = connectedSocket;
            } catch (IOException e) {
                close(connectedSocket);
                postStatus(STATUS_CONNECTION_FAILED);
                return;
            }
        }
        postStatus(STATUS_CONNECTED);

        try {
            while (true) {
                // Blocks until a whole message arrives; end of stream, including the socket being
                // closed by stop(), throws and ends the loop.
                final String message = in.readUTF();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!stopped)
                            listener.onBluetoothDataReceived(message);
                    }
                });
            }
        } catch (IOException e) {
            connectionLost();
        }
    }

    private synchronized void connectionLost() {
        // reported once, whether the read or a write found it, and not at all after stop()
        if (stopped || lost)
            return;
        lost = true;
        out = null;
        close(socket);
        postStatus(STATUS_CONNECTION_LOST);
    }

    private void postStatus(final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!stopped) {
                    // Any status, success or failure, ends the connect dialog.
                    dismissConnectDialog();
                    listener.onBluetoothStatusChanged(status);
                }
            }
        });
    }

    private void dismissConnectDialog() {
        if (connectDialog != null) {
            connectDialog.dismiss();
            connectDialog = null;
        }
    }

    /**
     * Takes null, so sockets that were never made can be passed.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Utils.e(TAG, "close failed: " + e.getMessage());
            }
        }
    }
}
