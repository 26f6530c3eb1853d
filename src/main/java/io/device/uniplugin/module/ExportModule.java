/*
 * Writes table data from JavaScript to an .xlsx file under /sdcard through ExcelUtils.createXlsx.
 * toXLSX first requests storage permission if it is missing. It then builds the folder from
 * options.path and the file name from options.name or the current time, and checks both with
 * isInsideFolder so that they resolve inside /sdcard. Finally it maps data.th to headers and
 * property keys and data.td to rows, returning a fail JSON at the first stage that goes wrong.
 */
package io.device.uniplugin.module;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.device.uniplugin.utils.CallBackJson;
import io.device.uniplugin.utils.ExcelUtils;
import io.device.uniplugin.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExportModule extends UniModule {
    private final String TAG = "ExportModule";

    final int REQUEST_CODE = 100001;
    private static final String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    @UniJSMethod(uiThread = false)
    public JSONObject toXLSX(JSONObject options) {
        if (options == null) {
            return CallBackJson.onFail("options is null");
        }
        LogUtil.i(TAG, "toXLSX option=" + options);
        if (!options.containsKey("data")) {
            return CallBackJson.onFail("missing data parameter");
        }
        // The permission request is asynchronous: this method does not wait for the answer and
        // goes on to create folders and write the file in the same call; the answer only reaches
        // onRequestPermissionsResult.
        if (mUniSDKInstance.getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mUniSDKInstance.getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    mUniSDKInstance.getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                LogUtil.i(TAG, "Permission check checkSelfPermission");
                Activity activity = (Activity) mUniSDKInstance.getContext();
                PermissionControler.requestPermissions(activity, permissions, REQUEST_CODE);
            }
        }


        String path = "";
        try {
            if (options.containsKey("path")) {
                path = "/sdcard/" + options.getString("path");
            } else {
                path = "/sdcard/UHF";
            }
            // Strips one trailing slash or backslash so that the later File.separator join does
            // not double it; only a single trailing character is removed.
            if (path.endsWith("/") || path.endsWith("\\")) {
                path = path.substring(0, path.length() - 1);
            }

            File filePath = new File(path);
            // Rejects any folder whose canonical path is not under the canonical path of /sdcard;
            // for example, path "../x" gives "/sdcard/../x", which resolves outside it, so a fail
            // result is returned before any folder is made.
            if (!isInsideFolder(new File("/sdcard"), filePath)) {
                return CallBackJson.onFail("path parameter error:" + path);
            }
            if (!filePath.exists()) {
                filePath.mkdirs();
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "path:" + e);
            return CallBackJson.onFail("path parameter error:" + e.getMessage());
        }


        try {
            if (options.containsKey("name")) {
                path = path + File.separator + options.getString("name") + ".xlsx";
            } else {
                path = path + File.separator + getTimes() + ".xlsx";
            }
            // Checked again because name also comes from the caller; a name with enough "../"
            // segments to leave /sdcard is rejected here.
            if (!isInsideFolder(new File("/sdcard"), new File(path))) {
                return CallBackJson.onFail("name parameter error:" + path);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "name:" + e);
            return CallBackJson.onFail("name parameter error:" + e.getMessage());
        }


        String[] heads;
        List<String[]> data = new ArrayList<>();

        try {
            // th is a list of {name, prop}: name becomes the header text and prop the key read
            // from each td object. For example, th [{name:"Tag",prop:"epc"}] with td [{epc:"E2"}]
            // gives the header "Tag" and the row ["E2"]. A missing th or td makes the array null,
            // and the exception this causes is returned as a data parameter error.
            JSONObject dataJson = options.getJSONObject("data");
            JSONArray thArray = dataJson.getJSONArray("th");
            heads = new String[thArray.size()];
            String[] prop = new String[thArray.size()];
            for (int i = 0; i < thArray.size(); i++) {
                heads[i] = thArray.getJSONObject(i).getString("name");
                prop[i] = thArray.getJSONObject(i).getString("prop");
            }

            JSONArray tdArray = dataJson.getJSONArray("td");
            for (int i = 0; i < tdArray.size(); i++) {
                JSONObject jsonObject = tdArray.getJSONObject(i);
                String[] row = new String[heads.length];

                for (int j = 0; j < heads.length; j++) {
                    // Each row has exactly as many cells as there are headers; a key absent from
                    // the td object gives a null cell, and keys that no prop names are ignored.
                    row[j] = jsonObject.getString(prop[j]);
                }

                data.add(row);
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "data:" + e);
            return CallBackJson.onFail("data parameter error:" + e.getMessage());
        }


        LogUtil.i(TAG, "Data parsing successful, path=" + path);

        boolean created = ExcelUtils.createXlsx(new File(path), heads, data);
        LogUtil.i(TAG, "createXlsx res=" + created);

        return created ? CallBackJson.onSuccess("success") : CallBackJson.onFail("fail");
    }


    /**
     * Adding the separator to the prefix stops a sibling such as /sdcard2/x from matching the base
     * /sdcard; the base folder itself also counts as inside.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * 获取当前日期
     */
    private String getTimes() {
        // Underscores take the place of colons in the time part, so the default file name contains
        // no colons.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }


    /**
     * Only logs the outcome of each permission for REQUEST_CODE; nothing here retries the export.
     */
    @Override
    @Deprecated
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE:
                for (int i = 0; i < permissions.length; i++) {
                    String preName = permissions[i];
                    int granted = grantResults[i];
                    if (granted == PackageManager.PERMISSION_GRANTED) {
                        LogUtil.i(TAG, "onRequestPermissionsResult: " + preName + " granted");
                    } else {
                        LogUtil.i(TAG, "onRequestPermissionsResult: " + preName + " denied");
                    }
                }
                break;
        }
    }
}
