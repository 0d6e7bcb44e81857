package com.belrito.android.common.config;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.core.Persister;

/**
 * The calling part of the client configuration XML, as the calling module reads it.
 */
@Root(name = "config", strict = false)
public class UCConfiguration {

    @Attribute(name = "enabled", required = false)
    @Path("services/calls/audio")
    private Boolean audioEnabled;

    @Attribute(name = "enabled", required = false)
    @Path("services/calls/voip-mode")
    private boolean voipModeEnabled;

    @Attribute(name = "selectable", required = false)
    @Path("services/calls/voip-mode")
    private boolean callModeSelectable;

    @Attribute(name = "cellular", required = false)
    @Path("services/calls/voip-mode")
    private boolean voipOverCellular;

    @Attribute(name = "mwi", required = false)
    @Path("services/calls/push-notifications")
    private boolean mwiPushEnabled;

    public static UCConfiguration parse(String configXml) throws Exception {
        return new Persister().read(UCConfiguration.class, configXml, false);
    }

    /** Audio calls are on unless the configuration switches them off. */
    public boolean isAudioEnabled() {
        return audioEnabled == null || audioEnabled;
    }

    public boolean isVoipModeEnabled() {
        return voipModeEnabled;
    }

    /** Whether the user may choose between VoIP and the other call modes. */
    public boolean isCallModeSelectable() {
        return callModeSelectable;
    }

    public boolean getVoipOverCellularState() {
        return voipOverCellular;
    }

    public boolean isMwiPushEnabled() {
        return mwiPushEnabled;
    }
}
