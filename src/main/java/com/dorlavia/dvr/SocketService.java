package com.dorlavia.dvr;

import android.content.Intent;
import android.util.Log;

import com.dorlavia.dvr.MyVideoThumbLoader.MainApplication;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the one TCP connection to the camera's command port. Messages are text lines; an upgrade
 * chunk is its header, its bytes and a line end. What the camera sends is broadcast with the text
 * in extra "msg", under the action that its listeners register.
 */
public class SocketService {
    private static final String TAG = "SocketService";
    public static final String CAMERA_HOST = "camera_host";
    public static final String CAMERA_PORT = "camera_port";
    public static final String CAMERA_HTTP_PORT = "camera_http_port";
    // The camera's address on its own Wi-Fi network, unless the settings above say otherwise.
    private static final String DEFAULT_HOST = "192.168.1.254";
    private static final String DEFAULT_PORT = "3333";
    private static final String DEFAULT_HTTP_PORT = "80";
    // List messages go to the download screens and service under one action.
    private static final String[] LIST_MESSAGES = {"CMD_GETCAMFILENAME", "CMD_ACK_GETCAMFILE", "CMD_DELSUCCESS", "CMD_DELFAULT"};
    // Upgrade answers are broadcast under the actions that AppUpdateManager registers.
    private static final String[] UPGRADE_ACKS = {
            "CMD_REMOTE_UPGRADE_ACK TRANSFER_DATA_START",
            "CMD_REMOTE_UPGRADE_ACK TRANSFER_FILE_FINISH",
            "CMD_REMOTE_UPGRADE_ACK FILE_INFO_GET",
            "CMD_REMOTE_UPGRADE_ACK UPGRADE_START ERRNO",
            "CMD_REMOTE_UPGRADE_ACK UPGRADE_FINISH",
            "CMD_REMOTE_UPGRADE_ACK TRANSFER_FILE_START",
            "CMD_REMOTE_UPGRADE_ACK TRANSFER_DATA_FINISH "};

    private static SocketService instance = null;
    // Connecting and sending run here, one after another, off the main thread.
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();
    private Socket mSocket;
    private volatile boolean mConnected = false;
    // Chunks queued before the last resetUpgradeState are not sent.
    private volatile int mUpgradeRound = 0;

    public static synchronized SocketService getInstance() {
        if (instance == null) {
            instance = new SocketService();
        }
        return instance;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** A URL the camera serves over HTTP. */
    public String getHttpUrl(String path) {
        return "http://" + AppSettings.getSetting(CAMERA_HOST, DEFAULT_HOST) + ":"
                + AppSettings.getSetting(CAMERA_HTTP_PORT, DEFAULT_HTTP_PORT) + path;
    }

    /** Connects unless connected; SOCKET_CONNECT is broadcast once it is. */
    public void connect() {
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                if (mConnected) {
                    return;
                }
                String host = AppSettings.getSetting(CAMERA_HOST, DEFAULT_HOST);
                int port = Integer.parseInt(AppSettings.getSetting(CAMERA_PORT, DEFAULT_PORT));
                final Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(host, port), 5000);
                } catch (IOException e) {
                    Log.e(TAG, "connect to " + host + ":" + port + " failed", e);
                    return;
                }
                mSocket = socket;
                mConnected = true;
                ConnectionState.currentDevice = host + ":" + port;
                new Thread() {
                    @Override
                    public void run() {
                        receive(socket);
                    }
                }.start();
                broadcast("SOCKET_CONNECT", null);
            }
        });
    }

    public void sendCommand(String command, boolean log) {
        if (log) {
            Log.d(TAG, "send: " + command);
        }
        write((command + "\n").getBytes(StandardCharsets.UTF_8), -1);
    }

    /** Sends an upgrade chunk: the header, then length bytes of data, then a line end. */
    public void sendData(String header, byte[] data, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = header.getBytes(StandardCharsets.UTF_8);
        out.write(head, 0, head.length);
        out.write(data, 0, length);
        out.write('\n');
        write(out.toByteArray(), mUpgradeRound);
    }

    /** Drops the upgrade chunks that are still waiting to be sent. */
    public void resetUpgradeState() {
        mUpgradeRound++;
    }

    /** Writes on the send thread; a chunk of an earlier upgrade round (round >= 0) is dropped. */
    private void write(final byte[] bytes, final int round) {
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                if (!mConnected || (round >= 0 && round != mUpgradeRound)) {
                    return;
                }
                try {
                    OutputStream output = mSocket.getOutputStream();
                    output.write(bytes);
                    output.flush();
                } catch (IOException e) {
                    Log.e(TAG, "send failed", e);
                    close(mSocket);
                }
            }
        });
    }

    private void receive(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                dispatch(line);
            }
        } catch (IOException e) {
            Log.d(TAG, "connection lost", e);
        }
        close(socket);
    }

    private synchronized void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            Log.d(TAG, "close", e);
        }
        if (mSocket == socket && mConnected) {
            mConnected = false;
            ConnectionState.currentDevice = null;
            broadcast("SOCKET_DISCONNECT", null);
        }
    }

    /**
     * List messages go out as ACTION_DOWNLOAD_FRAGMENT, upgrade answers under their registered
     * action, and anything else under its leading command name, e.g. CMD_ACK_GET_WifiName.
     */
    private void dispatch(String msg) {
        String action = msg.split("[^A-Za-z0-9_]", 2)[0];
        for (String list : LIST_MESSAGES) {
            if (msg.startsWith(list)) {
                action = "ACTION_DOWNLOAD_FRAGMENT";
            }
        }
        for (String ack : UPGRADE_ACKS) {
            if (msg.startsWith(ack)) {
                action = ack;
            }
        }
        broadcast(action, msg);
    }

    private void broadcast(String action, String msg) {
        Intent intent = new Intent(action);
        intent.putExtra("msg", msg);
        MainApplication.getInstance().sendBroadcast(intent);
    }
}
