package com.cyrero.wiseface.fragments;

import android.content.Intent;

public interface ActivityResultHandler
{
    /**
     * system logout result code
     */
    public int RESULT_PUBLIC_SIGNOUT = 90001;

    /**
     * system request direct open url
     */
    public int REQUEST_FOR_DIRECT_OPEN_WEBPAGE = 1;


    /**
     * 处理页面获取的activityResult
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     * @return
     */
    public boolean processActivityResult(int requestCode, int resultCode, Intent data);
}
