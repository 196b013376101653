/*
 * Turns the annotated getters of any object into caption/value rows and inflates them into a view
 * group. populate reads each public get method marked with Describle whose order is positive,
 * takes its caption from a string resource or the annotation text, formats its return value
 * through populateValue, and sorts the rows by order. inflaterNameValuePropertyLayout then adds
 * one item_record_info row per entry.
 */
package com.cyrero.wiseface.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrero.todays.beans.Describle;
import com.cyrero.wiseface.R;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 名称值帮助类，将数据对象的方法转化为名称及其值
 */
public class NameValueLayoutHelper {

    /**
     * Appends rows after any children the parent already has, so calling it twice shows every row
     * twice. Rows are inflated without a parent, so the layout attributes on each row's root are
     * dropped and the parent's defaults apply.
     */
    public static void inflaterNameValuePropertyLayout(Context ctx, List<ValueInfo> values, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        for (ValueInfo val : values) {
            View record = inflater.inflate(R.layout.item_record_info, null);
            TextView caption = (TextView) record.findViewById(R.id.textCaption);
            TextView value = (TextView) record.findViewById(R.id.textValue);
            if (val.getValue() != null) {
                value.setText(val.getValue());
            } else {
                value.setText("");
            }

            caption.setText(val.getCaption());
            parent.addView(record);
        }
        parent.requestLayout();
    }

    /**
     * A null obj yields an empty list. The result comes from Arrays.asList and is fixed-size, so
     * add or remove on it throws UnsupportedOperationException.
     */
    public static List<ValueInfo> populate(Context ctx, Object obj) {
        ArrayList<ValueInfo> values = new ArrayList<ValueInfo>();
        if (obj != null) {
            Class<?> clzz = obj.getClass();
            // 只能取public
            Method[] methods = clzz.getMethods();
            String methodName;
            for (Method method : methods) {
                methodName = method.getName();
                if (methodName.startsWith("get")) {
                    // valKey is the name after the get prefix; for example, getUserName gives
                    // UserName.
                    String valKey = methodName.substring(3);
                    Describle desc = method.getAnnotation(Describle.class);
                    // Getters without the annotation, or with an order of 0 or below, are left
                    // out.
                    if (desc != null && desc.order() > 0) {
                        ValueInfo val = new ValueInfo();
                        String cap = desc.caption();
                        val.setValueKey(valKey);
                        // A non-zero value() is a string resource id and replaces the caption()
                        // text.
                        if (desc.value() != 0) {
                            cap = ctx.getString(desc.value());
                        }
                        val.setCaption(cap);
                        val.setValue(populateValue(method, obj));
                        val.setOrder(desc.order());
                        values.add(val);
                    }
                }
            }
        }

        ValueInfo[] cs = new ValueInfo[values.size()];
        values.toArray(cs);
        // The sort is stable, so entries with the same order keep the order they were found in.
        Arrays.sort(cs, new Comparator<ValueInfo>() {
            public int compare(ValueInfo object1, ValueInfo object2) {
                return object1.getOrder() > object2.getOrder() ? 1
                        : object1.getOrder() < object2.getOrder() ? -1 : 0;
            }

        });
        return Arrays.asList(cs);
    }

    /**
     * Calls the getter with no arguments and formats the result by its declared return type: Date
     * as yyyy/MM/dd HH:mm:ss, float and double with at most two decimals, and int, long, boolean
     * and String as plain text. A null result, any other return type, or any error thrown by the
     * call (such as a getter that needs arguments) gives an empty string.
     */
    @SuppressLint("SimpleDateFormat")
    public static String populateValue(Method method, Object obj) {
        try {
            Object retValue = method.invoke(obj);
            if (retValue != null) {
                Class<?> returnType = method.getReturnType();
                if (retValue != null) {
                    if (returnType.equals(Date.class)) {
                        Date dt = (Date) retValue;
                        SimpleDateFormat format = new SimpleDateFormat(
                                "yyyy/MM/dd HH:mm:ss");
                        return format.format(dt);
                    } else if (returnType.equals(String.class)) {
                        return (String) retValue;
                    } else if (returnType.equals(Float.class)
                            || returnType.equals(float.class)) {
                        // #.## drops trailing zeros and rounds half-even, so 3.14159 becomes 3.14
                        // and 2.0 becomes 2.
                        NumberFormat format = new DecimalFormat("#.##");
                        return format.format(retValue);
                    } else if (returnType.equals(Integer.class)
                            || returnType.equals(int.class)) {
                        return retValue.toString();
                    } else if (returnType.equals(Long.class)
                            || returnType.equals(long.class)) {
                        return retValue.toString();
                    } else if (returnType.equals(Double.class)
                            || returnType.equals(double.class)) {
                        NumberFormat format = new DecimalFormat("#.##");
                        return format.format(retValue);
                    } else if (returnType.equals(Boolean.class)
                            || returnType.equals(boolean.class)) {
                        return retValue.toString();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }
}
