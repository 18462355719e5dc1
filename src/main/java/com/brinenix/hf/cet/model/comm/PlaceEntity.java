package com.brinenix.hf.cet.model.comm;

/**
 * A province, city or district of assets/place.json: its name (label) and code (value).
 */
public class PlaceEntity {

    private String label;
    private String value;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Codes are kept as strings. Compare them with equals, not as numbers.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
