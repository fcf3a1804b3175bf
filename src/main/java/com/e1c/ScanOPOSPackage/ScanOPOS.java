/*
 * Connects a native caller, identified by a long handle, to barcode scanners on Android: Bluetooth
 * devices and key input from the activity window. The public calls SearchDevices, OpenDevice and
 * TestDevice start asynchronous requests on BTScannerSearcher or BTScannerPerformer. Each call
 * then blocks on its own monitor object until the matching result callback sets an answered flag
 * and notifies. Open devices are tracked in two maps, device id to address and address to
 * performer. A failed open or a lost connection starts a per-device Timer that retries every five
 * seconds until it succeeds or CloseDevice stops it. Scanned barcodes go to native methods
 * together with the stored handle, and failures leave a message for GetLastError.
 */
package com.e1c.ScanOPOSPackage;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class ScanOPOS implements Runnable{

	/**
	 * Gives show its UI thread and gives the keyboard device the Window whose callback is swapped.
	 */
	Activity m_Activity;

	long m_CallObject; // объект вызывающей стороны
	/**
	 * Handle passed unchanged as the first argument of both native barcode calls.
	 */
	public long callObject() { return m_CallObject; }
	
	/**
	 * Monitors for the three blocking requests; each pairs with a result flag and an answered flag
	 * below, and the callbacks write those flags only while holding the monitor.
	 */
	Object m_SearchBTEvent;
	Object m_OpenDeviceEvent;
	Object m_TestDeviceEvent;
	boolean m_OpenDeviceResult;
	boolean m_TestDeviceResult;
	// Set when the answer has come, so an answer that came before the wait is not waited for
	boolean m_SearchAnswered;
	boolean m_OpenDeviceAnswered;
	boolean m_TestDeviceAnswered;
	// Volatile: a reader thread reads it without the lock while CloseDevice holds the lock and
	// waits for that reader to end.
	volatile boolean mbClosing = false;
	
	/**
	 * Default text returned by GetLastError until the first SetError.
	 */
	String mErrorStr = ("Неизвестная ошибка приложения");
	
	/**
	 * Shared performer used by TestDevice; each opened Bluetooth device gets its own performer in
	 * DoOpenDevice.
	 */
	BTScannerPerformer mBTPerformer;
	BTScannerSearcher mBTSearcher;
	/**
	 * Grows with every search, since SearchDeviceResult appends and nothing here clears it;
	 * GetDevicesList merges it through a HashSet.
	 */
	ArrayList<BTScannerSearcher.BTDeviceInfo> m_newOnlineDevicesList; 

	// Таблица ИДшников деУстВъ-адресов
	HashMap<String, String> m_devIdAddressTable;
	// Таблица адресов - деВайсов
	HashMap<String, BTScannerPerformer> m_addressDeviceTable;
	// Периодически пробуем переконнекиться
	private static final long RECONNECT_PERIOD_MS = 5000;
	
	// отдельные таймера таски для каждого подключения
	
	HashMap<String, Timer> mReconnectTimers;
	HashMap<String, ReconnectTimerTask> mReconnectTasks;
	Timer mReconnectTimer;
	ReconnectTimerTask mReconnectTimerTask;
	
	/**
	 * Window callback that was in place before the keyboard device opened; CloseDevice puts it
	 * back and clears this field.
	 */
	Window.Callback m_savedCallback;
	String m_strAddress;
	
	
	/**
	 * Only builds state; the native library is loaded later by run, through show.
	 */
	public ScanOPOS(Activity activity, long pObject) {
		m_Activity = activity;
		m_CallObject = pObject;
		mBTPerformer = new BTScannerPerformer(this);
		mBTSearcher = new BTScannerSearcher(this);
		m_newOnlineDevicesList = new ArrayList<BTScannerSearcher.BTDeviceInfo>();
		m_SearchBTEvent = new Object();
		m_OpenDeviceEvent = new Object();
		m_TestDeviceEvent = new Object();
		m_devIdAddressTable = new HashMap<String, String>();
		m_addressDeviceTable = new HashMap<String, BTScannerPerformer>();
		
		mReconnectTimers = new HashMap<String, Timer>();
		mReconnectTasks = new HashMap<String, ReconnectTimerTask>();
		
		m_strAddress = "";
		Logger.out("Activity start");
	}

	/**
	 * Posts run to the UI thread, so the library load happens after this returns.
	 */
	public void show()
	{
		m_Activity.runOnUiThread(this);
	}

	/**
	 * A load failure is only logged and kept as the last error; nothing is rethrown.
	 */
	public void run() { 
		try {
			System.loadLibrary("com_1c_ScanOPOS");
			NativeDebug.write("com_1c_ScanOPOS loaded");
		} catch (UnsatisfiedLinkError e) {
			Logger.out("com_1c_ScanOPOS load failed: " + e.getMessage());
			SetError("Исключение - " + e.getMessage());
		}
	} 
	
	/**
	 * Clears the answered flag before the request, so an answer that arrives before the wait is
	 * still seen, and the loop absorbs spurious wakeups. Returns true once any answer comes, even
	 * one with no devices, and false only if the thread is interrupted.
	 */
	public boolean SearchDevices()
	{
		NativeDebug.write("SearchDevices");
		double dTimeout = 10;
		m_SearchAnswered = false;
		mBTSearcher.BTRequest_SearchDevices(m_Activity, dTimeout);
		synchronized (m_SearchBTEvent)
		{
			try 
    		{
				NativeDebug.write("m_SearchBTEvent_wait_start");
				while (!m_SearchAnswered)
					m_SearchBTEvent.wait();
				NativeDebug.write("m_SearchBTEvent_wait_ok");
				return true;
			} 
    		catch (InterruptedException e) 
    		{
				NativeDebug.write(e.getMessage());
				
				SetError("Исключение - " + e.getMessage());
				return false;
			}
		}
	}

	/**
	 * Appends the results, then sets the flag and wakes the one thread waiting in SearchDevices.
	 */
	public void SearchDeviceResult(ArrayList<BTScannerSearcher.BTDeviceInfo> devicesList )
	{
		synchronized (m_SearchBTEvent)
		{
			NativeDebug.write("m_SearchBTEvent_notify");
			m_newOnlineDevicesList.addAll(devicesList);
			m_SearchAnswered = true;

			m_SearchBTEvent.notify();
		}
	}
	
	/**
	 * One Item element per distinct device, with the address as value and the full info as text.
	 * For example, one found and one paired device give two Item elements joined with no wrapper.
	 * Order follows the HashSet.
	 */
	public String GetDevicesList()
	{
		NativeDebug.write("GetDevicesList start");
		String strDevicesChoiceList = "";
    	HashSet<BTScannerSearcher.BTDeviceInfo> allDevicesSet = new HashSet<BTScannerSearcher.BTDeviceInfo>();
    	allDevicesSet.addAll( m_newOnlineDevicesList );
    	ArrayList<BTScannerSearcher.BTDeviceInfo> pairedDevicesList = mBTSearcher.GetPairedDevices();
    	allDevicesSet.addAll(pairedDevicesList);

    	for (BTScannerSearcher.BTDeviceInfo btDeviceInfo : allDevicesSet)
    	{
    		strDevicesChoiceList += "<Item Value=\"" + btDeviceInfo.mStrAddress + "\">" +btDeviceInfo.mStrFullInfo + "</Item>";
    	}
    	NativeDebug.write("GetDevicesList " + strDevicesChoiceList);
	    return strDevicesChoiceList;
	}
	
	/**
	 * Synchronized on this, so opens, closes and retry ticks run one at a time. Opening an address
	 * that is already open returns false without setting an error, even for another devId.
	 */
	public synchronized boolean OpenDevice(String devId, int devType, int dataType, String address)
	{
		NativeDebug.write("OpenDevice ex: " + "id: " + devId + "; "+ "devType: " + devType + "; " + "dataType:" + dataType + "; " + "address: " + address);
		
		boolean bOpenResult = false;
		String strError = "";
	    final int BT_OPEN = 1;
	    // address must not be null; the empty string means no device was chosen.
	    if (address.equals("")) // Адрес устройства не задан
		{
        	strError = "Устройство не задано.";
        	SetError(strError);
        	NativeDebug.write(strError);
		}
		else {
			// если уже откыто, то ничего не делаем
			if (m_addressDeviceTable.containsKey(address) == false) // Может в списке еще нет такого адреса - его еще не открывали?
			{
				NativeDebug.write("address not opened yeat, trying to open...");
				// DEV_KEYBOARD is a reserved address meaning key input from the activity window,
				// not Bluetooth.
				if (address.equals("DEV_KEYBOARD")) { // Внутреннее устройство

					NativeDebug.write("Key Listeners Setup begin");

					Window w = m_Activity.getWindow();
					    if(w != null) {
					    	NativeDebug.write("Trying to set Callback");
					        try {
					        	// Saved before replacing it, so CloseDevice can restore it;
					        	// KeyLogWindowCallback also receives it.
					        	m_savedCallback = w.getCallback();
					            w.setCallback( new KeyLogWindowCallback(m_Activity, w, this, devId, devType, dataType, m_savedCallback));
					        	w.takeKeyEvents(true);
					        }
					        catch (Exception e)
					        {
					          	NativeDebug.write(e.getMessage());	
					        }
					        NativeDebug.write("Callback set");
					        // Success here depends only on the window being non-null; an exception
					        // while setting the callback is only logged.
					        bOpenResult = true;
					        m_devIdAddressTable.put(devId, address);
					        // The null performer marks the keyboard entry; CloseDevice recognizes
					        // the keyboard by its address.
					        m_addressDeviceTable.put(address, null);
					    }
					    NativeDebug.write("Key Listeners Setup end");
				}
				else // Это bluetooth-девай, откроем его через класс
				{
					// Ждет ответа на запрос примерно как в тест-девайсе
					bOpenResult = DoOpenDevice(devId, devType, dataType, address, BT_OPEN);
					NativeDebug.write("DoOpenDevice result " + bOpenResult);
					// A failed Bluetooth open starts background retries for devId but still
					// returns false; a later successful retry fills the tables.
					if (bOpenResult == false)
					{
						RunReconnectRoutine(devId, devType, dataType, address);
					}		
				}
			}
			else
			{
				NativeDebug.write("address already opened...");
			}
		}
		
	    if (bOpenResult)
	    	mbClosing = false; // Регистрируем что находимся в не процессе закрытия
	    return bOpenResult; 
	}
	
	/**
	 * Both callers, OpenDevice and the retry task, hold the ScanOPOS lock. A fresh performer is
	 * made for each attempt and is kept only if the open succeeds.
	 */
	boolean DoOpenDevice(String devId, int devType, int dataType, String address, int nRequest )
	{
		NativeDebug.write("DoOpenDevice ex");
    	// Reset before the request, so an answer left over from an earlier open or retry cannot
    	// end this wait.
    	m_OpenDeviceResult = false;
    	m_OpenDeviceAnswered = false;
    	BTScannerPerformer btperformer = new BTScannerPerformer(this, devId, devType, dataType);

    	synchronized (m_OpenDeviceEvent) // Ждем коннета и последующей открытой линии
		{
			// Sent while holding the monitor; OpenDeviceResult and ReconnectDeviceResult need the
			// monitor to post the answer, so they run only after wait releases it.
			btperformer.BTRequest_Open(address, nRequest);
	    	try 
	    	{
					NativeDebug.write("m_OpenDeviceEvent_wait_start");
					// Ждем notifyу
					while (!m_OpenDeviceAnswered)
						m_OpenDeviceEvent.wait();
					NativeDebug.write("m_OpenDeviceEvent_wait_ok");
			} 
	    	catch (InterruptedException e) 
			{
				NativeDebug.write(e.getMessage());
				SetError("Исключение - " + e.getMessage());
				return false;
		    }
    	}
    	// On success the new performer replaces any earlier entry for this address; on failure it
    	// is dropped and the tables are unchanged.
    	if (m_OpenDeviceResult) 
    	{
    		// устройство открыто, заполняем таблицу
    		m_devIdAddressTable.put(devId, address);
    		m_addressDeviceTable.put(address, btperformer);
    	}
    	else 
    	{
    		SetError("Не удалось установить соединение. Возможно, настройки заданы неверно"); 
    	}
		return m_OpenDeviceResult;
	}
	
	/**
	 * For a devId that is not open, this still stops its retries and returns false without setting
	 * an error.
	 */
	public synchronized boolean CloseDevice(String devId)
	{
		NativeDebug.write("CloseDevice ex");
		boolean bRes = false;
    	// Set on every call and before the close, so neither the close's own lost connection nor
    	// one on any other open device starts a reconnect until the next successful open.
    	mbClosing = true; // регистрируем что процесс закрытия соединения.
    	// Stops the retries of devId whether it is open or its open failed.
    	StopReconnectRoutine(devId);
		
		if (m_devIdAddressTable.containsKey(devId)) {

			String address = m_devIdAddressTable.get(devId);
			// Restores the saved window callback and returns true even if none was saved.
			if (address.equals("DEV_KEYBOARD")) {
				NativeDebug.write("restoring Callback");
				if( m_savedCallback != null) 
				{
				        Window w = m_Activity.getWindow();
				        w.setCallback(m_savedCallback);
				        m_savedCallback = null;
				}
				NativeDebug.write("Callback restored");
				bRes = true;
			}
			else {
				// Performer stored by DoOpenDevice; both table entries are removed even when the
				// close fails.
				BTScannerPerformer btperformer =  m_addressDeviceTable.get(address); 
		        bRes = btperformer.BTClose();

		        if (bRes == false) 
		        {
		        	SetError("Ошибка при закрытии соединения"); 
		        }
			}
			m_devIdAddressTable.remove(devId);
			m_addressDeviceTable.remove(address);
		}

		m_strAddress = "";
		return bRes;
	}
	
	// ########################## Reconnect parts #####################

	class ReconnectTimerTask extends TimerTask 
	{
		/**
		 * Copies of the open arguments, so each tick can repeat DoOpenDevice.
		 */
		private Timer mParentTimer;
		private String mAddress;
		private String mDevId; 
	    private int mDevType;
	    private int mDataType;
		
	    /**
	     * Leaves the parent timer null, so run takes the branch that only logs.
	     */
	    public ReconnectTimerTask() {} 
	    
	    public ReconnectTimerTask(Timer parentTimer,  String devId, int devType, int dataType, String address) 
	    {
	    	mParentTimer = parentTimer;
	    	mAddress = address;
	    	mDevId = devId; 
	        mDevType = devType;
	        mDataType = dataType;
	    }

		
        /**
         * Holds the ScanOPOS lock for the whole retry, as OpenDevice and CloseDevice do, so other
         * opens and closes wait until this one is done; the wait in DoOpenDevice releases only
         * m_OpenDeviceEvent.
         */
        public void run () 
        {
        	synchronized (ScanOPOS.this) // Ждем коннета и последующей открытой линии
    		{
	        	// A task with no parent timer or an empty address only logs.
	        	if (mParentTimer != null && !mAddress.equals(""))
	      	  	{
	        		NativeDebug.write("Reconnect ex " + mAddress);

	          		// Matches the BT_RECONNECT case in BTPerformerResponce, which ends the same
	          		// wait as an open.
	          		final int RECONNECT = 5;
	        		boolean bReconnected = DoOpenDevice( mDevId, mDevType, mDataType, mAddress, RECONNECT);
	        		if (bReconnected) // Переустановка соединения на этом адресе прошла успешно - так что останавливаем попытки переподключения
	        		{
	        			// Cancels this task's own timer from inside its run; the current run
	        			// finishes and no later ticks follow.
	        			StopReconnectRoutine(mDevId);
	        		}
	      	  	}
	        	else
	      	  	{
	      		  		NativeDebug.write("No need to reconnect " + m_strAddress);
	      	  	}
    		}
        }
	}
	
	
	/**
	 * Keeps one timer per devId, so a second failure or lost connection for a devId already
	 * retrying is ignored, even with a new address. The first try runs at once, then every 5000
	 * ms, for example at 0, 5 and 10 seconds. Each tick waits for the ScanOPOS lock, so when
	 * OpenDevice calls this, the first tick starts only after OpenDevice returns.
	 */
	synchronized void RunReconnectRoutine(String devId, int devType, int dataType, String address)
	{
		if (mReconnectTimers.containsKey(devId) == false)
		{
			NativeDebug.write("Start reconnect routine ex");

			Timer timer = new Timer();
			ReconnectTimerTask task = new ReconnectTimerTask(timer, devId,  devType, dataType, address);

			timer.schedule(task, 0, RECONNECT_PERIOD_MS);
			
			mReconnectTimers.put(devId, timer);
			mReconnectTasks.put(devId, task);
		}
	}
	
	/**
	 * A cancelled Timer cannot be reused, so the entry is removed and the next RunReconnectRoutine
	 * makes a new one. An unknown devId does nothing.
	 */
	synchronized void StopReconnectRoutine(String devId)
	{
		if (mReconnectTimers.containsKey(devId))
		{
			NativeDebug.write("Start reconnect routine ex");
			Timer timer = mReconnectTimers.get(devId);
			timer.cancel();
			mReconnectTimers.remove(devId);
			mReconnectTasks.remove(devId);
		}
	}
	
	// ########################## Reconnect parts #####################
	
	public void OpenDeviceResult(boolean bResult)
	{
		// Called on the performer's thread; the answered flag, not the notify alone, ends the wait
		// loop in DoOpenDevice.
		synchronized (m_OpenDeviceEvent)
  		{
			NativeDebug.write("m_OpenDeviceEvent_wait_notify " + bResult);
			m_OpenDeviceResult = bResult;
			m_OpenDeviceAnswered = true;
		    m_OpenDeviceEvent.notify();
  		}
  		
	}
		
	/**
	 * The keyboard address passes without a test. A Bluetooth address also passes with no request
	 * when the shared performer reports ready; otherwise a missing or disabled adapter fails
	 * before any request is sent.
	 */
	public boolean TestDevice(String address)
	{
		NativeDebug.write("TestDevice");
		boolean bRes = true;
		 final int BT_TEST = 3;
		
		if (!address.equals("DEV_KEYBOARD") ) // Для клавиатуры проверка не нужна
		{	
			if (mBTPerformer.isReady()) {
				NativeDebug.write("Ready_ok");
			} 
			else {
				BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
				if(btAdapter == null) {
					bRes = false;
					SetError("Bluetooth не поддерживается вашим Android-устройством.");
					NativeDebug.write("Bluetooth не поддерживается вашим Android-устройством.");
				}
				else {
					if (!btAdapter.isEnabled()) {
			        	bRes = false;
			        	SetError("Bluetooth отключен.");
			        	NativeDebug.write("Bluetooth отключен.");
					}
					else {
		                bRes = DoTestDevice(address, BT_TEST);
					}
				}
			}
		}
		
		return bRes;
	}
	
	/**
	 * Unlike DoOpenDevice, the request is sent before taking the monitor; the answered flag, reset
	 * first, keeps an early answer from being missed. A successful connection is closed at once,
	 * so the result is true only if both the connect and the close succeed.
	 */
	boolean DoTestDevice(String address, int nRequest )
	{
		NativeDebug.write("DoTestDevice");
        m_TestDeviceResult = false;
        m_TestDeviceAnswered = false;

		mBTPerformer.BTRequest_Open(address, nRequest);
  		synchronized (m_TestDeviceEvent) // Ждем коннета и последующей открытой линии
		{
  			try {
	      		NativeDebug.write("m_TestDeviceEvent_wait_start");
	      		// Ждем notifyу
	      		while (!m_TestDeviceAnswered)
	      			m_TestDeviceEvent.wait();
	      		NativeDebug.write("m_TestDeviceEvent_wait_ok");
	      	} 
	      	catch (InterruptedException e) 
	    	{
	      		NativeDebug.write(e.getMessage());
	      		SetError("Исключение - " + e.getMessage());
		        return false;
		    }
		}
  		if (m_TestDeviceResult) // если устройство открыто - закрываем
  		{
  			m_TestDeviceResult = mBTPerformer.BTClose();
  			if (!m_TestDeviceResult )
  			{
  				SetError("Ошибка при проверка соединения. Возможно, настройки заданы неверно");
  			}
  		}
  		else
  		{
  			SetError("Ошибка при проверка соединения. Возможно, настройки заданы неверно");
  		}
  		return m_TestDeviceResult;
	}
	
	void TestDeviceResult(boolean bResult)
	{
		synchronized (m_TestDeviceEvent)
  		{
			m_TestDeviceResult = bResult;
			m_TestDeviceAnswered = true;
			NativeDebug.write("m_TestDeviceResult_notify" + bResult);
		    m_TestDeviceEvent.notify();
  		}
  		
	}
	
	/**
	 * Same steps as OpenDeviceResult; the separate request code lets retries share the open wait.
	 */
	void ReconnectDeviceResult(boolean bResult)
	{
		// все так же как в OpenDeviceResult
		synchronized (m_OpenDeviceEvent)
  		{
			NativeDebug.write("m_OpenDeviceEvent_wait_notify " + bResult);
			m_OpenDeviceResult = bResult;
			m_OpenDeviceAnswered = true;
		    m_OpenDeviceEvent.notify();
  		}
  		
	}
	
	/**
	 * Routes a performer answer by the request code given to BTRequest_Open: 1 for open, 3 for
	 * test, 5 for reconnect; any other code is ignored.
	 */
	void BTPerformerResponce(int nRequest, boolean bRes)
	{
		NativeDebug.write("BTPerformerResponce " + nRequest + " res " + bRes);
	    final int BT_OPEN = 1;
	    final int BT_TEST = 3;
	    final int BT_RECONNECT = 5;
	    switch(nRequest)
	    {
	        case BT_OPEN: 
	        	OpenDeviceResult(bRes);
	        	break;
	        case BT_TEST: 
	        	TestDeviceResult(bRes);
	        	break;
	        case BT_RECONNECT: 
	        	ReconnectDeviceResult(bRes);
	        	break;
	    }
	}

	// #################  From BT Perf ###################
	
	void BTPerformerConnectionLostEvent (String devId, int devType, int dataType, String address)
	{
		// When no close is in progress, this restarts retries with the arguments the device was
		// opened with, unless devId already has a timer.
		if (mbClosing == false)
		{
	      	 RunReconnectRoutine(devId, devType, dataType, address);
		}
	}
	
	/**
	 * Forwards only the barcode; the other overload also passes the device id, device type and
	 * data type to SendBarcodeEx.
	 */
	void BTPerformerBarcodeEvent(String strBarcode) 
	{
		Logger.out("SendBarcode "+ strBarcode );
		NativeDebug.write("Barcode: "+ strBarcode);
		SendBarcode(m_CallObject, strBarcode);
	}
	
	void BTPerformerBarcodeEvent(String strDevId, int devType, int dataType, String strBarcode) 
	{
		
		NativeDebug.write("DevId: " + strDevId + "; "+"devType: " + devType + "; "+"dataType:  ; " + "barcode: "+ strBarcode);
		SendBarcodeEx(m_CallObject, strDevId, devType, dataType, strBarcode);
		
	}
	
	/**
	 * Implemented in the library that run loads; calling them before that load succeeds throws
	 * UnsatisfiedLinkError.
	 */
	private static native void SendBarcode(long callObject, String strBarcode);
	private static native void SendBarcodeEx(long pObj, String strDevId, int devType, int dataType, String strBarcode);
		
	private static native void OnRefreshData(long pObj, String strData);
	
	/**
	 * Overwrites the previous message, and successful calls leave it as it was, so GetLastError
	 * returns the latest failure.
	 */
	public void SetError(String strError)
	{
		mErrorStr = strError;
	}
	
	public String GetLastError()
	{
		return mErrorStr;
	}
}
