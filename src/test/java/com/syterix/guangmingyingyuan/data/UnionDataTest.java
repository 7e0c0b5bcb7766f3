/*
 * Exercises UnionData's login and registration, with StandIns started afresh before each test.
 * await() turns each asynchronous Callback into a string, so the steps can be asserted one after
 * another. The login test seeds the "user_data" store with a wrong password and follows the two
 * calls that end with a logged-in guest. The registration test tries a number one digit short, a
 * number refused with code 444, and a valid one. It then registers the valid number again with no
 * current user.
 */
package com.syterix.guangmingyingyuan.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.mylibaquapaas.UserRequest;
import com.syterix.mylibbase.MySysData;
import com.syterix.mylibxhr.Callback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnionDataTest {
    private Application app;

    @Before
    public void setUp() {
        // Runs before each test. Each test calls UnionData.init itself, after seeding the store
        // when it needs a saved user.
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        SettingDefaultValue.init(app);
    }

    /** Waits for the callback: "success", or the code of the failure. */
    private static String await(Consumer<Callback<Object>> call) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Holds "success" or the fail code as text. It stays null only if neither callback ran,
        // and the latch assertion catches that first.
        String[] outcome = {null};
        call.accept(new Callback<Object>(false) {
            @Override
            public void success() {
                outcome[0] = "success";
                done.countDown();
            }

            @Override
            public void fail(int failCode, String msg) {
                outcome[0] = String.valueOf(failCode);
                done.countDown();
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return outcome[0];
    }

    @Test
    public void loginFallsBackToTheGuestWhoThenLogsIn() throws InterruptedException {
        MySysData userData = new MySysData(app, "user_data");
        userData.putString(UnionData.KEY_USER_NAME, "11010119800101001211");
        userData.putString(UnionData.KEY_PASSWORD, "wrong");
        // init runs after the puts, so aquaPaaSUser starts out with the saved name before any
        // login is tried.
        UnionData.init(app);
        assertEquals("11010119800101001211", UnionData.aquaPaaSUser.user_name);

        // The saved user is refused: the saved name is dropped and a guest comes in, not logged in yet.
        assertEquals("success", await(cb -> UnionData.loginAquaPaaSUser(app, cb)));
        assertEquals(SettingDefaultValue.GuestUserName, UnionData.aquaPaaSUser.user_name);
        assertFalse(UnionData.aquaPaaSUser.getIsLogin());
        assertNull(userData.getString(UnionData.KEY_USER_NAME, null));

        // A second call is needed to log the guest in; after it the user name reads "guest".
        assertEquals("success", await(cb -> UnionData.loginAquaPaaSUser(app, cb)));
        assertTrue(UnionData.aquaPaaSUser.getIsLogin());
        assertEquals("guest", UnionData.aquaPaaSUser.user_name);
    }

    @Test
    public void registerUserChecksTheNumberRegistersAndLogsTheSameNumberInAgain() throws InterruptedException {
        UnionData.init(app);
        String number = "11010319850303003442";
        // substring(1) drops the first digit, leaving 19 digits, which fails with code 0.
        assertEquals("0", await(cb -> UnionData.registerUser(app, number.substring(1), cb)));
        assertEquals("444", await(cb -> UnionData.registerUser(app, "99999999999999999999", cb)));
        // Neither failure above registered the number: checkUserNameSync is false here and true
        // once registering succeeds.
        assertFalse(UserRequest.checkUserNameSync(UnionData.aquaPaaS, number, true).isSuccess());

        assertEquals("success", await(cb -> UnionData.registerUser(app, number, cb)));
        assertTrue(UserRequest.checkUserNameSync(UnionData.aquaPaaS, number, true).isSuccess());
        // Success saves the number under KEY_USER_NAME in the store and makes it the current user.
        assertEquals(number, new MySysData(app, "user_data").getString(UnionData.KEY_USER_NAME, null));
        assertEquals(number, UnionData.aquaPaaSUser.user_name);

        // With no current user, registering a number already on record still succeeds and leaves
        // that number logged in.
        UnionData.aquaPaaSUser = null;
        assertEquals("success", await(cb -> UnionData.registerUser(app, number, cb)));
        assertTrue(UnionData.aquaPaaSUser.getIsLogin());
        assertEquals(number, UnionData.aquaPaaSUser.user_name);
    }
}
