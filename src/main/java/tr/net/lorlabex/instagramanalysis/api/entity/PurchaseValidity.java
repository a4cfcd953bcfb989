/*
 * Carries the result of a purchase check: the raw data under the JSON key raw_data, and a validity
 * flag under the key valid that stays null until it is set or read from JSON.
 */
package tr.net.lorlabex.instagramanalysis.api.entity;

import com.google.gson.annotations.SerializedName;

public class PurchaseValidity {

    @SerializedName("raw_data")
    private String rawData;

    private Boolean valid;

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    public Boolean getValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }
}
