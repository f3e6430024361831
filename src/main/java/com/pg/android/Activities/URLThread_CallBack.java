/*
 * Callback interface that delivers a result string to its implementer.
 */
package com.pg.android.Activities;

interface URLThread_CallBack
{
    void URLCallBack(String strResult);
}
