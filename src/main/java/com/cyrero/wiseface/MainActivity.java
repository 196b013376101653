/*
 * Hosts one content fragment at a time inside a sliding-menu activity that has a header toolbar
 * and a bottom tab bar. Tab definitions are read from a raw resource into tabWidgets, and
 * selecting a tab (at startup, by click or from a notification) builds an application fragment or
 * a WebViewFragment and swaps it in through switchContent. Header buttons and popup items go
 * through doActionByUrl, which opens WebViewActivity with request code 1 when no command handles
 * the URL; that result reloads the current web view. Backend messages come from the registered
 * receiver or the launch intent, clear notifications and either raise a confirm dialog or badge a
 * tab. init() must run after setContentView and before loadTabWidget, because the first tab
 * selection touches the header views and _titlePopup.
 */
package com.cyrero.wiseface;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.todays.utils.DialogUtil;
import com.cyrero.utils.NetworkDetector;
import com.cyrero.utils.UpdateManager;
import com.cyrero.utils.WiseBackendTask;
import com.cyrero.widget.ActionItem;
import com.cyrero.widget.BadgeView;
import com.cyrero.widget.TitlePopup;
import com.cyrero.wiseface.entity.MenuInfo;
import com.cyrero.wiseface.entity.TabWidgetInfo;
import com.cyrero.wiseface.fragments.ActivityResultHandler;
import com.cyrero.wiseface.fragments.WebViewFragment;
import com.cyrero.wiseface.helper.ActionUrlProcessHelper;
import com.cyrero.wiseface.helper.ResourceHelper;
import com.cyrero.wiseface.helper.SlidingMenuHelper;
import com.cyrero.wiseface.helper.TabWidgetHelper;
import com.cyrero.wiseface.webview.JavaScriptController;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MainActivity extends BaseSlidingActivity implements View.OnClickListener,
        WiseWebViewNavigator {

    private WiseApplication mApplication;

    private Context mContext = this;

    private View headerMenu;

    private ImageButton headerRightBtn;

    private ImageButton headerRightSearchBtn;

    private ImageButton headerLeftUserBtn;

    private LinearLayout headerLeft;

    private LinearLayout headerRight;

    private TextView headerTitle;

    /**
     * Badges keyed by tab widget id; each one is created the first time a message of that kind
     * arrives and is reused after that.
     */
    private Map<String, BadgeView> badgeViewMap = new HashMap<String, BadgeView>();

    /**
     * Fragment currently shown in android.R.id.tabcontent; switchContent replaces it, and it is
     * saved and restored under the key "mContent".
     */
    private Fragment mContent;

    private SlidingMenu sm;

    /**
     * Null until loadTabWidget fills it, so the notification and message handlers that iterate it
     * are only reached after that call in onCreate.
     */
    private List<TabWidgetInfo> tabWidgets;

    private long exitTime = 0;

    /**
     * A fresh random id on every onCreate, passed to each WebViewActivity this screen starts as
     * BaseActivity.PARENT_REFRESH_ID.
     */
    private String mCurrentRefreshId;

    private TabWidgetInfo currentTabWidgetInfo;

    private int isShowAdd = 0;// 是否显示
    private TitlePopup _titlePopup;
    private Button leftCbaButton;
    private View leftCbaButtonLayout;
    /**
     * Set by setRightButtonAction and null until then; used when the right button is clicked and
     * the popup has no items.
     */
    private String mRightButtonActionUrl;
    /**
     * Set by setLeftAlternativeButtonAction and shared by both the left alternative button and the
     * left user button.
     */
    private String mLeftButtonActionUrl;

    private ImageButton leftAlternativeButton;

    private View headerToolbar;

    /**
     * Forwards every ACTION_BACKEND_FETCH_MESSAGE broadcast to onReceiveBackendMessage; it is
     * registered in onCreate and unregistered in onDestroy or on a sign-out result.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.this.onReceiveBackendMessage(intent);
        }
    };

    /**
     * Returns null both when the layout has no activity_view_player view and when that view is not
     * a ViewGroup.
     */
    public ViewGroup getVideoPlayerViewGroup() {
        View v = findViewById(R.id.activity_view_player);
        ViewGroup vg = null;

        if (v instanceof ViewGroup) {
            vg = (ViewGroup) v;
        } else {
            vg = null;
        }

        return vg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.responsive_content_frame);

        // Created before any child activity can start, so getCurrentRefreshId never returns null
        // once onCreate has run.
        mCurrentRefreshId = UUID.randomUUID().toString();

        init();

        mApplication = (WiseApplication) getApplication();

        // The drawer is enabled only for a single-pane layout (no menu_frame) whose sliding-menu
        // resource yields at least one entry; in every other case an empty View sits behind and
        // sliding and touch are turned off.
        if (findViewById(R.id.menu_frame) == null) {
            if (hasSlidingMenu()) {
                setBehindContentView(R.layout.menu_frame);
                getSlidingMenu().setSlidingEnabled(true);
                getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            } else {
                View v = new View(this);
                setBehindContentView(v);
                getSlidingMenu().setSlidingEnabled(false);
                getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            }
        } else {
            View v = new View(this);
            setBehindContentView(v);
            getSlidingMenu().setSlidingEnabled(false);
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }

        // Restores the saved content fragment; with no saved state, or none under "mContent", a
        // new WebViewFragment is used.
        if (savedInstanceState != null) {
            mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }
        if (mContent == null) {
            mContent = new WebViewFragment(mApplication, this, this);
        }

        getSupportFragmentManager().beginTransaction().replace(android.R.id.tabcontent, mContent)
                .commit();

        // set the Behind View Fragment
        if (hasSlidingMenu()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.menu_frame, new SlidingMenuFragment()).commit();
        }

        // customize the SlidingMenu
        if (hasSlidingMenu()) {
            sm = getSlidingMenu();
            sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
            sm.setShadowWidthRes(R.dimen.shadow_width);
            sm.setShadowDrawable(R.drawable.shadow);
            sm.setBehindScrollScale(0.25f);
            sm.setFadeDegree(0.25f);
        }

        // Ends by selecting a tab, which replaces the fragment just committed above with that
        // tab's content.
        loadTabWidget();

        AppManager.getAppManager().addActivity(this);

        detectNetwork();

        // 软件更新的判断
        UpdateManager.getUpdateManager().checkAppUpdate(this, false);

        // Registered after loadTabWidget because onReceiveBackendMessage walks tabWidgets.
        registerReceiver(receiver, new IntentFilter(WiseBackendTask.ACTION_BACKEND_FETCH_MESSAGE));
        // 接收从通知中心点击后打开的页面
        if (!TextUtils.isEmpty(getIntent().getStringExtra(WiseBackendTask.BACKEND_MESSAGE_BODY))) {
            if (!TextUtils.isEmpty(getIntent().getStringExtra(WiseBackendTask.BACKEND_MESSAGE_KIND))) {
                directChangeByNotification();
            } else {
                this.onReceiveBackendMessage(this.getIntent());
            }
        }

        // 直接显示Webview
        if (getIntent().getBooleanExtra(WebViewActivity.WebViewDirect, false)) {
            directShowWebView();
        }
    }

    /**
     * Copies the start URL and the alternative-button flag from the launch intent. Because the
     * request code is not 1, the result reloads the web view only through the branch that needs a
     * non-null result intent with RESULT_OK or RESULT_CANCEL_ALL.
     */
    protected void directShowWebView() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(WebViewActivity.WebViewInitUrl,
                getIntent().getStringExtra(WebViewActivity.WebViewInitUrl));
        intent.putExtra(WebViewActivity.WebViewAlternativeButton,
                getIntent().getBooleanExtra(WebViewActivity.WebViewAlternativeButton, false));
        this.startActivityForResult(intent, JavaScriptController.NEW_WEBPAGE_REQUECE_CODE);
    }

    protected void directChangeByNotification() {
        Intent data = getIntent();
        String messageKind = data.getStringExtra(WiseBackendTask.BACKEND_MESSAGE_KIND);
        if (messageKind != null) {
            // 清理消息
            int messageId = data.getIntExtra(WiseBackendTask.BACKEND_MESSAGE_ID, 0);
            NotificationManager notificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // 清除所有消息未处理
            if (messageId == 0) {
                notificationManager.cancelAll();
            } else {
                notificationManager.cancel(messageId);
            }
            // Only the first tab whose widget id equals the message kind is used; the loop returns
            // there even if its button view is not found.
            Iterator<TabWidgetInfo> it = tabWidgets.iterator();
            while (it.hasNext()) {
                TabWidgetInfo tabWidget = it.next();
                if (messageKind.equals(tabWidget.getWidgetId())) {
                    int buttonId = tabWidget.getTabButtonId();
                    View tabButton = findViewById(buttonId);
                    if (tabButton != null) {
                        this.onBottomButtonClick(tabButton);
                    }
                    return;
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver may already be gone after a sign-out result, and unregistering it a second
        // time throws, so the exception is swallowed.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            // already unregistered
        }
    }

    protected void initLeftButton(View view) {

    }

    /**
     * Protected so a subclass can supply a different raw resource for the sliding menu.
     */
    protected int getSlidingmenuResourceId() {
        return R.raw.slidingmenu;
    }

    /**
     * Protected so a subclass can supply a different raw resource for the tab definitions.
     */
    protected int getTabHostWidgetResourceId() {
        return R.raw.tabhost;
    }

    /**
     * Parses the menu resource again on each call; it is called from onCreate, showMenuButton and
     * onClick, and returns true only for at least one MenuInfo.
     */
    private boolean hasSlidingMenu() {
        List<MenuInfo> menus = SlidingMenuHelper.loadSlidingMenu(this, getSlidingmenuResourceId());
        if (menus != null && menus.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Binds header views from the content layout and hides the menu, search and user buttons until
     * later calls show them. Popup items run their action URL through doActionByUrl, the same path
     * as the header buttons.
     */
    private void init() {
        headerToolbar = findViewById(R.id.headerToolbar);
        headerLeft = (LinearLayout) findViewById(R.id.header_left_btn);
        headerRight = (LinearLayout) findViewById(R.id.header_right_btn);
        headerMenu = findViewById(R.id.left_button);
        headerRightBtn = (ImageButton) findViewById(R.id.right_btn);
        headerTitle = (TextView) findViewById(R.id.title);
        leftCbaButton = (Button) findViewById(R.id.left_button_alter);
        leftCbaButtonLayout = findViewById(R.id.header_left_alter);
        leftAlternativeButton = (ImageButton) findViewById(R.id.left_button2);

        leftCbaButton.setOnClickListener(this);
        headerMenu.setOnClickListener(this);
        headerMenu.setVisibility(View.GONE);
        headerRightBtn.setOnClickListener(this);

        headerRightSearchBtn = (ImageButton) findViewById(R.id.right_search_btn);
        headerRightSearchBtn.setVisibility(View.GONE);
        headerRightSearchBtn.setOnClickListener(this);

        headerLeftUserBtn = (ImageButton) findViewById(R.id.left_user_button);
        headerLeftUserBtn.setVisibility(View.GONE);
        headerLeftUserBtn.setOnClickListener(this);

        _titlePopup = new TitlePopup(this);
        _titlePopup.setItemOnClickListener(new TitlePopup.OnItemOnClickListener() {
            @Override
            public void onItemClick(ActionItem item, int position) {
                MainActivity.this.doActionByUrl(item.getActionUrl());
            }
        });
    }

    /**
     * Shows the menu button only when the caller asks for it and a sliding menu exists; for
     * example, show=true with an empty menu resource still hides it.
     */
    public void showMenuButton(boolean show) {
        if (headerMenu != null) {
            show = show && hasSlidingMenu();
            headerMenu.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Takes a string resource id, not text.
     */
    public void setHeaderTitel(int title) {
        headerTitle.setText(title);
    }

    public void setCurrentTabWidget(TabWidgetInfo twi) {
        this.currentTabWidgetInfo = twi;
    }

    public TabWidgetInfo getTabWidget() {
        return currentTabWidgetInfo;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same "mContent" key that onCreate reads back.
        getSupportFragmentManager().putFragment(outState, "mContent", mContent);
    }

    /**
     * Clears the popup actions first so items set by the previous page do not appear over the new
     * content, then commits the replacement and closes the drawer.
     */
    public void switchContent(Fragment fragment, int isShowAdd) {

        _titlePopup.cleanAction();

        mContent = fragment;
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.tabcontent, mContent).commit();
        closeMenu();

    }

    public void gotoActivity() {
    }

    /**
     * showContent is run 50 ms after the fragment replace has been queued, on the Handler of the
     * calling thread.
     */
    private void closeMenu() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getSlidingMenu().showContent();
            }
        }, 50);
    }

    /**
     * Routes header clicks by view id; left_button2 and left_button_alter share one handler. Any
     * other view tagged with a TabWidgetInfo is treated as a tab button.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == R.id.left_button) {
            if (hasSlidingMenu()) {
                getSlidingMenu().showMenu();
            }
        } else if (viewId == R.id.left_button2) {
            onLeftButtonAlterClick();
        } else if (viewId == R.id.right_btn) {
            onRightButtonClick(v);
        } else if (viewId == R.id.bottom_button_id) {
            this.onBottomButtonClick(v);
        } else if (viewId == R.id.right_search_btn) {
            onRightSearchButtonClick(v);
        } else if (viewId == R.id.left_button_alter) {
            onLeftButtonAlterClick();
        } else if (viewId == R.id.left_user_button) {
            onLeftButtonUserClick();
        } else if (v.getTag() instanceof TabWidgetInfo) {
            this.onBottomButtonClick(v);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Before init() has bound the header, the title goes to the platform title bar.
        if (headerTitle == null) {
            super.setTitle(title);
        } else {
            headerTitle.setText(title);
        }
    }

    /**
     * The view's tag must be a TabWidgetInfo. An application-supplied fragment for the tab's
     * action URL takes priority; otherwise a WebViewFragment either defers a "javascript:" URL
     * through setDelayTask or loads the URL resolved against the server address.
     */
    public void onBottomButtonClick(View v) {

        final TabWidgetInfo tabWidget = (TabWidgetInfo) v.getTag();

        Fragment fragment = ApplicationUtils.getApplication(this.mApplication).createFragment(
                tabWidget.getActionUrl(), this);

        if (fragment != null) {
            switchContent(fragment, 0);
        } else {
            final WebViewFragment webViewFragment = new WebViewFragment(this.mApplication, this,
                    this);

            if (tabWidget.getActionUrl().startsWith("javascript:")) {
                webViewFragment.setDelayTask(new Runnable() {
                    @Override
                    public void run() {
                        webViewFragment.handleJavaScriptCall(tabWidget.getActionUrl());
                    }
                });
            } else {
                webViewFragment.setUrl(ApplicationUtils.getServerRelativeAddress(this,
                        tabWidget.getActionUrl()));
            }

            switchContent(webViewFragment, 0);
        }
        this.setCurrentTabWidget(tabWidget);
        // The search and right buttons are shown or hidden together, following the tab's flag.
        if (tabWidget.isShowRightButton()) {
            this.headerRightSearchBtn.setVisibility(View.VISIBLE);
            this.headerRightBtn.setVisibility(View.VISIBLE);
        } else {
            this.headerRightSearchBtn.setVisibility(View.GONE);
            this.headerRightBtn.setVisibility(View.GONE);
        }

        RadioGroup tabGroup = (RadioGroup) findViewById(R.id.tabhost_width_menu);
        // The listener is detached while check states are set in code, so these changes do not
        // fire bottomMenuCheckChangedListener; it is attached again afterwards. Example: with tabs
        // A, B and C, clicking B checks B and unchecks A and C.
        tabGroup.setOnCheckedChangeListener(null);
        for (TabWidgetInfo twi : tabWidgets) {
            RadioButton rb = (RadioButton) findViewById(twi.getTabButtonId());
            if (twi.getWidgetId().equals(tabWidget.getWidgetId())) {
                rb.setChecked(true);
            } else {
                rb.setChecked(false);
            }
        }
        tabGroup.setOnCheckedChangeListener(TabWidgetHelper.bottomMenuCheckChangedListener);

    }

    public void showHeaderToolbar(boolean show) {
        headerToolbar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        // A BaseFragment gets the first chance to consume Back; if it does not, the exit command
        // runs.
        if (mContent instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment) mContent;
            handled = baseFragment.processBackPressed();
        }

        if (!handled) {
            ActionUrlProcessHelper.processCommand(this, ActionUrlProcessHelper.COMMAND_EXIT_ACTION);
        }
    }

    public void onLeftButtonAlterClick() {
        this.doActionByUrl(mLeftButtonActionUrl);
    }

    public void onLeftButtonUserClick() {
        this.doActionByUrl(mLeftButtonActionUrl);

    }

    /**
     * When the popup holds items, such as those from setRightButtonMenu, it is shown; otherwise
     * the stored right-button URL runs.
     */
    public void onRightButtonClick(View v) {

        if (_titlePopup.getActionCount() > 0) {
            _titlePopup.show(v);
        } else {
            this.doActionByUrl(mRightButtonActionUrl);
        }
    }

    public void onRightSearchButtonClick(View v) {
        if (_titlePopup.getActionCount() > 0) {
            _titlePopup.show(v);
        } else {
            // With no popup items, the search page with fixed query parameters replaces the
            // current content instead of opening a new activity.
            WebViewFragment webViewFragment = new WebViewFragment(this.mApplication, this, this);
            webViewFragment.setUrl(getString(R.string.search_product_url)
                    + "?q=&sort=sales&asc=desc&cid=0&brand=0&vid=0&page=1");
            switchContent(webViewFragment, 0);
        }
    }

    private void detectNetwork() {
        // NetworkDetector.detect runs on an AsyncTask worker thread, so it does not block
        // onCreate.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                NetworkDetector.detect(mContext);

                return null;
            }
        };
        task.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The current web view is reloaded when the result carries an intent and is RESULT_OK or
        // RESULT_CANCEL_ALL.
        if (mCurrentRefreshId != null) {
            if (data != null) {
                if (resultCode == BaseActivity.RESULT_CANCEL_ALL
                        || resultCode == Activity.RESULT_OK) {
                    data.getStringExtra("ParentRefreshId");
                    if (mContent instanceof WebViewFragment) {
                        WebViewFragment wvf = (WebViewFragment) mContent;
                        wvf.reloadWebView();
                    }
                }
            }
        }

        // Request code 1 is what doActionByUrl and the message dialog use, and here it reloads the
        // current web view whatever the result code.
        if (requestCode == 1) {
            if (mContent instanceof WebViewFragment) {
                WebViewFragment wvf = (WebViewFragment) mContent;
                wvf.reloadWebView();
            }
        }

        // A sign-out result unregisters the receiver and finishes the screen; any other result is
        // also passed to the content fragment if it handles activity results.
        if (resultCode == ActivityResultHandler.RESULT_PUBLIC_SIGNOUT) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
                // ignore
            }
            finish();
        } else {
            if (mContent instanceof ActivityResultHandler) {
                ((ActivityResultHandler) mContent).processActivityResult(requestCode, resultCode,
                        data);
            }
        }
    }

    public void loadTabWidget() {

        RadioGroup tabGroup = (RadioGroup) findViewById(R.id.tabhost_width_menu);
        View bottomMenu = findViewById(R.id.bottom_menu);
        // The list is rebuilt on every call, and TabWidgetHelper fills it while inflating the
        // buttons into tabGroup.
        tabWidgets = new ArrayList<TabWidgetInfo>();
        View v = TabWidgetHelper.inflaterTabWidget(this, bottomMenu, tabGroup,
                getTabHostWidgetResourceId(), tabWidgets, this);

        tabGroup.invalidate();
        tabGroup.requestLayout();

        // The view returned by the helper is used as the initially selected tab, so its tag must
        // be a TabWidgetInfo.
        this.onBottomButtonClick(v);
    }

    public void setRightButtonAction(final Drawable drawable, String actionUrl) {
        // The UI changes are posted to the button, so they run on the UI thread whatever thread
        // calls this; the URL is stored at once, before the post runs. Clearing the popup makes a
        // later click run this URL, and a null drawable keeps the current image.
        headerRightBtn.post(new Runnable() {
            public void run() {

                _titlePopup.cleanAction();

                if (drawable != null) {
                    headerRightBtn.setImageDrawable(drawable);
                }
                headerRightBtn.setVisibility(View.VISIBLE);
                showRightButton(true);
            }
        });
        this.mRightButtonActionUrl = actionUrl;
    }

    public void setRightButtonMenu(final Drawable drawable, final List<MenuInfo> menus) {
        headerRightBtn.post(new Runnable() {
            public void run() {
                // A null or empty list returns before cleanAction, so the popup keeps its earlier
                // items.
                if (menus != null && menus.size() > 0) {
                    showRightButton(true);
                    headerRightBtn.setVisibility(View.VISIBLE);
                    headerRightBtn.setImageDrawable(drawable);
                } else {
                    return;
                }

                _titlePopup.cleanAction();
                for (MenuInfo menu : menus) {
                    // Each item gets the default icon unless its icon resource name is non-empty,
                    // in which case ResourceHelper resolves it.
                    int resId = R.drawable.icon_menu_default;
                    if (!TextUtils.isEmpty(menu.getIconResource())) {
                        resId = ResourceHelper.parseResource(mContext, menu.getIconResource());
                    }
                    ActionItem actionItem = new ActionItem(mContext, menu.getCaption(), resId);
                    actionItem.setActionUrl(menu.getActionUrl());
                    _titlePopup.addAction(actionItem);
                }

            }
        });
    }

    public void showRightButton(final boolean showButton) {
        // Posted to the view so callers need not be on the UI thread; this toggles the whole right
        // container, not only the button.
        headerRight.post(new Runnable() {
            public void run() {
                if (!showButton) {
                    headerRight.setVisibility(View.GONE);
                } else {
                    headerRight.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void showLeftAlternativeButton(final boolean showButton) {
        leftAlternativeButton.post(new Runnable() {
            public void run() {
                if (!showButton) {
                    leftAlternativeButton.setVisibility(View.GONE);
                } else {
                    leftAlternativeButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public String getCurrentRefreshId() {
        return mCurrentRefreshId;
    }

    public void setLeftAlternativeButtonAction(final String title, final Drawable drawable,
            String actionUrl) {
        // The text and drawable are applied on the UI thread, while the action URL is stored at
        // once. The drawable goes to the right of the text.
        leftCbaButton.post(new Runnable() {
            public void run() {
                leftCbaButton.setText(title);
                if (drawable != null) {
                    leftCbaButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                }
                leftCbaButtonLayout.setVisibility(View.VISIBLE);
            }
        });
        this.mLeftButtonActionUrl = actionUrl;
    }

    public void handleJavaScriptCall(String actUrl) {
        // The call is dropped when the current content is not a WebViewFragment.
        if (mContent instanceof WebViewFragment) {
            WebViewFragment wvf = (WebViewFragment) mContent;
            wvf.handleJavaScriptCall(actUrl);
        }
    }

    /**
     * Three routes in order: a "javascript:" URL goes to the current web view; otherwise
     * ActionUrlProcessHelper may handle it as a command; if it returns false, the URL opens in
     * WebViewActivity with request code 1 and this screen's refresh id.
     */
    public void doActionByUrl(final String actUrl) {
        if (!TextUtils.isEmpty(actUrl) && actUrl.startsWith("javascript:")) {
            handleJavaScriptCall(actUrl);
        } else if (!ActionUrlProcessHelper.processCommand(this, actUrl)) {
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra(WebViewActivity.WebViewInitUrl, actUrl);
            intent.putExtra(BaseActivity.PARENT_REFRESH_ID, getCurrentRefreshId());
            this.startActivityForResult(intent, 1);
        }
    }

    @Override
    public void setCanGoBackUI(boolean canGoBack, final WebView webView) {
        // While the web view has history, the menu button gives way to a back button that calls
        // webView.goBack; when history runs out, that button is hidden and the current tab's
        // menu-button setting applies again.
        if (canGoBack) {
            showMenuButton(false);
            leftAlternativeButton.setVisibility(View.VISIBLE);
            leftAlternativeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
        } else {
            leftAlternativeButton.setVisibility(View.GONE);
            if (getTabWidget() != null) {
                showMenuButton(getTabWidget().isShowMenuButton());
            } else {
                showMenuButton(false);
            }
        }
    }

    public void cancelBadge(final String tabWidgetId) {
        // Nothing happens when no badge has been created for that tab id.
        BadgeView badge = badgeViewMap.get(tabWidgetId);
        if (badge != null) {
            badge.hide();
        }
    }

    public void cancelCurrentBadge() {
        if (getTabWidget() != null) {
            String tabWidgetId = getTabWidget().getWidgetId();
            BadgeView badge = badgeViewMap.get(tabWidgetId);
            if (badge != null) {
                badge.hide();
            }
        }
    }

    public void onReceiveBackendMessage(Intent intent) {
        String msg = intent.getStringExtra(WiseBackendTask.BACKEND_MESSAGE_BODY);
        String msgKind = intent.getStringExtra(WiseBackendTask.BACKEND_MESSAGE_KIND);

        // 清理消息
        int messageId = intent.getIntExtra(WiseBackendTask.BACKEND_MESSAGE_ID, 0);
        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // 清除所有消息未处理
        if (messageId == 0) {
            notificationManager.cancelAll();
        } else {
            notificationManager.cancel(messageId);
        }

        // A message with an id shows a confirm dialog whose confirm action opens the message-list
        // page, if that string is non-empty, with request code 1.
        if (messageId != 0) {
            DialogUtil.confirm(this, msg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String actUrl = getString(R.string.url_backend_message_list);
                    if (!TextUtils.isEmpty(actUrl)) {
                        Intent intent = new Intent(mContext, WebViewActivity.class);
                        intent.putExtra(WebViewActivity.WebViewInitUrl,
                                ApplicationUtils.getServerRelativeAddress(MainActivity.this, actUrl));
                        intent.putExtra(BaseActivity.PARENT_REFRESH_ID,
                                getCurrentRefreshId());
                        MainActivity.this.startActivityForResult(intent, 1);
                    }
                }
            });
        } else if (msgKind != null) {
            // 设置TabWidget上BadgeView
            Iterator<TabWidgetInfo> it = tabWidgets.iterator();
            while (it.hasNext()) {
                TabWidgetInfo tabWidget = it.next();
                if (msgKind.equals(tabWidget.getWidgetId())) {
                    BadgeView badge = badgeViewMap.get(tabWidget.getWidgetId());
                    if (badge == null) {
                        int buttonId = tabWidget.getTabButtonId();
                        View tabButton = findViewById(buttonId);
                        badge = new BadgeView(this, tabButton, true);
                        badge.setBadgeBackgroundColor(getResources().getColor(R.color.red));
                        badge.setBadgeMargin(2);
                        badge.setBadgePosition(BadgeView.POSITION_CENTER);
                        badge.setText("1");
                        badge.setVisibility(View.VISIBLE);
                        badgeViewMap.put(tabWidget.getWidgetId(), badge);
                    } else {
                        badge.setText("1");
                    }
                    badge.show();
                    break;
                }
            }
        }
    }
}
