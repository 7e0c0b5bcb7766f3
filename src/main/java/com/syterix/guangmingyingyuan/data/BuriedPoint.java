/*
 * Reports user actions to a server as GET requests of the form address/pointName?code=value&.... A
 * static table shared by all instances maps long field names to short codes; the first constructor
 * call fills it and each request reads it while building its URL. The three-argument buriedPoint
 * runs the two-argument one on AquaPaas.fixedThreadPool and posts its XHResult to a Handler, while
 * the two-argument form sends the request on the calling thread and returns the result.
 */
package com.syterix.guangmingyingyuan.data;

import android.os.Handler;
import android.text.TextUtils;

import com.syterix.mylibaquapaas.AquaPaas;
import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.UrlDeal;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.XHResult;
import com.syterix.mylibxhr.xhr;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于向服务器上报用户行为
 */
public class BuriedPoint {
    private static Logger Log = Logger.getLogger(BuriedPoint.class);

    /**
     * Base URL set once per instance; an empty value makes every call return a failed result
     * without contacting the server.
     */
    private String address;
    //key:fieldName,value:index
    private static final HashMap<String, String> fieldIndex = new HashMap<String, String>();

    /**
     * 用于统计
     *
     * @param address 请求地址
     */
    public BuriedPoint(String address) {
        this.address = address;
        // Locking on the shared map stops two instances built at once from both filling it, and
        // the size check makes every later constructor skip the fill.
        synchronized (fieldIndex) {
            if (fieldIndex.size() == 0) {
                fieldIndex.put("application_id", "B");
                fieldIndex.put("application_name", "C");
                fieldIndex.put("asset_id", "K");
                fieldIndex.put("asset_name", "L");
                fieldIndex.put("asset_type", "AZ");
                fieldIndex.put("bundle_info", "X");
                fieldIndex.put("bundle_paid", "AA");
                fieldIndex.put("bundle_pid", "Z");
                fieldIndex.put("channel_id", "AC");
                fieldIndex.put("channel_name", "AD");
                fieldIndex.put("content_url", "AE");
                fieldIndex.put("device_id", "S");
                fieldIndex.put("device_id_number", "AX");
                fieldIndex.put("device_type", "AY");
                fieldIndex.put("downloaded_bytes", "BF");
                fieldIndex.put("end_time", "AO");
                fieldIndex.put("entitlement_id", "D");
                fieldIndex.put("epg_server", "BH");
                fieldIndex.put("epg_template", "BG");
                fieldIndex.put("freeze_count", "BE");
                fieldIndex.put("hierarchy_uid", "AL");
                fieldIndex.put("last_view_position", "AK");
                fieldIndex.put("mac_address", "I");
                fieldIndex.put("nav_tree_name", "BA");
                fieldIndex.put("order_app_type", "AR");
                fieldIndex.put("order_id", "AM");
                fieldIndex.put("order_status", "AV");
                fieldIndex.put("original_price", "T");
                fieldIndex.put("pay_time", "AU");
                fieldIndex.put("pay_via", "AS");
                fieldIndex.put("pay_via_detail", "AT");
                fieldIndex.put("playout_delay_ms", "BD");
                fieldIndex.put("po_id", "M");
                fieldIndex.put("po_name", "N");
                fieldIndex.put("po_type", "O");
                fieldIndex.put("price", "U");
                fieldIndex.put("provider", "W");
                fieldIndex.put("provider_asset_id", "P");
                fieldIndex.put("provider_id", "Q");
                fieldIndex.put("purchase_time", "F");
                fieldIndex.put("pv_duration_ms", "BK");
                fieldIndex.put("pv_enter_time_utc_ms", "BI");
                fieldIndex.put("pv_quit_time_utc_ms", "BJ");
                fieldIndex.put("pv_type", "BT");
                fieldIndex.put("r_click_time_utc_ms", "BM");
                fieldIndex.put("r_id", "BL");
                fieldIndex.put("r_object_id", "BQ");
                fieldIndex.put("r_object_name", "BR");
                fieldIndex.put("r_object_sequence", "BS");
                fieldIndex.put("r_object_type", "BP");
                fieldIndex.put("r_scenario_id", "BN");
                fieldIndex.put("r_scenario_name", "BO");
                fieldIndex.put("reason_code", "AJ");
                fieldIndex.put("server_session_id", "A");
                fieldIndex.put("service_group_id", "V");
                fieldIndex.put("service_package_id", "AB");
                fieldIndex.put("service_package_name", "Y");
                fieldIndex.put("service_provider", "AP");
                fieldIndex.put("smart_card_id", "J");
                fieldIndex.put("smart_card_id_number", "AW");
                fieldIndex.put("start_time", "AN");
                fieldIndex.put("status_description", "AI");
                fieldIndex.put("subscriber_id", "G");
                fieldIndex.put("subscriber_name", "H");
                fieldIndex.put("teardown_reason", "AG");
                fieldIndex.put("terminate_reason", "AH");
                fieldIndex.put("ticket_id", "R");
                fieldIndex.put("view_begin_time", "E");
                fieldIndex.put("view_begin_time_utc_ms", "BB");
                fieldIndex.put("view_end_time", "AF");
                fieldIndex.put("view_end_time_utc_ms", "BC");

                fieldIndex.put("order_object_type", "BU");
                fieldIndex.put("asset_duration_second", "CH");
                fieldIndex.put("page_id", "CD");
                fieldIndex.put("nav_tree_id", "BA");
                fieldIndex.put("column_id", "CE");
                fieldIndex.put("column_name", "CF");
            }
        }
    }

