/*
 * Updates the current user's stored list settings for a form by changing the visibility flag of
 * chosen columns. The setting is a JSON array of column objects. Each column whose listFieldKey
 * appears in the map gets visible set to 11 for true or 10 for false, and the array is written
 * back.
 */
package kd.fi.bcm.business.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.LongUtil;

/**
 *  通用方法工具类
 */
public class CommonToolUtil {


    /**
     * JSON property naming the column in each setting entry.
     */
    private static final String  listFieldKey= "listFieldKey";

    /**
     * JSON property holding the 11 or 10 visibility code.
     */
    private static final String Visible = "visible";



    /**
     * 设置当前用户列表字段的可见性
     * @param entityForm  userSetting表的form id
     * @param param  字段标识与是否可见，可见写入11，不可见写入10
     */
    public static void setFieldVisUserSetting(String entityForm,Map<String,Boolean> param){
        String setting = UserConfigServiceHelper.getSetting(LongUtil.toLong(RequestContext.get().getUserId()), entityForm);

        // Without a stored setting nothing is changed or saved, so existing columns can be updated
        // but none are added.
        if (!StringUtils.isEmpty(setting)) {
            String fieldKey=null;
            // 转化
            JSONArray array = JSONObject.parseArray(setting);
            for (Object o : array) {
                 fieldKey=((JSONObject) o).getString(listFieldKey);
                 // Columns missing from the map keep their current visibility value.
                 if (param.containsKey(fieldKey)){
                     ((JSONObject) o).put(Visible, param.get(fieldKey) ? 11 : 10);
                 }
            }
            // 保存
            UserConfigServiceHelper.setSetting(LongUtil.toLong(RequestContext.get().getUserId()), entityForm, array.toJSONString());
        }
    }
}
