/*
 * Intercepts an activity window's key events to gather keyboard-wedge scanner input into a text
 * buffer, then passes every event on to the window callback it wraps. Printable keys are appended
 * as their Unicode characters, and a configured key, F8 by default, becomes the GS character. Alt
 * or NumLock followed by numpad digits builds one character from the typed decimal code. Enter
 * sends the buffer to the ScanOPOS listener as one barcode. A one-second timer, started by the
 * first key of a burst, clears the buffer on the UI thread when it fires, so input without a
 * timely Enter is dropped.
 */
package com.e1c.ScanOPOSPackage;

import android.app.Activity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.Timer;
import java.util.TimerTask;

public class KeyLogWindowCallback implements Window.Callback 
{

	/**
	 * Decimal value being typed while keyCodeRecording is set; each numpad digit shifts it one
	 * place left.
	 */
	private int keyCodeAccumulator;
	private boolean keyCodeRecording;
	private Window ownerWindow;
    Activity m_Activity = null;
	private ScanOPOS listener;
	/**
	 * Changed only on the UI thread: key dispatch runs there, and the timer task posts its clear
	 * through runOnUiThread.
	 */
	private String buffer = "";
	/**
	 * Delay before the first tick and period between ticks, in milliseconds.
	 */
	private int timeout = 1000;
	private Timer timer = null;
	private int timeoutCount = 0;
	final int maxTimeouts = 3;
	/**
	 * The window's original callback; every event is forwarded to it, so the app still sees all
	 * input.
	 */
	private Window.Callback replased;
        /**
         * When null or empty, barcodes go to the listener as text only; otherwise with this id,
         * type and data type.
         */
        private String mDevId;
        private int mDevType;
        private int mDataType;
	
