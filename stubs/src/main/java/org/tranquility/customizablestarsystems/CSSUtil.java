// Stand-in for Customizable Star Systems: the systems of its configuration, from the stand-in's copy of it.
package org.tranquility.customizablestarsystems;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CSSUtil {
    public static JSONObject getMergedSystemJSON() throws JSONException, IOException {
        return standin.Content.cssSystems();
    }
}
