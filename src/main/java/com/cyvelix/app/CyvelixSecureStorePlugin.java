package com.cyvelix.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/** Keeps the page's values in the app's private storage. */
@CapacitorPlugin(name = "CyvelixSecureStore")
public class CyvelixSecureStorePlugin extends Plugin {
    private SharedPreferences store() {
        return getContext().getSharedPreferences("cyvelix-secure-store", Context.MODE_PRIVATE);
    }

    /** The call's key, or null after rejecting a call without one. */
    private String key(PluginCall call) {
        String key = call.getString("key");
        if (key != null && !key.isEmpty()) return key;
        call.reject("Missing key");
        return null;
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = key(call);
        if (key == null) return;
        store().edit().putString(key, call.getString("value")).apply();
        call.resolve();
    }

    @PluginMethod
    public void get(PluginCall call) {
        String key = key(call);
        if (key == null) return;
        String value = store().getString(key, null);
        JSObject result = new JSObject();
        result.put("value", value == null ? JSONObject.NULL : value);
        call.resolve(result);
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = key(call);
        if (key == null) return;
        store().edit().remove(key).apply();
        call.resolve();
    }
}
