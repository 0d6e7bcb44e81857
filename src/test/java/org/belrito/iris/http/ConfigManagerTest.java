package org.belrito.iris.http;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.ums.UmsServer;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.util.AppUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    private final UmsServer server = new UmsServer();

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void uploadsContactStorageAndReadsItBack() throws Exception {
        System.setProperty("ums.base.url", server.start());
        // UMS knows the user by the IM id of the XSI profile
        UserProfileManager.getInstance().setUserProfile(
                new Gson().fromJson("{\"impId\":\"alice@ums.example\"}", UserProfileData.class));
        String xml = "<addressbook timestamp=\"t1\"><contacts><contact id=\"1\">"
                + "<display_name>Bob</display_name></contact></contacts></addressbook>";
        AtomicReference<UMSResponse> answer = new AtomicReference<>();

        ConfigManager.getInstance().setContactStorage("t1", xml, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                answer.set(response.body());
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                throw new AssertionError(t);
            }
        });
        long end = System.currentTimeMillis() + 5000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(answer.get().isErrorResponse());

        ConfigManager.getInstance().refreshContactStorage();
        assertEquals(xml, new String(AppUtils.loadContactStorage(), StandardCharsets.UTF_8));
    }
}
