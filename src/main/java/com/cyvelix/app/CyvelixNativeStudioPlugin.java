package com.cyvelix.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Opens the native studio and video screens, and shows the live camera preview behind the page. */
@CapacitorPlugin(name = "CyvelixNativeStudio")
public class CyvelixNativeStudioPlugin extends Plugin {
    @PluginMethod
    public void openStudio(PluginCall call) {
        open(call, CyvelixStudioActivity.class);
    }

    @PluginMethod
    public void openVideoCreation(PluginCall call) {
        open(call, VideoCreationActivity.class);
    }

    private void open(PluginCall call, Class<?> screen) {
        String slug = call.getString("slug");
        String token = call.getString("token");
        if (slug == null || slug.isBlank() || token == null || token.isBlank()) {
            call.reject("Missing slug or token");
            return;
        }
        getActivity().startActivity(new Intent(getActivity(), screen).putExtra("slug", slug).putExtra("token", token));
        call.resolve();
    }

    @PluginMethod
    public void showLocalPreview(PluginCall call) {
        String identity = call.getString("identity");
        if (identity == null || identity.isBlank()) {
            call.reject("Missing identity");
            return;
        }
        getActivity().runOnUiThread(() -> {
            JSObject result = new JSObject();
            result.put("shown", main().showLocalPreview(identity));
            call.resolve(result);
        });
    }

    @PluginMethod
    public void hideLocalPreview(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            main().hideLocalPreview();
            call.resolve();
        });
    }

    @PluginMethod
    public void setLocalPreviewBounds(PluginCall call) {
        double left = call.getDouble("left", 0d);
        double top = call.getDouble("top", 0d);
        double width = call.getDouble("width", 1d);
        double height = call.getDouble("height", 1d);
        getActivity().runOnUiThread(() -> {
            main().setLocalPreviewBounds(left, top, width, height);
            call.resolve();
        });
    }

    private MainActivity main() {
        return (MainActivity) getActivity();
    }
}
