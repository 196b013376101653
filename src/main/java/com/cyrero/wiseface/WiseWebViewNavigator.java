package com.cyrero.wiseface;

import android.webkit.WebView;

/**
 * 用于WebView Level的Navigation
 */
public interface WiseWebViewNavigator
{
    /**
     * 通知Window是否可以继续后退
     *
     * @param canGoBack
     */
    public void setCanGoBackUI(boolean canGoBack, WebView streamingWebView);
}
