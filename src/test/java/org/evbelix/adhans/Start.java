/*
 * Keeps a stack of activity controllers whose top is the screen being acted on, a map of the
 * services created so far keyed by class name, and the notification lines and last toast already
 * printed. start sets up the device, opens the launcher activity and calls settle after it and
 * after each step. settle pumps the main looper and drains started services and activities until
 * no more arrive, then pops a finishing screen, passes its result to the screen below and prints.
 * act turns one step string into an action, and find and withText search only views shown on
 * screen.
 */
package org.evbelix.adhans;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.evbelix.adhans.ads.UpdateAdsIDsAsyncTask;
import org.evbelix.adhans.media.AudioPlayerService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * README's start command: Robolectric creates the Application, then this starts the manifest's
 * launcher activity, as Android does, and prints what the screen shows. -Dsteps="a;b;..." then
 * acts like a user, step by step: a text or content description clicks that view (a dialog's
 * first); "menu:id" picks an options item; "search:text" types into the search field; "swipe"
 * pulls to refresh; "wait" lets network work finish; "back" closes a dialog, else leaves the
 * screen; "intent:action" starts for a result the activity the package manager resolves for
 * that action, as another app would; a screen that finishes prints its result;
 * "notification:text" taps the notification showing that text. Started screens and services run,
 * and new notifications and toasts are printed. The last screen is saved as target/screen.png. Not a test: surefire runs it only when named (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The head of the deque is the current screen: open pushes onto it, and settle pops a finished
     * screen.
     */
    private final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Each service class is created once and then reused for every later start command.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Lines already printed: print lists all notifications each time, but a title/text pair
     * appears once.
     */
    private final Set<String> shownNotifications = new HashSet<>();
    private CharSequence lastToast;

    @Test
    public void start() throws Exception {
        // A device with its card mounted, whose user grants the storage permission; the ad ids
        // are asked of this machine.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The ads_ids_url property can point the ad ids at another server.
        UpdateAdsIDsAsyncTask.URL = System.getProperty("ads_ids_url", "http://127.0.0.1:9/");
        // A media store that takes file paths, as the alarm sound needs; Robolectric's own refuses them.
        ShadowContentResolver.registerProviderInternal("media", null);
        // No audio device here: every source plays for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        // Creating the player through service() puts it in the map, so later start commands reach
        // the same instance that activities bind to.
        AudioPlayerService player = (AudioPlayerService) service(AudioPlayerService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), player.onBind(new Intent()));

        // The launcher intent names its component, and open turns that component into the class to
        // build.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        settle();
        // An empty property splits into one empty step, which is skipped.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isEmpty())
                continue;
            System.out.println("\n> " + step);
            act(step.trim());
            settle();
        }
        // The relative target/ folder must already exist in the working directory, or opening the
        // stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Drawing also ends scrolls, such as the pager's move to another tab. */
    private Bitmap draw() {
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private Activity top() {
        return screens.peek().get();
    }

    private void open(Intent intent) {
        // setup drives the new activity through create, start, resume and becoming visible before
        // it is pushed.
        screens.push(Robolectric.buildActivity(activityClass(intent), intent).setup());
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Only explicit intents work: a null component throws here.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Service service(String name) throws Exception {
        Service service = services.get(name);
        if (service == null) {
            // Built and created only on first use; onStartCommand is left to settle.
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            services.put(name, service);
        }
        return service;
    }

    private void act(String step) throws Exception {
        Activity activity = top();
        if (step.equals("wait")) {
            // Three seconds in 30 rounds: real sleeps let background threads finish, and each 100
            // ms of looper time delivers what they posted to the main thread.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        } else if (step.startsWith("intent:")) {
            // Drops the 7-character "intent:" prefix; the resolved component is set explicitly, so
            // settle opens it if it is in this package and prints it as hands on otherwise.
            Intent intent = new Intent(step.substring(7));
            activity.startActivityForResult(intent.setComponent(intent.resolveActivity(app.getPackageManager())), 1);
        } else if (step.equals("back")) {
            // A showing dialog takes the back press; otherwise the activity gets it, and if that
            // finishes the activity, settle pops it.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing())
                dialog.onBackPressed();
            else
                activity.onBackPressed();
        } else if (step.startsWith("menu:")) {
            // The text after "menu:" is an id resource name in this package, looked up to its int
            // id.
            shadowOf(activity).clickMenuItem(app.getResources().getIdentifier(step.substring(5), "id", app.getPackageName()));
        } else if (step.startsWith("search:")) {
            SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
            // The search field is expanded first so the query goes into the open field; false
            // types the query without submitting it.
            search.setIconified(false);
            search.setQuery(step.substring(7), false);
        } else if (step.startsWith("notification:")) {
            // Each notification whose text equals the rest of the step has its content intent
            // sent; if none matches, nothing happens.
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
                if (step.substring(13).contentEquals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                    n.contentIntent.send();
        } else if (step.equals("swipe")) {
            SwipeRefreshLayout layout = find(activity.getWindow().getDecorView(), SwipeRefreshLayout.class);
            // The listener is read from the layout's private mListener field and called directly,
            // after the spinner is shown, as a user's pull would do.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } else {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog is searched before the screen, so a label on both is clicked in the
            // dialog.
            View view = dialog != null && dialog.isShowing() ? withText(dialog.getWindow().getDecorView(), step) : null;
            if (view == null)
                view = withText(activity.getWindow().getDecorView(), step);
            if (view == null)
                throw new IllegalArgumentException("Nothing shows " + step);
            click(view);
        }
    }

    private void click(View view) {
        // Walks from the matched view toward the root: inside a list, the row gets an item click
        // at its position; otherwise the first clickable view on the way is clicked. If none is
        // clickable, nothing happens.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
    }

    /** Runs the main thread, then the screens and services that were started, and prints. */
    private void settle() {
        for (boolean again = true; again; ) {
            // Half a second of the main thread's clock lets animations such as a tab change end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            draw();
            // Another round runs whenever this one started a service or screen, since those may
            // post more work or start others.
            again = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    // Start commands go to the single instance of each class, created on its first
                    // start; checked exceptions are rethrown unchecked.
                    service(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                again = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                // Only this app's screens open; an intent for another package, or one with no
                // component, is printed with its extras for a person to handle.
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
                    open(intent);
                else
                    System.out.println("[hands on] " + intent + " " + intent.getExtras());
                again = true;
            }
        }
        Activity activity = top();
        // A finishing screen is popped only when another lies beneath it, so the launcher screen
        // is never removed.
        if (activity.isFinishing() && screens.size() > 1) {
            screens.pop().pause().stop().destroy();
            Intent result = shadowOf(activity).getResultIntent();
            System.out.println("[result] " + shadowOf(activity).getResultCode() + (result == null ? "" : " " + result.getData()
                    + " flags=0x" + Integer.toHexString(result.getFlags()) + " " + result.getExtras()));
            // The finished screen's own start intent lets the shadow find the request code it was
            // started with; idling then runs what onActivityResult posted.
            shadowOf(top()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        }
        print();
    }

    private void print() {
        Activity activity = top();
        System.out.println("[" + activity.getClass().getSimpleName() + "] " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog]");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            String line = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            // add returns false for a line already seen, so only new title/text pairs are printed.
            if (shownNotifications.add(line))
                System.out.println("[notification] " + line);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        // A toast is printed only when its text differs from the latest one seen before, so the
        // same text twice in a row prints once.
        if (toast != null && !toast.equals(lastToast))
            System.out.println("[toast] " + toast);
        lastToast = toast;
    }

    /** Visible and inside the screen: the pager's other page is left out. */
    private static boolean shows(View view) {
        // getGlobalVisibleRect returns false when no part of the view lies inside the window, as
        // with a pager page scrolled off screen.
        return view.getVisibility() == View.VISIBLE && view.getGlobalVisibleRect(new Rect());
    }

    private void printTexts(View view, String indent) {
        if (!shows(view))
            return;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // A view with text prints it; a clickable view without text prints its content description
        // in brackets; disabled views are marked. The children of a hidden group are never
        // visited.
        if (text != null && text.length() > 0)
            System.out.println(indent + text + (view.isEnabled() ? "" : " (disabled)"));
        else if (view.getContentDescription() != null && view.isClickable())
            System.out.println(indent + "[" + view.getContentDescription() + "]" + (view.isEnabled() ? "" : " (disabled)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    private View withText(View root, String text) {
        // Matches the exact text of a TextView or the exact content description of any view; the
        // first match in depth-first order wins.
        return find(root, view -> (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                || text.contentEquals(String.valueOf(view.getContentDescription())));
    }

    private <T> T find(View root, Class<T> type) {
        // Casting null returns null, so a search with no match gives null rather than throwing.
        return type.cast(find(root, type::isInstance));
    }

    /** The first view shown on screen that passes the test, looking depth first. */
    private View find(View view, Predicate<View> test) {
        // A hidden view hides its whole subtree from the search.
        if (!shows(view))
            return null;
        if (test.test(view))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
