/*
 * Maps the calling settings of the client configuration XML onto fields through Simple XML
 * annotations, and parse reads a whole document into a fresh instance. The root is <config>, and
 * each field names its element path and attribute; for example, services/calls/voip-mode carries
 * enabled, selectable and cellular. Strict reading is off, so unknown elements are ignored. Every
 * field is optional: a missing boolean attribute reads as false and a missing string as null.
 */
package com.belrito.android.common.config;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.core.Persister;

/**
 * The calling part of the client configuration XML, as the calling module reads it.
 */
@Root(name = "config", strict = false)
public class UCConfiguration {

    /**
     * A Boolean, so a missing attribute stays null, which isAudioEnabled treats as on, unlike the
     * other flags, which default to false.
     */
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

    /**
     * The whole <sip> element under <protocols> is read into SipSettings. Without it the SIP
     * getters give null and registration counts as off.
     */
    @Element(name = "sip", required = false)
    @Path("protocols")
    private SipSettings sipSettings;

    @Attribute(name = "type", required = false)
    @Path("services/rooms/myroom")
    private String roomType;

    @Attribute(name = "name", required = false)
    @Path("services/rooms/myroom")
    private String roomName;

    @Attribute(name = "bridge-id", required = false)
    @Path("services/rooms/myroom")
    private String bridgeId;

    @Attribute(name = "enabled", required = false)
    @Path("services/calls/line-port")
    private boolean linePortEnabled;

    @Attribute(name = "incoming-device", required = false)
    @Path("services/calls/line-port")
    private String incomingDeviceName;

    @Attribute(name = "outgoing-device", required = false)
    @Path("services/calls/line-port")
    private String outgoingDeviceName;

    /** The SIP account of protocols/sip; its registration attribute has the app register it. */
    @Root(strict = false)
    public static class SipSettings {

        /**
         * The registration attribute sits on <sip> itself and is read through
         * isSipRegistrationEnabled.
         */
        @Attribute(name = "registration", required = false)
        private boolean registrationEnabled;

        /**
         * The user name sits one level deeper, in <credentials><username>, while <domain> is a
         * direct child of <sip>.
         */
        @Element(name = "username", required = false)
        @Path("credentials")
        private String userName;

        @Element(name = "domain", required = false)
        private String domain;

        public String getUserName() {
            return userName;
        }

        public String getDomain() {
            return domain;
        }
    }

    public static UCConfiguration parse(String configXml) throws Exception {
        // The false argument turns off strict validation for this read as well. Any parse error is
        // thrown to the caller, which decides whether an empty configuration is used instead.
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

    /** The SIP account, or null when the configuration has none. */
    public SipSettings getSipSettings() {
        return sipSettings;
    }

    public boolean isSipRegistrationEnabled() {
        return sipSettings != null && sipSettings.registrationEnabled;
    }

    /** The type of the user's room, such as "meet-me", or null. */
    public String getRoomType() {
        return roomType;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public boolean isLinePortEnabled() {
        return linePortEnabled;
    }

    public String getIncomingDeviceName() {
        return incomingDeviceName;
    }

    public String getOutgoingDeviceName() {
        return outgoingDeviceName;
    }
}
