/*
 * Pairs a permission string with two string resource ids used to display it: a function
 * description and a permission label. Both ids start as generic defaults. setPermissionId replaces
 * them by scanning the permission XML resource for a permission tag whose third attribute equals
 * the value. It then resolves the first and second attribute values as R.string field names by
 * reflection.
 */
package com.valnera.permission;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.valnera.app.ty.cardspremote.R;

import java.lang.reflect.Field;

public class PermissionItem {

    private String mValue;

    private int mFunctionId;

    private int mPermissionId;

    public PermissionItem(String value) {
        mValue = value;
        mFunctionId = R.string.function;
        mPermissionId = R.string.permission;
    }

    public String getValue() {
        return mValue;
    }

    public int getFunctionId() {
        return mFunctionId;
    }

    public int getPermissionId() {
        return mPermissionId;
    }

    public void setPermissionId(Context context) {
        XmlResourceParser resParser = context.getResources().getXml(R.xml.permission);
        try {
            while (resParser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (resParser.getEventType() == XmlResourceParser.START_TAG) {
                    if (resParser.getName().equals("permission")) {
                        if (resParser.getAttributeValue(2).equals(mValue)) {
                            // getInt reads a static field, so its argument is ignored; a missing
                            // field throws and ends the scan, and any id already assigned stays as
                            // it is.
                            Field f = R.string.class.getField(resParser.getAttributeValue(0));
                            mFunctionId = f.getInt(f.getName());
                            f = R.string.class.getField(resParser.getAttributeValue(1));
                            mPermissionId = f.getInt(f.getName());
                        }
                    }
                }
                resParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            resParser.close();
        }
    }
}
