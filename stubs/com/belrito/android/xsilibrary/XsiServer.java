// Stand-in for the maker's XSI server: one account held in memory. The state is read from a JSON
// account file, named by the system property "xsi.account.file" (default stubs/xsi-account.json,
// relative to the working directory). XsiRequestManager and XsiManager answer from it and write to
// it; reset() reloads the file. Nothing connects anywhere. It also stands for the licence server and
// grants no licence: the account holds none.
package com.belrito.android.xsilibrary;

import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

public class XsiServer {
    static final Gson GSON = new Gson();
    private static XsiServer instance;

    public final File file;
    // the account as JSON: userName, password, broadWorksVersion, versions, profile, callSettings
    // (with doNotDisturb), callForwardingAlways,
    // mobility, mobileIdentities, anywhere, remoteOffice, personalAssistant, callLogs, voiceMails,
    // directory, bridges, uvs, pushRegistrations
    public final JsonObject state;

    private XsiServer(File file) {
        this.file = file;
        try {
            state = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // a voicemail lasts as long as its audio file (a PCM WAV file next to the account file)
            for (JsonElement vm : state.getAsJsonArray("voiceMails")) {
                JsonObject message = vm.getAsJsonObject();
                if (message.has("audio")) {
                    File audio = new File(file.getAbsoluteFile().getParentFile(), message.get("audio").getAsString());
                    byte[] wav = Files.readAllBytes(audio.toPath());
                    int byteRate = ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    message.addProperty("duration", (wav.length - 44) * 1000L / byteRate);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized XsiServer get() {
        if (instance == null) {
            reset();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = new XsiServer(new File(System.getProperty("xsi.account.file", "stubs/xsi-account.json")));
    }

    // every request carries the credentials: an http(s) server URL, then the account's user name
    // and password
    public void authenticate(XsiCredentials credentials) throws XsiException {
        if (credentials == null || isEmpty(credentials.userName) || isEmpty(credentials.password)) {
            throw new MissingCredentialsException("User name and password are required");
        }
        URI uri;
        try {
            uri = URI.create(credentials.server);
        } catch (RuntimeException e) {
            throw new NetworkProblemException("Not a server URL: " + credentials.server);
        }
        if (!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) || uri.getHost() == null) {
            throw new NetworkProblemException("Not an http(s) server URL: " + credentials.server);
        }
        if (!credentials.userName.equals(state.get("userName").getAsString())
                || !credentials.password.equals(state.get("password").getAsString())) {
            throw new UnauthorizedXsiException("Invalid user name or password");
        }
    }

    <T> T read(String key, Class<T> type) {
        return GSON.fromJson(state.get(key), type);
    }

    <T> ArrayList<T> readList(String key, Class<T> type) {
        return GSON.fromJson(state.get(key), TypeToken.getParameterized(ArrayList.class, type).getType());
    }

    void write(String key, Object value) {
        state.add(key, GSON.toJsonTree(value));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
