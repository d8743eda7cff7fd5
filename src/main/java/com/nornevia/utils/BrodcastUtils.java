/*
 * Sends in-app broadcasts through LocalBroadcastManager: either a bare intent whose action is the
 * given string, or an error intent that carries an integer id.
 */
package com.nornevia.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class BrodcastUtils {

    public static final String KEY_ERROR_BRODCAST = "error_id";
    public final static String BROADCAST_ERROR = "com.nornevia.ERROR";

    private static BrodcastUtils m_Instance = null;

    private BrodcastUtils() {

    }

    /**
     * Creates the instance on the first call and returns that same instance afterward.
     */
    public static BrodcastUtils getInstance(){
        if(m_Instance == null){
            m_Instance = new BrodcastUtils();
        }
        return m_Instance;
    }

    public void brodcast(Context context, String key){
        // The key becomes the intent action, so receivers must register for that exact string.
        Intent intent = new Intent(key);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void brodcastError(Context context, int errorId){
        Intent intent = new Intent(BROADCAST_ERROR);
        // Receivers of BROADCAST_ERROR read the id from this extra.
        intent.putExtra(KEY_ERROR_BRODCAST, errorId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
