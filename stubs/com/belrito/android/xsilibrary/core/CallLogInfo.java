// Stand-in for the maker's XSI client SDK: one call-log entry or voicemail message.
package com.belrito.android.xsilibrary.core;

import java.time.Instant;
import java.util.Date;

public class CallLogInfo {
    private String id;
    // "placed", "received" or "missed"; voicemails have none
    private String type;
    private String name;
    private String number;
    // ISO-8601 instant, e.g. "2024-05-06T09:15:00Z"
    private String time;
    private String contactId;
    private boolean read;
    private boolean urgent;
    private boolean confidential;
    private String redirectedNumber;
    // milliseconds; the server works it out from the voicemail's audio file
    private long duration;
    private String audio;

    public String getId() {
        return id;
    }

    public boolean isMissed() {
        return "missed".equals(type);
    }

    public boolean isOutgoing() {
        return "placed".equals(type);
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getCallerNumber() {
        return number;
    }

    public Date getDate() {
        return time == null ? null : Date.from(Instant.parse(time));
    }

    public String getContactId() {
        return contactId;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public boolean isConfidential() {
        return confidential;
    }

    public boolean isRedirected() {
        return redirectedNumber != null && !redirectedNumber.isEmpty();
    }

    public String getRedirectedNumber() {
        return redirectedNumber;
    }

    public long getDuration() {
        return duration;
    }
}
