/*
 * Static helpers for Android views: alpha fades that switch visibility, recursive enabling, soft
 * keyboard control, connectivity checks, prebuilt popup dialogs, link spans without underlines
 * that route some links specially, screen positions, a top-activity check and a shared Picasso
 * instance. The methods are independent of one another, except that the popup builders funnel into
 * PopupFragment setters and stripUnderlines installs the nested URLSpanNoUnderline. Only picasso
 * keeps state: a lazily built instance guarded by class-level synchronization.
 */
package com.dalmelia.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.util.UIUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ViewUtils {

    /**
     * Visibility becomes VISIBLE when the animation starts, so a hidden view appears while its
     * alpha climbs to 1; unlike open, this animates even when the view is already opaque.
     */
    public static void fadeIn(final View v) {
        v.clearAnimation();
        // The view's animator holds one listener, so this replaces any listener set by an earlier
        // fade on the same view.
        v.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                v.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Does nothing when alpha is already 1 or more, so a fully shown view is neither re-animated
     * nor given a new listener.
     */
    public static void open(final View v) {
        if (v.getAlpha() < 1) {
            v.clearAnimation();
            v.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    v.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public static void fadeOut(final View v, final int visibility) {
        // Skipped when alpha is already 0 or less, in which case the visibility argument is not
        // applied at all.
        if (v.getAlpha() > 0) {
            v.clearAnimation();
            v.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // Hides the view only if it really ended fully transparent, not, for example,
                    // when the fade was cut short at alpha 0.4.
                    if (v.getAlpha() == 0) {
                        v.setVisibility(visibility);
                    }
                }
            });
        }
    }

    /**
     * Depth-first: each child is switched before its own children, vg itself is left unchanged,
     * and a null group is ignored.
     */
    public static void setEnabledRecursive(boolean enabled, ViewGroup vg) {
        if (vg != null) {
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                child.setEnabled(enabled);
                if (child instanceof ViewGroup) {
                    setEnabledRecursive(enabled, (ViewGroup) child);
                }
            }
        }
    }

    /**
     * Defaults to INVISIBLE, which keeps the view's layout space.
     */
    public static void fadeOut(View v) {
        fadeOut(v, View.INVISIBLE);
    }

    /**
     * Uses v's window token, so v must be attached to the window whose keyboard should close; a
     * null view is ignored.
     */
    public static void hideSoftKeyboard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static void openSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, for example by
        // hideSoftKeyboard.
        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    /**
     * False for a null context or when there is no active network; true only when the active
     * network reports connected, whatever its type.
     */
    public static boolean isConnectionAvailable(Context con) {
        boolean isConnectionAvailable = false;
        if (con != null) {
            ConnectivityManager connMgr = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            isConnectionAvailable = activeNetwork != null && activeNetwork.isConnected();
        }
        return isConnectionAvailable;
    }

    public static PopupFragment getNetworkErrorPopUp(Context context) {
        return getNetworkErrorPopUp(context, null);
    }

    /**
     * Title and single button text both come from string resources.
     */
    public static PopupFragment getNetworkErrorPopUp(Context context, Callback<PopupFragment> onDismissListener) {
        return getPopup(onDismissListener, context.getString(R.string.network_problem_error),
                context.getString(R.string.verify_cartridge_error_try_again));
    }

    /**
     * One-button popup: the yes button is hidden, and both cancelling and the no button call
     * onDismissListener, which is null when it comes from getNetworkErrorPopUp(Context).
     */
    public static PopupFragment getPopup(Callback<PopupFragment> onDismissListener, String popupTitle, String popupButtonText) {
        PopupFragment popup = new PopupFragment(false, true);
        popup.setTitle(popupTitle);
        popup.setDontShowYesButton();
        popup.setCancel(onDismissListener);
        popup.setNo(popupButtonText, onDismissListener);
        return popup;
    }

    /**
     * The yes slot shows the cancel text and calls leftListener; the no slot shows retry and calls
     * rightListener.
     */
    public static PopupFragment getErrorPopUp(
            Context context,
            String errorMsg,
            Callback<PopupFragment> leftListener,
            Callback<PopupFragment> rightListener) {

        PopupFragment networkErrorPopup = new PopupFragment(false, true, 0);
        networkErrorPopup.setTitle(errorMsg);
        networkErrorPopup.setYes(context.getString(R.string.cancel), leftListener);
        networkErrorPopup.setNo(context.getString(R.string.retry), rightListener);
        return networkErrorPopup;
    }

    /**
     * Shows the error image and a single no-slot button that has no callback.
     */
    public static PopupFragment getErrorPopUpWithImage(Context context, String errorMsg, String rightButtonText) {
        PopupFragment networkErrorPopup = new PopupFragment(false, true, 0);
        networkErrorPopup.setTitle(errorMsg);
        networkErrorPopup.setErrorImageVisible(true);
        networkErrorPopup.setDontShowYesButton();
        networkErrorPopup.setNo(rightButtonText, null);
        return networkErrorPopup;
    }

    /**
     * The TextView's text must already be Spannable, or the cast throws ClassCastException.
     */
    public static void stripUnderlines(TextView textView) {
        Spannable s = (Spannable) textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            // Each URLSpan is swapped for one with the same URL and range, so clicks on those
            // links now go through URLSpanNoUnderline.onClick.
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    /**
     * Runs cb once, just before the next draw after layout, and returns true so that draw goes
     * ahead; the listener removes itself first so later frames do not repeat cb.
     */
    public static void playAfterNextLayout(final View v, final Func<View, Void> cb) {
        ViewTreeObserver vto = v.getViewTreeObserver();
        if (vto == null) {
            throw new RuntimeException("VTO not assigned! called too early :/");
        }
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                v.getViewTreeObserver().removeOnPreDrawListener(this);
                cb.apply(v);
                return true;
            }
        });
    }

    /**
     * The view's context must be an Activity. The result is the on-screen position minus the
     * top-left of the visible display frame, so a view at (40, 300) under a 75-pixel status bar
     * gives (40, 225).
     */
    public static PointF getPositionOnScreen(final View v) {
        Activity parent = (Activity) v.getContext();
        Window window = parent.getWindow();
        Rect rectgle = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

        int[] pos = new int[2];
        v.getLocationOnScreen(pos);
        return new PointF(pos[0]-rectgle.left, pos[1]-rectgle.top);
    }

    /**
     * Draws links without an underline. A click on an info link opens an in-app data URI, a click
     * on a privacy link opens a privacy page built from the user's locale, and any other link uses
     * URLSpan's default handling.
     */
    private static class URLSpanNoUnderline extends URLSpan {
        /**
         * Filled at click time with country first, then language.
         */
        private String PRIVACY_POLICY_URL_FORMAT = "http://www.vendor.example/%s/%s/privacy/privacy.html";

        public URLSpanNoUnderline(String url) {
            super(url);
        }

        /**
         * Matches any URL that contains a fixed identifier.
         */
        private boolean isInfoLink(String url) {
            return url.toString().contains("c03666291");
        }

        private boolean isPrivacyLink(String url) {
            return url.toString().contains("privacy.html");
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(final View widget) {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW);

            String country = SettingsManager.defaultManager.getLocaleCountry();
            String language = SettingsManager.defaultManager.getLocaleLanguage();

            // A missing handler for the started intent shows a dialog instead of propagating the
            // exception.
            try {
                // This branch assumes the widget's context is an Activity, so the opening
                // transition can be replaced with a fade-in.
                if (isInfoLink(getURL())) {
                    urlIntent.setData(Uri.parse("com.hp.esupplies.data://abc"));
                    widget.getContext().startActivity(urlIntent);
                    ((Activity) widget.getContext()).overridePendingTransition(R.anim.express_fade_in, 0);
                } else if (isPrivacyLink(getURL())) {
                    // NEW_TASK lets the page open even when the widget's context is not an
                    // Activity.
                    urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    urlIntent.setData(Uri.parse(String.format(PRIVACY_POLICY_URL_FORMAT, country, language)));
                    widget.getContext().startActivity(urlIntent);
                } else {
                    super.onClick(widget);
                }
            } catch (ActivityNotFoundException e) {
                UIUtils.showActivityNotFoundDialog(widget.getContext());
            }
        }
    }

    /**
     * Looks at up to 10 running tasks, most recent first, and stops at the first whose base
     * activity's package contains this app's package name. The matching is by substring: a top
     * activity named com.a.MainDetail counts as on top for a class named com.a.Main.
     */
    public static boolean isActivityOnTop(Context ctx, Class<? extends Activity> activity) {
        boolean isActivityOnTop = false;
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        String pkgName = ctx.getApplicationContext().getPackageName();
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(10);
        if (taskList != null) {
            for (ActivityManager.RunningTaskInfo taskInfo : taskList) {
                if (taskInfo.baseActivity.getPackageName().contains(pkgName)) {
                    isActivityOnTop = taskInfo.topActivity.getClassName().contains(activity.getName());
                    break;
                }
            }
        }
        return isActivityOnTop;
    }

    private static Picasso sPicassoWithCustomUrlConnection = null;
    /**
     * Built once from the application context, so later ctx arguments are ignored and no Activity
     * is held. Synchronized so concurrent first calls create a single instance, and its downloader
     * opens connections through HttpUrlConnector.getDefault().
     */
    public synchronized static Picasso picasso(final Context ctx) {
        if (sPicassoWithCustomUrlConnection == null) {
            Picasso.Builder builder = new Picasso.Builder(ctx.getApplicationContext());
            sPicassoWithCustomUrlConnection = builder.downloader(new UrlConnectionDownloader(ctx.getApplicationContext()) {
                @Override
                protected HttpURLConnection openConnection(Uri path) throws IOException {
                    return HttpUrlConnector.getDefault().openConnection(new URL(path.toString()));
                }
            }).build();
        }
        return sPicassoWithCustomUrlConnection;
    }
}
