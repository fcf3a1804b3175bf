/*
 * Installs a key-recording Window.Callback on an activity's window and passes the recorded key
 * data to native code identified by m_CallObject. open checks state, saves the window's current
 * callback and wraps it in a PKeyboardKeyLogWindowCallback. It then turns on takeKeyEvents on the
 * UI thread, blocking if it was called from another thread. The wrapper calls sendData with
 * batches of keys, and close stops the wrapper's timer and puts the saved callback back. A second
 * open while the keyboard is opened returns false.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.os.Looper;
import android.view.Window;

import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;

public class PKeyboard {
	Activity m_Activity = null;
	/**
	 * Zero means no native target, and isValid then fails.
	 */
	long m_CallObject = 0;			// call object from native code 
	Window m_window = null;
	Window.Callback m_savedCallback = null;
	PKeyboardKeyLogWindowCallback m_keyLoger = null;
	/**
	 * Becomes true only after takeKeyEvents(true) succeeds on the UI thread, and is what open
	 * returns.
	 */
	boolean isOpenedResult = false;					// just keep result of opening
	/**
	 * Shared by open and the runnable it posts to the UI thread, for the wait/notify handshake.
	 */
	private final Object syncObject = new Object();
	
	PKeyboard(Activity activity, long callObject){
		
		PLogger.write("PKeyboard "+"<init>"+" start");
		
		m_Activity = activity;
		m_CallObject = callObject;
		m_savedCallback = null;
		
		PLogger.write("PKeyboard "+"<init>"+" end");
	}
	
	boolean isValid(){
		return m_Activity != null && m_CallObject != 0;
	}
	
	boolean isOpened(){
		return m_savedCallback != null && m_keyLoger != null && isOpenedResult;
	}
	
	/**
	 * Returns: true if successful, false if failed.
	 */
	boolean open(String params) {
		
		PLogger.write("PKeyboard::open:"+" start");
		
		if(!isValid()){
			PLogger.write("PKeyboard::open:"+" PKeyboard "+"!isValid()");
			return false;	
		}
		if(isOpened()){
			PLogger.write("PKeyboard::open:"+" PKeyboard "+"isOpened()");
			return false; 
		}
		
		m_window = m_Activity.getWindow();
		
		if(m_window == null){
			PLogger.write("PKeyboard::open:"+" PKeyboard "+"no active ui");
			return false; 
		}
		
		PLibLoader.loadDelayed();
		
		synchronized (syncObject) 
		{
			try {
		
				m_savedCallback = m_window.getCallback();
				
				// The wrapper's constructor throws NullPointerException if the window has no
				// callback. The generic catch below logs it, and open then returns false.
				m_keyLoger = new PKeyboardKeyLogWindowCallback(m_window, m_Activity, this, m_savedCallback);
				
				// Bad parameters are only logged. setParams applies nothing unless the whole
				// string parses, so the wrapper keeps its defaults.
				if(!m_keyLoger.setParams(params)){
					PLogger.write("PKeyboard::open:"+" failed to setup parameters");
				}
				
				m_window.setCallback(m_keyLoger);
				
				// takeKeyEvents has to run on the main thread. Called there, it runs directly;
				// otherwise it is posted and this thread waits.
				if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
					m_window.takeKeyEvents(true);
					isOpenedResult = true;
				}
				else
				{
					// key events must be taken on the ui thread; wait for it
					m_Activity.runOnUiThread(new Runnable(){
						@Override
						public void run() { 
			        		synchronized (syncObject) {
								 try {
									 m_window.takeKeyEvents(true);
									 isOpenedResult = true;
								 } catch (Exception e) {
									 PLogger.write("PKeyboard::open: " + e.getMessage()); 
								 }
								 syncObject.notify();
							}
						}
					});
					// wait releases syncObject so the posted runnable can take it, and the
					// runnable's notify ends the wait after isOpenedResult is set.
					syncObject.wait();
				}
			}
			catch (InterruptedException e){
				PLogger.write("PKeyboard::open: "+" thread interapted"); 
			}
			catch (Exception e){
				PLogger.write("PKeyboard::open: "+e.getMessage()); 
			}
		}
		
		if (isOpenedResult) {
			PLogger.write("PKeyboard::open: "+"PKeyboard opened"); 
		}else {
			PLogger.write("PKeyboard::open: "+"NOT opened "); 
			// Undoes a half-done open: it restores the saved callback if the wrapper was already
			// created.
			close();
		}
		
		PLogger.write("PKeyboard::open:"+" PKeyboard "+"end");
		
		return isOpenedResult;
	}
	
	
	void close(){
		
		PLogger.write("PKeyboard::close:"+" close begin");
		
		// Not isOpened(), so that an open that failed after the logger was set is undone too.
		if(m_keyLoger == null){
			PLogger.write("PKeyboard::close:"+" PKeyboard "+"already closed");
			return; // already closed
		}	
		
		// The timer is stopped first so that no further batches reach sendData after the callback
		// is swapped back.
		m_keyLoger.stop();
		
		Window w = m_Activity.getWindow();
		w.setCallback(m_savedCallback);
		
		m_savedCallback = null;
		m_keyLoger = null;
		m_window = null;
		
		isOpenedResult = false;
		
		PLogger.write("PKeyboard::close:"+" PKeyboard "+"close closed");

		PLogger.write("PKeyboard::close:"+" PKeyboard "+"close end");
	}
	
	void sendData(String data){
		
		PLogger.write("PKeyboard::sendData: " + " start"); 
		
		try {
			PLogger.write("PKeyboard::sendData: "+"["+ m_CallObject + "] "+data);
			// The native side receives the string exactly as the wrapper built it, including an
			// empty string on idle timer ticks.
			PKeyboardDataSend(m_CallObject, data);
			PLogger.write("PKeyboard::sendData: " +"PKeyboard"+ " data sent"); 
		
		} catch (Exception e) {
			PLogger.write("PKeyboard::sendData: " + e.getMessage()); 
		};
		PLogger.write("PKeyboard::sendData: " +"PKeyboard"+ " end"); 
	}

	private static native void PKeyboardDataSend(long callObject, String data);
}
