/*
 * Exercises AppUser against a logged-in aqua session: each test writes users, groups, roles and
 * permissions as CDMI objects carrying the metadata their own toJSONObject gives, then reads them
 * back through AppUser's queries. Asynchronous calls report to handler, whose callback keeps a
 * copy of the latest message in reply. awaitReply pumps the main looper until that copy appears
 * and then clears it, so each asynchronous call needs its own awaitReply before the next one
 * starts.
 */
package com.syterix.aqua.appobject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syterix.aqua.AquaDefaultValue;
import com.syterix.aqua.aqua;
import com.syterix.aqua.object.aquaObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUserTest {
    private aqua a;
    /**
     * Set on the main looper by handler and cleared by awaitReply; a non-null value is a reply not
     * yet consumed.
     */
    private Message reply;
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        // The looper recycles a message once its callback returns, so a copy is kept rather than
        // msg itself.
        reply = Message.obtain(msg);
        return true;
    });

    @Before
    public void login() throws Exception {
        Properties s = StandIns.start().settings;
        a = new aqua(RuntimeEnvironment.getApplication(), s.getProperty("AquaAddress"), s.getProperty("AquaDomainURI"));
        // Every test starts from a logged-in session; a failed login stops the test here.
        assertTrue(a.login(s.getProperty("AquaUserName"), s.getProperty("AquaUserPassword")));
    }

    private <T extends aquaObject> T store(T o, String folder, String name) throws Exception {
        // The object goes to the folder's formatted path plus name, with the metadata section of
        // its own JSON; later steps read the stored object's objectID, so each object is stored
        // before its id is copied into another's fields.
        assertTrue(o.createCDMIObject(a.formatPath(folder) + name, o.toJSONObject().getJSONObject("metadata"), true).isSuccess());
        return o;
    }

    private AppUser user(String id, String name, int state) {
        AppUser u = new AppUser(a);
        u.Id = id;
        u.name = name;
        u.state = state;
        return u;
    }

    private Message awaitReply() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, each running what is due on the main
        // looper so handler's callback can fire.
        for (int i = 0; i < 500 && reply == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On timeout this is null, and the caller's .what then fails with a NullPointerException.
        Message m = reply;
        // Cleared so the next wait sees only a newer reply.
        reply = null;
        return m;
    }

    private static List<String> names(List<?> objects) {
        List<String> names = new ArrayList<>();
        // Any element that is not an AppUser is cast to AppUserGroup, so the list must hold only
        // these two types.
        for (Object o : objects) names.add(o instanceof AppUser ? ((AppUser) o).name : ((AppUserGroup) o).name);
        return names;
    }

    @Test
    public void usersGroupsAndRightsAreQueriedBackByMetadata() throws Exception {
        new aquaObject(a).createCDMIObject(a.formatPath(AquaDefaultValue.PermissionRootFolderPath) + "perm_read",
                new JSONObject().put(AppPermission.META_PERMISSION_RIGHT, new JSONObject().put("news", 1)), true);
        new aquaObject(a).createCDMIObject(a.formatPath(AquaDefaultValue.PermissionRootFolderPath) + "perm_write",
                new JSONObject().put(AppPermission.META_PERMISSION_RIGHT, new JSONObject().put("news", 2)), true);
        new aquaObject(a).createCDMIObject(a.formatPath(AquaDefaultValue.RoleRootFolderPath) + "teacher",
                new JSONObject().put(AppRole.META_ROLE_PERMISSION, "perm_read,perm_write"), true);
        // Role and permission lists are loaded before the lookup below, which resolves the user's
        // rights from role teacher.
        assertTrue(AppUser.getRoleList(a, true).isSuccess());
        assertTrue(AppUser.getPermissionList(a, true).isSuccess());

        AppUser leader = user("leader", "王明", AppUser.STATE_ACTIVE);
        leader.routingKey = "rk-leader";
        leader.role = "teacher";
        // teacher grants perm_read (news right 1) and perm_write (news right 2); removing
        // perm_write leaves news at 1 and only perm_read held, as the assertions at the end check.
        leader.removePermissions = "perm_write";
        store(leader, AquaDefaultValue.UserRootFolderPath, "leader");
        AppUserGroup group = new AppUserGroup(a, "一班");
        // Ids in these fields are written between commas; group is led by leader, and sub hangs
        // under group.
        group.leaderObjectId = "," + leader.objectID + ",";
        store(group, AquaDefaultValue.GroupRootFolderPath, "g1");
        AppUserGroup sub = new AppUserGroup(a, "一组");
        sub.parentGroupObjectID = "," + group.objectID + ",";
        store(sub, AquaDefaultValue.GroupRootFolderPath, "g2");
        AppUser member = user("m1", "李四", AppUser.STATE_ACTIVE);
        member.groupObjectId = sub.objectID;
        store(member, AquaDefaultValue.UserRootFolderPath, "m1");
        // An inactive member of the same subgroup; the sub-group user query returns only 李四, so 赵五
        // is left out.
        AppUser gone = user("m2", "赵五", AppUser.STATE_INACTIVE);
        gone.groupObjectId = sub.objectID;
        store(gone, AquaDefaultValue.UserRootFolderPath, "m2");
        AppUser helper = user("h1", "张三", AppUser.STATE_ACTIVE);
        helper.leaderObjectId = leader.objectID;
        store(helper, AquaDefaultValue.UserRootFolderPath, "h1");

        // Looks the user up by routing key alone; the result arrives as what 1 on handler.
        AppUser found = new AppUser(a, null, null, "rk-leader", handler);
        assertEquals(1, awaitReply().what);
        assertEquals(leader.objectID, found.objectID);
        assertEquals("王明", found.name);
        assertEquals(1, found.getModuleRight("news"));
        assertTrue(found.checkHasPermission("perm_read"));
        assertFalse(found.checkHasPermission("perm_write"));

        // Subordinates come from helper's leaderObjectId, sub-groups from group's leader field,
        // and sub-group users from the active member of sub.
        assertTrue(found.getSubordinateUserListOnline(true).isSuccess());
        assertEquals(List.of("张三"), names(found.getSubordinateUserList()));
        assertTrue(found.getSubGroupListOnline(true).isSuccess());
        assertEquals(List.of("一班"), names(found.getSubGroupList()));
        assertTrue(found.getSubGroupUserListOnline(true).isSuccess());
        assertEquals(List.of("李四"), names(found.getSubGroupUserList()));
    }

    @Test
    public void avatarUploadInStepsReplacesTheStoredOne() throws Exception {
        AppUser u = store(user("avatar", "陈六", AppUser.STATE_ACTIVE), AquaDefaultValue.UserRootFolderPath, "avatar");
        List<Integer> progress = new ArrayList<>();
        // Uploads a 150 000-byte file and then a 10-byte one for the same user; the random fill is
        // seeded by size, so each pass's bytes are fixed.
        for (int size : new int[] { 150_000, 10 }) {
            byte[] bytes = new byte[size];
            new Random(size).nextBytes(bytes);
            File file = File.createTempFile("avatar", ".jpg");
            Files.write(file.toPath(), bytes);
            u.uploadAvatar(file, (percent, o) -> progress.add(percent), handler);
            assertEquals(1, awaitReply().what);
            // The downloaded avatar must match the latest upload byte for byte, so the smaller
            // second file has replaced the first.
            try (InputStream in = new URL(u.getAvatarURL()).openStream()) {
                assertArrayEquals(bytes, in.readAllBytes());
            }
        }
        // The large file reports three steps and the small one a single 100, so across both passes
        // progress reads 33, 66, 100, 100.
        assertEquals(List.of(33, 66, 100, 100), progress);
    }
}
