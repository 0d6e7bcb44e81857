/*
 * Mutable holder of one settings-list row; the type number picks how the row is drawn, and the
 * other fields fill it.
 */
package com.belrito.android.umslibrary.model;

/**
 * A row of the settings list. Types: 1 section header, 2 row that opens something, 8 switch,
 * 128 blank spacer, 2048 footnote text (the title holds it).
 */
public class PreferenceBean {

    /**
     * One of the type numbers in the class comment; it stays zero until setType, and zero is none
     * of them.
     */
    private int type;
    private String title;
    private String summary;
    private boolean checked;
    /**
     * Rows start enabled; checked starts false and the texts stay null until set.
     */
    private boolean enabled = true;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
