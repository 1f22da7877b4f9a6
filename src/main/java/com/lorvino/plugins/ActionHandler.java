/*
 * Callback type that WebViewPlugin registers under each action name, to run that action.
 */
package com.lorvino.plugins;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

interface ActionHandler {
    void handle(JSONArray args, CallbackContext callbackContext) throws JSONException;
}