	// Drops the collected input when no terminating key arrives in time
	class SendStoredDataTask extends TimerTask 
	{
		/**
		 * Runs on the timer thread and posts its work to the UI thread so the buffer is not
		 * changed while a key is being handled.
		 */
		@Override
		public void run() 
		{
                    if(m_Activity!=null)
                    {
                        m_Activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                clearBuffer();
                                stop();                                
                            }
                        });                        
                    }
		}
	}
	/**
	 * Leaves the device id unset, so barcodes are sent as text only.
	 */
	public KeyLogWindowCallback(Activity  activity, Window w, ScanOPOS  listener, Window.Callback replased) 
	{
            m_Activity = activity;
		ownerWindow = w;

		this.listener = listener; 
		this.replased = replased;
	}
	
        public KeyLogWindowCallback(Activity  activity, Window w, ScanOPOS  listener, String devId, int devType, int dataType, Window.Callback replased)
        {
            m_Activity = activity;
            ownerWindow = w;

            this.listener = listener; 
            this.replased = replased;
            
            mDevId = devId;
            mDevType = devType;
            mDataType = dataType;            
        }
                
	/**
	 * Creates the timer only when none runs, so later keys do not push the deadline back. For
	 * example, with keys at 0, 300 and 900 ms and Enter at 1100 ms, the buffer is cleared at 1000
	 * ms and Enter sends an empty string.
	 */
	public void start() 
	{
		if (timer == null)
		{
			timer = new Timer();	
                        try
                        {
                            timer.schedule(new SendStoredDataTask(), timeout, timeout);
                        } catch( Exception ex )
                        {
                            
                        }
                }
		timeoutCount = 0;
	}

	/**
	 * Cancelling drops the scheduled ticks; the next key creates a fresh timer.
	 */
	public void stop() 
	{
		if (timer != null) 
		{
			timer.cancel();
			timer = null;
			timeoutCount = 0;
		}
	}

	public void clearBuffer() {
		buffer = "";
	}
	
	/**
	 * Returns the text one key contributes. During Alt or NumLock entry only digits are
	 * accumulated and an empty string is returned; otherwise the GS key yields char 29 and any
	 * other key its Unicode character, or empty when getUnicodeChar gives 0.
	 */
	public String extractCharacters(KeyEvent event)
	{
            NativeDebug.write("KeyLogWindowCallback::extractCharacters start");
		String result = new String();
		
		int keyCode = event.getKeyCode();
		if (keyCodeRecording) 
		{
			switch (keyCode) 
			{
			case KeyEvent.KEYCODE_NUMPAD_0:
			case KeyEvent.KEYCODE_NUMPAD_1:
			case KeyEvent.KEYCODE_NUMPAD_2:
			case KeyEvent.KEYCODE_NUMPAD_3:
			case KeyEvent.KEYCODE_NUMPAD_4:
			case KeyEvent.KEYCODE_NUMPAD_5:
			case KeyEvent.KEYCODE_NUMPAD_6:
			case KeyEvent.KEYCODE_NUMPAD_7:
			case KeyEvent.KEYCODE_NUMPAD_8:
			case KeyEvent.KEYCODE_NUMPAD_9:
				// Alt down, numpad 6, numpad 5 gives 0*10+6 = 6, then 6*10+5 = 65, and the Alt
				// release appends char 65.
				keyCodeAccumulator = keyCodeAccumulator * 10 + (keyCode - KeyEvent.KEYCODE_NUMPAD_0);
				break;
			}
		} 
		else
		{
                    // Queried on every key rather than cached.
                    long gsKeyCode = AppSettings.GSKeyCode(listener.callObject());
                    NativeDebug.write("KeyLogWindowCallback::extractCharacters got gsKeyCode");
                    // With 0 from the native call, F8 acts as the GS key; with any other value
                    // only that key code does, and F8 then gets no special treatment.
                    if ((gsKeyCode == 0 && keyCode == KeyEvent.KEYCODE_F8) || gsKeyCode == keyCode)
                    {
                        result = String.valueOf((char) 29); // GS (group separator)
                        
                    } else
                    {
                        int uchar = event.getUnicodeChar();
                        if (uchar > 0)
                        {
                                // toChars turns code points above the 16-bit range into a
                                // surrogate pair.
                                result = new String(Character.toChars(uchar));
                                NativeDebug.write("char: "+ result);
                        }
                    }
		}
		NativeDebug.write("KeyLogWindowCallback::extractCharacters end");
		return result;
	}
	
	/**
	 * Hands the whole buffer over as one barcode, even when it is empty, and resets both the
	 * buffer and the timer; with no listener the buffer is kept.
	 */
	public void sendData() 
	{
		if (listener != null)
		{
                    if( mDevId == null || mDevId.isEmpty() )
                    listener.BTPerformerBarcodeEvent(buffer);                    
                    else
                    listener.BTPerformerBarcodeEvent(mDevId, mDevType, mDataType, buffer);
                        
			NativeDebug.write("result: " + buffer);
			clearBuffer();
			stop();
		}
	}
	
	/**
	 * Every event, including key-ups and Enter, first makes sure the timer runs and is then passed
	 * to the wrapped callback, whose result is returned. Nothing is consumed here, so scanned
	 * characters also reach the focused view.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
	NativeDebug.write("KeyLogWindowCallback::dispatchKeyEvent " + event.toString());
	NativeDebug.write("KeyLogWindowCallback::dispatchKeyEvent action="+event.getAction()+" KeyCode="+event.getKeyCode());
	start();
		switch (event.getKeyCode()) 
		{
			case KeyEvent.KEYCODE_ENTER:
				switch (event.getAction()) 
				{
					case KeyEvent.ACTION_DOWN:
					case KeyEvent.ACTION_MULTIPLE:
						// Enter sends on key-down; its key-up does nothing here, and Enter itself
						// is never added to the buffer.
						sendData();
						break;
				}
				break;
			case KeyEvent.KEYCODE_ALT_LEFT:
			case KeyEvent.KEYCODE_ALT_RIGHT:
			case KeyEvent.KEYCODE_NUM:
				switch (event.getAction()) 
				{
					case KeyEvent.ACTION_DOWN:
					case KeyEvent.ACTION_MULTIPLE:
						keyCodeAccumulator = 0;
						// Starts a numeric entry; numpad digits typed until the key is released
						// build one character code.
						keyCodeRecording = true;
					break;
					case KeyEvent.ACTION_UP:
					{
                                            // The cast to char keeps only the low 16 bits of the
                                            // accumulated value.
                                            if (keyCodeAccumulator != 0) // no digits typed: nothing to add
                                                buffer += (char) keyCodeAccumulator;
                                            keyCodeRecording = false;
                                            keyCodeAccumulator = 0;						
					}
					break;
			    } 
				break;
			default:
				switch (event.getAction()) 
				{
					case KeyEvent.ACTION_DOWN:
						buffer += extractCharacters(event);
						break;
					case KeyEvent.ACTION_MULTIPLE:
						// ACTION_MULTIPLE with an unknown key code carries a whole string, which
						// is appended as it is.
						if (event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) 
						{
							buffer += event.getCharacters();
						} 
						else 
						{
							buffer += extractCharacters(event);
						}
						break;
				}
				break;
		}
			return replased.dispatchKeyEvent(event);
	}

	/**
	 * The remaining methods only log and forward to the wrapped callback, so the window behaves as
	 * it did before wrapping.
	 */
	@Override
	public void onActionModeFinished(ActionMode mode) {
		NativeDebug.write(String.format("onActionModeFinished: "));
		replased.onActionModeFinished(mode);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		NativeDebug.write(String.format("dispatchGenericMotionEvent: "));
		return replased.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		NativeDebug.write(String.format("dispatchKeyShortcutEvent: "));
		return replased.dispatchKeyShortcutEvent(event);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		NativeDebug.write(String.format("dispatchPopulateAccessibilityEvent: "));
		return replased.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		NativeDebug.write(String.format("dispatchTouchEvent: "));
		return replased.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {		
		NativeDebug.write(String.format("dispatchTrackballEvent: "));
		return replased.dispatchTrackballEvent(event);
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		NativeDebug.write(String.format("onActionModeStarted: "));
		replased.onActionModeStarted(mode);
	}

	@Override
	public void onAttachedToWindow() {
		NativeDebug.write(String.format("onAttachedToWindow: "));
		replased.onAttachedToWindow();
	}

	@Override
	public void onContentChanged() {
		NativeDebug.write(String.format("onContentChanged: "));
		replased.onContentChanged();
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		NativeDebug.write(String.format("onCreatePanelMenu: "));
		return replased.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public View onCreatePanelView(int featureId) {
		NativeDebug.write(String.format("onCreatePanelView: "));
		return replased.onCreatePanelView(featureId);
	}

	@Override
	public void onDetachedFromWindow() {
		NativeDebug.write(String.format("onDetachedFromWindow: "));
		replased.onDetachedFromWindow();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		NativeDebug.write(String.format("onMenuItemSelected: "));
		return replased.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		NativeDebug.write(String.format("onMenuOpened: "));
		return replased.onMenuOpened(featureId, menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		NativeDebug.write(String.format("onPanelClosed: "));
		replased.onPanelClosed(featureId, menu);
	}

	@Override
	public boolean onPreparePanel(int featureId, View v, Menu menu) {
		NativeDebug.write(String.format("onPreparePanel: "));
		return replased.onPreparePanel(featureId, v, menu);
	}

	@Override
	public boolean onSearchRequested() {
		NativeDebug.write(String.format("onSearchRequested: "));
		return replased.onSearchRequested();
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		NativeDebug.write(String.format("onWindowAttributesChanged: "));
		replased.onWindowAttributesChanged(attrs);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		NativeDebug.write(String.format("onWindowFocusChanged: "));
		replased.onWindowFocusChanged(hasFocus);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		NativeDebug.write(String.format("onWindowStartingActionMode: "));
		return replased.onWindowStartingActionMode(callback);
	}

	@Override
	public boolean onSearchRequested(SearchEvent searchEvent) {
		NativeDebug.write(String.format("onSearchRequested: "));
		return replased.onSearchRequested(searchEvent);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		NativeDebug.write(String.format("onWindowStartingActionMode: "));
		return replased.onWindowStartingActionMode(callback, type);
	}
	
}
