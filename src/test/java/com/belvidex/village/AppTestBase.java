package com.belvidex.village;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.azurechen.fcalendar.data.Day;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.settings.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import gymserver.GymServer;

/**
 * What every screen test shares: the stand-in server on this machine, the app pointed at it, the
 * launcher started as the manifest declares it, waiting for loopj's replies on the main looper, and
 * driving the screens as a user would: by the texts they show, taps, swipes, tabs and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String USERNAME = "ana";
    protected static final String PASSWORD = "treino123";

    protected GymServer server;
    protected Activity main;

    /**
     * loopj's pool as its client makes it (a cached pool), counting each request from its
     * submission to the end of its run, where its reply is already posted to the main looper. The
     * pool's own counts miss a task that a thread has taken and not yet started.
     */
    private static final class RequestPool extends ThreadPoolExecutor {
        final AtomicInteger pending = new AtomicInteger();

        RequestPool() {
            super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>());
        }

        @Override
        public void execute(Runnable task) {
            pending.incrementAndGet();
            super.execute(task);
        }

        @Override
        protected void afterExecute(Runnable task, Throwable thrown) {
            pending.decrementAndGet();
        }
    }

    private static final RequestPool requests = new RequestPool();

    @Before
    public void startServer() throws Exception {
        if (System.getenv("VLOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        startProviders();
        server = GymServer.start();
        System.setProperty("village.baseUrl", server.baseUrl());
        System.setProperty("village.globalUrl", server.baseUrl());
        Constants.BASE_URL = server.baseUrl();
        RestClient.client.setThreadPool(requests);
    }

    /** Creates the manifest's content providers (Firebase's and Picasso's), as Android does at start. */
    public static void startProviders() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers) {
            @SuppressWarnings("unchecked")
            Class<? extends ContentProvider> cls = (Class<? extends ContentProvider>) Class.forName(info.name);
            Robolectric.buildContentProvider(cls).create(info);
        }
    }

    @After
    public void stopServer() {
        // A reply still on its way is handled in this test, not in the next one's start.
        waitForReplies();
        server.stop();
    }

    /** Starts the Activity that the manifest declares as MAIN/LAUNCHER. */
    protected Activity startLauncher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, main).setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the Activity that {@code from} started last, as Android would. */
    protected Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no Activity was started", next);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, next).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in as the seed data's member from the launcher, through the log-in screen; returns MainActivity. */
    protected Activity logIn() {
        return logInAs(USERNAME, PASSWORD);
    }

    /** Logs in with these credentials from the launcher, through the log-in screen; returns MainActivity. */
    protected Activity logInAs(String username, String password) {
        Activity launcher = startLauncher();
        launcher.findViewById(R.id.buttonLogin).performClick();
        Activity login = follow(launcher);
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.bt_connect).performClick();
        waitFor("MainActivity to start", () -> shadowOf(login).peekNextStartedActivity() != null);
        return follow(login);
    }

    /** Logs in and opens the home grid's entry with this title; returns MainActivity. */
    protected Activity openFromHome(String title) {
        main = logIn();
        tap(main, title);
        return main;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper as that much time passes. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds: loopj answers on its own threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Runs the main looper until every request the app sent has been answered and its reply
     * handled, as a user waits for a screen to finish loading before the next tap.
     */
    protected static void waitForReplies() {
        waitFor("the app's requests to be answered", () -> {
            if (requests.pending.get() != 0)
                return false;
            idle();
            return requests.pending.get() == 0;
        });
    }

    /** The texts of the visible TextViews (buttons included) under a view, in order. */
    protected static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    // ---- driving the screens ----

    /** Lays the window out, as a frame would, so lists and recycler views hold their rows. */
    protected void frame() {
        idle();
        if (main == null)
            return;
        View decor = main.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 6000);
        idle();
    }

    /** The visible screen of this type that MainActivity shows, or null. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T shown(Class<T> type) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isVisible())
                return (T) f;
        return null;
    }

    /** The first visible view of the Activity's screen that matches, or null. */
    protected View shown(Predicate<View> which) {
        return find(main.getWindow().getDecorView(), which);
    }

    /** The first visible view with this id on the Activity's screen, or null. */
    protected View shown(int id) {
        return shown(v -> v.getId() == id);
    }

    /** Waits for the screen and for its requests to be answered (the plan screen hides its progress 200 ms later); returns its view. */
    protected View screen(Class<? extends Fragment> type) {
        waitFor(type.getSimpleName(), () -> {
            idleFor(50);
            return shown(type) != null && !LayoutUtilities.CustomProgressDialog.getInstance().isShowing();
        });
        frame();
        return shown(type).getView();
    }

    /** The first visible view under the root that matches, or null. */
    public static View find(View root, Predicate<View> which) {
        if (root == null || root.getVisibility() != View.VISIBLE)
            return null;
        if (which.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), which);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The first view under the root that shows this text on the screen, or null. */
    public static View withText(View root, String text) {
        return find(root, v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
    }

    /** The first view of the class under the root, shown or not. */
    protected static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Whether the screen, laid out, shows this text. */
    protected boolean shows(View root, String text) {
        frame();
        return withText(root, text) != null;
    }

    /** The texts the screen shows once laid out, in order. */
    protected List<String> texts(View root) {
        frame();
        return visibleTexts(root);
    }

    /** Waits until the progress dialog is gone. */
    protected static void waitForRequests() {
        waitFor("the requests to be answered", () -> !LayoutUtilities.CustomProgressDialog.getInstance().isShowing());
    }

    /** Waits until no request is pending and the screen shows the text outside the boxes being typed in; returns the screen. */
    protected View waitForText(View root, String text) {
        try {
            waitFor("\"" + text + "\" on the screen", () -> {
                frame();
                return !LayoutUtilities.CustomProgressDialog.getInstance().isShowing() && find(root, v -> v instanceof TextView
                        && !(v instanceof EditText) && v.isShown() && text.equals(((TextView) v).getText().toString())) != null;
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ": " + visibleTexts(root));
        }
        return root;
    }

    /** waitForText on the Activity's screen. */
    protected View waitForText(Activity activity, String text) {
        return waitForText(activity.getWindow().getDecorView(), text);
    }

    /** waitForText on the screen's view. */
    protected View waitForText(Fragment screen, String text) {
        return waitForText(screen.getView(), text);
    }

    /** Taps the view showing this text (or the row around it that takes the tap, or the list's item it stands in). */
    protected void tap(View root, String text) {
        frame();
        View v = withText(root, text);
        assertNotNull("nothing shows " + text + " in " + visibleTexts(root), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                frame();
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
        frame();
    }

    /** Taps the text on the Activity's screen. */
    protected void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Taps the view, which must be visible. */
    protected void tap(View v) {
        frame();
        assertEquals(View.VISIBLE, v.getVisibility());
        v.performClick();
        frame();
    }

    /** Taps the calendar's cell of this day. */
    protected void tap(View calendar, LocalDate day) {
        frame();
        View cell = find(calendar, v -> v.getTag() instanceof Day && day.equals(LocalDate.of(((Day) v.getTag()).getYear(),
                ((Day) v.getTag()).getMonth() + 1, ((Day) v.getTag()).getDay())));
        assertNotNull("nothing shows " + day, cell);
        tap(cell);
    }

    /** Swipes across the view from one x to another at the height y, as a finger would. */
    protected void swipe(View view, int fromX, int toX, int y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
        frame();
    }

    /** Swipes left across the view. */
    protected void swipeLeft(View view) {
        swipe(view, 800, 200, 300);
    }

    /** The bottom bar's tab for this menu title. */
    protected static View tab(Activity activity, String title) {
        ViewGroup bar = activity.findViewById(R.id.fragmentTabHost).findViewById(R.id.linearLayoutMain);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (((SettingsFragment.Adapter.SettingsItem) bar.getChildAt(i).getTag()).name.equals(title))
                return bar.getChildAt(i);
        throw new AssertionError("no tab " + title);
    }

    /** Taps the text and goes back as soon as the screen it opens has started, before any reply; waits for the replies. */
    protected void tapAndLeaveAtOnce(Activity activity, View root, String text) {
        View v = withText(root, text);
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        new Handler(Looper.getMainLooper()).post(() -> {
            activity.onBackPressed();
            ((FragmentActivity) activity).getSupportFragmentManager().executePendingTransactions();
        });
        waitForReplies();
    }

    /** Goes back with the back arrow of the screen's title bar. */
    protected void goBack() {
        main.findViewById(R.id.imageViewGoBack).performClick();
        frame();
    }

    // ---- dialogs ----

    /** The newest shown dialog that shows this text, or null. */
    public static Dialog dialogWith(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing() && withText(dialogs.get(i).getWindow().getDecorView(), text) != null)
                return dialogs.get(i);
        return null;
    }

    /** Waits for a shown dialog with this text; returns it. */
    protected static Dialog waitForDialog(String text) {
        waitFor("a dialog with \"" + text + "\"", () -> dialogWith(text) != null);
        return dialogWith(text);
    }

    /** Waits for a shown dialog with this text; returns its content. */
    protected static View dialogView(String text) {
        return waitForDialog(text).getWindow().getDecorView();
    }

    /** The content of the newest dialog. */
    protected static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Waits for the dialog with this text and taps the text in it. */
    protected void tapInDialog(String text) {
        tap(dialogView(text), text);
    }

    /** Waits for the dialog with this text and closes it with its button. */
    protected void dismiss(String text, String button) {
        tap(dialogView(text), button);
    }
}
