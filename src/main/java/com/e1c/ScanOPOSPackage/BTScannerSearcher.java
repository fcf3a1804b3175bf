/*
 * Looks for nearby Bluetooth devices for a ScanOPOS client and hands back their display text and
 * addresses. BTRequest_SearchDevices turns the adapter on if needed, registers two receivers on
 * the caller's activity, starts discovery and arms a timer, and each found device is appended to a
 * shared list. Whichever comes first, the discovery-finished broadcast or the timer, calls
 * NotifyClientAndFinish. That method stops the timer, unregisters the receivers and passes the
 * list to SearchDeviceResult. GetPairedDevices builds the same kind of entries from bonded devices
 * without any search.
 */
package com.e1c.ScanOPOSPackage;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BTScannerSearcher 
{
    
    /**
     * Fires on the timer's own thread after the search timeout and ends the search as a success,
     * keeping whatever was found so far, then stops the discovery.
     */
    class StopDiscoveringTimerTask extends TimerTask
    {
		@Override
		public void run()
		{
			NotifyClientAndFinish( true );
			mAdapter.cancelDiscovery();
		}    	
    }
    
    
	/**
	 * One device: mStrFullInfo is the name, a line break and the address in square brackets, for
	 * display; mStrAddress is the bare address to connect to.
	 */
	public class BTDeviceInfo
	{
		String mStrFullInfo;
		String mStrAddress;
		BTDeviceInfo(String strFullInfo, String strAddress)
		{
			mStrFullInfo = strFullInfo;
			mStrAddress = strAddress;
		}
		
	}
    /**
     * Replaced with a new empty list at the start of every search and filled by the found-device
     * receiver; the same object is handed to the client.
     */
    ArrayList<BTDeviceInfo> mNewOnlineDevicesList = null;
    /**
     * Activity the receivers are registered on and later unregistered from.
     */
    Activity mActivity = null;
    private Timer mStopDiscoveringTimer;
    private StopDiscoveringTimerTask mStopDiscoveringTimerTask;
    private ScanOPOS mMobileBarcodeScanner;
    
    public BTScannerSearcher(ScanOPOS MobileBarcodeScanner)
    {
	mMobileBarcodeScanner = MobileBarcodeScanner;       
    }

    private DiscoveryResultReceiver mDiscoveryResult;
    private SearchFinishReceiver mSearchFinish;
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    
    private class DiscoveryResultReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
             // Each found broadcast adds one entry in the order reported; entries are not checked
             // for repeats.
             BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
             if( device!=null )
             {
                 // For a device named Scan this gives Scan, a line break, then the address in
                 // brackets; a device with no name shows null on the first line.
                 String strFullInfo = device.getName() + '\n' + '[' + device.getAddress() + ']';
		 BTDeviceInfo btDeviceInfo = new BTDeviceInfo(strFullInfo, device.getAddress());
		 mNewOnlineDevicesList.add(btDeviceInfo);
             }
        }
    }
    

    private class SearchFinishReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
                // Discovery ending on its own counts as success, so the list found so far is
                // returned.
                NotifyClientAndFinish(true);
        }
    }
	
	
    /**
     * TimeOut is in seconds and may be fractional: 2.5 becomes a 2500 ms timer. With no adapter
     * the client gets an empty list at once.
     */
    void BTRequest_SearchDevices(final Activity ScanForm, double TimeOut) 
    {
    	mNewOnlineDevicesList = new ArrayList<BTDeviceInfo>();
    	mActivity = ScanForm;
    	if (mAdapter == null) 
    		NotifyClientAndFinish(false); 
    	else
    	{			
        	if (!mAdapter.isEnabled()) 
        	{
        		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        	    mActivity.startActivityForResult(enableBtIntent, 0);
        	}
        	
        	// If the adapter is still off, it is enabled directly and the calling thread sleeps
        	// 3.6 seconds to let it come up before discovery.
        	if (!mAdapter.isEnabled())
        	{
        		mAdapter.enable();
         		try
        		{
        			Thread.sleep(3600);
        		} catch (Exception ex) {} 
        	}

    	    mDiscoveryResult = new DiscoveryResultReceiver();
    	    mSearchFinish = new SearchFinishReceiver();
    	    // The receivers are registered on the activity so NotifyClientAndFinish can unregister
    	    // them from the same context.
    	    mActivity.registerReceiver(mDiscoveryResult, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    	    mActivity.registerReceiver(mSearchFinish, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    	    // A discovery already running is reused rather than restarted.
    	    if (!mAdapter.isDiscovering())
    	    	mAdapter.startDiscovery();
    	    
    		mStopDiscoveringTimer = new Timer();
    		mStopDiscoveringTimerTask = new StopDiscoveringTimerTask();
    		long lTimeoutMs = (long)(1000*TimeOut);
    		mStopDiscoveringTimer.schedule(mStopDiscoveringTimerTask, lTimeoutMs );
    	}
    }

    
    /**
     * Lists bonded devices without starting discovery; on any failure the entries collected so far
     * are returned and the error is only logged.
     */
    public ArrayList<BTDeviceInfo> GetPairedDevices()
    {
	ArrayList<BTDeviceInfo> ResultList = new ArrayList<BTDeviceInfo>();
	try
	{
        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) 
        {
            String strFullInfo = device.getName() + '\n' + '[' + device.getAddress() + ']';
            BTDeviceInfo btDeviceInfo = new BTDeviceInfo(strFullInfo, device.getAddress());
            ResultList.add(btDeviceInfo);
        }
	} catch(Exception ex)
	{
		Logger.out(ex.getMessage());
	}
	return ResultList;
    }
    
    /**
     * Serves both endings; each timer and receiver reference is nulled after release, so a later
     * call does not release it again. With bRes false the found devices are discarded and the
     * client gets an empty list.
     */
    synchronized void NotifyClientAndFinish(boolean bRes)
    {
        if( mStopDiscoveringTimer != null )
        {
    		mStopDiscoveringTimer.cancel();
    	    mStopDiscoveringTimer = null;
        }
        
        if( mSearchFinish!= null )
        {
          	mActivity.unregisterReceiver(mSearchFinish);
          	mSearchFinish = null;
        }
        if( mDiscoveryResult != null )
        {
         	mActivity.unregisterReceiver(mDiscoveryResult);
         	mDiscoveryResult = null;
        }
        if( !bRes ) mNewOnlineDevicesList.clear();

        mMobileBarcodeScanner.SearchDeviceResult( mNewOnlineDevicesList );
    }
}
