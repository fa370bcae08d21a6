package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.StreamServer;

/**
 * The host's part that Robolectric leaves out, for the tests and the start: it launches the
 * app from the manifest's launcher intent, runs the services that the app starts or binds (one
 * instance each, as Android keeps), lets MediaPlayer know every data source (a track of
 * TRACK_MS), gives the device shared storage, and runs the stand-in stream server of stubs/ on
 * the port that the screens' data name.
 */
public class AppHost {
    public static final int TRACK_MS = 5000;
    private static StreamServer server;
    /** The services that the screens bind. */
    private static final Class<?>[] BOUND = { AudioService.class, AudioCacheService.class };

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int startId;

    /**
     * A test starts in a new process: Robolectric makes a new Application for each test, but the
     * statics of the support library's LocalBroadcastManager and of the cache service would carry
     * the last test's receivers and maps over.
     */
    public static void newProcess() {
        try {
            final Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            final Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
            maps.setAccessible(true);
            maps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app at the activity that the manifest marks MAIN/LAUNCHER. */
    public static AppHost launch() {
        newProcess();
        final AppHost host = new AppHost();
        startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        for (final Class<?> cls : BOUND) {
            host.bindable(cls);
        }
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        final List<ResolveInfo> found = host.app.getPackageManager().queryIntentActivities(launch, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        launch.setClassName(host.app, found.get(0).activityInfo.name);
        host.start(launch);
        return host;
    }

    private static void startServer() {
        if (server == null) {
            try {
                server = StreamServer.start(StreamServer.DEFAULT_PORT);
            } catch (BindException e) {
                // Already serving, started in another test sandbox of this run.
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Answers a bind of this service, with no action or any of its own actions, with its binder. */
    private void bindable(final Class<?> cls) {
        final Service service = this.service(cls);
        final ComponentName component = new ComponentName(this.app, cls);
        final List<String> actions = new ArrayList<>();
        actions.add(null);
        for (final Field field : cls.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                try {
                    field.setAccessible(true);
                    final String value = (String) field.get(null);
                    if (value != null && value.contains(".action.")) {
                        actions.add(value);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        for (final String action : actions) {
            final Intent intent = new Intent(action).setComponent(component);
            shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(final Class<?> cls) {
        Service service = this.services.get(cls);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) cls).create().get();
            this.services.put(cls, service);
        }
        return (T) service;
    }

    /** Starts an activity as Android would for this intent, and runs what it sets off. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(final Intent intent) {
        try {
            final Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            final ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            this.activities.add(controller);
            this.settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity in front. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T current() {
        return (T) this.activities.get(this.activities.size() - 1).get();
    }

    /** Starts the activity that the one in front asked for last, if any. */
    public <T extends Activity> T follow() {
        final Intent next = shadowOf(this.app).getNextStartedActivity();
        return next == null ? null : this.start(next);
    }

    /** Taps the launcher's row with this title and returns the screen it opens. */
    public <T extends Activity> T open(final String title) {
        final ListView list = (ListView) this.current().findViewById(R.id.screens);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                return this.follow();
            }
        }
        throw new IllegalArgumentException("not listed: " + title);
    }

    /** Stops, pauses and destroys the activity in front, as Back would. */
    public void close() {
        final ActivityController<? extends Activity> controller = this.activities.remove(this.activities.size() - 1);
        controller.pause().stop().destroy();
        this.settle();
    }

    /**
     * Recreates the activity in front, as turning the device does, and returns the new one. Like
     * Android, and unlike Robolectric, it shows again the kept dialogs that were showing (these ids).
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T recreate(final int... shownDialogs) {
        final ActivityController<? extends Activity> controller = this.activities.get(this.activities.size() - 1);
        controller.recreate();
        for (final int id : shownDialogs) {
            controller.get().showDialog(id);
        }
        this.settle();
        return (T) controller.get();
    }

    /** Runs every service the app started, and the main thread, until nothing is left to do. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(this.app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                final Class<?> cls = Class.forName(intent.getComponent().getClassName());
                // Robolectric lists bindService's intents with the started ones. The app binds its
                // bound services with no action or a START action and never starts them so.
                if (Arrays.asList(BOUND).contains(cls) && (intent.getAction() == null || intent.getAction().endsWith(".action.START"))) {
                    continue;
                }
                final Service service = this.service(cls);
                service.onStartCommand(intent, 0, ++this.startId);
                if (service instanceof IntentService) {
                    final Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    shadowOf((Looper) field.get(service)).idle();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets this much time pass on the main thread's clock, and runs what it sets off. */
    public void advance(final long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        this.settle();
    }

    /** Waits (10 s at most) for work on other threads, running the main thread meanwhile. */
    public void waitFor(final BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            this.settle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen's track list, laid out tall enough to hold every row. */
    public static RecyclerView list(final Activity screen) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    /** The titles of the screen's rows. */
    public static List<String> rowTitles(final Activity screen) {
        final PlaylistAdapter adapter = (PlaylistAdapter) list(screen).getAdapter();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** Taps a row of the track list. */
    public void tapRow(final Activity screen, final int row) {
        list(screen).findViewHolderForAdapterPosition(row).itemView.performClick();
        this.settle();
    }

    /** The item of a row's context menu (long press) in this group, null when the menu has none. */
    public static MenuItem contextItem(final Activity screen, final int row, final int group) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Chooses a row's context-menu item of this group. */
    public void chooseContext(final Activity screen, final int row, final int group) {
        screen.onContextItemSelected(contextItem(screen, row, group));
        this.settle();
    }

    /** Chooses an item of the options menu (or the toolbar's Up). */
    public void chooseOption(final Activity screen, final int id) {
        shadowOf(screen).clickMenuItem(id);
        this.settle();
    }

    /** Clicks a view of the screen. */
    public void click(final Activity screen, final int id) {
        screen.findViewById(id).performClick();
        this.settle();
    }

    /** The text of a TextView of the screen. */
    public static String text(final Activity screen, final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The texts that the activity's window shows, in layout order. */
    public static List<String> texts(final Activity activity) {
        final List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(final View view, final List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Writes a PNG of the activity's window (real pixels under @GraphicsMode(NATIVE)). */
    public static void png(final Activity activity, final String path) throws IOException {
        final View root = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
