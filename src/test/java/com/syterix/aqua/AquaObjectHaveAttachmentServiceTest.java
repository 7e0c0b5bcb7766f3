/*
 * Logs in to the configured server, queues two upload entries for the user, and checks that the
 * queue is listed per parent path. It then runs the service on the test thread for each entry. The
 * test expects the first object to be stored with its title and dropped from the queue, while the
 * second stays queued under its own parent.
 */
package com.syterix.aqua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syterix.aqua.object.aquaObject;
import com.syterix.aqua.object.aquaObjectHaveAttachment;
import com.syterix.mylibbase.handler.WeakHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AquaObjectHaveAttachmentServiceTest {

    /**
     * Builds an object with a title in its metadata, marks it uploading and records it in the
     * user's queue, failing the test if that is refused.
     */
    private static aquaObjectHaveAttachment task(aqua a, String path, String title) throws Exception {
        aquaObjectHaveAttachment o = new aquaObjectHaveAttachment(a, null);
        o.setPathAndName(path);
        o.setUpdateMetadata(null, "text/plain", new JSONObject().put("title", title));
        o.uploadStatus = aquaObject.UPLOAD_STATUS_UPLOADING;
        assertTrue(AquaObjectHaveAttachmentService.addAquaObjectHaveAttachment(a.mUserName, o));
        return o;
    }

    private static List<String> pending(aqua a, String parentURI) {
        List<String> names = new ArrayList<>();
        for (aquaObjectHaveAttachment o : AquaObjectHaveAttachmentService.getUploadAquaObjectHaveAttachment(a, parentURI)) names.add(o.objectName);
        return names;
    }

    @Test
    public void aQueuedObjectIsCreatedAndItsTaskKeptOnlyUntilThen() throws Exception {
        Properties s = StandIns.start().settings;
        aqua a = new aqua(RuntimeEnvironment.getApplication(), s.getProperty("AquaAddress"), s.getProperty("AquaDomainURI"));
        assertTrue(a.login(s.getProperty("AquaUserName"), s.getProperty("AquaUserPassword")));
        String root = a.formatPath("${userRoot}/");
        aquaObjectHaveAttachment done = task(a, root + "post1", "第一篇");
        aquaObjectHaveAttachment stuck = task(a, root + "nofolder/post2", "第二篇");
        // Listing is per parent: root shows only post1, not post2, which sits under nofolder/.
        assertEquals(List.of("post1"), pending(a, root));
        assertSame(stuck, AquaObjectHaveAttachmentService.getUploadAquaObjectHaveAttachment(a, root + "nofolder/").get(0));

        for (aquaObjectHaveAttachment o : new aquaObjectHaveAttachment[] { done, stuck }) {
            AquaObjectHaveAttachmentService.Task t = new AquaObjectHaveAttachmentService.Task();
            t.obj = o;
            t.whandler = new WeakHandler();
            // run() is called directly, on the test thread.
            new AquaObjectHaveAttachmentService(t).run();
        }
        // Reads post1 back with its title field to check that the upload stored the metadata.
        aquaObject stored = new aquaObject(a, aqua.CONTENT_TYPE_OBJECT, root + "post1", new String[] { "title" }, true);
        assertEquals("第一篇", stored.metadata.getString("title"));
        assertEquals(List.of(), pending(a, root));
        assertEquals(List.of("post2"), pending(a, root + "nofolder/"));
    }
}
