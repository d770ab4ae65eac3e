/*
 * Stand-in for the Android host (not part of the app): starts the app under Robolectric as a phone
 * would - the application class, then the launcher activity, with the permissions granted as a
 * user would grant them, Bluetooth on and the stand-in connector and motes (stubs/device) in
 * range, online (a network with internet; WorkManager started by the manifest's startup provider)
 * and with the fused location provider (StandInFusedLocation) - and lets a person walk it step by
 * step from standard input; it answers the other apps' pickers as the system's would.
 * Started by stubs/launcher/start.sh. Steps, one per line:
 *   click ID | longclick ID | clicktext TEXT | type ID TEXT | enter ID (the keyboard's Done in that field)
 *   | select ID TEXT | set ID VALUE | menu ID | back | wait MS | show | png FILE
 *   | pick PATH (answers the last picker: a file, or a folder through StandInDocuments)
 *   | location LAT LON ACCURACY (a fix of the phone's GPS) | passkey cancel | quit
 * An ID is the app's, else Android's own (`android:` in front: Android's only), as a dialog's
 * `edit` and `button1`. `back` closes a shown dialog or popup first. `show` prints Compose nodes
 * too, and `clicktext` taps them; `clicktext` on a row of a list taps that row. `select` chooses
 * a spinner's item by its text; `set` turns a number picker to a value (one it shows) and a time
 * picker to HH:MM. `menu` also reaches an action mode's bar, and refuses a hidden or disabled
 * item. `passkey cancel`: the phone's next passkey prompt (StandInPasskeys) is cancelled by its
 * user. mote ADDRESS alarm pir|tamper | mote ADDRESS modemlog TEXT: what a mote does on its own,
 * set off by the world around it (ADDRESS as the app shows it, e.g. 1001).
 */
