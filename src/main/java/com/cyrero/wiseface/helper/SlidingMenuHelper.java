/*
 * Reads a list of menu entries from a raw JSON resource with Gson through a wrapper whose data
 * list is returned, and closes the reader whether or not parsing succeeds.
 */
package com.cyrero.wiseface.helper;

import android.content.Context;

import com.cyrero.wiseface.entity.MenuInfo;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

public class SlidingMenuHelper {
    class MenuInfoWrap extends GSONArrayWrap<MenuInfo> {
    }

    public static List<MenuInfo> loadSlidingMenu(Context ctx, int rawId) {
        Gson gson = new Gson();
        Reader reader = new InputStreamReader(ctx.getResources().openRawResource(rawId));
        try {
            MenuInfoWrap wrap = gson.fromJson(reader, MenuInfoWrap.class);
            return wrap.getData();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }

}
