/*
 * Counts launches in the default shared preferences and, once due, shows an AppDialog. Its
 * positive button marks the app rated and opens its store page. Its negative button records the
 * time and launch count as a new starting point. Thresholds and texts must be set before show, and
 * every call to show counts as one launch.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The rate prompt. It counts launches and shows itself once enough days and launches have passed
 * since the first launch, or since the user last chose "later".
 */
public class ErrorDialogBuilder {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String FIRST_TIME = "rate_first_launch_time", LAUNCHES = "rate_launch_count";
    private static final String LATER_TIME = "rate_later_time", LATER_LAUNCHES = "rate_later_launch_count";

    private final Activity activity;
    /**
     * All four thresholds start at 0, so without setThresholds the prompt is due on the first
     * call.
     */
    private int daysUntilPrompt, launchesUntilPrompt, daysBeforeReminding, launchesBeforeReminding;
    private String title, message, positiveText, negativeText, neutralText;

    public ErrorDialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public void setThresholds(int daysUntilPrompt, int launchesUntilPrompt, int daysBeforeReminding,
                              int launchesBeforeReminding) {
        this.daysUntilPrompt = daysUntilPrompt;
        this.launchesUntilPrompt = launchesUntilPrompt;
        this.daysBeforeReminding = daysBeforeReminding;
        this.launchesBeforeReminding = launchesBeforeReminding;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** An empty text leaves that button out; likewise for the other two. */
    public void setPositiveText(String text) {
        this.positiveText = text;
    }

    public void setNegativeText(String text) {
        this.negativeText = text;
    }

    public void setNeutralText(String text) {
        this.neutralText = text;
    }

    /** Counts this launch, and shows the prompt when it is due; returns whether it was shown. */
    public boolean show() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final long now = System.currentTimeMillis();
        // Defaults to now only while nothing is stored, so the first call fixes the first-launch
        // time and later calls keep it.
        final long firstTime = prefs.getLong(FIRST_TIME, now);
        final int launches = prefs.getInt(LAUNCHES, 0) + 1;
        // Counting happens before the rated check, so launches keep growing even after the user
        // rated.
        prefs.edit().putLong(FIRST_TIME, firstTime).putInt(LAUNCHES, launches).apply();

        if (GstUtils.isAppRated(activity)) {
            return false;
        }
        final boolean due;
        // Once the user chose later, both windows restart from that choice. For example, with
        // thresholds 3, 5, 2, 4 the first prompt needs 3 days and 5 launches; choosing later on
        // launch 5 delays the next one until 2 more days have passed and launch 9.
        if (prefs.contains(LATER_TIME)) {
            due = now - prefs.getLong(LATER_TIME, now) >= daysBeforeReminding * DAY
                    && launches - prefs.getInt(LATER_LAUNCHES, launches) >= launchesBeforeReminding;
        } else {
            due = now - firstTime >= daysUntilPrompt * DAY && launches >= launchesUntilPrompt;
        }
        if (!due) {
            return false;
        }
        // Closing by the neutral button or by back stores nothing, so the prompt is due again on
        // the next launch.
        new AppDialog.Builder(activity).title(title).content(message)
                .positiveText(positiveText).negativeText(negativeText).neutralText(neutralText)
                .onPositive((dialog, which) -> {
                    GstUtils.markAppRated(activity);
                    GstUtils.openStorePage(activity, activity.getPackageName());
                })
                .onNegative((dialog, which) -> prefs.edit().putLong(LATER_TIME, System.currentTimeMillis())
                        .putInt(LATER_LAUNCHES, launches).apply())
                .show();
        return true;
    }
}
