/*
 * Looks up Android resource ids by reflection on the static fields of the package's generated
 * R$<type> class. It returns -1 for a null context, an empty type or name, or any lookup failure.
 */
package com.tellatra.musicbox;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Field;

public class ResourceIdHelper {
    
    public static int getResourceId(Context context, String type, String name) {
        int resourceId = -1;
        if(context!=null && !(TextUtils.isEmpty(type) || TextUtils.isEmpty(name))) {
            try {
                String clazzName = context.getPackageName() + ".R$" + type;
                Class<?> clazz = Class.forName(clazzName);
                Field field = clazz.getField(name);
                resourceId = field.getInt(clazz);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resourceId;
    }
    
    /**
     * Returns the string for a resource name, or null when no id is found.
     */
    public static String getCustomVarInStringResource(Context context, String name) {
        String customVar = null;
        int id = getResourceId(context, "string", name);
        if (id != -1) {
            customVar = context.getString(id);
        }
        return customVar;
    }
    
}
