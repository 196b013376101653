/*
 * Shared base for the app's screens: it binds a custom header bar, an optional progress panel and
 * an optional pull-to-refresh list, and routes button and menu taps through doActionByUrl. An
 * action URL either goes to handleJavaScriptCall, is handled by ActionUrlProcessHelper, or opens
 * WebViewActivity for a result, passing this screen's random refresh id so the child can report
 * back. When a child finishes with RESULT_CANCEL_ALL, this screen finishes with the same code, so
 * a stack of screens unwinds one by one. The UI setters post to their target view, so they may be
 * called off the main thread, but initHeaderView must have run first.
 */
package com.cyrero.wiseface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrero.widget.ActionItem;
import com.cyrero.widget.SwipeRefreshLayout;
import com.cyrero.widget.TitlePopup;
import com.cyrero.wiseface.entity.MenuInfo;
import com.cyrero.wiseface.helper.ActionUrlProcessHelper;
import com.cyrero.wiseface.helper.ResourceHelper;
import com.cyrero.wiseface.webview.JavaScriptController;

import java.util.List;
import java.util.UUID;

import org.apache.http.entity.mime.UpdateProgress;

public class BaseActivity extends Activity implements View.OnClickListener,
UpdateProgress {

    /**
     * Request code that onActivityResult accepts, along with the web-page code and 1, when it
     * checks for RESULT_CANCEL_ALL.
     */
    public static final int NEW_ACTIVITY_REQUECT_CODE = 101;

    /**
     * Intent extra key under which a parent passes its mCurrentRefreshId to the screen it opens;
     * getParentRefreshId reads it back.
     */
    public static final String PARENT_REFRESH_ID = "_ParentRefreshId";

    /**
     * Result code that makes onActivityResult finish this screen too, so one child can close the
     * whole chain of screens below it.
     */
    public static final int RESULT_CANCEL_ALL = 80001;

    /**
     * Header views stay null until initHeaderView runs; headerDel and headerRightBtn are both
     * bound to R.id.right_btn, so they refer to the same view.
     */
    public ImageButton headerBack;
    public ImageButton headerDel;
    public ImageButton headerSearch;
    public TextView headerTitle;
    protected ImageButton headerMenuButton;
    protected LinearLayout headerRight;
    protected ImageButton headerRightBtn;

    protected ImageButton leftAlternativeButton;
    protected Button leftCbaButton;
    protected View leftCbaButtonLayout;
    protected View progressLayout;
    protected Button progressCancelBtn;
    protected ProgressBar progressBar;

    protected WiseApplication mApplication;

    /**
     * True from begin until completed runs or the cancel button is pressed; progressCancelled
     * reports the inverse, so it also reads as cancelled before any begin.
     */
    protected boolean progressController;

    protected SwipeRefreshLayout refreshList;

    /**
     * Targets used by onLeftButtonAlterClick and onRightButtonClick; the setters assign them at
     * once, even though the matching view changes are posted.
     */
    protected String mLeftButtonActionUrl;
    protected String mRightButtonActionUrl;
    /**
     * Menu popup for the right button; it is created in initHeaderView, so it is null before that
     * call.
     */
    protected TitlePopup _titlePopup;
    protected Context mContext = this;
    /**
     * Random id made in onCreate and handed to children as PARENT_REFRESH_ID; a new one is made on
     * every creation.
     */
    protected String mCurrentRefreshId;

    private boolean allowFullScreen = true;
    private boolean allowDestroy = true;
    /**
     * View that onKeyDown forwards the back key to; only the two-argument setAllowDestroy sets it.
     */
    private View mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allowFullScreen = true;
        mCurrentRefreshId = UUID.randomUUID().toString();
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds the header views, which exist only once a layout with these ids is in place. It must
     * run before any setRightButton, setLeftAlternativeButton or show method, because those post
     * to these views. Popup items send their own action URL through doActionByUrl.
     */
    protected void initHeaderView() {
        // 标题
        headerRight = (LinearLayout) findViewById(R.id.header_right_btn);
        headerMenuButton = (ImageButton) findViewById(R.id.left_button);
        headerRightBtn = (ImageButton) findViewById(R.id.right_btn);
        headerTitle = (TextView) findViewById(R.id.title);
        leftAlternativeButton = (ImageButton) findViewById(R.id.left_button2);
        leftCbaButton = (Button) findViewById(R.id.left_button_alter);
        leftCbaButtonLayout = findViewById(R.id.header_left_alter);
        headerDel = (ImageButton) findViewById(R.id.right_btn);
        headerSearch = (ImageButton) findViewById(R.id.right_search_btn);

        headerMenuButton.setImageResource(R.drawable.icon_back_arraw);

        leftAlternativeButton.setOnClickListener(this);
        headerMenuButton.setOnClickListener(this);
        headerRightBtn.setOnClickListener(this);
        leftCbaButton.setOnClickListener(this);
        _titlePopup = new TitlePopup(this);
        _titlePopup.setItemOnClickListener(new TitlePopup.OnItemOnClickListener() {
            @Override
            public void onItemClick(ActionItem item, int position) {
                doActionByUrl(item.getActionUrl());
            }
        });
    }

    /**
     * Any of the progress views may be missing, so begin, completed and updateProgress check for
     * null before touching them.
     */
    protected void initProgressView() {
        progressLayout = findViewById(R.id.progressLayout);
        progressCancelBtn = (Button) findViewById(R.id.btnCancel);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        if (progressCancelBtn != null) {
            progressCancelBtn.setOnClickListener(this);
        }
    }

    /**
     * Default refresh handler only stops the spinner; an override replaces this and then has to
     * stop the spinner itself.
     */
    protected void doRefresh() {
        if (refreshList != null) {
            refreshList.setRefreshing(false);
        }
    }

    protected void doLoad() {
        if (refreshList != null) {
            refreshList.setLoading(false);
        }
    }

    /**
     * Looks up the layout by the given id and wires its load and refresh callbacks to doLoad and
     * doRefresh. If the id is not found, refreshList stays null and doLoad and doRefresh do
     * nothing.
     */
    protected void initRefreshLayout(int refreshLayoutId) {
        refreshList = (SwipeRefreshLayout) findViewById(refreshLayoutId);
        if (refreshList != null) {
            refreshList.setLoadNoFull(true);
            refreshList.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {

                @Override
                public void onLoad() {
                    doLoad();
                }
            });
            refreshList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    doRefresh();
                }
            });
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (headerTitle == null) {
            super.setTitle(title);
        } else {
            headerTitle.setText(title);
        }
    }

    public boolean isAllowFullScreen() {
        return allowFullScreen;
    }

    public void setAllowFullScreen(boolean allowFullScreen) {
        this.allowFullScreen = allowFullScreen;
    }

    public void setAllowDestroy(boolean allowDestroy) {
        this.allowDestroy = allowDestroy;
    }

    /**
     * Besides the flag, stores the view that onKeyDown forwards the back key to; the one-argument
     * form leaves any earlier view in place.
     */
    public void setAllowDestroy(boolean allowDestroy, View view) {
        this.allowDestroy = allowDestroy;
        this.mView = view;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mView != null) {
                mView.onKeyDown(keyCode, event);
                if (!allowDestroy) {
                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Single-action mode for the right button: the URL is stored at once, while cleanAction on the
     * popup, the icon change and showing the button are posted. A null drawable keeps the current
     * icon.
     */
    public void setRightButtonAction(final Drawable drawable,
            final String actionUrl) {
        headerRightBtn.post(new Runnable() {
            @Override
            public void run() {
                _titlePopup.cleanAction();
                if (drawable != null) {
                    headerRightBtn.setImageDrawable(drawable);
                }
                headerRightBtn.setVisibility(View.VISIBLE);
                showRightButton(true);
            }
        });
        mRightButtonActionUrl = actionUrl;
    }

    /**
     * Menu mode for the right button: each MenuInfo becomes an ActionItem, and tapping it runs its
     * URL through doActionByUrl. A null or empty list returns before anything changes, so the
     * previous action or menu stays in place.
     */
    public void setRightButtonMenu(final Drawable drawable,
            final List<MenuInfo> menus) {

        headerRightBtn.post(new Runnable() {
            public void run() {
                if (menus == null || menus.size() <= 0) {
                    return;
                }
                showRightButton(true);
                if (drawable != null) {
                    headerRightBtn.setImageDrawable(drawable);
                }
                headerRightBtn.setVisibility(View.VISIBLE);
                _titlePopup.cleanAction();

                for (MenuInfo menuInfo : menus) {
                    // Items with no icon name get the default menu icon; a named icon is resolved
                    // to an id by ResourceHelper.
                    int resImageId = R.drawable.icon_menu_default;
                    if (!TextUtils.isEmpty(menuInfo.getIconResource())) {
                        resImageId = ResourceHelper.parseResource(mContext,
                                menuInfo.getIconResource());
                    }
                    ActionItem item = new ActionItem(mContext,
                            menuInfo.getCaption(), resImageId);
                    item.setActionUrl(menuInfo.getActionUrl());
                    _titlePopup.addAction(item);
                }
            }
        });
    }

    /**
     * The URL is stored at once while the layout, text and right-hand drawable are posted; a null
     * drawable leaves the button with no drawable on that side.
     */
    public void setLeftAlternativeButtonAction(final String title,
            final Drawable drawable, final String actionUrl) {
        leftCbaButtonLayout.post(new Runnable() {
            @Override
            public void run() {
                leftCbaButtonLayout.setVisibility(View.VISIBLE);
                leftCbaButton.setText(title);
                leftCbaButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }
        });
        mLeftButtonActionUrl = actionUrl;

    }

    public void showRightButton(final boolean show) {
        headerRight.post(new Runnable() {
            @Override
            public void run() {
                if (!show) {
                    headerRight.setVisibility(View.GONE);
                } else {
                    headerRight.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void showLeftAlternativeButton(final boolean show) {
        leftAlternativeButton.post(new Runnable() {
            @Override
            public void run() {
                if (!show) {
                    leftAlternativeButton.setVisibility(View.GONE);
                } else {
                    leftAlternativeButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Hook for action URLs that start with "javascript:"; it does nothing here, so such URLs have
     * no effect unless a subclass overrides it.
     */
    protected void handleJavaScriptCall(String actUrl) {

    }

    /**
     * Script URLs go to handleJavaScriptCall. Every other URL, including null or empty, goes to
     * ActionUrlProcessHelper.processCommand, and only when that returns false does WebViewActivity
     * open with request code 1, which onActivityResult treats as a cancel-all source.
     */
    public void doActionByUrl(String actUrl) {
        if (!TextUtils.isEmpty(actUrl) && actUrl.startsWith("javascript:")) {
            handleJavaScriptCall(actUrl);
        } else {
            if (!ActionUrlProcessHelper.processCommand(this, actUrl)) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra(WebViewActivity.WebViewInitUrl, actUrl);
                // Gives the child this screen's id, so the child's getParentRefreshId is non-null
                // and a cancel-all result can carry it back.
                intent.putExtra(PARENT_REFRESH_ID, getCurrentRefreshId());

                startActivityForResult(intent, 1);
            }
        }
    }

    public void onLeftButtonAlterClick(View btn) {
        doActionByUrl(mLeftButtonActionUrl);
    }

    /**
     * When the popup holds items, the tap opens it anchored at the button; otherwise the single
     * stored URL runs.
     */
    public void onRightButtonClick(View btn) {
        if (_titlePopup.getActionCount() > 0) {
            _titlePopup.show(btn);
        } else {
            doActionByUrl(mRightButtonActionUrl);
        }
    }

    public String getParentRefreshId() {
        return getIntent().getStringExtra(PARENT_REFRESH_ID);
    }

    public String getCurrentRefreshId() {
        return mCurrentRefreshId;
    }

    @Override
    public void onClick(View btn) {
        // left_button closes the screen; left_button2 and left_button_alter share one handler.
        int btnId = btn.getId();
        if (btnId == R.id.left_button) {
            finish();
        } else if (btnId == R.id.left_button2) {
            onLeftButtonAlterClick(btn);
        } else if (btnId == R.id.right_btn) {
            onRightButtonClick(btn);
        } else if (btnId == R.id.btnCancel) {
            // Cancel only clears the flag and disables the button. The running task sees the
            // change through progressCancelled, and the panel stays visible until completed hides
            // it.
            progressController = false;
            if (progressCancelBtn != null) {
                progressCancelBtn.setEnabled(false);
            }
        } else if (btnId == R.id.left_button_alter) {
            onLeftButtonAlterClick(btn);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == JavaScriptController.NEW_WEBPAGE_REQUECE_CODE || requestCode == NEW_ACTIVITY_REQUECT_CODE || requestCode == 1)
                && resultCode == RESULT_CANCEL_ALL) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("ParentRefreshId", getParentRefreshId());
            setResult(RESULT_CANCEL_ALL, resultIntent);
            this.finish();
        }
    }

    @Override
    public void updateProgress(final float percent) {
        if (progressBar != null) {
            progressBar.post(new Runnable() {
                public void run() {
                    progressBar.setProgress((int) percent);
                }
            });
        }
    }

    @Override
    public void begin(final boolean cancable) {
        if (progressLayout != null) {
            progressLayout.post(new Runnable() {
                public void run() {
                    progressLayout.setVisibility(View.VISIBLE);
                    if (progressCancelBtn != null) {
                        progressCancelBtn.setVisibility(cancable ? View.VISIBLE
                                : View.GONE);
                        progressCancelBtn.setEnabled(true);
                    }
                }
            });
        }
        progressController = true;
    }

    @Override
    public void completed(boolean cancelled) {
        if (progressLayout != null) {
            progressLayout.post(new Runnable() {
                public void run() {
                    progressLayout.setVisibility(View.GONE);
                }
            });
        }
        progressController = false;
    }

    @Override
    public boolean progressCancelled() {
        return !progressController;
    }

    /**
     * Shows or hides any view by id on the UI thread; an id with no view is ignored.
     */
    public void showAndHiddenButton(int id, final boolean isShow) {
        final View view = findViewById(id);
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(isShow ? View.VISIBLE : View.GONE);
                }
            });
        }

    }

}