package com.lorvinex.launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.lorvinex.standin.StandInBluetooth;
import com.lorvinex.util.InternetCheck;
import com.lorvinex.standin.StandInConnector;
import com.lorvinex.standin.AlarmAnswers;
import com.lorvinex.standin.ModemLogAnswers;
import com.lorvinex.standin.StandInMote;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi",
        shadows = {StandInBluetooth.Adapter.class, StandInBluetooth.Device.class, AsyncFilter.class,
                StandInFusedLocation.class, StandInPasskeys.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The activities started so far, the one on top last. */
    public final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private PrintStream out = System.out;

    @Test
    public void run() throws Exception {
        start();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            out.println("> " + line);
            try {
                step(line);
            } catch (RuntimeException e) {
                out.println("! " + e);
            }
        }
    }

    /**
     * The network as the app's online check sees it: a port of this machine that accepts
     * connections (the app probes public DNS servers on a phone; no run here calls those).
     */
    public final java.net.ServerSocket network = openNetwork();

    private static java.net.ServerSocket openNetwork() {
        try {
            java.net.ServerSocket socket = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                while (!socket.isClosed()) {
                    try {
                        socket.accept().close();
                    } catch (java.io.IOException ignored) {
                    }
                }
            }, "network");
            accept.setDaemon(true);
            accept.start();
            return socket;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in connector, switched on before the app starts. */
    public StandInConnector connector;

    /** Starts the app as the phone's launcher does. */
    public Activity start() throws Exception {
        InternetCheck.setHosts(new String[] {"127.0.0.1:" + network.getLocalPort()});
        connector = StandInConnector.load().switchOn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        String[] asked = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (asked != null) shadowOf(app).grantPermissions(asked);
        bindServices(app);
        // as on a phone, the app runs in its default process, named after the package, on a network
        // with internet (WorkManager's network constraint), and the manifest's startup provider
        // starts WorkManager before the app's code runs
        ShadowApplication.setProcessName(app.getPackageName());
        app.getApplicationInfo().processName = app.getPackageName();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        if (!WorkManager.isInitialized())
            Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launchActivity(launch);
        settle(300);
        return top();
    }

    /** The app's services the host has created, by class name. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /**
     * The host creates each service of the app that a client binds, and hands out its binder; a
     * start of that service (startService) reaches its onStartCommand in settle().
     */
    @SuppressWarnings("unchecked")
    private void bindServices(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null) return;
        for (ServiceInfo s : info.services) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(s.name);
            ComponentName name = new ComponentName(app, cls);
            Intent bind = new Intent().setComponent(name);
            ServiceController<? extends Service> service = Robolectric.buildService(cls).create();
            services.put(s.name, service);
            IBinder binder = service.get().onBind(bind);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(bind).setPackage(app.getPackageName()), name, binder);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peekLast().get();
    }

    @SuppressWarnings("unchecked")
    private void launchActivity(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.addLast(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Runs what the main looper has, lets background work answer, and starts the activities asked for. */
    public void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            Application app = RuntimeEnvironment.getApplication();
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null
                        && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                        while (!stack.isEmpty()) stack.removeLast().pause().stop().destroy();
                    } else if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                        // a running activity of that class ends, with those above it, and starts anew
                        String cls = next.getComponent().getClassName();
                        if (stack.stream().anyMatch(c -> !c.get().isFinishing() && c.get().getClass().getName().equals(cls))) {
                            ActivityController<? extends Activity> gone;
                            do {
                                gone = stack.removeLast();
                                gone.pause().stop().destroy();
                            } while (!gone.get().getClass().getName().equals(cls));
                        }
                    }
                    launchActivity(next);
                } else {
                    out.println("(intent for another app: " + next + ")");
                    picker = next;
                    pickerFor = top();
                }
            }
            // startService reaches the created service's onStartCommand, as the phone delivers it
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (next.getComponent() != null && services.containsKey(next.getComponent().getClassName()))
                    services.get(next.getComponent().getClassName()).withIntent(next).startCommand(0, ++startId);
            }
            // a finished activity is destroyed wherever it stands in the stack, as on a phone; when
            // the top one went, the one now on top comes back
            boolean topGone = !stack.isEmpty() && stack.peekLast().get().isFinishing();
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack))
                if (c.get().isFinishing()) { stack.remove(c); c.pause().stop().destroy(); }
            if (topGone && !stack.isEmpty()) stack.peekLast().restart().resume();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void step(String line) throws Exception {
        toastsSeen = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "click": find(w[1]).performClick(); break;
            case "longclick": find(w[1]).performLongClick(); break;
            case "clicktext": tapText(line.substring(10).trim()); break;
            case "type": ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "select": select((Spinner) find(w[1]), w[2]); break;
            case "set": set(find(w[1]), w[2]); break;
            case "enter": { EditText field = (EditText) find(w[1]); field.requestFocus(); field.onEditorAction(EditorInfo.IME_ACTION_DONE); break; }
            case "menu": menu(w[1]); break;
            case "back": back(); break;
            case "wait": waitFor(Long.parseLong(w[1])); break;
            case "png": png(w[1]); break;
            case "passkey": if (!w[1].equals("cancel")) throw new IllegalArgumentException("only: passkey cancel"); StandInPasskeys.cancelNext(); break;
            case "pick": pick(new File(line.substring(4).trim())); break;
            case "location": w = line.split("\\s+"); location(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Float.parseFloat(w[3])); break;
            case "mote": mote(connector.mote(Integer.parseInt(w[1], 16)), w[2].split("\\s+", 2)); break;
            case "show": break;
            default: out.println("! unknown step"); return;
        }
        settle(200);
        show();
    }

    /** The last intent for another app (a picker), and the activity that asked. */
    private Intent picker;
    private Activity pickerFor;

    /** Answers the last picker as the system's would: a folder's tree (StandInDocuments) for a folder picker, else the file. */
    public void pick(File file) throws Exception {
        if (picker != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction())) pick(StandInDocuments.install(file));
        else pick(Uri.fromFile(file));
    }

    /** Answers the last picker with these documents (the user chose them). */
    public void pick(Uri... chosen) throws Exception {
        if (picker == null) throw new IllegalStateException("no picker asked");
        Intent result = new Intent().setData(chosen[0]);
        if (chosen.length > 1) {
            result.setClipData(android.content.ClipData.newRawUri("", chosen[0]));
            for (int i = 1; i < chosen.length; i++) result.getClipData().addItem(new android.content.ClipData.Item(chosen[i]));
        }
        shadowOf(pickerFor).receiveResult(picker, Activity.RESULT_OK, result);
        picker = null;
    }

    private long fixSeconds;

    /** The phone's GPS gets a fix; fixes come 10 s apart by their own times, as a GPS gives them. */
    public void location(double lat, double lon, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos((fixSeconds += 10) * 1_000_000_000L);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    private int modemLogLine;

    /**
     * What a mote does on its own: a motion or tamper alarm at a detector, a line of a bridge's
     * modem log (a command when it starts with AT, else the modem's response).
     */
    private void mote(StandInMote m, String[] what) {
        String arg = what.length > 1 ? what[1] : "";
        if (m == null) throw new IllegalArgumentException("no such mote");
        if (what[0].equals("modemlog")) ModemLogAnswers.log(m, ++modemLogLine, arg.startsWith("AT") ? 2 : 3, arg, 48);
        else if (what[0].equals("alarm") && arg.matches("pir|tamper")) AlarmAnswers.alarm(m, arg.equals("pir") ? 0x01 : 0x02);
        else throw new IllegalArgumentException("mote ADDRESS alarm pir|tamper | mote ADDRESS modemlog TEXT");
    }

    /** Lets the given time pass, for the main looper's delayed work and for the background. */
    public void waitFor(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle(0);
            Thread.sleep(50);
        }
    }

    private void menu(String idName) {
        int id = id(idName);
        Toolbar bar = findOfType(Toolbar.class);
        Menu menu = bar != null ? bar.getMenu() : null;
        if (menu == null || menu.findItem(id) == null)
            for (View root : windows()) if ((menu = barMenu(root, id)) != null) break;
        if (menu == null || menu.findItem(id) == null) throw new IllegalArgumentException("no menu item " + idName);
        // a user taps only what the menu shows
        MenuItem item = menu.findItem(id);
        if (!item.isVisible() || !item.isEnabled())
            throw new IllegalArgumentException("menu item " + idName + " is hidden or disabled");
        menu.performIdentifierAction(id, 0);
    }

    /** The menu holding that item of a bar shown under v (an action mode's, as a list's selection opens). */
    private static Menu barMenu(View v, int id) {
        if (v instanceof ActionMenuView && ((ActionMenuView) v).getMenu().findItem(id) != null) return ((ActionMenuView) v).getMenu();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Menu menu = barMenu(((ViewGroup) v).getChildAt(i), id);
            if (menu != null) return menu;
        }
        return null;
    }

    /** The app's id of that name, else Android's (only Android's with `android:` in front). */
    public int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        boolean android = name.startsWith("android:");
        if (android) name = name.substring(8);
        int id = android ? 0 : app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    /** Back goes to the top window, as on a phone: a shown dialog or popup above the activity, else the activity. */
    private void back() {
        List<View> roots = windows();
        View window = roots.isEmpty() ? null : roots.get(roots.size() - 1);
        if (window == null || window == top().getWindow().peekDecorView()) { top().onBackPressed(); return; }
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The windows shown: the top activity's and those above it (dialogs, menus), the top one last.
     * The top activity's own dialogs lie above its window even when added before it, as a dialog
     * fragment restored with a re-created activity is (the phone's window manager layers them so).
     */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        View decor = top() == null ? null : top().getWindow().peekDecorView();
        for (String name : wm.getViewRootNames()) {
            View v = wm.getRootView(name);
            if (decor != null && v == decor) {
                List<View> own = new ArrayList<>();
                for (View r : roots) if (activityOf(r.getContext()) == top()) own.add(r);
                roots.clear();
                if (v.isShown()) roots.add(v);
                roots.addAll(own);
                continue;
            }
            if (v != null && v.isShown()) roots.add(v);
        }
        return roots;
    }

    private static Activity activityOf(android.content.Context c) {
        while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper)
            c = ((android.content.ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    public View find(String idName) {
        int id = id(idName);
        // the app may have an id of the same name as Android's (edit)
        int android = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", "android");
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if ((v == null || !v.isShown()) && android != 0) v = roots.get(i).findViewById(android);
            if (v != null && v.isShown()) return v;
        }
        throw new IllegalArgumentException("no visible view " + idName);
    }

    public View findText(String text) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = findText(roots.get(i), text);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no visible text " + text);
    }

    private static View findText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a shown text as a finger does: the clickable view holding it or its row of a list, else a Compose node. */
    private void tapText(String text) {
        View v;
        try {
            v = findText(text);
        } catch (IllegalArgumentException noView) {
            SemanticsNode node = null;
            for (View root : windows()) node = composeNode(root, text, node);
            if (node == null) throw noView;
            SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
            return;
        }
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
            if (c.isClickable()) {
                c.performClick();
                return;
            }
            if (c.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) c.getParent();
                int position = list.getPositionForView(c);
                list.performItemClick(c, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        v.performClick();
    }

    /** The last clickable Compose node under v that shows text, innermost first; else found. */
    private static SemanticsNode composeNode(View v, String text, SemanticsNode found) {
        if (v instanceof RootForTest) found = composeNode(((RootForTest) v).getSemanticsOwner().getRootSemanticsNode(), text, found);
        if (v instanceof ViewGroup && v.isShown())
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found = composeNode(((ViewGroup) v).getChildAt(i), text, found);
        return found;
    }

    private static SemanticsNode composeNode(SemanticsNode n, String text, SemanticsNode found) {
        if (labels(n).contains(text) && SemanticsConfigurationKt.getOrNull(n.getConfig(), SemanticsActions.INSTANCE.getOnClick()) != null)
            found = n;
        for (SemanticsNode c : n.getChildren()) found = composeNode(c, text, found);
        return found;
    }

    /** A Compose node's texts and content descriptions (with those of the nodes it merges). */
    private static List<String> labels(SemanticsNode n) {
        List<String> labels = new ArrayList<>();
        List<AnnotatedString> texts = SemanticsConfigurationKt.getOrNull(n.getConfig(), SemanticsProperties.INSTANCE.getText());
        if (texts != null) for (AnnotatedString t : texts) labels.add(t.getText());
        List<String> described = SemanticsConfigurationKt.getOrNull(n.getConfig(), SemanticsProperties.INSTANCE.getContentDescription());
        if (described != null) labels.addAll(described);
        return labels;
    }

    /** Chooses the spinner's item that shows text, as a finger picks it from the spinner's list. */
    private static void select(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new IllegalArgumentException("no item " + text);
    }

    /** Turns a number picker to a value it shows, or a time picker to HH:MM. */
    private static void set(View picker, String value) {
        if (picker instanceof TimePicker) {
            String[] hm = value.split(":");
            ((TimePicker) picker).setHour(Integer.parseInt(hm[0]));
            ((TimePicker) picker).setMinute(Integer.parseInt(hm[1]));
            return;
        }
        NumberPicker numbers = (NumberPicker) picker;
        String[] shown = numbers.getDisplayedValues();
        int i = shown == null ? -1 : Arrays.asList(shown).indexOf(value);
        numbers.setValue(i >= 0 ? numbers.getMinValue() + i : Integer.parseInt(value));
    }

    @SuppressWarnings("unchecked")
    private <T> T findOfType(Class<T> type) {
        for (View root : windows()) {
            T t = findOfType(root, type);
            if (t != null) return t;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T findOfType(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = findOfType(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Prints each shown view that has an id or a text: its id name, class and text. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        sb.append("== ").append(a == null ? "(no activity)" : a.getClass().getSimpleName()).append('\n');
        for (View root : windows()) dump(root, 1, sb);
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        if (toasts.size() > toastsSeen) sb.append("  Toast \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
        return sb.toString();
    }

    private int toastsSeen;

    public void show() {
        out.print(screen());
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        if (!v.isShown()) return;
        String idName = null;
        if (v.getId() != View.NO_ID) {
            try {
                idName = v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException ignored) {
            }
        }
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (v instanceof EditText && (text == null || text.length() == 0)) {
            CharSequence hint = ((EditText) v).getHint();
            if (hint != null) text = "(" + hint + ")";
        }
        if (idName != null || (text != null && text.length() > 0)) {
            sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
            if (idName != null) sb.append(" #").append(idName);
            if (text != null && text.length() > 0) sb.append(" \"").append(text).append('"');
            if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? " [on]" : " [off]");
            if (!v.isEnabled()) sb.append(" [disabled]");
            sb.append('\n');
        }
        if (v instanceof RootForTest) dump(((RootForTest) v).getSemanticsOwner().getRootSemanticsNode(), depth + 1, sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, sb);
        }
    }

    /** Prints each Compose node that shows a text or a description, and whether it is clickable. */
    private static void dump(SemanticsNode n, int depth, StringBuilder sb) {
        List<String> labels = labels(n);
        if (!labels.isEmpty()) {
            sb.append("  ".repeat(depth)).append("Compose");
            for (String label : labels) sb.append(" \"").append(label).append('"');
            AccessibilityAction<?> click = SemanticsConfigurationKt.getOrNull(n.getConfig(), SemanticsActions.INSTANCE.getOnClick());
            if (click != null) sb.append(" [clickable]");
            if (n.getConfig().contains(SemanticsProperties.INSTANCE.getDisabled())) sb.append(" [disabled]");
            sb.append('\n');
        }
        for (SemanticsNode c : n.getChildren()) dump(c, labels.isEmpty() ? depth : depth + 1, sb);
    }

    /** Writes a PNG of the windows shown, one above the other. */
    public void png(String file) throws Exception {
        List<View> roots = windows();
        int w = 1, h = 0;
        for (View r : roots) {
            w = Math.max(w, r.getWidth());
            h += r.getHeight();
        }
        Bitmap bmp = Bitmap.createBitmap(w, Math.max(h, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        for (View r : roots) {
            r.draw(canvas);
            canvas.translate(0, r.getHeight());
        }
        try (FileOutputStream f = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        out.println("(wrote " + file + ")");
    }
}
