/*
 * Maps resource references written as text to resource ids through Resources.getIdentifier.
 * parseResource accepts R.type.name for the app's own package, package.R.type.name for another
 * package, or a bare icon name that is looked up in the icon table from R.raw.icon_resources and
 * then resolved in turn. An unknown reference gives 0.
 */
package com.cyrero.wiseface.helper;

import android.content.Context;
import android.content.res.Resources;

import com.cyrero.todays.utils.IconResource;
import com.cyrero.wiseface.R;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;

/**
 * 资源解析帮助类，主要用于将文件中的资源唯一标识（Name）转化为Resources R中的资源标识Id
 */
public class ResourceHelper {
    class IconResourceWrap extends GSONArrayWrap<IconResource> {
    }

    /**
     * Filled by loadIconResources(Context), which must run before parseResource is given a bare
     * icon name, since this list starts null.
     */
    private static List<IconResource> iconResources;


    public static void loadIconResources(Context ctx) {
        iconResources = loadIconResources(ctx, R.raw.icon_resources);
    }

    public static int parseResource(Context ctx, String res) {
        int i = 0;

        if (res.startsWith("R.")) {
            // For example, R.drawable.home splits into R, drawable and home; a reference with
            // fewer than three parts throws ArrayIndexOutOfBoundsException.
            String[] parts = res.split("\\.");
            i = parseResource(ctx, ctx.getPackageName(), parts[1], parts[2]);
        } else {
            // For com.example.R.drawable.home, dot points at .R., giving the package com.example
            // and the parts R, drawable and home. A dot at 0, or none at all, means a bare icon
            // name.
            int dot = res.indexOf(".R.");
            if (dot <= 0) {
                // 按图标名称在图标资源表中查找
                for (IconResource resource : iconResources) {
                    if (resource != null) {
                        if (res.equals(resource.getIconName())) {
                            i = parseResource(ctx, resource.getIconResource());
                            break;
                        }
                    }
                }
                return i;
            }
            String p = res.substring(0, dot);
            String[] parts = res.substring(dot + 1).split("\\.");
            i = parseResource(ctx, p, parts[1], parts[2]);
        }

        return i;
    }

    /**
     * Closes the reader whether or not parsing succeeds, ignoring a failure to close it.
     */
    public static List<IconResource> loadIconResources(Context ctx, int rawId) {
        Gson gson = new Gson();
        Reader reader = new InputStreamReader(ctx.getResources().openRawResource(rawId));
        try {
            IconResourceWrap wrap = gson.fromJson(reader, IconResourceWrap.class);
            return wrap.getData();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    public static int parseResource(Context ctx, String packageName,
                                    String resType, String resName) {
        Resources resource = ctx.getResources();
        return resource.getIdentifier(resName, resType, packageName);
    }
}