    /**
     * 发送埋点数据请求--阻塞
     *
     * @param pointName 埋点名称
     * @param parameter 请求参数
     * @return 请求结果
     */
    public XHResult buriedPoint(String pointName, JSONObject parameter) {
        // Starts as a failure, so each early return and the case with no usable fields report
        // isSuccess false.
        XHResult result = new XHResult(false);
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(pointName) || parameter == null) {
            return result;
        }
        xhr.xhrParameter xhrParameter = new xhr.xhrParameter();
        String data = "";
        // The trailing "?" stays even when no field survives, but then no request is sent.
        xhrParameter.url = address + "/" + pointName + "?";
        JSONArray names = parameter.names();
        if (names != null && names.length() > 0) {
            for (int i = 0; i < names.length(); i++) {
                String key = JSONUtils.getString(names, i);
                // Keys missing from the table are sent under their own name, so {"foo":"1"} adds
                // foo=1.
                String index = fieldIndex.get(key);
                if (TextUtils.isEmpty(index)) {
                    index = key;
                }
                String value = JSONUtils.getString(parameter, key);
                // Fields whose value JSONUtils.getString reads as empty are dropped, so
                // {"asset_id":"","price":"5"} sends only U=5.
                if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(index)) {
                    // Only the value is encoded; the code or raw key in front of it is added as it
                    // is.
                    String encodeValue = UrlDeal.encodeURIComponent(value);
                    data += "&" + index + "=" + encodeValue;
                }
            }
        }
        // If every field was dropped, no request is made and the failed result is returned.
        if (!TextUtils.isEmpty(data)) {
            // Each field was prefixed with "&", and this drops the first one. For example,
            // {"asset_id":"42","page_id":"7"} gives address/pointName?K=42&CD=7, with the fields
            // in the order parameter.names() returns them.
            data = data.substring(1);
            xhrParameter.url += data;
            Log.info("url=" + xhrParameter.url);
            // isSuccess is set only when the response reports success; the response is attached to
            // the result either way.
            result.setResponse(xhr.requestToServer(xhrParameter));
            if (result.isResponseSuccess()) {
                result.setIsSuccess(true);
            }
        }
        return result;
    }

    /**
     * 发送埋点数据请求--异步
     *
     * @param pointName 埋点名称
     * @param parameter 请求参数
     * @param wHandler  接收请求结果
     */
    public void buriedPoint(String pointName, JSONObject parameter, Handler wHandler) {
        // Both arguments go into one JSONObject because MyRunnable carries a single object into
        // run, which reads them back under the same keys.
        JSONObject obj = new JSONObject();
        JSONUtils.put(obj, "pointName", pointName);
        JSONUtils.put(obj, "parameter", parameter);
        // The blocking overload runs on a pool thread, so the caller does not wait for the network
        // request.
        AquaPaas.fixedThreadPool.execute(new MyRunnable(obj, wHandler) {
            @Override
            public void run() {
                JSONObject obj = (JSONObject) this.obj;
                String pointName = JSONUtils.getString(obj, "pointName");
                JSONObject parameter = JSONUtils.getJSONObject(obj, "parameter");
                // Calls the two-argument overload of the enclosing instance, so the request uses
                // that instance's address.
                XHResult result = buriedPoint(pointName, parameter);
                // The result is posted whether or not the request succeeded. With no handler
                // given, nothing is sent.
                wHandler.sendMessage(result.toMessage());
            }
        });
    }
}
