/*
 * Runs a timed Bluetooth discovery for an activity and lists bonded devices as BTDeviceInfo
 * entries. BTRequest_SearchDevices resets the result list, turns the adapter on if needed,
 * registers two broadcast receivers, starts discovery and schedules a timer task. Each
 * found-device broadcast appends to mNewOnlineDevicesList. The discovery-finished broadcast and
 * the timeout both call NotifyClientAndFinish, which cancels the timer and unregisters both
 * receivers. A missing adapter ends the request at once with an empty list.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.e1c.player.PLogger;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BTDeviceSearcher {

    /**
     * Filled by DiscoveryResultReceiver during a search and replaced with a new list on each
     * BTRequest_SearchDevices call.
     */
    ArrayList<BTDeviceInfo> mNewOnlineDevicesList = null;
    Activity mActivity = null;
    private final BluetoothAdapter mAdapter;
    private Timer mStopDiscoveringTimer;
    private StopDiscoveringTimerTask mStopDiscoveringTimerTask;
    private DiscoveryResultReceiver mDiscoveryResult;
    private SearchFinishReceiver mSearchFinish;

    BTDeviceSearcher() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * dTimeout is in seconds, so 2.5 gives a 2500 ms timer. Without an adapter,
     * NotifyClientAndFinish(false) only releases what is still non-null and clears the list.
     */
    void BTRequest_SearchDevices(Activity activity, double dTimeout) {
        mNewOnlineDevicesList = new ArrayList<BTDeviceInfo>();
        mActivity = activity;
        if (mAdapter == null) {
            NotifyClientAndFinish(false);
        } else {
            // startActivityForResult shows the system enable prompt but returns without waiting,
            // so the second check below may still find the adapter off.
            if (!mAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mActivity.startActivityForResult(enableBtIntent, 0);
            }
            if (!mAdapter.isEnabled()) {
                // Turns the adapter on directly and sleeps 3600 ms before registering receivers.
                // An interrupt only cuts the wait short.
                mAdapter.enable();
                try {
                    Thread.sleep(3600);
                }catch (Exception e)
                {
                }
            }
            mDiscoveryResult = new DiscoveryResultReceiver();
            mSearchFinish = new SearchFinishReceiver();
            // Register for broadcasts when a device is discovered
            mActivity.registerReceiver(mDiscoveryResult, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            // Register for broadcasts when discovery has finished
            mActivity.registerReceiver(mSearchFinish, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            // An already running scan is reused, and its ACTION_FOUND broadcasts still reach the
            // receiver registered above.
            if (!mAdapter.isDiscovering()) {
                mAdapter.startDiscovery();
            }
            // Stop discovering once the timeout elapses
            mStopDiscoveringTimer = new Timer();
            mStopDiscoveringTimerTask = new StopDiscoveringTimerTask();
            long lTimeoutMs = (long)(dTimeout * 1000.0);
            mStopDiscoveringTimer.schedule(mStopDiscoveringTimerTask, lTimeoutMs);
        }
    }

    /**
     * Runs on the Timer thread. Passing true keeps the devices found so far, and the receivers are
     * unregistered before cancelDiscovery stops the scan.
     */
    class StopDiscoveringTimerTask extends TimerTask
    {
        @Override
        public void run() {
            NotifyClientAndFinish(true);
            mAdapter.cancelDiscovery();
        }
    }

    private class DiscoveryResultReceiver	extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                // The display text is the name, a newline, then the address in square brackets. A
                // null name is concatenated as the text "null".
                String strFullInfo = device.getName() + "\n["+device.getAddress()+"]";
                BTDeviceInfo btDeviceInfo = new BTDeviceInfo(strFullInfo, device.getAddress());
                mNewOnlineDevicesList.add(btDeviceInfo);
            }
        }
    }

    private class SearchFinishReceiver	extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Discovery ended on its own before the timeout, so the collected list is kept.
            NotifyClientAndFinish(true);
        }
    }

    /**
     * Reads bonded devices synchronously without discovery. Any exception, such as a missing
     * adapter, is logged and the list built so far is returned.
     */
    public ArrayList<BTDeviceInfo> GetPairedDevices()
    {
        ArrayList<BTDeviceInfo> resultList = new ArrayList<BTDeviceInfo>();
        try {
            Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                String strFullInfo = device.getName() + "\n["+device.getAddress()+"]";
                BTDeviceInfo btDeviceInfo = new BTDeviceInfo(strFullInfo, device.getAddress());
                resultList.add(btDeviceInfo);
            }
        } catch (Exception ex) {
            PLogger.write("BTDeviceSearcher::GetPairedDevices:" + ex.getMessage());
        }
        return resultList;
    }

    /**
     * Both the Timer thread and the receivers can reach this, so it is synchronized. Nulling each
     * field makes a second call skip unregisterReceiver, which throws IllegalArgumentException for
     * a receiver that is not registered.
     */
    synchronized void NotifyClientAndFinish(boolean bRes)
    {
        if(mStopDiscoveringTimer != null)
        {
            mStopDiscoveringTimer.cancel();
            mStopDiscoveringTimer = null;
        }
        if(mSearchFinish != null)
        {
            mActivity.unregisterReceiver(mSearchFinish);
            mSearchFinish = null;
        }
        if(mDiscoveryResult != null)
        {
            mActivity.unregisterReceiver(mDiscoveryResult);
            mDiscoveryResult = null;
        }
        // Only the missing-adapter path passes false, which discards any results.
        if(bRes == false)
        {

            mNewOnlineDevicesList.clear();
        }
    }

}
