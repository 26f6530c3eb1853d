package io.device.uniplugin.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.List;

public class UHFUtil {
    /**
     * One entry a tag: its EPC and RSSI, and TID and USER where the scan mode read them.
     */
    public static JSONArray uhfTagListToJson(List<UHFTAGInfo> tagList) {
        JSONArray jsonArray = new JSONArray();
        for (UHFTAGInfo tag : tagList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("epc", tag.getEPC());
            if (!StringUtil.isEmpty(tag.getTid())) {
                jsonObject.put("tid", tag.getTid());
            }
            if (!StringUtil.isEmpty(tag.getUser())) {
                jsonObject.put("user", tag.getUser());
            }
            jsonObject.put("rssi", tag.getRssi());
            jsonArray.add(jsonObject);
        }
        return jsonArray;
    }
}
