/*
 * Sets globals.m_bAdmin to false on load and treats every options menu item as handled.
 */
package com.pg.android;

import android.view.MenuItem;

public final class Product_defines {
    public static void LoadDefines(){
        globals.m_bAdmin=false;
    }
    public static boolean onOptionsItemSelected(MenuItem item){
        return true;
    }
}
