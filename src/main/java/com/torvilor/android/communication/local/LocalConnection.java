/*
 * Both send methods queue their work on one worker thread, so a write and the read of its answer
 * are never interleaved with another message. write opens the socket on first use, with UTF-8
 * streams and TIMEOUT for connecting and reading. An I/O error in a task calls tearDown, which
 * marks the connection gone, stops the executor from taking new work and closes the socket. After
 * that, isConnected is false and both send methods return false.
 */
package com.torvilor.android.communication.local;

import android.support.annotation.Nullable;

import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.logger.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The command connection to one camera's local service, found by DNS-SD. Each message is one line
 * of JSON; a message sent with sendMessage is answered by one line of JSON, a control message is
 * not answered. Messages go out one at a time on a worker thread, and the socket is opened with
 * the first one.
 */
public class LocalConnection {

    private static final String TAG = LocalConnection.class.getName();
    /**
     * Milliseconds, used both for connecting and for each read.
     */
    private static final int TIMEOUT = 10000;

    private final LocalServiceInfo mServiceInfo;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Volatile, because tearDown may run on another thread and must see a socket the worker
     * opened.
     */
    private volatile Socket mSocket;
    /**
     * The writer and reader are touched only on the worker thread.
     */
    private Writer mWriter;
    private BufferedReader mReader;
    private volatile boolean mTornDown = false;

    public LocalConnection(LocalServiceInfo serviceInfo) {
        mServiceInfo = serviceInfo;
    }

    /**
     * Also true before the socket is opened; it turns false only after tearDown.
     */
    public boolean isConnected() {
        return !mTornDown;
    }

    /**
     * The answer goes to parseJsonResponseObject and then onHttpFinished; a failure tears the
     * connection down and goes to onHttpSSEFailed. Returns false when the connection is gone.
     */
    public boolean sendMessage(final String message, @Nullable final String streamId, @Nullable final IAsyncSSEResponseProcessor responseProcessor) {
        if (mTornDown) {
            return false;
        }
        // submit fails once tearDown has shut the executor down, even if the check above passed
        // just before.
        if (!submit(() -> {
            try {
                JSONObject jsonMessage = new JSONObject(message);
                // The stream id is added to the message's JSON, not sent separately.
                if (streamId != null) {
                    jsonMessage.put("streamId", streamId);
                }
                write(jsonMessage.toString());
                // Blocks for at most TIMEOUT. Running out of time throws SocketTimeoutException,
                // which is reported to onHttpSSEFailed as a timeout.
                String answer = mReader.readLine();
                // End of stream: the camera closed the connection before answering.
                if (answer == null) {
                    throw new IOException("Connection closed by " + mServiceInfo.getName());
                }
                if (responseProcessor != null) {
                    responseProcessor.parseJsonResponseObject(new JSONObject(answer));
                    // The answer is reported through the HTTP-style callback with status 200.
                    responseProcessor.onHttpFinished(true, 200, null);
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Local message to " + mServiceInfo.getDeviceId() + " failed: " + e.getMessage());
                // Tasks queued before this still run after the shutdown, but their write throws
                // because mTornDown is set, so each queued sendMessage fails through the same
                // path.
                tearDown();
                if (responseProcessor != null) {
                    responseProcessor.onHttpSSEFailed(e instanceof SocketTimeoutException, 0, null, e.getMessage());
                }
            }
        })) {
            return false;
        }
        return true;
    }

    public boolean sendControlMessage(final String message) {
        if (mTornDown) {
            return false;
        }
        return submit(() -> {
            try {
                // Written as given, with no stream id and no answer read.
                write(message);
            } catch (IOException e) {
                Log.e(TAG, "Local control message to " + mServiceInfo.getDeviceId() + " failed: " + e.getMessage());
                tearDown();
            }
        });
    }

    private boolean submit(Runnable task) {
        try {
            mExecutor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    private void write(String line) throws IOException {
        if (mTornDown) {
            throw new IOException("Connection to " + mServiceInfo.getName() + " is torn down");
        }
        if (mSocket == null) {
            mSocket = new Socket();
            // tearDown may have run after the check above while mSocket was still null, and so
            // closed nothing. Checking again keeps a torn-down connection from opening a new
            // socket.
            if (mTornDown) {
                mSocket.close();
                throw new IOException("Connection to " + mServiceInfo.getName() + " is torn down");
            }
            mSocket.connect(new InetSocketAddress(mServiceInfo.getInetAddress(), mServiceInfo.getPort()), TIMEOUT);
            mSocket.setSoTimeout(TIMEOUT);
            mWriter = new OutputStreamWriter(mSocket.getOutputStream(), Charset.forName("UTF-8"));
            mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), Charset.forName("UTF-8")));
        }
        // The newline ends the message; the camera's answers are read the same way, one line each.
        mWriter.write(line + "\n");
        mWriter.flush();
    }

    public void tearDown() {
        // The flag is set first so new sends stop at once. Closing the socket also makes a read
        // blocked on the worker thread fail, and that message then goes to its failure callback.
        mTornDown = true;
        mExecutor.shutdown();
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Closing the local connection failed: " + e.getMessage());
        }
    }
}
