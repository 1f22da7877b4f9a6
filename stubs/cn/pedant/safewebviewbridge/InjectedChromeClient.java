/*
 * Stand-in for cn.pedant.safewebviewbridge.InjectedChromeClient (the "Safe Java-JS WebView Bridge" library,
 * served by no package registry). It exposes the public static methods of a scope class to the page as
 * window.<name>.<method>(...): once the page has loaded past 25%, a script is injected whose functions turn each
 * call into prompt(JSON {method, args}, name); onJsPrompt runs the static method (the WebView first, then the
 * page's arguments) and answers {code, result} as JSON. The page's file chooser callback is handed on to the
 * given receiver.
 */
package cn.pedant.safewebviewbridge;

import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.callback.ValueCallback2;

public class InjectedChromeClient extends WebChromeClient {

    private final String injectedName;
    private final ValueCallback2<ValueCallback<Uri[]>> fileChooser;
    private final Map<String, Method> methods = new HashMap<>();
    private final String script;
    private boolean injected;

    public InjectedChromeClient(String injectedName, Class<?> scope, ValueCallback2<ValueCallback<Uri[]>> fileChooser) {
        this.injectedName = injectedName;
        this.fileChooser = fileChooser;
        StringBuilder js = new StringBuilder("javascript:(function(){var b={};");
        for (Method method : scope.getDeclaredMethods()) {
            int modifiers = method.getModifiers();
            if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)) {
                // Methods are kept by name alone, so of overloaded scope methods only the one
                // getDeclaredMethods lists last can be called. The library instead tells overloads
                // apart by a signature built from the argument types.
                methods.put(method.getName(), method);
                js.append("b.").append(method.getName())
                        .append("=function(){var r=JSON.parse(prompt(JSON.stringify({method:'").append(method.getName())
                        .append("',args:Array.prototype.slice.call(arguments)}),'").append(injectedName)
                        .append("'));if(r.code!=200)throw new Error(r.result);return r.result;};");
            }
        }
        script = js.append("window.").append(injectedName).append("=b;})()").toString();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress <= 25) {
            injected = false;
        } else if (!injected) {
            view.loadUrl(script);
            injected = true;
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (!injectedName.equals(defaultValue)) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        result.confirm(call(view, message));
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        fileChooser.setValue(filePathCallback);
        return true;
    }

    /** Runs one page call {method, args} and returns {code, result} as JSON text. */
    private String call(WebView view, String message) {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(message);
            Method method = methods.get(request.getString("method"));
            if (method == null) {
                throw new NoSuchMethodException(injectedName + "." + request.getString("method"));
            }
            JSONArray args = request.optJSONArray("args");
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            values[0] = view;
            for (int i = 1; i < types.length; i++) {
                values[i] = convert(args == null ? null : args.opt(i - 1), types[i]);
            }
            Object value = method.invoke(null, values);
            answer.put("code", 200);
            answer.put("result", value == null ? JSONObject.NULL : value);
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            try {
                answer.put("code", 500);
                answer.put("result", String.valueOf(cause.getMessage()));
            } catch (Exception ignored) {
            }
        }
        return answer.toString();
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf(String.valueOf(value));
        }
        return value == null || value == JSONObject.NULL ? null : type == String.class ? value.toString() : value;
    }
}
