package com.hp.esupplies.start;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmelia.util.WifiDetector;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.printers.PrintersFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's activities under Robolectric the way the system would: each activity an
 * activity starts is created on top of a back stack, a finished one is destroyed, the one below
 * comes back and receives its result. Robolectric only records started intents; this class acts
 * on them. Also reads what a screen shows (visible texts, and a picture when Robolectric's native
 * graphics are loaded).
 */
public final class AppDriver {
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;
        boolean resumed = true;

        Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private static final class Result {
        final int requestCode, resultCode;
        final Intent data;

        Result(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final Map<Activity, List<Result>> pendingResults = new IdentityHashMap<>();
    /** Intents started for activities outside the app (a browser, a mail app): not run. */
    public final List<Intent> outside = new ArrayList<>();
    private Activity actor;

    /**
     * Starts an activity as the launcher does. What it starts in turn waits for settle() (or
     * runUntil, advance), so the caller may look at it first.
     */
    public Activity launch(Intent intent) {
        start(intent, null, -1);
        return top();
    }

    /**
     * Makes the app's bindService() reach these services of its own as the system would: each is
     * created once, and its binder handed to whoever binds.
     */
    @SafeVarargs
    public final void bindable(Class<? extends Service>... services) {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> type : services) {
            Intent intent = new Intent(app, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(intent));
        }
    }

    /**
     * Runs a sync as Android's sync manager does: for an account of a type that an authenticator of
     * the app serves, through the app's sync adapter for the authority and that account type, whose
     * service it binds and tells to sync. Once the adapter reports the sync finished, starts the
     * services that the sync started and returns them.
     */
    public List<Service> sync(Account account, String authority) throws Exception {
        declared(AccountManager.ACTION_AUTHENTICATOR_INTENT, AccountManager.AUTHENTICATOR_META_DATA_NAME, account.type, null);
        Intent intent = declared("android.content.SyncAdapter", "android.content.SyncAdapter", account.type, authority);
        IBinder adapter = Robolectric.buildService(serviceType(intent), intent).create().get().onBind(intent);
        BlockingQueue<SyncResult> finished = new LinkedBlockingQueue<>();
        Application app = RuntimeEnvironment.getApplication();
        int before = shadowOf(app).getAllStartedServices().size();
        // The sync manager calls from the system's process; the adapter ignores other callers.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            ISyncAdapter.Stub.asInterface(adapter).startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    finished.add(result);
                }
            }, authority, account, new Bundle());
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
        // The app's main thread runs meanwhile.
        if (!runUntil(() -> !finished.isEmpty(), 60_000)) {
            throw new AssertionError("the sync of " + authority + " did not finish");
        }
        List<Service> started = new ArrayList<>();
        List<Intent> all = shadowOf(app).getAllStartedServices();
        for (Intent next : all.subList(before, all.size())) {
            started.add(Robolectric.buildService(serviceType(next), next).create().startCommand(0, 1).get());
        }
        return started;
    }

    /**
     * The app's service for this action whose description (the XML its meta-data names) gives this
     * account type and, unless null, this content authority, as an intent that reaches it.
     */
    private static Intent declared(String action, String metaData, String accountType, String authority) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = app.getResources().getXml(info.serviceInfo.metaData.getInt(metaData));
            try {
                while (xml.next() != XmlPullParser.START_TAG) {
                }
                TypedArray described = app.getResources().obtainAttributes(xml, new int[] {android.R.attr.accountType, android.R.attr.contentAuthority});
                try {
                    if (accountType.equals(described.getString(0)) && (authority == null || authority.equals(described.getString(1)))) {
                        return intent.setClassName(app, info.serviceInfo.name);
                    }
                } finally {
                    described.recycle();
                }
            } finally {
                xml.close();
            }
        }
        throw new AssertionError("no service of the app for " + action + " serves " + accountType + (authority == null ? "" : ", " + authority));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceType(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
    }

    /** The device is on Wi-Fi, the stand-in printer's network (Robolectric starts with Wi-Fi off). */
    public static void onWifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setActiveNetworkInfo(wifi);
    }

    /** Runs the main looper for this long of the app's clock, leaving started activities waiting. */
    public void idleOnly(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The activity on top of the back stack (the one shown), or null when none is left. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /**
     * Forgets what the app keeps for its process (its service container, its Wi-Fi watcher, the
     * printers page shown), as a new process would. Robolectric runs each test with a new
     * Application in the same JVM, and AppServices.init() refuses a second container.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(AppServices.class, "sfDefaultInstance", null);
        ReflectionHelpers.setStaticField(WifiDetector.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PrintersFragment.class, "mCurrentPage", 0);
    }

    /** Told of each screen follow() passes. */
    public interface ScreenListener {
        void shown(Activity screen, View tapped) throws IOException;
    }

    /**
     * Goes on as a user would: lets the splash (any first screen) load, then on each screen taps
     * the first shown view of the given ids, until an activity of the given type is on top.
     * Returns the screens passed, the last one included. Fails when the app stays on a screen
     * (a dialog over it, or none of the ids shown).
     */
    public List<Activity> follow(Class<? extends Activity> until, ScreenListener listener, int... ids) throws IOException {
        List<Activity> passed = new ArrayList<>();
        Activity first = top();
        if (!runUntil(() -> top() != first || !dialogs(first).isEmpty(), 60_000) || top() == first) {
            throw new AssertionError(first.getClass().getSimpleName() + " did not move on: " + visibleTexts(first));
        }
        for (int step = 0; step < 20; step++) {
            advance(1500);
            Activity screen = top();
            passed.add(screen);
            if (until.isInstance(screen)) {
                listener.shown(screen, null);
                return passed;
            }
            View tap = null;
            for (int id : ids) {
                View v = screen.findViewById(id);
                if (v != null && v.isShown()) {
                    tap = v;
                    break;
                }
            }
            listener.shown(screen, tap);
            if (tap == null) {
                throw new AssertionError("no way on from " + screen.getClass().getSimpleName() + ": " + visibleTexts(screen));
            }
            click(tap);
        }
        throw new AssertionError("never reached " + until.getSimpleName());
    }

    /** Clicks a view of the activity on top, then lets the app react. */
    public void click(View view) {
        actor = top();
        view.performClick();
        settle();
    }

    /** Acts on the activity on top (e.g. a drawer item), then lets the app react. */
    public void act(Runnable action) {
        actor = top();
        action.run();
        settle();
    }

    /** Back, as the system's back key. */
    public void back() {
        act(() -> top().onBackPressed());
    }

    /** Finishes every activity, as when the task is removed; the process stays. */
    public void closeAll() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).activity().finish();
        }
        settle();
    }

    /**
     * Lets the main looper run for the given time of the app's clock while background threads
     * run in real time, until the condition holds. Returns whether it held.
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs the main looper for this long of the app's clock (animations, delayed posts). */
    public void advance(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
            frame();
        }
    }

    /**
     * Draws the top activity's window once, as each frame on a device does: views that move by
     * scrolling (a drawer opening or closing, a pager settling) advance only while drawn.
     */
    public void frame() {
        Activity top = top();
        if (top == null) {
            return;
        }
        View decor = top.getWindow().getDecorView();
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
                frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            }
            decor.draw(new Canvas(frame));
        }
    }

    private Bitmap frame;

    /** Runs what the app started or finished until the back stack no longer changes. */
    public void settle() {
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            Activity any = top() != null ? top() : actor;
            if (any != null) {
                ShadowActivity.IntentForResult next;
                while ((next = shadowOf(any).getNextStartedActivityForResult()) != null) {
                    start(next.intent, actor != null ? actor : top(), next.requestCode);
                    changed = true;
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                if (e.activity().isFinishing()) {
                    destroy(e);
                    changed = true;
                }
            }
            Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (top != null && !top.resumed) {
                Activity previousActor = actor;
                actor = top.activity();
                top.controller.restart();
                List<Result> results = pendingResults.remove(top.activity());
                if (results != null) {
                    for (Result r : results) {
                        shadowOf(top.activity()).callOnActivityResult(r.requestCode, r.resultCode, r.data);
                    }
                }
                top.controller.resume();
                top.resumed = true;
                changed = true;
                if (previousActor != null && !previousActor.isFinishing()) {
                    actor = previousActor;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Activity caller, int requestCode) {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type = null;
        if (component != null) {
            try {
                type = (Class<? extends Activity>) Class.forName(component.getClassName());
            } catch (ClassNotFoundException e) {
                type = null;
            }
        }
        if (type == null) {
            outside.add(intent);
            return;
        }
        if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK))
                == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                stack.get(i).activity().finish();
            }
        }
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.resumed && !below.activity().isFinishing()) {
            below.controller.pause().stop();
            below.resumed = false;
        }
        Entry entry = new Entry(Robolectric.buildActivity(type, intent), caller, requestCode);
        stack.add(entry);
        Activity previousActor = actor;
        actor = entry.activity();
        entry.controller.setup();
        actor = previousActor;
    }

    private void destroy(Entry e) {
        stack.remove(e);
        if (e.resumed) {
            e.controller.pause();
        }
        e.controller.stop().destroy();
        if (e.requestCode >= 0 && e.caller != null) {
            ShadowActivity shadow = shadowOf(e.activity());
            pendingResults.computeIfAbsent(e.caller, k -> new ArrayList<>())
                    .add(new Result(e.requestCode, shadow.getResultCode(), shadow.getResultIntent()));
        }
        if (actor == e.activity()) {
            actor = null;
        }
    }

    // ---- what a screen shows ----

    /** The dialogs showing over the activity (dialog fragments and plain dialogs). */
    public static List<Dialog> dialogs(Activity activity) {
        List<Dialog> dialogs = new ArrayList<>();
        if (activity instanceof FragmentActivity) {
            collectDialogs(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), dialogs);
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest.isShowing() && !dialogs.contains(latest) && latest.getOwnerActivity() == activity) {
            dialogs.add(latest);
        }
        return dialogs;
    }

    private static void collectDialogs(List<Fragment> fragments, List<Dialog> into) {
        for (Fragment f : fragments) {
            if (f == null) {
                continue;
            }
            if (f instanceof DialogFragment) {
                Dialog d = ((DialogFragment) f).getDialog();
                if (d != null && d.isShowing()) {
                    into.add(d);
                }
            }
            if (f.isAdded()) {
                collectDialogs(f.getChildFragmentManager().getFragments(), into);
            }
        }
    }

    /** The texts a user sees on the activity and its dialogs, one a line, in view order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        for (Dialog d : dialogs(activity)) {
            texts.add("-- dialog --");
            collectTexts(d.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> into) {
        // Hidden, or laid out off the window (a closed drawer, a pager's other pages).
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.toString().trim().length() > 0) {
                into.add(text.toString().trim());
            }
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            into.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), into);
            }
        }
    }

    /** Draws the activity's window, with its dialogs over a dimmed screen, as the device would. */
    public static Bitmap picture(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        int w = Math.max(1, decor.getWidth()), h = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (Dialog d : dialogs(activity)) {
            Paint dim = new Paint();
            dim.setColor(0x99000000);
            canvas.drawRect(0, 0, w, h, dim);
            View dialogDecor = d.getWindow().getDecorView();
            canvas.save();
            canvas.translate((w - dialogDecor.getWidth()) / 2f, (h - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    /**
     * Writes name.txt (the activity's class, its title and visible texts) and, when withPicture,
     * name.png into the folder.
     */
    public static void writeScreen(Activity activity, File folder, String name, boolean withPicture) throws IOException {
        folder.mkdirs();
        StringBuilder sb = new StringBuilder();
        sb.append("screen: ").append(activity.getClass().getName()).append('\n');
        for (String t : visibleTexts(activity)) {
            sb.append(t).append('\n');
        }
        Files.write(new File(folder, name + ".txt").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        if (withPicture) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
                picture(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
