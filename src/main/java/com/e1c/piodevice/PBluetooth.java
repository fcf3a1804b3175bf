/*
 * Keeps one RFCOMM connection to a Bluetooth device and hands bytes read from it to native code
 * through PBluetoothDataSend, keyed by the m_CallObject handle. open parses a semicolon-separated
 * parameter string and calls connect. connect blocks in socket.connect while a timer closes the
 * socket after 10 seconds, and on success setConnected installs a ConnectedThread and sets
 * STATE_CONNECTED. The reader thread loops until the state returns to STATE_NONE or a read fails,
 * and a failure while still connected reconnects to mAddress. write goes out through that thread's
 * output stream, and close sets STATE_NONE, closes the socket and joins the thread.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.e1c.player.Base64;
import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;
import com.e1c.player.PUtilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class PBluetooth {

    public static final int ERR_OK = 0;
    public static final int ERR_UNEXPECTED = 1;
    public static final int ERR_WRONG_FORMAT = 101;
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    /**
     * Bits of mFlags. Only OF_READ_ONLY is tested, in setConnected, and it decides whether the
     * reader thread is started.
     */
    private static final long OF_READ_ONLY = 1;
    private static final long OF_WRITE_ONLY = 2;
    /**
     * connect closes the pending socket after this many milliseconds, which makes a blocked
     * socket.connect throw.
     */
    private static final long STOP_CONNECTING_TIMEOUT_MS = 10000L;
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord to pick the remote RFCOMM service
     * record.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Native-side handle sent with every PBluetoothDataSend call. Zero makes isValid false, and
     * open then refuses to connect.
     */
    private long m_CallObject = 0L;
    private Activity m_Activity = null;
    private int lastErrorCode = ERR_OK;
    private String lastErrorText = "";
    private int mState;
    private ConnectedThread mConnectedThread;
    private final BluetoothAdapter mAdapter;
    /**
     * Set only after a successful connect. The reader thread reuses it to reconnect after a read
     * failure.
     */
    private String mAddress;
    private long mFlags;

    PBluetooth(Activity activity, long pObject) {
        PLogger.write("PBluetooth <init> start");
        m_Activity = activity;
        m_CallObject = pObject;
        mAddress = "";
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        PLogger.write("PBluetooth <init> end");
    }

    void setLastError(int code, String text) {
        lastErrorCode = code;
        lastErrorText = text;
    }

    /**
     * Runs on the reader thread. Being synchronized, it holds the same lock as getState, setState
     * and setConnected while the native call runs. Null data is skipped, and a native exception is
     * logged.
     */
    public synchronized void sendData(byte[] data) {//for read
        PLogger.write("PBluetooth::sendData start");
        if (data != null) {
            try {
                PBluetoothDataSend(m_CallObject, data);
                PLogger.write("PBluetooth::sendData data sent: data size: " + data.length + "; data: " + new String(data) + "; base64: " + Base64.encodeToString(data, false));
            } catch (Exception e) {
                PLogger.write("PBluetooth::sendData: " + e.getMessage());
            }
        }
        PLogger.write("PBluetooth::sendData end");
    }

    private static native void PBluetoothDataSend(long callObject, byte[] databody);

    /**
     * Static and independent of any instance. For each bonded device it appends "address:", the
     * Base64 of the UTF-8 address, "#info:", the Base64 of the full info and ";". The result is
     * empty when there are no bonded devices or on any exception. The order follows HashSet
     * iteration, not the bonded set.
     */
    public static String availibleDevices() {

        PLogger.write("PBluetooth::availibleDevices start");
        String result = "";
        try
        {
            HashSet<BTDeviceInfo> allDevicesSet = new HashSet<>();
            ArrayList<BTDeviceInfo> resultList = new ArrayList<>();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                String strFullInfo = device.getName() + "\n[" + device.getAddress() + "]";
                BTDeviceInfo btDeviceInfo = new BTDeviceInfo(strFullInfo, device.getAddress());
                resultList.add(btDeviceInfo);
            }
            allDevicesSet.addAll(resultList);
            for (BTDeviceInfo btDeviceInfo: allDevicesSet) {
                String addressBase64 = Base64.encodeToString(btDeviceInfo.mStrAddress.getBytes(Charset.forName("UTF-8")), false);
                String fullInfoBase64 = Base64.encodeToString(btDeviceInfo.mStrFullInfo.getBytes(Charset.forName("UTF-8")), false);
                result = result + "address:"+addressBase64+"#"+"info:"+fullInfoBase64+";";
            }
        }catch (Exception ex)
        {
            PLogger.write("BTDeviceSearcher::GetPairedDevices:" + ex.getMessage());
        }
        PLogger.write("PBluetooth::availibleDevices: GetDevicesList: " + result);
        PLogger.write("PBluetooth::availibleDevices end");
        return result;
    }

    public synchronized boolean isValid() {
        return m_Activity != null && m_CallObject != 0L;
    }

    /**
     * Owns one connected socket and its streams. It is always created in setConnected but only
     * started when the OF_READ_ONLY bit is set, while write uses its output stream either way.
     */
    private class ConnectedThread extends Thread {
        private BluetoothSocket mmSocket = null;
        private InputStream mmInStream = null;
        private OutputStream mmOutStream = null;

        public ConnectedThread(BluetoothSocket socket) {
            PLogger.write("ConnectedThread::init start");
            mmSocket = socket;
            try {
                if (mmSocket != null) {
                    mmInStream = socket.getInputStream();
                    mmOutStream = socket.getOutputStream();
                }
            } catch (Exception e) {
                PLogger.write("ConnectedThread::init: streams not created " + e.getMessage());
            }
        }

        @Override
        public void run() {
            PLogger.write("ConnectedThread::run start");
            try {

                // If stream creation failed or there is no socket, the thrown exception goes to
                // the catch block, which reconnects unless the state is already STATE_NONE.
                if (mmInStream == null) {
                    throw new IllegalStateException();
                }

                byte[] buffer = new byte[4096];
                // cancel closes the socket but leaves mmSocket set. After cancel the loop
                // therefore ends through the exception from the pending read, or through
                // STATE_NONE.
                while (!isCancelled() && PBluetooth.this.getState() != STATE_NONE) {
                    int bytes = mmInStream.read(buffer);
                    // Copies only the bytes just read. For example, 10 bytes give a 10-byte array,
                    // so reusing buffer on the next read cannot change data already passed on.
                    byte[] data = Arrays.copyOfRange(buffer, 0, bytes);
                    PLogger.write("ConnectedThread::run: bluetooth data read, trying to send");
                    sendData(data);
                }
            } catch (Exception e) {
                PLogger.write("ConnectedThread::run:exeption: " + e.getMessage() + "; disconnected;");
                // close sets STATE_NONE before closing the socket, so this branch runs only for an
                // unrequested drop. connect then runs on this thread, and on success setConnected
                // cancels this thread and starts a new one.
                if (PBluetooth.this.getState() != STATE_NONE) {
                    setState(STATE_NONE);
                    connect(mAddress);
                }
            }
        }

        /**
         * Returns false only when the stream write throws. With no output stream it returns true
         * without sending anything.
         */
        public boolean write(byte[] buffer) {
            PLogger.write("ConnectedThread::write start: " + PUtilities.byteArray2HexString(buffer));
            try {
                if (mmOutStream != null) {
                    mmOutStream.write(buffer);
                    PLogger.write("ConnectedThread::write data writen");
                }
            } catch (Exception e) {
                PLogger.write("ConnectedThread::write::" + e.getMessage());
                return false;
            }
            PLogger.write("ConnectedThread::write end");
            return true;
        }

        /**
         * Closing the socket makes a read blocked in run throw, which ends the loop.
         */
        public void cancel() {
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (Exception e) {
                PLogger.write("ConnectedThread::write:: of connect socket failed " + e.getMessage());
            }
        }

        public boolean isCancelled(){
            return (mmSocket == null);
        }
    }

    /**
     * The reader, Timer and caller threads all read and write mState, so both accessors lock the
     * instance.
     */
    private synchronized void setState(int state) {
        mState = state;
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * The old thread's socket is closed before the new thread replaces it. STATE_CONNECTED is set
     * only after the new thread exists.
     */
    public synchronized void setConnected(BluetoothSocket socket,BluetoothDevice device) {
        // Cancel any previously connected thread
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket);
        if ((mFlags & OF_READ_ONLY) > 0) {
            // The delayed library load runs before the thread starts, so it comes before any
            // sendData call reaches native code.
            PLibLoader.loadDelayed();
            mConnectedThread.start();
        }
        setState(STATE_CONNECTED);
    }

    /**
     * Returns false unless a thread exists and the state is STATE_CONNECTED. The log line decodes
     * the bytes with the platform default charset.
     */
    public boolean write(byte[] out) {
        boolean result = false;
        PLogger.write("PBluetooth::write start: " + new String(out));
        if (mConnectedThread != null && getState() == STATE_CONNECTED)
        {
            result = mConnectedThread.write(out);
            PLogger.write("PBluetooth::write end");
        }
        return result;
    }

    /**
     * Returns true when already connected and false while connecting. The whole string is
     * upper-cased, so the address reaches getRemoteDevice in upper case and keys match regardless
     * of case. With "address=<mac>;flags=2", bit 1 of mFlags is clear, so the connection opens
     * without a reader thread. Any pair without exactly one "=" returns false, and so does a
     * missing address.
     */
    public boolean open(String params) {
        boolean result = false;
        PLogger.write("PBluetooth::open start");
        if (!isValid()) {
            PLogger.write("PBluetooth::open !isValid()");
        } else if (getState() == STATE_CONNECTING) {
            PLogger.write("PBluetooth::open we are already connectig");
        } else if (getState() == STATE_CONNECTED) {
            PLogger.write("PBluetooth::open we are already connected");
            result = true;
        } else {
            PLogger.write("PBluetooth::open: " + params);
            String address = "";
            // The default of 3 sets both bits. A flags value that fails to parse keeps this
            // default.
            mFlags = OF_READ_ONLY | OF_WRITE_ONLY;
            String []pairs = params.toUpperCase().split(";");
            for (int i = 0; i < pairs.length; i++) {
                String []keyValue = pairs[i].split("=");
                if (keyValue.length != 2) {
                    PLogger.write("PBluetooth::open:: params format error");
                    return result;
                }
                PLogger.write("PPBluetooth::open: pp1 "+keyValue[0]);
                PLogger.write("PBluetooth::open: pp2 "+keyValue[1]);

                if (keyValue[0].equalsIgnoreCase("address")) {
                    address = keyValue[1];
                }

                if (keyValue[0].equalsIgnoreCase("flags")) {
                    try {
                        mFlags = Long.parseLong(keyValue[1]);
                    } catch (Exception ignored) {}
                }
            }
            if (address.length() != 0) {
                PLogger.write("PBluetooth::open: device address obtained  "+address);
                result = connect(address);
            }
        }
        return result;
    }

    /**
     * Runs synchronously on the caller's thread, which includes the reader thread when it
     * reconnects. socket.connect blocks until it succeeds, fails or is closed by the timer.
     */
    public boolean connect(String address) {
        PLogger.write("PPBluetooth::connect: " + address);
        boolean result = false;
        try {
            BluetoothDevice device = mAdapter.getRemoteDevice(address);
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(MY_UUID);
            Timer stopConnectTimer = new Timer();
            // The task locks the PBluetooth instance like setConnected does. Closing the socket
            // makes socket.connect throw, and the catch then sets STATE_NONE.
            stopConnectTimer.schedule(new TimerTask() {
                public void run() {
                    synchronized (PBluetooth.this) {
                        try {
                            socket.close();
                            PLogger.write("StopConnectTimerTask: stop connecting");
                        } catch (Exception e) {
                            PLogger.write("StopConnectTimerTask: " + e.getMessage());
                        }
                    }
                }
            }, STOP_CONNECTING_TIMEOUT_MS);
            mAdapter.cancelDiscovery();
            socket.connect();
            stopConnectTimer.cancel();
            setConnected(socket,device);
            PLogger.write("ConnectThread::run connected");
        } catch (Exception e) {
            setState(STATE_NONE);
            PLogger.write("PBluetooth::connect: " + e.getMessage());
        }
        //if final state == STATE_CONNECTED
         if (getState() == STATE_CONNECTED) {
            this.mAddress = address;
            result = true;
         }
         PLogger.write("PPBluetooth::connect: end");
         return result;

    }

    /**
     * STATE_NONE is set before the socket closes so the reader's catch does not reconnect. join
     * returns immediately for a thread that was never started. Otherwise it waits until the
     * blocked read fails on the closed socket.
     */
    void close() {
        PLogger.write("PBluetooth::close begin");
        setState(STATE_NONE);
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            try {
                mConnectedThread.join();
            } catch (InterruptedException ignored) {
            }
            mConnectedThread = null;
        }
        PLogger.write("PBluetooth::close end");
    }
}
