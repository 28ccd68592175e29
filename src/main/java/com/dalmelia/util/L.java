/*
 * Every public method funnels into log. log drops the line when its priority is below the logger's
 * minimum, prefixes the owner's name, appends any stack trace and writes through Log.println. The
 * static methods read sTag and sLevel, which are volatile so that a setDefaultLogger call on one
 * thread is seen by the others. An instance fixes its tag and level when it is built. TOAST shows
 * its text whatever the level; only its log line is filtered.
 */
package com.dalmelia.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Logging through android.util.Log. The static methods log under the default tag at or above the
 * default level (setDefaultLogger); an instance logs under its own tag at or above its own level.
 * An owner (an object, its class or a name) prefixes the message with its simple name.
 */
public class L {

    /**
     * Until setDefaultLogger runs, static calls log every priority under the tag "L".
     */
    private static volatile String sTag = "L";
    private static volatile int sLevel = Log.VERBOSE;

    private final String mTag;
    private final int mLevel;

    /**
     * Example: new L(this, Log.WARN) inside a class named Foo tags lines "Foo" and drops debug,
     * info and verbose lines.
     */
    public L(Object owner, int level) {
        mTag = name(owner);
        mLevel = level;
    }

    public static void setDefaultLogger(String tag, int level) {
        sTag = tag;
        sLevel = level;
    }

    /**
     * An anonymous class has an empty simple name, so its full binary name is used instead, such
     * as com.x.Outer$1.
     */
    static String name(Object owner) {
        if (owner == null) return "null";
        if (owner instanceof String) return (String) owner;
        if (owner instanceof Class) return ((Class<?>) owner).getSimpleName();
        Class<?> c = owner.getClass();
        String n = c.getSimpleName();
        return n.isEmpty() ? c.getName() : n;
    }

    private static void log(String tag, int minLevel, int priority, Object owner, String msg, Throwable t) {
        // Log priorities rise from VERBOSE (2) to ERROR (6), so a minimum of WARN drops V, D and
        // I.
        if (priority < minLevel) return;
        // With no owner, a null message prints as "null"; concatenation gives the same with an
        // owner.
        String text = owner == null ? String.valueOf(msg) : name(owner) + ": " + msg;
        // The stack trace follows the message on later lines of the same entry.
        if (t != null) text = text + '\n' + Log.getStackTraceString(t);
        Log.println(priority, tag, text);
    }

    // ---- static, default logger ----

    public static void D(String msg) { log(sTag, sLevel, Log.DEBUG, null, msg, null); }
    public static void D(Object owner, String msg) { log(sTag, sLevel, Log.DEBUG, owner, msg, null); }
    public static void D(Object owner, String msg, Throwable t) { log(sTag, sLevel, Log.DEBUG, owner, msg, t); }

    public static void I(String msg) { log(sTag, sLevel, Log.INFO, null, msg, null); }
    public static void I(Object owner, String msg) { log(sTag, sLevel, Log.INFO, owner, msg, null); }
    public static void I(Object owner, String msg, Throwable t) { log(sTag, sLevel, Log.INFO, owner, msg, t); }

    public static void E(String msg) { log(sTag, sLevel, Log.ERROR, null, msg, null); }
    public static void E(Object owner, String msg) { log(sTag, sLevel, Log.ERROR, owner, msg, null); }
    public static void E(String msg, Throwable t) { log(sTag, sLevel, Log.ERROR, null, msg, t); }
    public static void E(Object owner, String msg, Throwable t) { log(sTag, sLevel, Log.ERROR, owner, msg, t); }

    public static void W(String msg) { log(sTag, sLevel, Log.WARN, null, msg, null); }
    public static void W(Object owner, String msg) { log(sTag, sLevel, Log.WARN, owner, msg, null); }
    public static void W(Object owner, String msg, Throwable t) { log(sTag, sLevel, Log.WARN, owner, msg, t); }

    public static void V(String msg) { log(sTag, sLevel, Log.VERBOSE, null, msg, null); }
    public static void V(Object owner, String msg) { log(sTag, sLevel, Log.VERBOSE, owner, msg, null); }

    public static void TOAST(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        log(sTag, sLevel, Log.INFO, null, msg, null);
    }

    // ---- instance logger ----

    public void d(String msg) { log(mTag, mLevel, Log.DEBUG, null, msg, null); }
    public void d(Object owner, String msg) { log(mTag, mLevel, Log.DEBUG, owner, msg, null); }
    public void d(String msg, Throwable t) { log(mTag, mLevel, Log.DEBUG, null, msg, t); }

    public void i(String msg) { log(mTag, mLevel, Log.INFO, null, msg, null); }
    public void i(Object owner, String msg) { log(mTag, mLevel, Log.INFO, owner, msg, null); }

    public void e(String msg) { log(mTag, mLevel, Log.ERROR, null, msg, null); }
    public void e(String msg, Throwable t) { log(mTag, mLevel, Log.ERROR, null, msg, t); }
    public void e(Object owner, String msg, Throwable t) { log(mTag, mLevel, Log.ERROR, owner, msg, t); }

    public void w(String msg, Throwable t) { log(mTag, mLevel, Log.WARN, null, msg, t); }

    public void v(Object owner, String msg) { log(mTag, mLevel, Log.VERBOSE, owner, msg, null); }
}
