/*
 * Manages one outgoing Bluetooth RFCOMM link to a scanner and turns the bytes it receives into
 * barcode events for a ScanOPOS client. BTRequest_Open records the request kind and address, then
 * starts a ConnectThread that blocks in connect under a 10-second watchdog timer. On success that
 * thread calls connected, which starts a ConnectedThread to read and write the socket and answers
 * the stored request with true. Failures answer false through connectionFailed, and a dropped link
 * raises a connection-lost event. mState, mConnectThread and mConnectedThread are shared between
 * the caller and both worker threads, mostly under the instance lock.
 */
package com.e1c.ScanOPOSPackage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BTScannerPerformer
{
    /**
     * Client that receives every request result, barcode and connection-lost event; set once in
     * the constructor.
     */
    private ScanOPOS mMobileBarcodeScanner;
    
    /**
     * Request kinds are stored in mRequest by BTRequest_Open and passed back unchanged with the
     * result; this class never branches on their values.
     */
    public static final int REQUEST_NONE = 0;
    public static final int REQUEST_OPEN = 1;
    public static final int REQUEST_TEST_OPEN = 3;
    public static final int REQUEST_RETRY_OPEN_AND_FLUSH = 4;
    public static final int REQUEST_RECONNECT = 5;
    
    
    /**
     * Fetched once; BTRequest_Open uses it to resolve an address to a device.
     */
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * At most one of each worker is kept; opening or connecting cancels the previous one before
     * replacing it.
     */
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    
    /**
     * Holds one of the STATE_ values; written through setState, but BTRequest_Open reads it
     * without the lock.
     */
    private int mState;
    /**
     * Kind of the latest open request, echoed back by notifyClient so the client can tell which
     * request the true or false answers.
     */
    private int mRequest;
    /**
     * When non-empty, events carry mDevId, mDevType and mDataType; when null or empty, barcodes go
     * out as text only and connection loss is not reported.
     */
    private String mDevId;
    private int mDevType;
    private int mDataType;
    /**
     * Address of the last open request, reported back in the connection-lost event; empty until
     * BTRequest_Open runs.
     */
    private String mAddress;
    
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final boolean D = false;
    
    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device
    
    /**
     * Time the ConnectThread watchdog waits before closing a socket that has not connected, which
     * makes the blocking connect call fail.
     */
    private static final long STOP_CONNECTING_TIMEOUT_MS = 10000; 
    
    /**
     * For a device known to the client: name, type and dataType are passed back with every barcode
     * and connection-lost event.
     */
    public BTScannerPerformer(ScanOPOS MobileBarcodeScanner, String name, int type, int dataType)
    {
	mMobileBarcodeScanner = MobileBarcodeScanner;
	mState = STATE_NONE;
	mRequest = REQUEST_NONE;
	mDevId = name;
	mDevType = type;
	mDataType = dataType;
	mAddress = "";
    }
    
    /**
     * With an empty id, barcodes go out without device details and connection loss is not reported
     * to the client.
     */
    public BTScannerPerformer(ScanOPOS MobileBarcodeScanner)
    {
	mMobileBarcodeScanner = MobileBarcodeScanner;
	mState = STATE_NONE;
	mRequest = REQUEST_NONE;
	mDevId = "";
	mDevType = 0;
	mDataType = 0;
	mAddress = "";	
    }

    
    // Set the current state of the connection
    private synchronized void setState(int state) 
    {
        mState = state;
    }
    
    //Return the current connection state.
    public synchronized int getState() 
    {
            return mState;
    }
    
    /**
     * True only once the connected worker has been started; a connect still in progress reports
     * false.
     */
    public synchronized boolean isReady()
    {
        Logger.out( "State is " + getState() );
        return getState() == STATE_CONNECTED;
    }
    
    // Notify the client with the request result
    private synchronized void notifyClient(boolean bResult)
    {
        // Answers the stored request kind with the outcome; connected passes true and
        // connectionFailed passes false.
        Logger.out("notifyClient " + bResult);
	mMobileBarcodeScanner.BTPerformerResponce(mRequest, bResult);
    }
    
    private synchronized void notifyClientAboutBarcode(String Barcode)
    {
        // Device details are attached only when this performer was built with a non-empty id.
        if( mDevId==null || mDevId.isEmpty() )
            mMobileBarcodeScanner.BTPerformerBarcodeEvent(Barcode);
        else
            mMobileBarcodeScanner.BTPerformerBarcodeEvent(mDevId, mDevType, mDataType, Barcode);  
    }
   
    // Start the ConnectedThread to begin managing a Bluetooth connection
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) 
    {
        // Cancel the thread that completed the connection
        if (mConnectThread != null) { mConnectThread.cancel(); mConnectThread = null;}
        
        // Cancel any thread currently running a connection
        if (mConnectedThread != null) { mConnectedThread.cancel(); mConnectedThread = null;}

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket);
        // The reader starts while this method still holds the lock, and its barcode callbacks are
        // synchronized too, so no barcode is delivered before the state is set and the client is
        // told of success.
        mConnectedThread.start();

        setState(STATE_CONNECTED);
        notifyClient(true);
    }
    
    // Write to the ConnectedThread in an unsynchronized manner
    public boolean write(byte[] out) 
    {
        // Copies the worker reference under the lock and writes outside it, so a slow socket write
        // does not block other synchronized calls; returns false when not connected.
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) 
        {
            if (mState != STATE_CONNECTED) return false;
            r = mConnectedThread;
        }
        // The worker returns true even when it has no output stream, so true only means no
        // exception was thrown.
        boolean bRes = r.write(out);
        Logger.out("write " + bRes);
        return bRes;
    }
    
    // Indicate that the connection attempt failed and notify the client.
    private void connectionFailed() 
    {
        // Reached from the ConnectThread on any connect failure, including the watchdog closing
        // the socket, and from BTRequest_Open when the address cannot be resolved.
        setState(STATE_NONE);
        notifyClient(false);
    }

    /**
     * Called once by the ConnectedThread when a read fails, which also happens after BTClose or a
     * new open closes its socket.
     */
    private void connectionLost() 
    {
        setState(STATE_NONE);
        if( mDevId!=null && !mDevId.isEmpty() )
        mMobileBarcodeScanner.BTPerformerConnectionLostEvent(mDevId, mDevType, mDataType, mAddress);
    }

    
    /**
     * Starts an asynchronous open: the result comes later through BTPerformerResponce with
     * nRequest, except that an address the adapter rejects fails at once on the calling thread.
     */
    void BTRequest_Open(String sAddr, int nRequest) 
    {
        mRequest = nRequest;
        mAddress = sAddr;
    	try 
    	{
            BluetoothDevice device = mAdapter.getRemoteDevice(sAddr);
            // Any connect in progress and any live link are closed before a new ConnectThread
            // replaces them.
            if (mState == STATE_CONNECTING)
            {
                if (mConnectThread!= null) {mConnectThread.cancel();mConnectThread=null;}
            }
            if (mConnectedThread != null) {mConnectedThread.cancel();mConnectedThread = null;}
            
            mConnectThread= new ConnectThread(device);
            // Set before the start, so a worker that ends at once is not overwritten.
            setState(STATE_CONNECTING);
            mConnectThread.start();
    	} catch (Exception exc)
    	{
            Logger.out( "BTRequest_Open exception: " + exc.getMessage() );
            connectionFailed();
    	}        
    }

    /**
     * Shuts down both workers and waits for each to end; an interrupted join is ignored and the
     * reference is dropped anyway. Always returns true.
     */
    boolean BTClose()
    {
        if (mConnectThread != null) 
        {
        	mConnectThread.cancel();
        	try {
				// If connect is still blocked, closing its socket makes it throw, so the worker
				// ends after reporting failure to the client.
				mConnectThread.join();
			} catch (InterruptedException e) {
			}
            mConnectThread = null;
        }

        if (mConnectedThread != null) 
        {
        	mConnectedThread.cancel();
        	try {
				// The reader ends when its blocked read fails on the closed socket, after sending
				// the connection-lost event for a device with an id.
				mConnectedThread.join();
			} catch (InterruptedException e) {
			}
            mConnectedThread = null;
        }
        setState(STATE_NONE);
        return true;
    }
    
    
    // This thread runs while attempting to make an outgoing connection
    // with a device. It runs straight through; the connection either
    // succeeds or fails.
    private class ConnectThread extends Thread 
    {
        /**
         * Null when socket creation failed in the constructor.
         */
        private  BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        /**
         * A watchdog is created fresh in run; both run and cancel stop it.
         */
        StopConnectTimerTask mStopConnectTimerTask;
		Timer mStopConnectTimer;
		
        // Closes the socket if the connection is not established in time
        class StopConnectTimerTask extends TimerTask
        {
    		/**
    		 * Runs on the timer's thread ten seconds after run starts unless cancelled; it closes
    		 * a socket that is still not connected, which makes the blocked connect throw so run
    		 * takes its failure path.
    		 */
    		@Override
    		public void run()
    		{
    	    	Logger.out( "StopConnectTimerTask: before sync" );
    			synchronized (mConnectThread)
    			{
    		    	Logger.out( "StopConnectTimerTask: after sync" );
    				if( mmSocket==null ) return;
    				if( !mmSocket.isConnected() )
    				{
    					try 
    					{
    						mmSocket.close();
    						Logger.out( "StopConnectTimerTask: stop connecting" );
    					} catch( Exception e )
    					{
    						Logger.out( "StopConnectTimerTask: " + e.getMessage() );
    					}
    				} else
    				{
    			    	Logger.out( "StopConnectTimerTask: no need to stop" );
    				}
    			}			
    		}   	
        }
		
        /**
         * Only creates the socket; no connection is attempted until run.
         */
        public ConnectThread(BluetoothDevice device) 
        {
            mmDevice = device;
            try { mmSocket = device.createRfcommSocketToServiceRecord(MY_UUID); } 
            catch (Exception e) 
            {
                mmSocket = null;
                Logger.out( "create() failed " + e.getMessage() );
            }
        }

        public void run() 
        {
            Logger.out("BEGIN mConnectThread");
            setName("ConnectThread");

            try 
            {
            	// The timer is armed before connect because connect blocks until it succeeds or
            	// its socket is closed.
            	mStopConnectTimerTask = new StopConnectTimerTask();
            	mStopConnectTimer = new Timer();
            	mStopConnectTimer.schedule(mStopConnectTimerTask, STOP_CONNECTING_TIMEOUT_MS );
            	
            	if( mmSocket!=null )
            	{
            		mmSocket.connect();            	
            		Logger.out( "Connected" );
            	}
            	else throw new IOException( "no socket" ); // a failed create fails the request
            	Logger.out( "Cancel stop timer by success" );
            	// Stops the watchdog thread; the task would also leave a connected socket alone.
            	mStopConnectTimer.cancel();
            	
            } 
            catch (Exception e) 
            {
                Logger.out( "connectionFailed" );
                Logger.out( "Cancel stop timer by fail" );
            	mStopConnectTimer.cancel();
				
				// Answers false for the current request and drops the state to none before the
				// socket is closed.
				connectionFailed();
                // Close the socket
                try 
                {
                    if (mmSocket != null) mmSocket.close();
                } catch (Exception e2)
                {
                    Logger.out( "unable to close() socket during connection failure " + e2.getMessage());
                }
             
                return;
            }

            // Reset the ConnectThread because we're done
            synchronized (BTScannerPerformer.this) 
            {
                // Cleared under the performer lock so that connected does not cancel this same
                // thread, which is the one calling it and would close the socket just connected.
                mConnectThread = null;
            }

            // Start the connected thread
            connected(mmSocket, mmDevice);
        }

        /**
         * Closing the socket from another thread is what interrupts a blocked connect.
         */
        public void cancel() 
        {
            try 
            {
            	if (mStopConnectTimer != null) mStopConnectTimer.cancel(); // null until run starts
                if (mmSocket!=null) mmSocket.close();
               
            	Logger.out( "ConnectThread cancelling" );
                
            } 
            catch (Exception e) 
            { 
                Logger.out( "close() of connect socket failed " + e.getMessage() );
            }
        }
    }

    // This thread runs during a connection with a remote device.
    // It handles all incoming and outgoing transmissions.
    private class ConnectedThread extends Thread 
    {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        /**
         * Streams are taken once here; if the socket is null or they cannot be obtained, they stay
         * null and reads and writes are skipped.
         */
        public ConnectedThread(BluetoothSocket socket) 
        {
            Logger.out("create ConnectedThread");
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
            	if( mmSocket != null )
            	{
                    tmpIn = socket.getInputStream();
                    tmpOut = socket.getOutputStream();
            	}
            } catch (Exception e) { 
                Logger.out( "temp sockets not created " + e.getMessage() );                
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() 
        {
        Logger.out( "BEGIN mConnectedThread" );
            // Each read returns whatever bytes have arrived, up to 1024, and becomes one barcode
            // event, so a code split across two reads reaches the client in two parts.
            byte[] buffer = new byte[1024];
            int bytes;

            // Keep listening to the InputStream while connected
            while (true) 
            {
                try 
                {
                    // Read from the InputStream
                	if( mmInStream != null )
                	{
                        // read blocks until data arrives; at end of stream it returns -1, the
                        // String constructor then throws, and the catch treats that as a lost
                        // connection.
                        bytes = mmInStream.read(buffer);
                        // Bytes are decoded with the platform default charset.
                        String readBarcode = new String(buffer,0,bytes);
                        Logger.out("Barcode " + readBarcode);                    
                        notifyClientAboutBarcode(readBarcode);
                	}
                    
                } catch (Exception e) 
                {
                    Logger.out( "disconnected " + e.getMessage() );
                    connectionLost();
                    break;
                }
            }
        }

        /**
         * Runs on the caller's thread, not the reader's; returns false only if the stream throws.
         */
        public boolean write(byte[] buffer) 
        {
            try 
            {
            	if( mmOutStream != null )
            		mmOutStream.write(buffer);
            	return true;
            	
            } catch (Exception e) 
            {
                Logger.out( "Exception during write " + e.getMessage() );
            }
            return false;
        }

        /**
         * Closing the socket makes the blocked read in run throw, which ends the loop.
         */
        public void cancel() 
        {
            try 
            {
            	if( mmSocket!= null )
            		mmSocket.close();
            } catch (Exception e) 
            {
            	Logger.out( "close() of connect socket failed " + e.getMessage());
            }
        }
    }
}
