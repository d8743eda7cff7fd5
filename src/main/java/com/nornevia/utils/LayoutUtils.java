/*
 * Keeps one lazily created instance and offers a helper that enables or disables every descendant
 * of a view group by depth-first recursion. The group passed in keeps its own enabled state.
 */
package com.nornevia.utils;

import android.view.View;
import android.view.ViewGroup;

public class LayoutUtils {

    private static LayoutUtils m_Instance = null;

    private LayoutUtils() {

    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static LayoutUtils getInstance(){
        if(m_Instance == null){
            m_Instance = new LayoutUtils();
        }
        return m_Instance;
    }

    public void setViewGroupEnabled(ViewGroup layout, boolean enabled){
        // Every view inside the group follows, nested groups included.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setViewGroupEnabled((ViewGroup) child, enabled);
            }
        }
    }
}
