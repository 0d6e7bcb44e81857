package org.belrito.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.xsilibrary.XsiServer;
import com.belrito.tconnect.R;
import com.belrito.ums.UmsServer;
import com.google.gson.Gson;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.dialer.UpdatePasswordFragment;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.testing.TestSupport;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private final UmsServer ums = new UmsServer();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetServers();
        System.setProperty("ums.base.url", ums.start());
    }

    @After
    public void tearDown() {
        ums.stop();
        System.clearProperty("ums.base.url");
    }

    private static LauncherActivity signIn(String server, String user, String password) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((EditText) launcher.findViewById(R.id.server)).setText(server);
        ((EditText) launcher.findViewById(R.id.user_name)).setText(user);
        ((EditText) launcher.findViewById(R.id.password)).setText(password);
        launcher.findViewById(R.id.sign_in).performClick();
        return launcher;
    }

    private static Intent nextStarted(LauncherActivity launcher) {
        return Shadows.shadowOf(launcher).peekNextStartedActivity();
    }

    private static String error(LauncherActivity launcher) {
        return ((TextView) launcher.findViewById(R.id.sign_in_error)).getText().toString();
    }

    @Test
    public void signInReachesTheHomeScreenWithCallingSetUp() throws Exception {
        LauncherActivity launcher = signIn("xsi.example.com", TestSupport.USER, TestSupport.PASSWORD);

        TestSupport.waitFor(() -> nextStarted(launcher) != null);
        assertEquals(HomeScreenActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        assertEquals("https://xsi.example.com", PreferenceStore.getString("uServerAdd", null));
        assertEquals(TestSupport.PASSWORD, PreferenceStore.getPassword());
        assertTrue(CallingModuleManager.isInitialized());
        assertTrue(ConfigManager.getInstance().getConfigDetails().isCallVoipEnabled());
    }

    @Test
    public void wrongPasswordShowsItsErrorAndStays() throws Exception {
        LauncherActivity launcher = signIn("xsi.example.com", TestSupport.USER, "wrong");

        TestSupport.waitFor(() -> !error(launcher).isEmpty());
        assertEquals("The user name or password is wrong.", error(launcher));
        assertNull(nextStarted(launcher));
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void emptyServerShowsTheInvalidHostMessage() throws Exception {
        LauncherActivity launcher = signIn("", TestSupport.USER, TestSupport.PASSWORD);

        TestSupport.waitFor(() -> !error(launcher).isEmpty());
        assertEquals("The server address is not valid.", error(launcher));
    }

    @Test
    public void storedCredentialsSignInFast() throws Exception {
        PreferenceStore.putString("uServerAdd", TestSupport.SERVER);
        PreferenceStore.putString("uAction", "/xsi-actions");
        PreferenceStore.getInstance().setCurrentUser(TestSupport.USER);
        PreferenceStore.putPassword(TestSupport.PASSWORD);
        PreferenceStore.putSecureString("KEY_GCM_TOKEN", "token-1");
        PreferenceStore.putSecureString("PROFILE_DATA",
                new Gson().toJson(TestSupport.signedInRequestManager().getUserProfile()));

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        TestSupport.waitFor(() -> nextStarted(launcher) != null);
        assertEquals(HomeScreenActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
        assertEquals(TestSupport.USER, org.belrito.iris.contacts.UserProfileManager.getInstance().getCredentials().getUserName());
    }

    @Test
    public void updatePasswordDialogChangesThePasswordAndIsDismissed() throws Exception {
        TestSupport.signIn();
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        HomeScreenActivity home = controller.get();

        LoginHelper.showUpdatePasswordDialog(home);
        UpdatePasswordFragment dialog = (UpdatePasswordFragment) home.getFragmentHelper().findFragmentByTag(UpdatePasswordFragment.TAG);
        assertNotNull(dialog);
        assertFalse("a forced update can't be cancelled", dialog.isCancelable());
        ((EditText) dialog.getView().findViewById(R.id.old_password)).setText(TestSupport.PASSWORD);
        ((EditText) dialog.getView().findViewById(R.id.new_password)).setText("New-Pass-2");
        ((EditText) dialog.getView().findViewById(R.id.confirm_password)).setText("New-Pass-2");
        dialog.getView().findViewById(R.id.update_password).performClick();
        TestSupport.waitFor(() -> home.getFragmentHelper().findFragmentByTag(UpdatePasswordFragment.TAG) == null);
        assertEquals("New-Pass-2", XsiServer.get().state.get("password").getAsString());
        assertEquals("New-Pass-2", PreferenceStore.getPassword());

        LoginHelper.showUpdatePasswordDialog(home);
        assertNotNull(home.getFragmentHelper().findFragmentByTag(UpdatePasswordFragment.TAG));
        LoginHelper.dismissUpdatePasswordDialog(home);
        assertNull(home.getFragmentHelper().findFragmentByTag(UpdatePasswordFragment.TAG));
    }
}
