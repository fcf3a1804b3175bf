/*
 * A Window.Callback wrapper that records each key event as "keyCode:keyState:chars", with chars
 * Base64-encoded as UTF-8, and forwards every callback to the callback it replaced. Each key event
 * calls start, which creates a repeating Timer on the first event and resets the idle counter.
 * Each tick posts sendData to the UI thread, where buffered entries are joined with ";" and passed
 * to PKeyboard.sendData. After a few ticks with no keys the timer stops itself. setParams sets the
 * tick period, the key code read as a GS1 separator and whether modifier state is recorded.
 */
package com.e1c.piodevice;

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

import com.e1c.player.Base64;
import com.e1c.player.PLogger;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PKeyboardKeyLogWindowCallback implements Window.Callback {
	
	Activity m_Activity = null;
	
    private Window ownerWindow = null;  
    /**
     * The wrapped callback. Every Window.Callback method ends by calling it, so the window behaves
     * as before apart from the recording.
     */
    private Window.Callback replased = null;
    private PKeyboard listener = null;
    
    /**
     * Created by start and cancelled and cleared by stop. A cancelled Timer can't be reused, so
     * each restart makes a new one.
     */
    private Timer timer = null;
    /**
     * Counts ticks since the last key event. Only start and stop reset it.
     */
    private int timeoutCount = 0;
    final int maxTimeouts = 3;

    
    /**
     * In milliseconds, used as both the first delay and the period of the timer.
     */
    private int timeout = 75;	
    /**
     * Key code that extractCharacters turns into character 29. setParams reads it as hex, so "8a"
     * gives this default of 0x8a.
     */
    private long gs1symbolKey = 0x8a;
    private boolean ignoreKeyState = false;
    /**
     * Filled by dispatchKeyEvent and drained by sendData, and both run on the UI thread.
     */
    private List<String> keyEvents = new LinkedList<String>();
    
    public PKeyboardKeyLogWindowCallback(Window w, Activity activity, PKeyboard l, Window.Callback r) {
    	PLogger.write("PKeyboardKeyLogWindowCallback::init: "+" start");
    	// All four are required; if any is null the constructor throws instead of building a
    	// wrapper that can't forward.
    	if (activity == null ||w == null || l == null || r == null) {
			PLogger.write("PKeyboardKeyLogWindowCallback::init: "+" input params corrupted");
			throw new NullPointerException();
		}
    	m_Activity = activity;
    	ownerWindow = w;
    	listener = l;
    	replased = r;
    	PLogger.write("PKeyboardKeyLogWindowCallback::init: "+" end");	
    }
    
    /**
     * Runs on every key event. Only the first event creates the timer, so later events don't reset
     * its phase, and the next tick can come sooner than timeout after a key.
     */
    public void start()
    {
    	PLogger.write("PKeyboardKeyLogWindowCallback::start: "+" start");
    	
    	if (timer == null) {
    		timer = new Timer();
    		timer.schedule(new SendStoredDataTask(), timeout, timeout);
    		PLogger.write("PKeyboardKeyLogWindowCallback::start: "+" end");
		}
    	timeoutCount = 0;
    	
    	PLogger.write("PKeyboardKeyLogWindowCallback::start: "+" end");
    }
    
    public void stop()
    {
    	PLogger.write("PKeyboardKeyLogWindowCallback::stop: "+" start");
    	if (timer != null) {			
    		timer.cancel();
    		timer = null;
    		timeoutCount = 0;
    	}
    	PLogger.write("PKeyboardKeyLogWindowCallback::stop: "+" end");
    }
    
    /**
     * Returns false at the first malformed pair or number, and applies values only after every
     * pair parses. Unknown keys are ignored. For example "timeout=1500;gs1symbolkey=1d;" sets a
     * 1500 ms period and key code 0x1d. A null string throws NullPointerException.
     */
    boolean setParams(String params)
    {    		
    	PLogger.write("PKeyboardKeyLogWindowCallback::setParams: "+" start");
    	/*
    	Right parameters:
    	timeout=75;gs1symbolkey=8a;ignore_state=1;
    	timeout=75;
    	ignore_state=0;
    	
       	These all right
    	timeout=1500;
    	timeout=1500;gs1symbolkey=8a;
    	timeout=1500;gs1symbolkey=8a;ignore_state=1;
    	*/
    	int _timeout = -1;
    	long _gs1symbolKey = -1;
    	int _ignoreKeyState = -1;
    	
    	// Keys and values are lowercased before matching. split drops trailing empty strings, so a
    	// final ";" is allowed. An empty string still yields one empty pair, which fails the
    	// format check.
    	final String[] pairs = params.toLowerCase().split(";");
    	for (int i = 0; i < pairs.length; i++) {
			
    		PLogger.write("PKeyboardKeyLogWindowCallback::setParams: "+pairs[i]);
    		
			final String[] keyValue = pairs[i].split("=");
			
			// "timeout=" splits to one element and "a=b=c" to three, and both are rejected.
			if(keyValue.length != 2) {
				PLogger.write("PKeyboardKeyLogWindowCallback::setParams: "+" format error");
				return false;
			}
			PLogger.write("PKeyboardKeyLogWindowCallback::setParams: "+keyValue[0]);
			PLogger.write("PKeyboardKeyLogWindowCallback::setParams: "+keyValue[1]);
			
			try {
				if (keyValue[0].equalsIgnoreCase("timeout")) {
					_timeout = Integer.parseInt(keyValue[1]);
				} else if (keyValue[0].equalsIgnoreCase("gs1symbolkey")) {
					_gs1symbolKey = Long.parseLong(keyValue[1], 16);
				} else if (keyValue[0].equalsIgnoreCase("ignore_state")) {			
					_ignoreKeyState = Integer.parseInt(keyValue[1]);
				} 
			} catch (NumberFormatException e) {	
				PLogger.write("PKeyboardKeyLogWindowCallback::setParams: "+e.getMessage());
				return false;
			} 
		}
    	// Non-positive timeouts and key codes, and negative ignore_state values, keep the current
    	// settings. For ignore_state, 0 clears the flag and any positive number sets it.
    	if (_timeout > 0) {
			timeout = _timeout;
		}
    	if (_gs1symbolKey > 0) {
    		gs1symbolKey = _gs1symbolKey;
    	}
    	if (_ignoreKeyState >= 0) {
			ignoreKeyState = (_ignoreKeyState > 0);
		}
    	PLogger.write("PKeyboardKeyLogWindowCallback::setParams: "+" end");
    	return true;
    }
   
    /**
     * Joins with the delimiter between items only. A null or empty list gives "".
     */
    private static String stringsJoin(String delimiter, List<String> args)
    {
        String str = "";

        if (args != null && args.size() > 0)
        {
            StringBuilder sbStr = new StringBuilder();
            for (int i = 0; i < args.size(); i++)
            {
                sbStr.append(args.get(i));

                boolean isLast = (i == args.size() - 1);
                if (!isLast)
                    sbStr.append(delimiter);
            }
            str = sbStr.toString();
        }

        return str;
    }
    
	/**
	 * Trace after the last key: ticks one to three raise the count to 3 and send. The first of
	 * these carries the buffered entries and the other two send "". Tick four sees 3, calls stop,
	 * which sets the count to 0, and the count then becomes 1. That tick still sends "" before the
	 * timer is gone.
	 */
	public void sendData() {
		
		PLogger.write("PKeyboardKeyLogWindowCallback::sendData: "+" start");
		
		if (timeoutCount == maxTimeouts) {
			stop();
		}
		timeoutCount += 1;

		if (listener == null){
			PLogger.write("PKeyboardKeyLogWindowCallback::sendData: "+" listener no set");
			return;
		}
			
		String data = new String();

		// Each entry gets a trailing ";". For example entries a and b give "a;b;", and no entries
		// give "".
		if (keyEvents.size() > 0) {
			data = stringsJoin(";", keyEvents) + ";";
		}

		keyEvents.clear();

		listener.sendData(data);

		PLogger.write("PKeyboardKeyLogWindowCallback::sendData: "+" end");
	}
    
    /**
     * ACTION_MULTIPLE with KEYCODE_UNKNOWN carries a whole string in getCharacters. The GS1 key
     * gives character 29. Otherwise getUnicodeChar is used: values of 0 or less mean no printable
     * character and add nothing, and Character.toChars emits a surrogate pair for code points
     * above 0xFFFF.
     */
    public String extractCharacters(KeyEvent event) {
    	
    	String result = new String();
	    
    	if (event.getAction() == KeyEvent.ACTION_MULTIPLE
	            && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {

	        String characters = event.getCharacters();
	        if (characters != null) {
	            result += characters;
	        }
	    } else if (event.getKeyCode() == gs1symbolKey) {
	        result += (char) 29; // GS (group separator)
	    } else {
	        int uchar = event.getUnicodeChar();
	        if (uchar > 0) {
	            result += new String(Character.toChars(uchar));
	        }
	    }
    	return result;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	PLogger.write("PKeyboardKeyLogWindowCallback::dispatchKeyEvent: "+" start");
    	PLogger.write("PKeyboardKeyLogWindowCallback::dispatchKeyEvent: "+event.toString());
    	PLogger.write("PKeyboardKeyLogWindowCallback::dispatchKeyEvent: action=" + event.getAction() +
    			"; KeyCode=" + event.getKeyCode());
    	
    	// Called for every action, including key-up, so any key activity keeps the timer alive.
    	start();       	    	
        /*
         * key state flags, summed:
         *   pressed = 1
         *   shift = 2
         *   alt = 4
         *   ctrl = 8
         *   caps lock = 16
         *   num lock = 32
         */
    	
        int keyState = 0;
        int keyCode = event.getKeyCode();
       
        String characters = new String();
        // Only down and multiple events set the pressed bit and collect characters. Key-up entries
        // have bit 1 clear and an empty character part. For example Shift+A down gives keyCode 29
        // and state 1|2 = 3.
        switch (event.getAction()) { 
	        case KeyEvent.ACTION_DOWN:
	        case KeyEvent.ACTION_MULTIPLE:
	        	keyState |= 1;

				characters  += extractCharacters(event);

				break;
		default:
			break;
        }
        
        if (event.isShiftPressed()) {
        	keyState |= 2;
		}
        if (event.isAltPressed()) {
        	keyState |= 4;
		}
        
        if (event.isCtrlPressed()) {
        	keyState |= 8;
		}        
        if (event.isCapsLockOn()) {
        	keyState |= 16;
		}
        if (event.isNumLockOn()) {
        	keyState |= 32;
		}
        
        // This also clears the pressed bit, so down and up entries then differ only in their
        // character part.
        if (ignoreKeyState) {
        	keyState = 0;
        }

        String chRes = new String();
        // The Base64 text can't contain the ':' and ';' used as separators in the entry and the
        // batch.
        if(characters.length() > 0){
            Charset charset = Charset.forName("UTF-8");
            byte[] buffer = characters.getBytes(charset);
            chRes = Base64.encodeToString(buffer, false);
        }
        
        // KeyCode:KeyState:CHRes
		String ke = String.format("%d:%d:%s", keyCode, keyState, chRes);

		keyEvents.add(ke);

        // Every event is recorded before it is passed on, and the wrapped callback's result is
        // returned unchanged.
        return replased.dispatchKeyEvent(event);
    }
    
    /**
     * This and the remaining overrides only delegate, so the wrapper changes nothing but key
     * dispatch.
     */
    @Override
    public void onActionModeFinished(ActionMode mode) {
        replased.onActionModeFinished(mode);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {

        return replased.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {

        return replased.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {

        return replased.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        return replased.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {

        return replased.dispatchTrackballEvent(event);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        replased.onActionModeStarted(mode);
    }

    @Override
    public void onAttachedToWindow() {
        replased.onAttachedToWindow();
    }

    @Override
    public void onContentChanged() {
        replased.onContentChanged();
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {

        return replased.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public View onCreatePanelView(int featureId) {

        return replased.onCreatePanelView(featureId);
    }

    @Override
    public void onDetachedFromWindow() {
        replased.onDetachedFromWindow();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        return replased.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        return replased.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        replased.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View v, Menu menu) {

        return replased.onPreparePanel(featureId, v, menu);
    }

    @Override
    public boolean onSearchRequested() {

        return replased.onSearchRequested();
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        replased.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        replased.onWindowFocusChanged(hasFocus);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {

        return replased.onWindowStartingActionMode(callback);
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {

        return replased.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {

        return replased.onWindowStartingActionMode(callback, type);
    }
    
    /**
     * Runs on the Timer's own thread, so it posts sendData to the UI thread, the thread that fills
     * keyEvents.
     */
    class SendStoredDataTask extends TimerTask {

        public void run() {
        	PLogger.write("SendStoredDataTask::run: "+" start");
        	if (m_Activity != null) {
        		m_Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        /*
                         * code zone owned by main thread...
                         */
                    	sendData();
                    }
                });
			}
        	PLogger.write("SendStoredDataTask::run: "+" end");
        }
    }
}
