/*
 * Part of stubs/: the host stand-in that plays the phone for the start command (./app) and for the
 * tests. It is not part of the app. Robolectric runs the app's code; Host does what the system and
 * the user would do around it: it launches StartupActivity as the launcher does, creates each
 * activity and service the app starts (Robolectric only records them), runs the main looper and
 * waits for the app's background work, fires the alarms the app set, prepares the videos the app
 * gives its VideoViews, lets the microphone hear a tone, and taps, types and presses keys as the
 * commands say.
 */
package com.galteren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.galteren.stub.StubServer;
import com.googlecode.androidannotations.api.BackgroundExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone around the app, for a test run by RobolectricTestRunner (looper mode PAUSED) or for
 * the start command's session ({@link HostSession}).
 *
 * <pre>
 * Host host = Host.launch();          // stand-in server up, StartupActivity launched, app idle
 * host.click("continue_tc");          // each command taps/types/presses, then waits until idle
 * assertTrue(host.current() instanceof CambridgeLandingActivity);
 * assertTrue(host.screen().contains("toast: \"...\""));
 * </pre>
 *
 * IDs are resource id names (the app's, or the android package's public ones). After every
 * command the app is idle: the main looper has nothing due, the app's AsyncTasks, BackgroundExecutor
 * jobs and own threads have ended, the activities and services it started exist, and the finished
 * activities are gone with the one below resumed. A showing dialog is modal: taps reach its views
 * only, and the menu and Up wait until it is gone. A command the screen does not allow (a hidden
 * view, a missing menu item, no dialog) throws IllegalStateException.
 */
public final class Host
{
    /** The longest idle() waits for the app's background work. */
    private static final long IDLE_TIMEOUT_MS = 60_000;
    private static final int TEXT_MAX = 200;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication system = shadowOf(app);
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private final AtomicInteger tasks = new AtomicInteger();
    private final List<Screen> stack = new ArrayList<Screen>();
    private final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
    private final Map<VideoView, String> videos = new WeakHashMap<VideoView, String>();
    private final Map<AudioRecord, Microphone> microphones = new WeakHashMap<AudioRecord, Microphone>();
    private int serviceStarts;
    private int toastMark;
    /** The activities the last command closed, with their result codes. */
    private final StringBuilder closed = new StringBuilder();

