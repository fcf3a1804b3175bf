package com.e1c.player;

import android.app.Activity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// replaces shared libraries loading (System.loadLibrary) to delayed loading in UI thread
public class PLibLoader
{
    // activity is needed to execute System.loadLibrary on UI thread intentionally
    private static Activity m_Activity = null;
    // libs that will be loaded in UI thread
    private static Set<String> m_LibsForDelayedLoad = new HashSet<String>();
    // map of loaded libs, 0-lib not loaded, 1-lib loaded
    private static Map<String, Integer> m_LoadedLibs = new HashMap<String, Integer>();

    public static synchronized void setActivity(Activity activity){
        PLogger.write("setActivity start ");
        m_Activity = activity;
        PLogger.write("setActivity end ");
    }

    public static synchronized void registerForDelayedLoad(String strLibName){
        PLogger.write("PLibLoader::registerForDelayedLoad: " + strLibName);
        // A library already marked loaded is not queued again, so loadDelayed never reloads it.
        if (!m_LoadedLibs.containsKey(strLibName) || (m_LoadedLibs.get(strLibName) <= 0)){
            m_LibsForDelayedLoad.add(strLibName);
        }
    }

    /**
     * A library that is missing or fails to link (UnsatisfiedLinkError) is logged and answers
     * false.
     */
    public static synchronized boolean staticLoad(String strLibName){
        boolean  bLoad = false;
        PLogger.write("PLibLoader::staticLoad: started " + strLibName);

        if(!m_LoadedLibs.containsKey(strLibName) || (m_LoadedLibs.get(strLibName) <= 0)) {
            try {
                System.loadLibrary(strLibName);
                PLogger.write("PLibLoader::staticLoad: " + strLibName + " loaded");
                bLoad = true;
            } catch (Exception | UnsatisfiedLinkError e) {
                PLogger.write("PLibLoader::staticLoad: " + strLibName + " load failed: " + e.getMessage());
            }

            // The map records only successes, so a failed library stays eligible for a later
            // retry.
            if (bLoad) {
                m_LoadedLibs.put(strLibName, 1);
            }
        }
        else
            bLoad = true;

        return bLoad;
    }

    /**
     * public void loadDelayed() is called from PLogger.setObject;
     * at the moment m_LibsForDelayedLoad contains libraries registered for delayed load;
     * this method loads libraries that are not loaded yet and clears the registration list;
     */
    public static synchronized void loadDelayed(){
        PLogger.write("loadDelayed");

        // The set is not modified during iteration, since staticLoad only writes m_LoadedLibs;
        // clearing afterwards avoids a concurrent modification.
        for (String str : m_LibsForDelayedLoad){
            if (!m_LoadedLibs.containsKey(str) || (m_LoadedLibs.get(str) <= 0)) {
                staticLoad(str);
            }
        }
        // Failed libraries are dropped from the queue too and must be registered again to be
        // retried.
        m_LibsForDelayedLoad.clear();
    }

    /**
     * public void loadAsync(String strLibName) loads library asynchronously in the UI thread
     * of m_Activity; does nothing if the library is already loaded or no activity is set;
     * strLibName - library name;
     */
    public static synchronized void loadAsync(String strLibName){
        PLogger.write("PLibLoader::loadAsync started " + strLibName);

        // Without an activity the request is silently ignored and nothing is queued.
        if((!m_LoadedLibs.containsKey(strLibName) || (m_LoadedLibs.get(strLibName) <= 0)) && m_Activity != null) {
            // The runnable runs later on the UI thread, after this lock is released; staticLoad
            // takes the lock again there.
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    try {
                        PLibLoader.staticLoad(strLibName);
                        PLogger.write("PLibLoader::load: " + strLibName + " loaded");
                    } catch (Exception e) {
                        PLogger.write("PLibLoader::load: " + strLibName + " load failed: " + e.getMessage());
                    }
                }
            });
            PLogger.write("PLibLoader::loadAsync end ");
        }
    }
}
