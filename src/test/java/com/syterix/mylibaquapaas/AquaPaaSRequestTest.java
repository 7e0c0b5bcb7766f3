/*
 * Checks how NodeRequest.getNodeSync handles an access token the server rejects. A token obtained
 * within the last 3 s is kept and the failed request returns null. An older token is dropped, and
 * the user logs in again once so that the request succeeds. The server address, keys and tree name
 * come from the settings that the startup call returns.
 */
package com.syterix.mylibaquapaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syterix.mylibaquapaas.navigation.NodeRequest;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AquaPaaSRequestTest {

    @Test
    public void aRejectedTokenIsDroppedAndTheUserLogsInAgainOnce() {
        Properties settings = StandIns.start().settings;
        User user = new User(new AquaPaas(settings.getProperty("AquaPaaSAddress"), null, null, settings.getProperty("AquaPaaSAppKey"),
                settings.getProperty("AquaPaaSAppSecret"), "mobile"), "guest", "guest", User.EUserType.DEFAULT);
        NodeRequest.GetNodeReqParam root = new NodeRequest.GetNodeReqParam.Builder().tree_name(settings.getProperty("RootTreeName")).build();
        // A real login first, so that getTokenTime is recent.
        assertTrue(user.login(true).isSuccess());

        // A token that another thread may have just got (at most 3 s old) is kept, and the 400 stands.
        user.access_token = "unknown";
        // The bad token is fresh by its time, so it is kept and the request returns null.
        assertNull(NodeRequest.getNodeSync(user, root, true));
        assertEquals("unknown", user.access_token);

        // Moving the token time 10 s back puts it outside the 3 s window, so the rejected token is
        // dropped this time.
        user.getTokenTime -= 10000;
        assertNotNull(NodeRequest.getNodeSync(user, root, true));
        // The retry carries a new token from the fresh login.
        assertNotEquals("unknown", user.access_token);
        assertTrue(user.getIsLogin());
    }
}
