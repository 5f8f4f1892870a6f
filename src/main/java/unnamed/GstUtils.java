/*
 * Static helpers for a GSTIN-checking app: validating, extracting and correcting 15-character
 * GSTINs, fetching taxpayer details and images over HTTP, and reading and writing default shared
 * preferences. extractGstin scans text through isValidGstinFormat, which checks a regex and then a
 * mod-36 check digit from withCheckDigit; correctGstin tries look-alike characters from a lazily
 * built map when no exact match exists. fetchServerConfig stores the user agent, version, day of
 * year and promotion fields, which getUserAgent, isServerVersionNewer, isUpdateCheckDue and
 * loadPromoIfDue later read back. The static maps and the helper are filled on first use and then
 * shared by every caller.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import vicky.bonick.gst.gstin.checker.app.R;

public abstract class GstUtils {

    /**
     * Raw cache holding up to 100 entries, because LruCache counts each entry as size 1 unless
     * sizeOf is overridden.
     */
    public static final LruCache detailsCache = new LruCache(100);
    public static final Random random = new Random();
    /**
     * Starts at 1000 plus any random int, so the first ID can fall anywhere in the int range once
     * the addition wraps.
     */
    public static final AtomicInteger notificationIdCounter = new AtomicInteger(1000 + random.nextInt());
    public static AppHelper helper;

    /**
     * Any Throwable, including the NumberFormatException from null or non-numeric text, yields the
     * fallback, so "12a" with or 0 returns 0.
     */
    public static int parseIntOr(String value, int or) {
        try {
            return Integer.parseInt(value);
        } catch (Throwable th) {
            return or;
        }
    }

    /**
     * The input is trimmed and must then match the whole regex, not just contain it.
     */
    public static boolean matchesRegex(String input, String regex) {
        return input.trim().matches(regex);
    }

    /**
     * Density is the system dpi over the 160 dpi baseline, so on a 480 dpi screen 30 px becomes
     * round(30 / 3.0) = 10 dp.
     */
    public static int pxToDp(int px) {
        float density = ((float) Resources.getSystem().getDisplayMetrics().densityDpi) / 160.0f;
        return Math.round(px / density);
    }

    /**
     * Inverse of pxToDp without rounding, so at 480 dpi 10 dp gives 30.0 px.
     */
    public static float dpToPx(float dp) {
        return dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
    }

    // Replaces every character found in values with the character at the same index in keys
    public static String substituteChars(String str) {
        // Works on a copy of the characters, so the loop can overwrite positions in place and the
        // input string stays unchanged.
        char[] strMeasures = str.toCharArray();

        String[] keys = new String[]{" ", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "0", "1", "2", "3", "8", "9", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "4", "5", "6", "7", "V", "W", "X", "Y", "Z", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
        String[] values = new String[]{" ", "6", "9", "2", "0", "8", "1", "4", "3", "5", "7", "O", "W", "F", "B", "S", "V", "A", "M", "G", "H", "U", "X", "C", "Y", "L", "E", "Q", "I", "R", "Z", "P", "N", "K", "J", "T", "D", "c", "l", "i", "w", "h", "r", "v", "g", "b", "e", "s", "j", "a", "u", "z", "x", "t", "n", "q", "d", "o", "y", "p", "m", "k", "f"};

        for (int i = 0; i < str.length(); i++) {
            // The bound 63 equals the length of both arrays, and the break stops a character from
            // being mapped a second time.
            for (int j = 0; j < 63 ; j++) {
                if (strMeasures[i] == values[j].charAt(0)) {
                    strMeasures[i] = keys[j].charAt(0);
                    break;
                }
            }
        }
        return new String(strMeasures);
    }

    /**
     * Returns null for non-positive times, a "today" or "yesterday" label plus a space and the
     * time for those two days, and the short date format for anything else.
     */
    public static String formatRelativeDate(Context context, long date, SimpleDateFormat timeFormat, SimpleDateFormat shortDateFormat) {

        if (date <= 0) return null;

        Calendar calToday = Calendar.getInstance();
        Calendar calDate = Calendar.getInstance();
        calDate.setTimeInMillis(date);
        // Yesterday is worked out by calendar arithmetic, so it crosses month and year ends
        // correctly: on 1 January the comparison uses 31 December of the previous year.
        Calendar calYesterday = Calendar.getInstance();
        calYesterday.add(Calendar.DATE, -1);

        String datePortion = null;
        // Comparing both the year and the day of year keeps the same date in another year from
        // counting as today.
        boolean dateIsToday = calToday.get(Calendar.YEAR) == calDate.get(Calendar.YEAR)
                && calToday.get(Calendar.DAY_OF_YEAR) == calDate.get(Calendar.DAY_OF_YEAR);

        if (dateIsToday) {
            datePortion = context.getString(R.string.today);
        } else if (calYesterday.get(Calendar.YEAR) == calDate.get(Calendar.YEAR)
                && calYesterday.get(Calendar.DAY_OF_YEAR) == calDate.get(Calendar.DAY_OF_YEAR)) {
            datePortion = context.getString(R.string.yesterday);
        }

        String timePortion = null;
        if (datePortion != null) {
            timePortion = " " + timeFormat.format(calDate.getTime());
        }

        // For 09:30 today the result is the today string, a space and the formatted time; for
        // three days ago only shortDateFormat is used.
        return datePortion != null ? datePortion + timePortion : shortDateFormat.format(calDate.getTime());
    }

    public static String getStateName(String stateCode) {

        // The shared map is filled on the first call that finds it empty; later calls only read
        // it.
        Map statesMap = stateNames;
        if (statesMap.size() == 0) {
            statesMap.put("01", "Jammu and Kashmir");
            statesMap.put("02", "Himachal Pradesh");
            statesMap.put("03", "Punjab");
            statesMap.put("04", "Chandigarh");
            statesMap.put("05", "Uttarakhand");
            statesMap.put("06", "Haryana");
            statesMap.put("07", "Delhi");
            statesMap.put("08", "Rajasthan");
            statesMap.put("09", "Uttar Pradesh");
            statesMap.put("10", "Bihar");
            statesMap.put("11", "Sikkim");
            statesMap.put("12", "Arunachal Pradesh");
            statesMap.put("13", "Nagaland");
            statesMap.put("14", "Manipur");
            statesMap.put("15", "Mizoram");
            statesMap.put("16", "Tripura");
            statesMap.put("17", "Meghalaya");
            statesMap.put("18", "Assam");
            statesMap.put("19", "West Bengal");
            statesMap.put("20", "Jharkhand");
            statesMap.put("21", "Odisha");
            statesMap.put("22", "Chattisgarh");
            statesMap.put("23", "Madhya Pradesh");
            statesMap.put("24", "Gujarat");
            statesMap.put("25", "Daman and Diu");
            statesMap.put("26", "Dadra and Nagar Haveli");
            statesMap.put("27", "Maharashtra");
            statesMap.put("29", "Karnataka");
            statesMap.put("30", "Goa");
            statesMap.put("31", "Lakshadweep Islands");
            statesMap.put("32", "Kerala");
            statesMap.put("33", "Tamil Nadu");
            statesMap.put("34", "Pondicherry");
            statesMap.put("35", "Andaman and Nicobar Islands");
            statesMap.put("36", "Telangana");
            statesMap.put("37", "Andhra Pradesh");
            statesMap.put("97", "Other Territory");
        }

        // Null or empty codes, and codes with no entry such as "28" or "99", all give "-".
        return TextUtils.isEmpty(stateCode) ? "-" : (String) (!TextUtils.isEmpty((CharSequence) stateNames.get(stateCode)) ? stateNames.get(stateCode) : "-");
    }

    public static String getUserAgent(Context context) {
        String userAgent;

        // A user agent stored by fetchServerConfig wins; when it is missing or empty, the system
        // http.agent property is used.
        userAgent = PreferenceManager.getDefaultSharedPreferences(context).getString("user_agent", null);
        if (TextUtils.isEmpty(userAgent)) userAgent = System.getProperty("http.agent");

        return userAgent;
    }

    public static String getExtraLink(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getString("gm_tgu", null);
    }

    public static int getActionAfterResponse(Context context)  {

        // The preference is stored as a string, so it is parsed and falls back to 0 when missing
        // or not numeric.
        return parseIntOr(PreferenceManager.getDefaultSharedPreferences(context).getString("key_action_after_response", "0"), 0);
    }

    public static boolean isServerVersionNewer(Context context) {

        try {
            // 25 is the same version number that fetchServerConfig sends and uses as its default,
            // so only a larger stored value counts as newer; a type mismatch in the preference is
            // caught and reads as false.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("srv_apk_version", 0) > 25;
        } catch (Throwable th) {
            return false;
        }
    }

    public static boolean isUpdateCheckDue(Context context) {

        int lastUpdateDay = 0;
        try {
            // A missing value stays 0, which never equals a day of year (1 to 366), so the first
            // call after install reports the check as due.
            lastUpdateDay = PreferenceManager.getDefaultSharedPreferences(context).getInt("last_update_day", 0);
        } catch (Throwable th) {

        }
        return lastUpdateDay != Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isAutoLookupEnabled(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_auto_search", true);
    }

    public static boolean isAppRated(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_app_rating", false);
    }

    public static void markAppRated(Context context) {

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_app_rating", true).apply();
    }

    /**
     * Created once from the first context passed in; later contexts are ignored while the static
     * instance exists.
     */
    public static AppHelper getHelper(Context context) {
        if (helper == null) {
            helper = new AppHelper(context);
        }
        return helper;
    }

    /**
     * The regex alternatives cover several 15-character layouts; only a string that matches one of
     * them goes on to the check-digit test, so cheap format failures skip the arithmetic.
     */
    public static boolean isValidGstinFormat(String gstinNumber) throws Exception {
        boolean isValidFormat = false;
        boolean isValidCheckDigit = false;

        isValidFormat =
                matchesRegex(gstinNumber, "([0-9]{2}[a-zA-Z]{5}[0-9]{4}"
                        + "[a-zA-Z]{1}[1-9A-Za-z]{1}"
                        + "[Zz1-9A-Ja-j]{1}[0-9a-zA-Z]{1})|([0-9]{4}[A-Z]{3}" + "[0-9]{5}[UO]{1}[N][A-Z0-9]{1})|([0-9]{2}[a-zA-Z]{4}"
                        + "[0-9]{5}[a-zA-Z]{1}[0-9]{1}[Z]{1}"
                        + "[0-9]{1})|([0-9]{4}[a-zA-Z]{3}"
                        + "[0-9]{5}[N][R][0-9a-zA-Z]{1})|([0-9]{2}[a-zA-Z]{4}[a-zA-Z0-9]{1}"
                        + "[0-9]{4}[a-zA-Z]{1}[1-9A-Za-z]{1}[D]{1}[0-9a-zA-Z]{1})|([0-9]{2}[a-zA-Z]{5}"
                        + "[0-9]{4}[a-zA-Z]"
                        + "{1}[1-9A-Za-z]{1}[C]{1}[0-9a-zA-Z]{1})|([9][9][0-9]{2}[a-zA-Z]{3}"
                        + "[0-9]{5}[O][S][0-9a-zA-Z]{1})");

        if (!isValidFormat) {
            return false;
        } else {
            isValidCheckDigit = hasValidCheckDigit(gstinNumber);
            if (!isValidCheckDigit) {
                return false;
            } else {
                return true;
            }
        }
    }

    public static boolean hasValidCheckDigit(String gstinNumber)
            throws Exception {

        Boolean result = false;
        String gstinChecked, checkDigitNumber, checkDigitSupplied;

        // Recomputes the check character from the first 14 characters and compares the whole
        // result with the trimmed input.
        gstinChecked = withCheckDigit(gstinNumber.substring(0, gstinNumber.length() - 1));
        checkDigitNumber = gstinChecked;
        checkDigitSupplied = gstinNumber;
        checkDigitSupplied = checkDigitSupplied.trim();
        // withCheckDigit keeps the prefix as supplied and appends an uppercase check character, so
        // a lowercase final letter never matches; extractGstin uppercases its candidates for this
        // reason.
        if (checkDigitSupplied.equals(checkDigitNumber)) {
            result = true;
        }
        return result;
    }

    public static String withCheckDigit(String gstinNumber) throws Exception {

        // Index in this list is each character's value: '0' to '9' are 0 to 9 and 'A' to 'Z' are
        // 10 to 35, so mod is 36.
        char[] validChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

        int sum = 0, digit = 0, addend = 0, checkDigit = 0;
        int factor = 2, mod, codePoint;
        mod = validChars.length;
        if (gstinNumber == null) {
            throw new Exception("GSTIN supplied for checkdigit calculation is null");
        }
        char[] normalizedChars = gstinNumber.trim().toUpperCase().toCharArray();

        // Walks from the rightmost character with weights alternating 2, 1, 2 and so on, in the
        // manner of a Luhn check over base 36.
        for (int i = normalizedChars.length - 1; i >= 0; i--) {

            codePoint = -1;
            for (int j = 0; j < validChars.length; j++) {
                if (validChars[j] == normalizedChars[i]) {
                    codePoint = j;
                }
            }

            digit = codePoint;
            addend = factor * digit;
            factor = (factor == 2) ? 1 : 2;
            // Folds a product of 36 or more into its base-36 digit sum: 'Z' (35) times 2 is 70,
            // which becomes 70/36 + 70%36 = 1 + 34 = 35.
            addend = (addend / mod) + (addend % mod);
            sum += addend;
        }

        int remainder = sum % mod;
        // For "AB": B is 11 times 2 = 22, A is 10 times 1 = 10, the sum is 32, and (36 - 32) % 36
        // = 4, so "AB4" is returned; a sum that divides evenly gives '0'.
        checkDigit = (mod - remainder) % mod;

        return gstinNumber + validChars[checkDigit];
    }

    public static String extractGstin(String inputTxt) {

        try {

            // First pass: every 15-character window, uppercased, is tested for an exact valid
            // GSTIN; text shorter than 15 characters skips both loops and yields null, and a null
            // input fails inside the try and also ends as null.
            for (int i = 0; i <= inputTxt.length() - 15; i++) {
                String possibleGSTIN = inputTxt.substring(i, i + 15).toUpperCase();
                if (isValidGstinFormat(possibleGSTIN)) return possibleGSTIN;
            }

        } catch (Throwable th) {

        }

        String likelyMatch = null;

        try {
            StringBuilder builder = new StringBuilder();
            // Second pass, reached only when no exact match exists: letter-or-digit windows get
            // single-character corrections, and the first well-formed window is kept as a
            // fallback.
            for (int i = 0; i <= inputTxt.length() - 15; i++) {
                String possibleGSTIN = inputTxt.substring(i, i + 15).toUpperCase();
                boolean isAlphaNumeric = true;
                for (int j = 0 ; j < possibleGSTIN.length(); j++)  if (!Character.isLetterOrDigit(possibleGSTIN.charAt(j))) { isAlphaNumeric = false; break; }
                if (isAlphaNumeric) {
                    if (correctGstin(possibleGSTIN, builder)) return builder.toString();

                    // Only the earliest well-formed window is remembered, so a later corrected
                    // match still wins but a later well-formed one does not.
                    if (TextUtils.isEmpty(likelyMatch) && isWellFormed(possibleGSTIN)) likelyMatch = possibleGSTIN;
                }
            }
        } catch (Throwable th) {

        }

        return likelyMatch;
    }

    public static boolean isWellFormed(String maybeGSTIN) {
        // Well-formed here means length 15, a known state code in the first two characters, and
        // letters or digits only; the check digit is not tested.
        if (maybeGSTIN == null || maybeGSTIN.length() != 15 || !stateCodes.contains(maybeGSTIN.substring(0, 2))) return false;

        for (int i = 0; i < maybeGSTIN.length(); i++) if (!Character.isLetterOrDigit(maybeGSTIN.charAt(i))) return false;

        return true;
    }

    // Tries single-character substitutions until one yields a valid GSTIN
    public static boolean correctGstin(String maybeGSTIN, StringBuilder correctGstinOut) throws Exception {
        // The output builder is cleared first, so it holds a value only when true is returned.
        correctGstinOut.setLength(0);

        initCharSubstitutions();

        // Positions are tried left to right and each substitute in list order; only one character
        // is changed per attempt, so two misread characters are never fixed together.
        for (int i = 0; i < maybeGSTIN.length(); i++) {
            // Keys are uppercase only, matching the uppercased windows that extractGstin passes
            // in.
            List possibleChars = (List) charSubstitutions.get(maybeGSTIN.charAt(i));

            if (possibleChars != null) {
                Iterator iterator = possibleChars.iterator();
                while (iterator.hasNext()) {
                    String modified = replaceCharAt(maybeGSTIN, i, ((Character) iterator.next()));
                    if (isValidGstinFormat(modified)) {
                        correctGstinOut.append(modified);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Built once, on the first correction attempt; each entry lists characters that are easily
     * mistaken for the key.
     */
    public static void initCharSubstitutions() {
        if (charSubstitutions == null) {
            charSubstitutions = new HashMap();
            charSubstitutions.put('A', Arrays.asList('4'));
            charSubstitutions.put('B', Arrays.asList('6', '8'));
            charSubstitutions.put('D', Arrays.asList('O', 'Q', '0'));
            charSubstitutions.put('I', Arrays.asList('L', '1'));
            charSubstitutions.put('L', Arrays.asList('I', '1'));
            charSubstitutions.put('O', Arrays.asList('D', 'Q', '0'));
            charSubstitutions.put('Q', Arrays.asList('D', 'O', '0'));
            charSubstitutions.put('S', Arrays.asList('5'));
            charSubstitutions.put('Z', Arrays.asList('2'));

            charSubstitutions.put('0', Arrays.asList('D', 'O', 'Q'));
            charSubstitutions.put('1', Arrays.asList('I', 'L'));
            charSubstitutions.put('2', Arrays.asList('Z'));
            charSubstitutions.put('4', Arrays.asList('A'));
            charSubstitutions.put('5', Arrays.asList('S'));
            charSubstitutions.put('6', Arrays.asList('B', '8'));
            charSubstitutions.put('8', Arrays.asList('B', '6'));
        }
    }

    public static String replaceCharAt(String text, int position, char with) {
        char[] chars = text.toCharArray();
        // Edits a char array copy, since Java strings are immutable.
        chars[position] = with;
        return String.valueOf(chars);
    }

    public static String extractTaxpayerInfo(String text) {
        try {
            // Allows any number of spaces around the colon, so the match ends where the value
            // begins.
            Matcher matcher = Pattern.compile("\"taxpayerInfo\" *: *").matcher(text);
            if (matcher.find()) {
                int matchEnd = matcher.end();
                int bracketsEnd = -1;
                // Counts braces from the value's start and stops at the first point where openings
                // equal closings; for {"a":{"b":1}} that happens at the final brace, with two of
                // each.
                for (int i = matchEnd, numOpenings = 0, numClosings = 0; i < text.length(); i++) {

                    if (text.charAt(i) == '{') numOpenings++;
                    else if (text.charAt(i) == '}') numClosings++;

                    if (numOpenings > 0 && numOpenings == numClosings) {
                        bracketsEnd = i + 1;
                        break;
                    }
                }

                // Returns the balanced object text starting at the value; no balance, or a missing
                // key, gives null.
                if (bracketsEnd > matchEnd) return text.substring(matchEnd, bracketsEnd);
            }
        } catch (Throwable th) {

        }

        return null;
    }

    public static String getCpuArchitecture() {
        String arch;

        // All supported ABIs are joined and searched, so the first matching check below wins
        // whatever the ABI order.
        arch = GstUtils.joinWithCommas(Build.SUPPORTED_ABIS).toLowerCase();
        // x86_64 is tested before x86 and mips64 before mips because the shorter names are
        // substrings of the longer ones; anything else, such as armeabi-v7a alone, falls through
        // to "arm".
        if (arch.contains("x86_64")) return "x64"; else if (arch.contains("x86")) return "x86";
        else if (arch.contains("mips64")) return "mips64"; else if (arch.contains("mips"))
            return "mips";
        else if (arch.contains("arm64")) return "arm64";
        else return "arm";
    }

    public static String joinWithCommas(String[] strings) {
        String joined = "";
        // Every element is followed by a comma, including the last, so {"a","b"} becomes "a,b,".
        for (String string : strings) joined += string + ",";
        return joined;
    }

    /**
     * A null value matches a null candidate; otherwise values are compared as strings, and no
     * candidates means false.
     */
    public static boolean textEquals(CharSequence value, CharSequence... candidates) {
        if (candidates != null && candidates.length != 0) {
            String text = value == null ? null : value.toString();
            for (CharSequence candidate : candidates) {
                if (text == null && candidate == null) return true;
                if (text != null && candidate != null && text.equals(candidate.toString())) return true;
            }
        }
        return false;
    }

    public static boolean copyToClipboard(Context context, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The label is a fixed string; any failure, such as a missing clipboard service,
            // returns false.
            clipboard.setPrimaryClip(ClipData.newPlainText("CPFROMGSTINC", text));
            return true;
        } catch (Exception excep) {
            return false;
        }
    }

    public static void openStorePage(Activity context, String packageName) {
        try {
            // Tries the store app scheme first and falls back to the web page only when no
            // activity handles it; if that also fails, a toast is shown.
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException excep) {
            try {
                context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Throwable th) {
                Toast.makeText(context, "Could not launch Play Store!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void openInTelegram(Context context, String str) {
        try {
            // The two package names are tried in order; the throw sends the neither-installed case
            // into the same generic handler used for launch failures.
            if (isPackageInstalled(context, "org.telegram.messenger")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage("org.telegram.messenger");
                context.startActivity(intent);
            } else if (isPackageInstalled(context, "org.telegram.plus")) {
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(str)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent2.setPackage("org.telegram.plus");
                context.startActivity(intent2);
            } else {
                throw new Exception();
            }
        } catch (Throwable th) {
            // Any app that can view the URI may open it; this final start is not guarded, so its
            // failure reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(str)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // Lookup failure, normally NameNotFoundException, means not installed; an empty name
            // returns false before any lookup.
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (Exception excep) {
            return false;
        }
    }

    public static Bitmap downloadBitmap(String url) throws IOException {

        if (TextUtils.isEmpty(url)) return null;

        InputStream inputStream = null;
        ByteArrayOutputStream out = null;
        HttpURLConnection connection = null;
        Bitmap bitmap = null;
        try {

            URL connectionURL = new URL(url);
            final int contentReadBufferSize = 8132;
            connection = (HttpURLConnection) connectionURL.openConnection();
            // Asks the server for compressed bodies, so the response encoding header decides how
            // the stream is unwrapped below.
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("GET");
            int responseCode = connection.getResponseCode();

            // Any status other than 200 skips decoding and returns null.
            if (responseCode == 200) {
                String bitmapEncoding = connection.getContentEncoding();

                //Initialise the output stream
                out = new ByteArrayOutputStream();

                //Initialise the input stream
                if ("gzip".equalsIgnoreCase(bitmapEncoding)) {
                    inputStream = new GZIPInputStream(connection.getInputStream());
                } else if ("deflate".equalsIgnoreCase(bitmapEncoding)) {
                    // Inflater(true) reads raw deflate data without the zlib header.
                    inputStream = new InflaterInputStream(connection.getInputStream(), new Inflater(true));
                } else {
                    inputStream = connection.getInputStream();
                }

                byte[] buffer = new byte[contentReadBufferSize];
                int bytesRead = 0;

                //Read the data in the stream
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }

                //Flush and close the streams
                out.flush();
                // Closing here and again in finally is harmless, and the ByteArrayOutputStream
                // still gives its bytes after close.
                out.close();
                inputStream.close();

                //Get the bitmap
                bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());

            }
        } finally {
            //Release the streams and the connection
            closeQuietly(out);
            closeQuietly(inputStream);
            if (connection != null) connection.disconnect();
        }

        return bitmap;
    }

    public static GstinDetails fetchGstinInfo(Context ctx, String gstin) throws IOException, JSONException {

        InputStream responseStream = null;
        HttpURLConnection connection = null;

        try {
            // A stored template, or the built-in one, is filled with the GSTIN and a random UUID
            // without hyphens (32 hex characters); Locale.ROOT keeps the formatting independent of
            // the device locale.
            String urlStr = String.format(Locale.ROOT, PreferenceManager.getDefaultSharedPreferences(ctx).getString("lookup_url", substituteChars("gddxq://ljzv-lcishuw.acqdhnqbuwbc.iz/cxb/yF/ioqdza/qhcnig/vqdbu/?shkpznw=%q&oubtoh_bw=%q")), gstin, UUID.randomUUID().toString().replace("-", ""));

            connection = (HttpURLConnection) new URL(urlStr).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // Uses the server-provided user agent from getUserAgent, with the system agent as
            // fallback.
            connection.setRequestProperty("User-agent", getUserAgent(ctx));
            connection.setRequestProperty("Referer", substituteChars("gddxq://ppp.acqdhnqbuwbc.iz/"));
            connection.setRequestProperty("Origin", substituteChars("gddxq://ppp.acqdhnqbuwbc.iz"));

            int responseCode = connection.getResponseCode();
            // Non-2xx responses give null, while I/O and JSON errors reach the caller.
            if (responseCode < 200 || responseCode >= 300) return null;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[32768];
            int n;

            responseStream = connection.getInputStream();
            while ((n = responseStream.read(buf, 0, buf.length)) != -1) {
                bos.write(buf, 0, n);
            }

            // The whole raw body is handed over unparsed, together with the GSTIN that was
            // queried.
            return  new GstinDetails(gstin, bos.toByteArray());

        } finally {

            // Cleanup failures are swallowed so they cannot replace the result or the exception
            // from the try.
            try {
                if (responseStream != null) responseStream.close();
            } catch (Throwable th) {
                // ignore
            }

            try {
                if (connection != null) connection.disconnect();
            } catch (Throwable th) {
                // ignore
            }
        }
    }

    public static void sendHtmlEmail(Activity context, String toEmailAddress, String subject, String htmlText, String intentMessage) {

        try {
            Intent sendMail = new Intent(android.content.Intent.ACTION_SEND);
            sendMail.setType("text/html");
            sendMail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{toEmailAddress});
            sendMail.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            // Html.fromHtml turns the markup into styled text for apps that keep formatting.
            sendMail.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(htmlText));
            sendMail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooserIntent = Intent.createChooser(sendMail, intentMessage);
            // The chooser lets the user pick the app, and any failure is shown as a long toast
            // with the exception message.
            context.startActivity(chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        } catch (Throwable excep) {
            Toast.makeText(context.getApplicationContext(), excep.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public static void shareText(Activity context, String subject, String text, String intentMessage) {

        try {

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooserIntent = Intent.createChooser(sendIntent, intentMessage);
            // Same chooser flow as sendHtmlEmail, but with plain text passed as-is.
            context.startActivity(chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        } catch (Throwable excep) {
            Toast.makeText(context.getApplicationContext(), excep.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable th) {
            }
        }
    }

    public static boolean isTrue(Object val) {
        // Compares the string form case-insensitively, so Boolean.TRUE, "true" and "TRUE" count,
        // while null and other values do not.
        return val == null ? false : String.valueOf(val).equalsIgnoreCase("true");
    }

    public static boolean isTorchOn(View view) {
        // Reads the state kept in the view's tag; a null view or a missing tag counts as off.
        return view != null && isTrue(view.getTag());
    }

    /**
     * Wraps startServiceCompat so that any failure is only printed and never reaches the caller.
     */
    public static void startServiceSafely(Context context, Intent intent) {
        try {
            startServiceCompat(context, intent);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public static void startServiceCompat(Context context, Intent intent) {

        // A plain start is tried first; if it throws on Android O or later, the call is retried as
        // a foreground start, and the service must then call startForeground promptly, as the
        // platform requires.
        try {
            context.startService(intent);
        } catch (Throwable th) {
            // retry as a foreground service where available
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                throw th;
            }
        }
    }

    /**
     * The three builders are appended to, not cleared, and may already hold values when false is
     * returned.
     */
    public static boolean loadPromoIfDue(Context context, StringBuilder landingPackageName, StringBuilder descriptionList, StringBuilder posterUrl) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String packageName = prefs.getString("promo_package", null);
            if (!TextUtils.isEmpty(packageName) && !GstUtils.isPackageInstalled(context, packageName)) {
                descriptionList.append(prefs.getString("promo_description", ""));
                if (descriptionList.length() == 0) return false;

                landingPackageName.append(packageName);
                posterUrl.append(prefs.getString("promo_poster", ""));

                int todayDOY = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                // Days since the last view, wrapped over 365, must exceed a random threshold of 7
                // to 13: last view on day 360 and today day 5 gives floorMod(-355, 365) = 10,
                // which is due only if the threshold is under 10.
                if (Math.floorMod(todayDOY - prefs.getInt("promo_last_view_day", 0), 365) > 7 + new Random().nextInt(7)) {
                    // Recording today restarts the interval, so the promo is offered at most once
                    // per interval.
                    prefs.edit().putInt("promo_last_view_day", todayDOY).apply();
                    return true;
                }
            }
        } catch (Throwable th) {

        }

        return false;
    }

    public static boolean isBatteryOptimized(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;

        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Optimized means the app is not exempted; any failure to ask the platform is treated
            // as optimized.
            return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Throwable th) {
            // ignore
        }

        return true;
    }

    public static boolean shouldWarnBatteryOptimization(Context context) {

        // The warning is limited to Android O and later, even though the check itself works from
        // M.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isBatteryOptimized(context);
    }

    public static String firstNonEmpty(String... strings) {

        // Returns the first non-null, non-empty argument, or "" when there is none.
        for (String string : strings) if (!TextUtils.isEmpty(string)) return string;

        return "";
    }

    /**
     * Does network I/O and a blocking commit, so it belongs off the main thread; all failures are
     * swallowed and leave the stored values unchanged.
     */
    public static void fetchServerConfig(Context context) {

        InputStream responseStream = null;
        HttpURLConnection connection = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Reports the package name, API level, app version 25, CPU architecture and the promo
            // version already held, presumably so the server can decide what to return.
            String urlStr = prefs.getString("config_url", "https://www.vendor-site.example/check") + "?pid=" + context.getPackageName()
                    + "&api=" + Build.VERSION.SDK_INT
                    + "&version=25"
                    + "&arch=" + getCpuArchitecture()
                    + "&promo_version=" + prefs.getInt("promo_version", 0);

            connection = (HttpURLConnection) new URL(urlStr).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Only a 200 response is parsed; anything else returns, and finally still closes the
            // stream and the connection.
            if (responseCode != 200) return;

            responseStream = connection.getInputStream();
            byte[] buffer = new byte[8192];
            StringBuilder responseBuilder = new StringBuilder();

            ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
            int length = 0;

            while ((length = responseStream.read(buffer)) != -1) {
                responseBytes.write(buffer, 0, length);
            }
            responseBuilder.append(responseBytes.toString("UTF-8"));

            SharedPreferences.Editor editor = prefs.edit();
            JSONObject jObj = new JSONObject(responseBuilder.toString());
            responseBuilder.setLength(0);

            // optString gives "" for a missing key, which getUserAgent then replaces with the
            // system agent.
            editor.putString("user_agent", jObj.optString("ua"));
            editor.putString("gm_tgu", jObj.optString("gm_tgu"));
            editor.putInt("srv_apk_version", jObj.optInt("version", 25));
            // Stamping today's day of year makes isUpdateCheckDue false until the day changes.
            editor.putInt("last_update_day", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));

            // promotions
            int promoVersion = jObj.optInt("promo_version", 0);
            // Promo fields are replaced only when the server sends a positive promo version;
            // otherwise the old promotion stays stored.
            if (promoVersion > 0) {
                editor
                .putInt("promo_version", promoVersion)
                .putString("promo_package", jObj.optString("promo_package"))
                .putString("promo_poster", jObj.optString("promo_image64"))
                .putString("promo_description", jObj.optString("promo_description"));
            }

            // A synchronous commit, so the values are on disk before the method returns.
            editor.commit();
        } catch (Throwable th) {
            // ignore
        } finally {

            try {
                if (responseStream != null) responseStream.close();
            } catch (Exception excep) {
            }
            try {
                if (connection != null) connection.disconnect();
            } catch (Exception excep) {
            }
        }
    }

    // Characters that may be swapped for one another when correcting a GSTIN
    public static Map charSubstitutions;
    /**
     * Empty until getStateName first fills it.
     */
    public static final Map stateNames = new HashMap();
    /**
     * The same codes as the keys in stateNames, available from the start for isWellFormed without
     * waiting for getStateName.
     */
    public static final Set stateCodes = new HashSet(Arrays.asList("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "29", "30", "31", "32", "33", "34", "35", "36", "37", "97"));
}
