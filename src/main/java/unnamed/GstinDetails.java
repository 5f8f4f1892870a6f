/*
 * Turns one taxpayerInfo JSON object into trimmed string fields. The object comes either as text
 * or from a whole response body, whose object GstUtils.extractTaxpayerInfo cuts out. The object's
 * own text is kept, so AppHelper can store it and later rebuild the same record through the String
 * constructor. Display and share text are derived from the fields, and empty fields are skipped.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import vicky.bonick.gst.gstin.checker.app.R;

/**
 * One taxpayer record, read from the GST system's taxpayerInfo JSON object.
 */
public class GstinDetails {
    private final String json;
    private final String gstin, tradeName, legalName, type, regStatus, regDate, address;
    private final String stateJurisdiction, centreJurisdiction, taxpayerType, lastUpdated;

    /** Parses the taxpayerInfo object cut out by GstUtils.extractTaxpayerInfo. */
    public GstinDetails(String gstin, String taxpayerInfoJson) throws JSONException {
        // Null becomes a JSONException, the same type that malformed text throws, so callers catch
        // one exception type.
        if (taxpayerInfoJson == null) {
            throw new JSONException("No taxpayer details for " + gstin);
        }
        JSONObject info = new JSONObject(taxpayerInfoJson);
        JSONObject place = info.optJSONObject("pradr");
        // json keeps the text exactly as passed, not a re-serialised form.
        this.json = taxpayerInfoJson;
        // The GSTIN in the JSON wins when non-empty; otherwise the caller's value is kept, so
        // {"tradeNam":"a"} with A1 gives GSTIN A1.
        this.gstin = TextUtils.isEmpty(text(info, "gstin")) ? gstin : text(info, "gstin");
        this.tradeName = text(info, "tradeNam");
        this.legalName = text(info, "lgnm");
        this.type = text(info, "ctb");
        this.regStatus = text(info, "sts");
        this.regDate = text(info, "rgdt");
        // The address is adr inside the pradr object; a missing or non-object pradr gives an empty
        // address.
        this.address = place == null ? "" : text(place, "adr");
        this.stateJurisdiction = text(info, "stj");
        this.centreJurisdiction = text(info, "ctj");
        this.taxpayerType = text(info, "dty");
        this.lastUpdated = text(info, "lstupdt");
    }

    /** Cuts the taxpayerInfo object out of a whole response body. */
    public GstinDetails(String gstin, byte[] responseBytes) throws JSONException {
        this(gstin, taxpayerInfo(gstin, responseBytes));
    }

    private static String taxpayerInfo(String gstin, byte[] responseBytes) throws JSONException {
        String info = responseBytes == null ? null
                : GstUtils.extractTaxpayerInfo(new String(responseBytes, StandardCharsets.UTF_8));
        if (info == null) {
            throw new JSONException("No taxpayer details in the response for " + gstin);
        }
        return info;
    }

    /** A missing key or a JSON null gives "". */
    private static String text(JSONObject object, String key) {
        // Any other value is turned into a string and trimmed, so "  Foo " gives Foo and a number
        // 5 gives 5, and no field is ever null.
        return object.isNull(key) ? "" : object.optString(key).trim();
    }

    public String getGstin() {
        return gstin;
    }

    public String getTradeName() {
        return tradeName;
    }

    public String getLegalName() {
        return legalName;
    }

    public String getType() {
        return type;
    }

    public String getRegStatus() {
        return regStatus;
    }

    public String getRegDate() {
        return regDate;
    }

    public String getAddress() {
        return address;
    }

    public String getStateJurisdiction() {
        return stateJurisdiction;
    }

    public String getCentreJurisdiction() {
        return centreJurisdiction;
    }

    public String getTaxpayerType() {
        return taxpayerType;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    /** The JSON text this record was built from. */
    public String getJson() {
        return json;
    }

    /** The trade name, else the legal name, else the GSTIN. */
    public String getDisplayName(Context context) {
        return GstUtils.firstNonEmpty(tradeName, legalName, gstin);
    }

    /** The non-empty fields, one "Label: value" per line. */
    public String toShareText(Context context) {
        // labels and values pair up by index, so both arrays must keep the same order and length.
        int[] labels = {R.string.label_gstin, R.string.label_trade_name, R.string.label_legal_name,
                R.string.label_type, R.string.label_reg_status, R.string.label_reg_date, R.string.label_address,
                R.string.label_state_jurisdiction, R.string.label_centre_jurisdiction,
                R.string.label_taxpayer_type, R.string.label_last_updated};
        String[] values = {gstin, tradeName, legalName, type, regStatus, regDate, address,
                stateJurisdiction, centreJurisdiction, taxpayerType, lastUpdated};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            if (!TextUtils.isEmpty(values[i])) {
                text.append(context.getString(labels[i])).append(": ").append(values[i]).append('\n');
            }
        }
        // trim drops the last newline; with every field empty the text is empty.
        return text.toString().trim();
    }
}
