/*
 * Static helpers for an Android app. They measure the time since a "yyyy:MM:dd HH:mm:ss"
 * timestamp, either as a number or as localized "time ago" text, and produce such timestamps and
 * the current year. They also map media type codes to localized labels, show or hide the soft
 * keyboard, check whether a process hosts a launcher activity and open a store page in a browser.
 * The methods are independent and keep no state. The timestamp producer and the two elapsed-time
 * readers share the same colon-separated pattern, with an optional trailing zone name when
 * hasTimeZone is set.
 */
package app.theme;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dorteza.animex.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    /**
     * Get current time elapsed in different formats in given given date string
     * The date string must be in (yyyy:MM:dd HH:mm:ss) format
     */
    public static long elapsedSince(String fromTime, boolean inMinutes, boolean inHours, boolean inDays, boolean hasTimeZone) {
        // Only the first true flag among inMinutes, inHours and inDays is used. If none is set, or
        // the input is null, empty or fails to parse, 0 is returned.
        long elapsed = 0;
        if (fromTime != null && !fromTime.isEmpty()) {
            String format = hasTimeZone ? "yyyy:MM:dd HH:mm:ss z" : "yyyy:MM:dd HH:mm:ss";
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
            // The current time is formatted and parsed back with the same pattern, which drops
            // milliseconds so both dates have second precision. TimeUnit.convert also truncates,
            // so 1 h 59 m 59 s elapsed gives 1 in hours.
            String currentTime = dateFormat.format(Calendar.getInstance().getTime());
            try {
                Date past = dateFormat.parse(fromTime);
                Date now = dateFormat.parse(currentTime);

                // Get time elapsed in milliseconds
                long millis = now.getTime() - past.getTime();

                if (inMinutes) {
                    elapsed = TimeUnit.MINUTES.convert(millis, TimeUnit.MILLISECONDS);
                } else if (inHours) {
                    elapsed = TimeUnit.HOURS.convert(millis, TimeUnit.MILLISECONDS);
                } else if (inDays) {
                    elapsed = TimeUnit.DAYS.convert(millis, TimeUnit.MILLISECONDS);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return elapsed;

    }

    /**
     * Matching ignores case. "tv" and "anime" yield the series label only when showSeries is true
     * and null otherwise; any unrecognized type is returned unchanged, and null input returns
     * null.
     */
    public static String localizeType(Context context, String type, boolean showSeries) {
        if (type == null) {
            return null;
        }
        switch (type.toLowerCase()) {
            case "movie":
                return context.getString(R.string.movie);
            case "ova":
                return context.getString(R.string.ova);
            case "ona":
                return context.getString(R.string.ona);
            case "special":
                return context.getString(R.string.especially);
            case "tv":
            case "anime":
                if (showSeries) {
                    return context.getString(R.string.series);
                } else {
                    return null;
                }
        }

        return type;
    }

    public static String getCurrentTimestamp(boolean hasTimeZone) {
        String format = hasTimeZone ? "yyyy:MM:dd HH:mm:ss z" : "yyyy:MM:dd HH:mm:ss";
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        // With a zone the stamp is written in GMT, so its "z" suffix reads GMT and a parser that
        // honours the zone gets the same instant on any device.
        if (hasTimeZone) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return dateFormat.format(new Date());
    }

    public static int getCurrentYear() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        String yearString = dateFormat.format(calendar.getTime());
        // The calendar year is kept as the result if the formatted year string fails to parse.
        int year = calendar.get(Calendar.YEAR);
        try {
            year = Integer.parseInt(yearString);
        } catch (Exception error) {
            error.printStackTrace();
        }
        return year;
    }

    /**
     * Picks one localized phrase for the gap between fromTime and now. Under a day it uses minutes
     * or hours; otherwise it uses days below 7, then the first nonzero of years, months and weeks.
     * A parse failure zeroes every unit, which gives the "now" phrase.
     */
    public static String getTimeAgoText(Context context, String fromTime, boolean hasTimeZone) {
        String format = hasTimeZone ? "yyyy:MM:dd HH:mm:ss z" : "yyyy:MM:dd HH:mm:ss";
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        if (hasTimeZone) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        String currentTime = dateFormat.format(Calendar.getInstance().getTime());

        Date past;
        int resId = 0;
        String resStr = "";
        long years;
        long days;
        long weeks;
        long months;
        long hours;
        long minutes;
        try {
            past = dateFormat.parse(fromTime);
            Date now = dateFormat.parse(currentTime);

            // Get milliseconds
            long millis = now.getTime() - past.getTime();
            hours = TimeUnit.HOURS.convert(millis, TimeUnit.MILLISECONDS);
            days = TimeUnit.DAYS.convert(millis, TimeUnit.MILLISECONDS);
            // Months and years are approximated as 30 and 365 days. For example, 400 days gives
            // years 1, months 13 and weeks 57, and the years branch wins.
            months = days / 30;
            years = days / 365;
            minutes = TimeUnit.MINUTES.convert(millis, TimeUnit.MILLISECONDS);
            weeks = days / 7;

        } catch (ParseException e) {
            e.printStackTrace();
            days = hours = minutes = months = weeks = 0;
            years = 0;
        }

        // Branch order matters: years is tested before months and months before weeks. So 45 days
        // gives months 1 and the single-month phrase rather than 6 weeks.
        if (days != 0) {
            if (days < 7) {
                if (days == 1) {
                    resId = R.string.day_ago;
                } else if (days == 2) {
                    resId = R.string.two_days_ago;
                } else {
                    resStr = context.getString(R.string.unknown_days_ago).replace("%d", String.valueOf(days));
                }
            } else if (years > 0) {
                if (years == 1) {
                    resId = R.string.year_ago;
                } else {
                    if (years == 2) {
                        resId = R.string.two_year_ago;
                    } else {
                        // Counts below 10 and counts of 10 or more use two different string
                        // resources, and the count replaces the %y placeholder; months and weeks
                        // follow the same split.
                        int pluralResId = years < 10 ? R.string.unknown_years_ago : R.string.unknown_year_ago;
                        resStr = context.getString(pluralResId).replace("%y", String.valueOf(years));
                    }
                }
            } else if (months > 0) {
                if (months == 1) {
                    resId = R.string.month_ago;
                } else {
                    if (months == 2) {
                        resId = R.string.two_months_ago;
                    } else {
                        int pluralResId = months < 10 ? R.string.unknown_months_ago : R.string.unknown_month_ago;
                        resStr = context.getString(pluralResId).replace("%m", String.valueOf(months));
                    }
                }
            } else if (weeks > 0) {
                if (weeks == 1) {
                    resId = R.string.week_ago;
                } else if (weeks == 2) {
                    resId = R.string.two_weeks_ago;
                } else {
                    int pluralResId = weeks < 10 ? R.string.unknown_weeks_ago : R.string.unknown_week_ago;
                    resStr = context.getString(pluralResId).replace("%w", String.valueOf(weeks));
                }
            }
        } else {
            // Minutes are only consulted when hours is 0. So 2 h 30 m gives hours 2 and the
            // two-hours phrase, while 0 minutes gives "now".
            if (hours == 0) {
                if (minutes == 0) {
                    resId = R.string.now;
                } else if (minutes == 1) {
                    resId = R.string.minute_ago;
                } else if (minutes == 2) {
                    resId = R.string.two_minutes_ago;
                } else {
                    // Minute counts up to and including 10 take one resource and larger counts
                    // take the other, unlike the strictly-below-10 split used for weeks, months
                    // and years.
                    String str = minutes <= 10 ? context.getString(R.string.unknown_minutes_ago) :
                            context.getString(R.string.unknown_minute_ago);

                    resStr = str.replace("%m", String.valueOf(minutes));
                }
            } else {
                if (hours == 1) {
                    resId = R.string.an_hour_ago;
                } else if (hours == 2) {
                    resId = R.string.two_hour_ago;
                } else {
                    resStr = hours <= 10 ? context.getString(R.string.unknown_hours_ago) :
                            context.getString(R.string.unknown_hour_ago);

                    resStr = resStr.replace("%h", String.valueOf(hours));
                }
            }

        }

        // A resource id, when set, takes precedence; otherwise the placeholder-filled string built
        // above is returned.
        if (resId == 0) {
            return resStr;
        } else {
            return context.getString(resId);
        }
    }

    /**
     * The field only supplies the window token; the keyboard is hidden for the whole window that
     * holds it.
     */
    public static void hideKeyboard(Context context, EditText field) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, EditText field) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Resolves every activity on the device that answers MAIN with the LAUNCHER category. Returns
     * true as soon as one's application runs in the named process, and false if none matches.
     */
    public static boolean isLauncherProcess(final Context context, String processName) {
        final PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : infos) {
            if (info.activityInfo.applicationInfo.processName.equals(processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any failure to start the view intent, such as no app handling web links, is caught and
     * reported with a toast instead of propagating.
     */
    public static void openPlayStore(Context context, String appPackageName) {
        try {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            context.startActivity(intent);

        } catch (Exception e) {
            ToastHelper.makeText(context, context.getString(R.string.you_do_not_have_browser)).show();
        }

    }
}
