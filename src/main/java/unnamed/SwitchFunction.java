/*
 * A single Function1 whose behavior is chosen by kind, with target cast to a different type for
 * each kind. Kind 0 renders a collection element, kind 1 reacts to a repository stream finishing,
 * and kind 2 resumes a Resumable. Any other kind fills a template placeholder from a step runner's
 * settings.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class SwitchFunction implements Function1 {
    public final int kind;
    public final Object target;

    /**
     * Always builds a kind-2 function that resumes the given target.
     */
    public SwitchFunction(Resumable target, CompletionToken token) {
        kind = 2;
        this.target = target;
    }

    public SwitchFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        String value;
        switch (this.kind) {
            case 0:
                BaseCollection collection = (BaseCollection) this.target;
                // An element that is the collection itself prints as "(this Collection)", which
                // prevents endless recursion when a collection contains itself.
                return obj == collection ? "(this Collection)" : String.valueOf(obj);
            case 1:
                Repository repository = (Repository) this.target;
                Throwable e = (Throwable) obj;
                // A non-null cause is queued as a Failure. The stream is closed only when the
                // state holds something other than NONE.
                if (e != null) {
                    repository.pending.offer(new Failure(e));
                }
                if (repository.state.value != BasicChannel.NONE) {
                    repository.stream().close();
                }
                return Unit.INSTANCE;
            case 2:
                ((Resumable) this.target).resume(null);
                return Unit.INSTANCE;
            default:
                // obj is a regex match whose group 1 is the placeholder key. "option.x" reads x
                // from the options object, "set.x" asks getSetting("x"), "title" reads the
                // settings title, and any other key gives "". A key of "option.lang" returns
                // options.optString("lang", ""). A missing value always becomes "".
                StepRunner stepRunner = (StepRunner) this.target;
                JSONObject settings = stepRunner.settings;
                MatchResult matchResult = (MatchResult) obj;
                String key = matchResult.getGroupValues().get(1);
                if (StringsKt.startsWith(key, "option.", false)) {
                    JSONObject options = settings.optJSONObject("options");
                    if (options == null || (value = options.optString(StringsKt.removePrefix(key, "option."), "")) == null) {
                        value = "";
                    }
                    return value;
                }
                if (!key.startsWith("set.")) {
                    if (key.equals("title")) {
                        value = settings.optString("title");
                    } else {
                        value = "";
                    }
                    return value;
                }
                String setting = stepRunner.getSetting(StringsKt.removePrefix(key, "set."));
                if (setting == null) {
                    setting = "";
                }
                return setting;
        }
    }
}
