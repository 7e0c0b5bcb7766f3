package com.syterix.guangmingyingyuan.data;

import android.app.Application;
import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.mylibaquapaas.*;
import com.syterix.mylibaquapaas.announcement.AnnouncementRequest;
import com.syterix.mylibaquapaas.vod.*;
import com.syterix.mylibxhr.*;
import java.util.*;
import java.util.concurrent.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScratchPaasTest {
    static <T> T wait(java.util.function.Consumer<Callback<T>> c) throws Exception {
        CompletableFuture<Object> f = new CompletableFuture<>();
        c.accept(new Callback<T>(false) {
            public void success(T d) { f.complete(d == null ? "null" : d); }
            public void fail(int code, String m) { f.complete("FAIL " + code + " " + m); }
        });
        return (T) f.get(30, TimeUnit.SECONDS);
    }
    @Test public void scratch() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        SettingDefaultValue.init(app);
        UnionData.init(app);
        Object lic = wait(cb -> UnionData.getLisenseString((Callback) cb));
        System.out.println("LIC " + Arrays.toString((String[]) lic));
        User u = UnionData.aquaPaaSUser;
        for (String[] p : new String[][]{{"gmyy","f001"},{"gmyy","f003"}}) {
            Object r = wait(cb -> VODMovieRequest.getAssetContentURLs(u, new VODMovieRequest.GetAssetContentURLs.Builder().provider_id(p[0]).provider_asset_id(p[1]).build(), ContentEx.class, (Callback) cb));
            ContentEx c = ((ArrayList<ContentEx>) r).get(0);
            System.out.println("CONTENT " + c.getUrl(SettingDefaultValue.serverReplace) + " " + c.Bit_Rate);
        }
        Object posts = wait(cb -> AnnouncementRequest.getPostList(u, new AnnouncementRequest.GetPostListParam.Builder().topic_ext_id("topic_volunteer").build(), NewsModel.class, (Callback) cb));
        NewsModel n = ((ArrayList<NewsModel>) posts).get(0);
        System.out.println("POST " + n.title + " " + n.images_url.getUrl(null) + " " + n.topic.last_publish_time + " " + n.metadata.get_mould_voice(null) + " " + n.metadata.mould_content_img_text[0].text + " " + AquaPaas.strDateToLong(n.topic.last_publish_time));
        xhr.xhrParameter p = new xhr.xhrParameter(); p.url = n.images_url.getUrl(null);
        xhr.xhrResponse r = xhr.requestToServer(p);
        System.out.println("IMG " + r.code + " " + r.headerFields.get("Content-Type") + " " + r.result.length());
        User reg = new User(UnionData.aquaPaaS, "11010119800101001211", "Gm001211", User.EUserType.DEFAULT);
        Object d = wait(cb -> UserRequest.getUser(reg, new UserRequest.GetUserReqParam(), (Callback) cb));
        System.out.println("USER " + ((UserDetail) d).nick_name + " " + ((UserDetail) d).metadata);
        JSONObject mj = new JSONObject().put("mobilenum", "13900000002"); Object up = wait(cb -> UserRequest.updateUser(reg, new UserRequest.UpdateUserReqParam.Builder().metadata(mj).build(), (Callback) cb));
        System.out.println("UPD " + ((xhr.xhrResponse) up).code);
        d = wait(cb -> UserRequest.getUser(reg, new UserRequest.GetUserReqParam(), (Callback) cb));
        System.out.println("USER " + ((UserDetail) d).nick_name + " " + ((UserDetail) d).metadata);
        System.out.println("CHK " + UserRequest.checkUserNameSync(UnionData.aquaPaaS, "guest", true).getCode() + " " + UserRequest.checkUserNameSync(UnionData.aquaPaaS, "nobody", true).getCode());
        GMYYBuriedPoint.buriedPointPreviewModule("Page01", 1000, 5000, null);
        Thread.sleep(1500);
        System.out.println("BP " + standin.BuriedPointStandIn.reports().get(0).point + " " + standin.BuriedPointStandIn.reports().get(0).fields);
    }
}