    /** An activity the host created, with the state the system keeps for it. */
    private static final class Screen
    {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Activity caller;
        boolean resumed = true;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Activity caller)
        {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.caller = caller;
        }
    }

    private Host()
    {
        StubServer.start();
        ShadowPausedAsyncTask.overrideExecutor(counted(AsyncTask.SERIAL_EXECUTOR));
        BackgroundExecutor.setExecutor(counted(Executors.newCachedThreadPool()));
        ShadowMediaPlayer.setMediaInfoProvider(Host::media);
        ShadowAudioRecord.setSourceProvider(this::microphone);
    }

    /** Starts the stand-in server and launches the app as the launcher does; returns when idle. */
    public static Host launch()
    {
        Host host = new Host();
        host.launchApp();
        return host;
    }

    /** The activity on top, or null when the app has no activity left. */
    public Activity current()
    {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** The showing dialog of the current activity (AlertDialog, DialogFragment's), or null. */
    public Dialog dialog()
    {
        Activity a = current();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0 && a != null; i--)
        {
            Dialog d = shown.get(i);
            if (d.isShowing() && activityOf(d.getContext()) == a)
            {
                return d;
            }
        }
        return null;
    }

    /** The visible view with that id on the window on top: the showing dialog, else the current activity. */
    public View view(String idName)
    {
        View v = find(top(), id(idName));
        if (v == null)
        {
            throw new IllegalStateException("no visible view " + idName + (dialog() != null ? " on the dialog" : ""));
        }
        return v;
    }

    /**
     * Runs the main looper and waits until the app is quiet: nothing due on the main looper, no
     * AsyncTask or BackgroundExecutor job pending, no thread of the app's running, and every
     * activity and service it started created (see the class comment).
     */
    public void idle()
    {
        long end = System.currentTimeMillis() + IDLE_TIMEOUT_MS;
        int quiet = 0;
        while (quiet < 2)
        {
            looper.idle();
            if (follow())
            {
                quiet = 0;
                continue;
            }
            String busy = busy();
            quiet = busy == null && looper.isIdle() ? quiet + 1 : 0;
            if (System.currentTimeMillis() > end)
            {
                System.err.println("host: the app is still busy (" + busy + ")");
                return;
            }
            sleep(busy == null ? 2 : 10);
        }
    }

    /** Taps the view. */
    public void click(String idName)
    {
        View v = view(idName);
        if (!v.isEnabled())
        {
            throw new IllegalStateException(idName + " is disabled");
        }
        command();
        v.performClick();
        idle();
    }

    /** Types text into the field, replacing what it held. */
    public void type(String idName, String text)
    {
        TextView v = (TextView) view(idName);
        command();
        v.requestFocus();
        v.setText(text);
        idle();
    }

    /** Taps the check box (or any CompoundButton), which toggles it. */
    public void check(String idName)
    {
        CompoundButton v = (CompoundButton) view(idName);
        command();
        v.performClick();
        idle();
    }

    /** Taps row n (from 0 over the adapter's items, header rows included) of the visible list. */
    public void row(int n)
    {
        AdapterView<?> list = list(n);
        command();
        list.performItemClick(rowView(list, n), n, list.getAdapter().getItemId(n));
        idle();
    }

    /** Taps the view with that id in row n of the visible list (a button of the row). */
    public void click(String idName, int n)
    {
        View v = rowView(list(n), n).findViewById(id(idName));
        if (v == null || v.getVisibility() != View.VISIBLE)
        {
            throw new IllegalStateException("no visible view " + idName + " in row " + n);
        }
        command();
        v.performClick();
        idle();
    }

    /** Picks the item from the current activity's options menu, as the activity builds and prepares it. */
    public void menu(String idName)
    {
        Activity a = unblocked();
        Menu menu = new MenuBuilder(a);
        if (!a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
                || !a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu))
        {
            throw new IllegalStateException("no options menu here");
        }
        MenuItem item = menu.findItem(id(idName));
        if (item == null || !item.isVisible() || !item.isEnabled())
        {
            throw new IllegalStateException("no menu item " + idName);
        }
        command();
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    /** Taps the action bar's Up; throws when the action bar shows no Up. */
    public void up()
    {
        Activity a = unblocked();
        ActionBar bar = a instanceof AppCompatActivity ? ((AppCompatActivity) a).getSupportActionBar() : null;
        if (bar == null || (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0)
        {
            throw new IllegalStateException("no Up on this screen");
        }
        command();
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new MenuBuilder(a).add(0, android.R.id.home, 0, ""));
        idle();
    }

    /**
     * Presses the Back key: the down event goes to the window on top (the dialog, else the
     * activity), the up event to the window on top after the app handled the down event.
     */
    public void back()
    {
        activity();
        command();
        long now = SystemClock.uptimeMillis();
        key(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        idle();
        if (current() != null)
        {
            key(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        }
        idle();
    }

    /** Taps the showing dialog's button: "positive", "negative" or "neutral". */
    public void dialog(String which)
    {
        Dialog d = dialog();
        if (d == null)
        {
            throw new IllegalStateException("no dialog");
        }
        int button = "positive".equals(which) ? AlertDialog.BUTTON_POSITIVE
                : "negative".equals(which) ? AlertDialog.BUTTON_NEGATIVE
                : "neutral".equals(which) ? AlertDialog.BUTTON_NEUTRAL : 0;
        if (button == 0)
        {
            throw new IllegalArgumentException("no dialog button " + which);
        }
        View b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(button)
                : d instanceof android.support.v7.app.AlertDialog
                        ? ((android.support.v7.app.AlertDialog) d).getButton(button) : null;
        if (b == null || !b.isShown())
        {
            throw new IllegalStateException("the dialog has no " + which + " button");
        }
        command();
        b.performClick();
        idle();
    }

    /**
     * Hands the URL to the showing WebView's client as a page load would. The first URL a WebView
     * gets is the page the app itself loaded; any later one is a request of the shown page, which
     * the client may take over (shouldOverrideUrlLoading). The request is reported
     * (onLoadResource); unless the client took it over, the page becomes the URL (onPageStarted
     * before, onPageFinished after).
     */
    public void url(String url)
    {
        WebView web = first(activity().getWindow().getDecorView(), WebView.class);
        WebViewClient client = web == null ? null : shadowOf(web).getWebViewClient();
        if (client == null)
        {
            throw new IllegalStateException("no WebView with a client here");
        }
        command();
        boolean taken = web.getUrl() != null && client.shouldOverrideUrlLoading(web, url);
        if (!taken)
        {
            shadowOf(web).pushEntryToHistory(url);
            client.onPageStarted(web, url, null);
        }
        client.onLoadResource(web, url);
        if (!taken)
        {
            client.onPageFinished(web, url);
        }
        idle();
    }

    /**
     * Fires the app's alarms: time passes until the next one is due, then every due alarm fires
     * (a service it names is created and started).
     */
    public void alarm()
    {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        if (alarms.getScheduledAlarms().isEmpty())
        {
            throw new IllegalStateException("no alarm set");
        }
        command();
        long wait = Long.MAX_VALUE;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
        {
            wait = Math.min(wait, a.getTriggerAtMs() - now(a.getType()));
        }
        if (wait > 0)
        {
            looper.idleFor(Duration.ofMillis(wait));
        }
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
        {
            if (a.getTriggerAtMs() <= now(a.getType()))
            {
                alarms.fireAlarm(a);
            }
        }
        idle();
    }

    /** Lets the given seconds pass on the app's clock (delayed work falls due). */
    public void pass(int seconds)
    {
        command();
        looper.idleFor(Duration.ofSeconds(seconds));
        idle();
    }

    /** Turns the device's network on or off and sends the system's connectivity broadcast. */
    public void network(boolean on)
    {
        command();
        // The network is always reported as Wi-Fi, whereas a phone reports the type it is actually
        // connected on, such as mobile data.
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(on ? info : null);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on);
        app.sendBroadcast(change);
        idle();
    }

    /** Closes every activity and launches the app again as tapping its icon does; data stays. */
    public void restart()
    {
        // The Application object, static fields and running services stay as they were, as in a
        // process that survived; a phone that had killed the app's process would start them fresh.
        command();
        while (!stack.isEmpty())
        {
            close(stack.get(stack.size() - 1));
        }
        launchApp();
    }

    /** Opens the activity (a class name, or the simple name of a manifest activity) with int extras. */
    public void start(String className, Map<String, Integer> extras)
    {
        String name = className;
        try
        {
            for (ActivityInfo a : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities)
            {
                if (a.name.endsWith("." + className))
                {
                    name = a.name;
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        Intent intent = new Intent().setComponent(new ComponentName(app, name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (Map.Entry<String, Integer> e : extras.entrySet())
        {
            intent.putExtra(e.getKey(), e.getValue().intValue());
        }
        command();
        app.startActivity(intent);
        idle();
    }

    /** Writes a PNG of the screen (the activity's window, the dialog's on top); needs GraphicsMode NATIVE. */
    public void shot(String file) throws IOException
    {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog d = dialog();
        if (d != null)
        {
            View top = d.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(new File(file)))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The screen as text, one item a line: the activity, the action bar, each visible view with an
     * id (indented under the id'd views that hold it; a list with one line a row), the showing
     * dialog, the activities closed and the toast shown by the last command.
     */
    public String screen()
    {
        StringBuilder out = new StringBuilder();
        Activity a = current();
        if (a == null)
        {
            out.append("screen: none (the app has no activity left)\n");
        }
        else
        {
            out.append("screen: ").append(a.getClass().getSimpleName()).append('\n');
            ActionBar bar = a instanceof AppCompatActivity ? ((AppCompatActivity) a).getSupportActionBar() : null;
            if (bar != null && bar.isShowing())
            {
                out.append("action bar: ").append(quote(bar.getTitle()))
                        .append((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0 ? " [up]" : "").append('\n');
            }
            describe(((ViewGroup) a.findViewById(android.R.id.content)), 1, out);
            Dialog d = dialog();
            if (d != null)
            {
                out.append("dialog:\n");
                describe(d.getWindow().getDecorView(), 1, out);
            }
        }
        out.append(closed);
        if (ShadowToast.shownToastCount() > toastMark)
        {
            Toast t = ShadowToast.getLatestToast();
            String text = ShadowToast.getTextOfLatestToast();
            out.append("toast: ").append(text != null ? quote(text) : t.getView() == null ? "" : what(t.getView())).append('\n');
        }
        return out.toString();
    }

    private void launchApp()
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo main = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
        app.startActivity(launcher.setClassName(main.packageName, main.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        idle();
    }

    /** Marks the start of a command: the screen shows the toasts from here on. */
    private void command()
    {
        toastMark = ShadowToast.shownToastCount();
        closed.setLength(0);
    }

    private Activity activity()
    {
        if (current() == null)
        {
            throw new IllegalStateException("the app has no activity left");
        }
        return current();
    }

    /** The current activity, for what a showing dialog would block (the menu, Up). */
    private Activity unblocked()
    {
        if (dialog() != null)
        {
            throw new IllegalStateException("a dialog is showing");
        }
        return activity();
    }

    /** The root view of the window on top: the showing dialog's, else the current activity's. */
    private View top()
    {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : activity().getWindow().getDecorView();
    }

    /** Does the system's part once: starts what the app started, closes what finished; true if anything moved. */
    private boolean follow()
    {
        boolean moved = false;
        for (Intent s; (s = system.getNextStartedService()) != null; moved = true)
        {
            startService(s);
        }
        List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
        for (ShadowActivity.IntentForResult r; (r = system.getNextStartedActivityForResult()) != null; )
        {
            started.add(0, r);
        }
        system.clearNextStartedActivities();
        for (ShadowActivity.IntentForResult r : started)
        {
            // Every start builds a new activity on top of the single stack, whatever its
            // launchMode or intent flags. Android would keep a separate task for
            // FLAG_ACTIVITY_NEW_TASK and would reuse or clear activities for singleTop, singleTask
            // or FLAG_ACTIVITY_CLEAR_TOP.
            open(r.intent, r.requestCode);
            moved = true;
        }
        // A finished activity is paused, stopped and destroyed here before the one below resumes;
        // Android resumes the one below first and stops and destroys the finished one afterwards.
        for (int i = stack.size() - 1; i >= 0; i--)
        {
            Activity a = stack.get(i).controller.get();
            if (a.isFinishing() || a.isDestroyed())
            {
                close(stack.get(i));
                moved = true;
            }
        }
        Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && !top.resumed)
        {
            if (top.stopped)
            {
                top.controller.restart();
            }
            top.controller.resume();
            top.resumed = true;
            top.stopped = false;
            moved = true;
        }
        for (Map.Entry<String, ServiceController<?>> e : new ArrayList<Map.Entry<String, ServiceController<?>>>(services.entrySet()))
        {
            // Only a service that called stopSelf is destroyed here. Android also destroys a
            // service stopped through Context.stopService, which this loop does not look for.
            if (shadowOf(e.getValue().get()).isStoppedBySelf())
            {
                services.remove(e.getKey());
                e.getValue().destroy();
                moved = true;
            }
        }
        return prepareVideo() || moved;
    }

    /**
     * The video renderer's part: a shown VideoView that was given a video is prepared once for
     * it (its OnPreparedListener called); its frames are not drawn.
     */
    private boolean prepareVideo()
    {
        // Only the first visible VideoView of the top activity is prepared, whereas a phone
        // prepares every VideoView that is given a video.
        VideoView video = stack.isEmpty() ? null : first(current().getWindow().getDecorView(), VideoView.class);
        String uri = video == null ? null : shadowOf(video).getVideoURIString();
        if (uri == null || shadowOf(video).getOnPreparedListener() == null || uri.equals(videos.get(video)))
        {
            return false;
        }
        videos.put(video, uri);
        // Playback never ends here: no OnCompletionListener is called, as a real VideoView's is
        // when its video finishes.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        return true;
    }

    private ShadowAudioRecord.AudioRecordSource microphone(AudioRecord record)
    {
        return microphones.computeIfAbsent(record, Microphone::new);
    }

    /**
     * The phone's microphone: it hears a 440 Hz tone whose loudness swells and fades twice a
     * second, and delivers it as the app's clock passes: a read waits until the clock has passed
     * the samples it asks for; once the recording stops it gets what the clock has passed without
     * waiting. So a recording lasts as long as the time let pass.
     */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource
    {
        private final AudioRecord record;
        private final long start = SystemClock.uptimeMillis();
        private long delivered;

        Microphone(AudioRecord record)
        {
            this.record = record;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking)
        {
            int rate = record.getSampleRate();
            // The blocking flag is ignored, so a read waits for the clock even when the app asked
            // not to block; an AudioRecord read with READ_NON_BLOCKING returns at once with what
            // is there.
            int n = (int) Math.min(size, waitForSound(rate, size));
            for (int i = 0; i < n; i++, delivered++)
            {
                double t = (double) delivered / rate;
                // One sample is made per frame whatever channel mask the recording asked for,
                // whereas a stereo AudioRecord on a phone delivers two interleaved samples per
                // frame.
                data[offset + i] = (short) (12000 * (0.6 + 0.4 * Math.sin(4 * Math.PI * t)) * Math.sin(2 * Math.PI * 440 * t));
            }
            return n;
        }

        /** The samples the clock has passed, waiting for size of them while the recording runs. */
        private long waitForSound(int rate, int size)
        {
            long available;
            while ((available = (SystemClock.uptimeMillis() - start) * rate / 1000 - delivered) < size
                    && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
            {
                sleep(2);
            }
            return Math.max(0, available);
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode)
    {
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.resumed)
        {
            below.controller.pause();
            below.resumed = false;
        }
        Class<? extends Activity> type;
        try
        {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName(), true, app.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        Screen s = new Screen(Robolectric.buildActivity(type, intent), intent, requestCode,
                below == null ? null : below.controller.get());
        stack.add(s);
        try
        {
            s.controller.setup();
        }
        catch (RuntimeException e)
        {
            stack.remove(s);
            throw e;
        }
        // The activity below is stopped without onSaveInstanceState, which Android calls around
        // onStop, so any state it saves there is never written.
        if (below != null && !below.stopped)
        {
            below.controller.stop();
            below.stopped = true;
        }
    }

    private void close(Screen s)
    {
        if (s.resumed)
        {
            s.controller.pause();
        }
        if (!s.stopped)
        {
            s.controller.stop();
        }
        s.controller.destroy();
        stack.remove(s);
        closed.append("closed: ").append(s.controller.get().getClass().getSimpleName())
                .append(" (result ").append(shadowOf(s.controller.get()).getResultCode()).append(")\n");
        if (s.requestCode >= 0 && s.caller != null && stack.contains(screenOf(s.caller)))
        {
            ShadowActivity finished = shadowOf(s.controller.get());
            shadowOf(s.caller).receiveResult(s.intent, finished.getResultCode(), finished.getResultIntent());
        }
    }

    private Screen screenOf(Activity a)
    {
        for (Screen s : stack)
        {
            if (s.controller.get() == a)
            {
                return s;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent)
    {
        String name = intent.getComponent().getClassName();
        ServiceController<?> service = services.get(name);
        if (service == null)
        {
            try
            {
                service = Robolectric.buildService((Class<? extends android.app.Service>)
                        Class.forName(name, true, app.getClassLoader()), intent).create();
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        // The start id counts starts across all services together, whereas Android numbers starts
        // per service, beginning at 1 for each.
        service.withIntent(intent).startCommand(0, ++serviceStarts);
    }

    /** What keeps the app busy off the main thread, or null. */
    private String busy()
    {
        if (tasks.get() > 0)
        {
            return tasks.get() + " background task(s)";
        }
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
        {
            if (t.getKey() == Thread.currentThread() || !t.getKey().isAlive())
            {
                continue;
            }
            boolean app = isApp(t.getKey().getClass().getName());
            boolean listening = false;
            for (StackTraceElement e : t.getValue())
            {
                app |= isApp(e.getClassName());
                listening |= e.getClassName().equals(Microphone.class.getName()) && e.getMethodName().equals("waitForSound");
            }
            // a thread waiting for the microphone waits as the app waits for the user
            if (app && !listening)
            {
                return "thread " + t.getKey().getName();
            }
        }
        return null;
    }

    private static boolean isApp(String className)
    {
        return className.startsWith("com.galteren.") && !className.startsWith("com.galteren.stub.")
                && !className.startsWith("com.galteren.host.");
    }

    private Executor counted(final Executor executor)
    {
        return new Executor()
        {
            @Override
            public void execute(final Runnable r)
            {
                tasks.incrementAndGet();
                executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            r.run();
                        }
                        finally
                        {
                            tasks.decrementAndGet();
                        }
                    }
                });
            }
        };
    }

    private void key(KeyEvent event)
    {
        Dialog d = dialog();
        if (d != null)
        {
            d.dispatchKeyEvent(event);
        }
        else
        {
            activity().dispatchKeyEvent(event);
        }
    }

    private static long now(int alarmType)
    {
        return alarmType == AlarmManager.RTC || alarmType == AlarmManager.RTC_WAKEUP
                ? ShadowSystemClock.currentTimeMillis() : SystemClock.elapsedRealtime();
    }

    private static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private int id(String idName)
    {
        Resources res = app.getResources();
        int id = res.getIdentifier(idName, "id", app.getPackageName());
        if (id == 0)
        {
            id = res.getIdentifier(idName, "id", "android");
        }
        if (id == 0)
        {
            throw new IllegalArgumentException("no id named " + idName);
        }
        return id;
    }

    private static Activity activityOf(Context c)
    {
        while (c instanceof ContextWrapper && !(c instanceof Activity))
        {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    private static View find(View v, int id)
    {
        if (!v.isShown())
        {
            return null;
        }
        if (v.getId() == id)
        {
            return v;
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView))
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                View found = find(((ViewGroup) v).getChildAt(i), id);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first visible view of that type in the tree under v, or null. */
    private static <T extends View> T first(View v, Class<T> type)
    {
        if (type.isInstance(v) && v.isShown())
        {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && v.isShown() && i < ((ViewGroup) v).getChildCount(); i++)
        {
            T found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /**
     * The phone's media framework, as far as Robolectric's MediaPlayer asks it: a source plays when
     * it can be read and is a PCM WAV file, as long as the file says; otherwise it cannot be played.
     */
    private static ShadowMediaPlayer.MediaInfo media(DataSource source)
    {
        try (InputStream in = new URL(ReflectionHelpers.<String>getField(source, "dataSource")).openStream())
        {
            byte[] head = in.readNBytes(44);
            ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            if (head.length < 44 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157 || b.getShort(20) != 1)
            {
                return null;
            }
            return new ShadowMediaPlayer.MediaInfo((int) (b.getInt(40) * 1000L / b.getInt(28)), 0);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** The visible list, which has a row n. */
    private AdapterView<?> list(int n)
    {
        AdapterView<?> list = first(top(), AdapterView.class);
        if (list == null || list.getAdapter() == null || n < 0 || n >= list.getAdapter().getCount())
        {
            throw new IllegalStateException(list == null ? "no visible list" : "no row " + n);
        }
        return list;
    }

    private static View rowView(AdapterView<?> list, int n)
    {
        int child = n - list.getFirstVisiblePosition();
        return child >= 0 && child < list.getChildCount() ? list.getChildAt(child)
                : list.getAdapter().getView(n, null, list);
    }

    /** Appends the line of v (if it has an id worth showing) and of its visible children. */
    private void describe(View v, int depth, StringBuilder out)
    {
        if (v == null || v.getVisibility() != View.VISIBLE)
        {
            return;
        }
        String name = name(v);
        String what = what(v);
        if (name != null && !(what.isEmpty() && "android".equals(pkg(v))))
        {
            indent(out, depth).append(name).append(what.isEmpty() ? "" : ": " + what).append('\n');
            depth++;
        }
        if (v instanceof AdapterView)
        {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            {
                StringBuilder row = new StringBuilder();
                texts(rowView(list, i), row);
                indent(out, depth).append("row ").append(i).append(':').append(row).append('\n');
            }
        }
        else if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                describe(((ViewGroup) v).getChildAt(i), depth, out);
            }
        }
    }

    /** The texts of a list row's visible views, each after " | ". */
    private void texts(View v, StringBuilder row)
    {
        if (v.getVisibility() != View.VISIBLE)
        {
            return;
        }
        String what = v instanceof ImageView ? (name(v) == null ? "" : name(v)) : v instanceof ViewGroup ? "" : what(v);
        if (!what.isEmpty() && !"\"\"".equals(what))
        {
            row.append(row.length() == 0 ? " " : " | ").append(what);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            texts(((ViewGroup) v).getChildAt(i), row);
        }
    }

    /** What a view shows, as text: its text, image or background resource ("" for a plain layout). */
    private String what(View v)
    {
        if (v instanceof CompoundButton)
        {
            return (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + quote(((TextView) v).getText());
        }
        if (v instanceof Button)
        {
            return quote(((TextView) v).getText()) + String.format(" colour #%06x", ((TextView) v).getCurrentTextColor() & 0xffffff)
                    + (v.isEnabled() ? "" : " disabled");
        }
        if (v instanceof EditText)
        {
            CharSequence hint = ((TextView) v).getHint();
            CharSequence text = ((TextView) v).getText();
            return "field " + quote(((TextView) v).getTransformationMethod() instanceof PasswordTransformationMethod
                    ? text.toString().replaceAll(".", "*") : text)
                    + (((TextView) v).length() == 0 && hint != null ? " hint " + quote(hint) : "");
        }
        if (v instanceof TextView)
        {
            return quote(((TextView) v).getText()) + background(v);
        }
        if (v instanceof ImageView)
        {
            Drawable d = ((ImageView) v).getDrawable();
            int res = d == null ? 0 : shadowOf(d).getCreatedFromResId();
            return "image" + (res > 0 ? " @drawable/" + app.getResources().getResourceEntryName(res) : "");
        }
        if (v instanceof ProgressBar)
        {
            ProgressBar p = (ProgressBar) v;
            return p.isIndeterminate() ? "progress (spinning)" : "progress " + p.getProgress() + "/" + p.getMax();
        }
        if (v instanceof WebView)
        {
            return "web page " + ((WebView) v).getUrl();
        }
        return background(v).trim();
    }

    /** " on @drawable/NAME" for a background made from a resource (a state a layout or text shows), else "". */
    private String background(View v)
    {
        Drawable d = v.getBackground();
        int res = d == null ? 0 : shadowOf(d).getCreatedFromResId();
        return res > 0 ? " on @" + app.getResources().getResourceTypeName(res) + "/" + app.getResources().getResourceEntryName(res) : "";
    }

    /** The id's name (the dialog's own parts by their role), or null. */
    private String name(View v)
    {
        // ids below 0x01000000 are the app's own (View.generateViewId, setId), not resources
        if (v.getId() == View.NO_ID || v.getId() >>> 24 == 0)
        {
            return null;
        }
        try
        {
            String name = app.getResources().getResourceEntryName(v.getId());
            if ("android".equals(pkg(v)))
            {
                name = "alertTitle".equals(name) ? "title" : "button1".equals(name) ? "positive"
                        : "button2".equals(name) ? "negative" : "button3".equals(name) ? "neutral" : name;
            }
            return name;
        }
        catch (Resources.NotFoundException e)
        {
            return null;
        }
    }

    private String pkg(View v)
    {
        try
        {
            return app.getResources().getResourcePackageName(v.getId());
        }
        catch (Resources.NotFoundException e)
        {
            return null;
        }
    }

    private static StringBuilder indent(StringBuilder out, int depth)
    {
        for (int i = 0; i < depth; i++)
        {
            out.append("  ");
        }
        return out;
    }

    private static String quote(CharSequence text)
    {
        String s = text == null ? "" : text.toString().replaceAll("\\s+", " ").trim();
        return "\"" + (s.length() > TEXT_MAX ? s.substring(0, TEXT_MAX) + "...\" (" + s.length() + " chars)" : s + "\"");
    }
}
