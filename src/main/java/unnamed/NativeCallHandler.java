/*
 * Answers method calls from the Dart side on behalf of the main activity, with kind choosing one
 * of two command sets. Kind 0 opens a URL, reports which packages from a list are installed, and
 * shares files with a chosen package through a FileProvider. Any other kind handles "run", which
 * starts an automation activity for a job and stores the result on the activity instead of
 * answering it, and "logout", which expires cookies for the given URLs. Unknown method names
 * answer notImplemented.
 */
package unnamed;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;

import com.norsario.wassit.pro.AutomationActivity;
import com.norsario.wassit.pro.MainActivity;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class NativeCallHandler implements MethodCallHandler {
    /**
     * 0 selects the open, installed and share commands; any other value selects run and logout.
     */
    public final int kind;
    public final MainActivity activity;

    public NativeCallHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(Holder call, MethodResult result) {
        List emptyList = CollectionsKt.emptyList();
        boolean ok = false;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                String method = (String) call.first;
                // The switch is on hashCode and equals then confirms the name, because different
                // strings can share a hash. A hash match with the wrong name falls through to
                // notImplemented.
                switch (method.hashCode()) {
                    case 3417674:
                        if (method.equals("open")) {
                            // A missing url makes getClass throw a NullPointerException, which is
                            // caught here, so the answer is false rather than an error. A failed
                            // start, such as an ActivityNotFoundException, also answers false.
                            try {
                                String str = (String) call.argument("url");
                                str.getClass();
                                Uri url = Uri.parse(str);
                                mainActivity.startActivity(new Intent("android.intent.action.VIEW", url));
                                ok = true;
                            } catch (Exception e) {
                            }
                            result.success(Boolean.valueOf(ok));
                            return;
                        }
                        result.notImplemented();
                        return;
                    case 29046650:
                        if (method.equals("installed")) {
                            // A missing packages list counts as empty. Each name is probed with
                            // getPackageInfo, and any exception drops it. The kept names are
                            // answered in input order: ["a","b"] with only b installed gives
                            // ["b"].
                            List list = (List) call.argument("packages");
                            if (list == null) {
                                list = emptyList;
                            }
                            ArrayList installed = new ArrayList<>();
                            Iterator iterator = list.iterator();
                            while (iterator.hasNext()) {
                                Object element = iterator.next();
                                String packageName = (String) element;
                                try {
                                    mainActivity.getPackageManager().getPackageInfo(packageName, 0);
                                } catch (Exception e) {
                                    continue;
                                }
                                installed.add(element);
                            }
                            result.success(installed);
                            return;
                        }
                        result.notImplemented();
                        return;
                    case 109400031:
                        if (method.equals("share")) {
                            String packageName = (String) call.argument("package");
                            // package, paths and mime are required. A null one makes getClass
                            // throw a NullPointerException out of this method, and no answer is
                            // sent.
                            packageName.getClass();
                            List<String> paths = (List) call.argument("paths");
                            paths.getClass();
                            String mime = (String) call.argument("mime");
                            mime.getClass();
                            String text = (String) call.argument("text");
                            if (text == null) {
                                text = "";
                            }
                            ArrayList uris = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(paths, 10));
                            for (String path : paths) {
                                // Each path becomes a content URI under the authority "<package
                                // name>.files". FileProvider throws if the file lies outside the
                                // paths configured for that provider.
                                uris.add(FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".files", new File(path)));
                            }
                            ArrayList streams = new ArrayList<>(uris);
                            // An empty paths list answers false without starting anything.
                            if (!streams.isEmpty()) {
                                Intent intent;
                                // One file is sent with SEND and a single stream; two or more use
                                // SEND_MULTIPLE with the whole list.
                                if (streams.size() == 1) {
                                    intent = new Intent("android.intent.action.SEND")
                                            .putExtra("android.intent.extra.STREAM", (Parcelable) streams.get(0));
                                } else {
                                    intent = new Intent("android.intent.action.SEND_MULTIPLE")
                                            .putParcelableArrayListExtra("android.intent.extra.STREAM", streams);
                                }
                                intent.setType(mime);
                                intent.setPackage(packageName);
                                // The text extra is added only when non-empty; a missing text
                                // argument was turned into "" above.
                                if (text.length() > 0) {
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                }
                                // The ClipData carries every URI so the read grant below covers
                                // all of them. The first URI is the initial item and the rest are
                                // appended: with 3 URIs, remaining is 2 and the tail holds indices
                                // 1 and 2. With 2 URIs, the single extra item is the last element,
                                // index 1.
                                ClipData data = ClipData.newRawUri("", (Uri) streams.get(0));
                                List rest = emptyList;
                                int remaining = streams.size() - 1;
                                if (remaining > 0) {
                                    if (remaining == 1) {
                                        if (streams.isEmpty()) {
                                            throw new NoSuchElementException("List is empty.");
                                        }
                                        rest = CollectionsKt.listOf(streams.get(streams.size() - 1));
                                    } else {
                                        ArrayList tail = new ArrayList<>(remaining);
                                        rest = tail;
                                        int size = streams.size();
                                        for (int index = 1; index < size; index++) {
                                            tail.add(streams.get(index));
                                        }
                                    }
                                }
                                for (Uri uri : (List<Uri>) rest) {
                                    data.addItem(new ClipData.Item(uri));
                                }
                                intent.setClipData(data);
                                // Grants the receiver read access to the shared URIs.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // If starting the share fails, the answer is false.
                                try {
                                    mainActivity.startActivity(intent);
                                    ok = true;
                                } catch (Exception e) {
                                }
                            }
                            result.success(Boolean.valueOf(ok));
                            return;
                        }
                        result.notImplemented();
                        return;
                    default:
                        result.notImplemented();
                        return;
                }
            default:
                String action = (String) call.first;
                if (!action.equals("run")) {
                    if (!action.equals("logout")) {
                        result.notImplemented();
                        return;
                    }
                    CookieManager cm = CookieManager.getInstance();
                    List<String> urls = (List) call.argument("urls");
                    if (urls == null) {
                        urls = emptyList;
                    }
                    // For each URL, the cookie header is split on ';', the text before any '=' is
                    // kept and trimmed, and empty names are dropped. "a=1; b=2" gives the names a
                    // and b.
                    for (String url : urls) {
                        String cookieString = cm.getCookie(url);
                        if (cookieString != null) {
                            Iterable parts = StringsKt.split(cookieString, new String[]{";"}, false, 0);
                            List names = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
                            Iterator iterator = parts.iterator();
                            while (iterator.hasNext()) {
                                String part = (String) iterator.next();
                                int eq = StringsKt.indexOf(part, "=", 0, false);
                                if (eq != -1) {
                                    part = part.substring(0, eq);
                                }
                                names.add(StringsKt.trim(part).toString());
                            }
                            List nonEmpty = new ArrayList();
                            Iterator nameIterator = names.iterator();
                            while (nameIterator.hasNext()) {
                                Object element = nameIterator.next();
                                String candidate = (String) element;
                                if (candidate.length() > 0) {
                                    nonEmpty.add(element);
                                }
                            }
                            Iterator iterator2 = nonEmpty.iterator();
                            while (iterator2.hasNext()) {
                                String name = (String) iterator2.next();
                                cm.setCookie(url, name + "=; Max-Age=0");
                                String host = Uri.parse(url).getHost();
                                cm.setCookie(url, name + "=; Max-Age=0; Domain=." + ((host != null) ? StringsKt.removePrefix(host, "www.") : null) + "; Path=/");
                            }
                        }
                    }
                    // flush writes the cookie changes out before the call answers true.
                    cm.flush();
                    result.success(Boolean.valueOf(true));
                    return;
                } else if (mainActivity.pendingResult != null) {
                    result.error("busy", "Already running", null);
                    return;
                } else {
                    // This result is not answered here; it is kept on the activity. A missing job
                    // argument puts a null extra on the intent.
                    mainActivity.pendingResult = result;
                    mainActivity.startActivityForResult(new Intent(mainActivity, AutomationActivity.class).putExtra("job", (String) call.argument("job")), 7001);
                    return;
                }
        }
    }
}
