// Stand-in for the maker's XSI client SDK: the synchronous XSI client. Each call checks the
// credentials and answers from (or writes to) the in-process XsiServer.
package com.belrito.android.xsilibrary;

import android.content.Context;

import com.belrito.android.xsilibrary.conference.Bridge;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.AnywhereData;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.CallForwardingData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.RemoteOfficeData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.UvsInfo;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.core.XsiVersions;
import com.belrito.android.xsilibrary.directory.ContactInfo;
import com.belrito.android.xsilibrary.directory.DirectorySearchListener;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class XsiRequestManager {
    private static final int CALL_FORWARDING_ALWAYS = 201;
    private static final int REMOTE_OFFICE = 205;
    private static final int ANYWHERE = 207;
    private static final int MOBILITY = 208;

    private final XsiCredentials credentials;
    private final SignOutListener signOutListener;
    private boolean signedIn;

    public XsiRequestManager(Context context, XsiCredentials credentials, SignOutListener signOutListener,
                             String userAgent) {
        this.credentials = credentials;
        this.signOutListener = signOutListener;
    }

    public XsiCredentials getCredentials() {
        return credentials;
    }

    private interface Request<T> {
        T run(XsiServer server) throws XsiException;
    }

    private <T> T request(Request<T> request) throws XsiException {
        XsiServer server = XsiServer.get();
        try {
            synchronized (server) {
                server.authenticate(credentials);
                signedIn = true;
                return request.run(server);
            }
        } catch (UnauthorizedXsiException e) {
            // a session that worked before and is refused now is ended by the server
            if (signedIn && signOutListener != null) {
                signedIn = false;
                signOutListener.onSignOut();
            }
            throw e;
        }
    }

    private static void checkService(XsiServer server, int serviceId) throws XsiException {
        if (!server.read("callSettings", CallSettingsData.class).hasService(serviceId)) {
            throw new XsiRequestException(new XsiError(403, "Service not assigned: " + serviceId));
        }
    }

    public XsiVersions getVersions() throws XsiException {
        return request(s -> s.read("versions", XsiVersions.class));
    }

    public String getBroadWorksVersion() throws XsiException {
        return request(s -> s.read("broadWorksVersion", String.class));
    }

    public UserProfileData getUserProfile() throws XsiException {
        return request(s -> s.read("profile", UserProfileData.class));
    }

    public CallSettingsData getCallSettings() throws XsiException {
        return request(s -> s.read("callSettings", CallSettingsData.class));
    }

    public PersonalAssistantData getPersonalAssistantData() throws XsiException {
        return request(s -> s.read("personalAssistant", PersonalAssistantData.class));
    }

    public ArrayList<Bridge> getMeetMeBridges() throws XsiException {
        return request(s -> s.readList("bridges", Bridge.class));
    }

    public UvsInfo getUvsInfo() throws XsiException {
        return request(s -> s.read("uvs", UvsInfo.class));
    }

    // withPriority: the stand-in keeps no priority data, so both forms are the same
    public MobilityData getMobilityData(boolean withPriority) throws XsiException {
        return request(s -> {
            checkService(s, MOBILITY);
            return s.read("mobility", MobilityData.class);
        });
    }

    public void updateMobilityData(MobilityData data, boolean withPriority) throws XsiException {
        request(s -> {
            checkService(s, MOBILITY);
            s.write("mobility", data);
            return null;
        });
    }

    public ArrayList<MobileIdentity> getMobileIdentities() throws XsiException {
        return request(s -> {
            checkService(s, MOBILITY);
            return s.readList("mobileIdentities", MobileIdentity.class);
        });
    }

    // null when no identity has that name
    public MobileIdentity getMobileIdentity(String name) throws XsiException {
        for (MobileIdentity identity : getMobileIdentities()) {
            if (identity.getName() != null && identity.getName().equals(name)) {
                return identity;
            }
        }
        return null;
    }

    public void setMobileIdentityActive(String id, boolean active) throws XsiException {
        request(s -> {
            checkService(s, MOBILITY);
            for (JsonElement identity : s.state.getAsJsonArray("mobileIdentities")) {
                if (identity.getAsJsonObject().get("id").getAsString().equals(id)) {
                    identity.getAsJsonObject().addProperty("active", active);
                    return null;
                }
            }
            throw new HttpXsiException(404, "No mobile identity " + id);
        });
    }

    public AnywhereData getAnywhereData() throws XsiException {
        return request(s -> {
            checkService(s, ANYWHERE);
            return s.read("anywhere", AnywhereData.class);
        });
    }

    public void updateAnywhereLocation(String phoneNumber, AnywhereLocation location) throws XsiException {
        request(s -> {
            checkService(s, ANYWHERE);
            JsonArray locations = s.state.getAsJsonObject("anywhere").getAsJsonArray("locations");
            for (int i = 0; i < locations.size(); i++) {
                if (locations.get(i).getAsJsonObject().get("phoneNumber").getAsString().equals(phoneNumber)) {
                    locations.set(i, XsiServer.GSON.toJsonTree(location));
                    return null;
                }
            }
            throw new HttpXsiException(404, "No anywhere location " + phoneNumber);
        });
    }

    // the account has one remote office; serviceId is not told apart
    public RemoteOfficeData getRemoteOffice(int serviceId) throws XsiException {
        return request(s -> {
            checkService(s, REMOTE_OFFICE);
            return s.read("remoteOffice", RemoteOfficeData.class);
        });
    }

    public RemoteOfficeData getRemoteOfficeData(int serviceId) throws XsiException {
        return getRemoteOffice(serviceId);
    }

    public void setRemoteOfficeData(int serviceId, RemoteOfficeData data) throws XsiException {
        request(s -> {
            checkService(s, REMOTE_OFFICE);
            s.write("remoteOffice", data);
            return null;
        });
    }

    // do not disturb, kept in the account's call settings
    public boolean getDoNotDisturb() throws XsiException {
        return request(s -> s.read("callSettings", CallSettingsData.class).isDoNotDisturb());
    }

    public void setDoNotDisturb(boolean on) throws XsiException {
        request(s -> {
            s.state.getAsJsonObject("callSettings").addProperty("doNotDisturb", on);
            return null;
        });
    }

    public CallForwardingData getCallForwardingAlways() throws XsiException {
        return request(s -> {
            checkService(s, CALL_FORWARDING_ALWAYS);
            return s.read("callForwardingAlways", CallForwardingData.class);
        });
    }

    public void setCallForwardingAlways(CallForwardingData data) throws XsiException {
        request(s -> {
            checkService(s, CALL_FORWARDING_ALWAYS);
            s.write("callForwardingAlways", data);
            return null;
        });
    }

    // "newVM" and "oldVM": the numbers of unread and read voicemails
    public HashMap<String, String> getVoiceMessageSummary() throws XsiException {
        return request(s -> {
            int unread = 0;
            int read = 0;
            for (JsonElement message : s.state.getAsJsonArray("voiceMails")) {
                JsonObject vm = message.getAsJsonObject();
                if (vm.has("read") && vm.get("read").getAsBoolean()) {
                    read++;
                } else {
                    unread++;
                }
            }
            HashMap<String, String> summary = new HashMap<>();
            summary.put("newVM", String.valueOf(unread));
            summary.put("oldVM", String.valueOf(read));
            return summary;
        });
    }

    public ArrayList<CallLogInfo> getCallLogs() throws XsiException {
        return request(s -> s.readList("callLogs", CallLogInfo.class));
    }

    // the voicemail messages of the account, as it holds them
    public ArrayList<CallLogInfo> getVoiceMails() throws XsiException {
        return request(s -> s.readList("voiceMails", CallLogInfo.class));
    }

    // marks the message heard (read) or new (unread)
    public void setVoiceMailRead(String id, boolean read) throws XsiException {
        request(s -> {
            voiceMail(s, id).addProperty("read", read);
            return null;
        });
    }

    public void deleteVoiceMail(String id) throws XsiException {
        request(s -> {
            s.state.getAsJsonArray("voiceMails").remove(voiceMail(s, id));
            return null;
        });
    }

    // the message's audio: a WAV file next to the account file
    public File getVoiceMailAudio(String id) throws XsiException {
        return request(s -> new File(s.file.getAbsoluteFile().getParentFile(), voiceMail(s, id).get("audio").getAsString()));
    }

    private static JsonObject voiceMail(XsiServer server, String id) throws XsiException {
        for (JsonElement message : server.state.getAsJsonArray("voiceMails")) {
            if (message.getAsJsonObject().get("id").getAsString().equals(id)) {
                return message.getAsJsonObject();
            }
        }
        throw new HttpXsiException(404, "No voicemail " + id);
    }

    // the devices the user's line is on; null when the account lists none
    public ArrayList<AccessDevice> getAccessDevices() throws XsiException {
        return request(s -> s.readList("accessDevices", AccessDevice.class));
    }

    // the server first rings callBackNumber, then connects it to number; the stand-in keeps the
    // request in "callBacks"
    public void requestCallBack(String callBackNumber, String number) throws XsiException {
        request(s -> {
            JsonObject callBack = new JsonObject();
            callBack.addProperty("callBackNumber", callBackNumber);
            callBack.addProperty("number", number);
            if (!s.state.has("callBacks")) {
                s.state.add("callBacks", new JsonArray());
            }
            s.state.getAsJsonArray("callBacks").add(callBack);
            return null;
        });
    }

    // the licence types granted to the user; the stand-in's licence server grants none
    public ArrayList<String> getLicenseTypes() throws XsiException {
        return request(s -> new ArrayList<>());
    }

    public void signOut() throws XsiException {
        request(s -> {
            signedIn = false;
            return null;
        });
    }

    // Runs on its own thread and hands the listener every enterprise contact whose name, number,
    // extension, mobile, e-mail or id holds the query (ignoring case), sorted by sort ("firstName"
    // or "lastName"), or null when the request fails. The stand-in returns one page: start, the
    // long and the flag change nothing.
    public void searchDirectory(String query, String sort, DirectorySearchListener listener, long l,
                                List<DirectoryType> domains, boolean b, int start) {
        new Thread(() -> {
            ArrayList<ContactInfo> results = new ArrayList<>();
            try {
                ArrayList<ContactInfo> directory = request(s -> s.readList("directory", ContactInfo.class));
                String q = query == null ? "" : query.toLowerCase();
                for (ContactInfo c : directory) {
                    String text = (c.getFirstName() + " " + c.getLastName() + " " + c.getNumber() + " "
                            + c.getExtension() + " " + c.getMobile() + " " + c.getEmail() + " " + c.getImpId() + " "
                            + c.getUserId()).toLowerCase();
                    if (domains.contains(DirectoryType.ENTERPRISE) && text.contains(q)) {
                        results.add(c);
                    }
                }
                results.sort(Comparator.comparing(
                        c -> String.valueOf("firstName".equals(sort) ? c.getFirstName() : c.getLastName())));
            } catch (XsiException e) {
                results = null;
            }
            listener.onSearchCompleted(results, query);
        }).start();
    }

    /**
     * Changes the account's password; the old one must be the current one. The new one expires
     * after the account's passwordLifetimeDays, where the account file gives them.
     */
    public void changePassword(String oldPassword, String newPassword) throws XsiException {
        request(s -> {
            if (!s.state.get("password").getAsString().equals(oldPassword)) {
                throw new XsiRequestException(new XsiError(400, "The old password is wrong"));
            }
            s.state.addProperty("password", newPassword);
            if (s.state.has("passwordLifetimeDays")) {
                s.state.getAsJsonObject("profile").add("passwordExpiresDays", s.state.get("passwordLifetimeDays"));
            }
            return null;
        });
    }
}
