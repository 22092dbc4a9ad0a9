/*
 * Routes calls from page JavaScript to annotated Java methods. importJavascriptInterface scans an
 * object for methods marked sync or async that take one context argument, and stores them under
 * lower-cased "prefix/method" keys; a built-in /meta object lets pages query that registry. A page
 * call arrives as a confirm message with a fixed prefix and a JSON body naming the api, its
 * arguments and a callback id. onJsConfirm parses it, builds a context and has invokeBridge run
 * the method on the UI thread. The context turns setReturn calls into a JavaScript call back into
 * the page, and shouldInterceptLoadRequest serves the page-side script from the app's assets.
 */
package com.calledor.yanxuan.ui;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CrossWebViewJsBridge {
    /**
     * Pairs a registered method with the object it is invoked on and whether it was marked async.
     */
    private static class InterfaceMethod {
        public Object m_target;
        public Method m_method;
        public boolean m_isAsyncInterface;

        public InterfaceMethod(Object target, Method method, boolean isAsyncInterface) {
            m_target = target;
            m_method = method;
            m_isAsyncInterface = isAsyncInterface;
        }
    }

    /**
     * Registry keyed by lower-cased "prefix/method" path, e.g. "/meta/has"; onJsConfirm
     * lower-cases the requested api before lookup, so matching ignores case.
     */
    Map<String, InterfaceMethod> m_interface = new HashMap<String, InterfaceMethod>();
    CrossWebView m_webView;

    public CrossWebViewJsBridge(CrossWebView view) {
        m_webView = view;
        // Done in the constructor so /meta/has and /meta/list exist before any other import, and
        // they appear in their own listing.
        importMetaJavascript();
    }

    private void importMetaJavascript() {
        importJavascriptInterface("/meta", new Object() {
            @CrossWebViewJsInterface
            public void has(CrossWebViewJsContext context) {
                // The api value must be a full registry key such as "/meta/list"; it is
                // lower-cased to match the stored keys.
                String api = context.getParameter("api").toLowerCase();

                // A missing api parameter comes back from getParameter as "" and is reported as
                // error code 1; otherwise code 0 is returned with true or false as data.
                if (api.equals("")) {       //没有指定api name？
                    context.setReturn(1, "缺少API参数", null);
                } else if (!m_interface.containsKey(api)) {     //没有注册到jsbridge？
                    context.setReturn(0, "", false);
                } else {
                    context.setReturn(0, "", true);
                }
            }

            @CrossWebViewJsInterface
            public void list(CrossWebViewJsContext context) {
                JSONArray result = new JSONArray();
                // Keys come out in HashMap order, so the list has no fixed ordering.
                for (Map.Entry<String, InterfaceMethod> m : m_interface.entrySet()) {
                    result.put(m.getKey());
                }
                context.setReturn(0, "", result);
            }
        });
    }

    /**
     * A later import that produces the same key replaces the earlier entry; getMethods covers only
     * public methods, including inherited ones.
     */
    public void importJavascriptInterface(String interfacePrefix, Object wrapper) {
        interfacePrefix = interfacePrefix.toLowerCase();

        for (Method m : wrapper.getClass().getMethods()) {
            boolean isSyncInterface = false;
            boolean isAsyncInterface = false;

            // The first bridge annotation found decides the kind; a method carrying both is
            // classified by whichever one getAnnotations lists first.
            for (Annotation a : m.getAnnotations()) {
                if (a.annotationType().isAssignableFrom(CrossWebViewJsInterface.class)) {
                    isSyncInterface = true;
                    break;
                } else if (a.annotationType().isAssignableFrom(CrossWebViewJsAsyncInterface.class)) {
                    isAsyncInterface = true;
                    break;
                }
            }

            if (isSyncInterface || isAsyncInterface) {
                //校验方法签名
                Class<?>[] params = m.getParameterTypes();
                // Methods that don't take exactly one parameter able to accept a
                // CrossWebViewJsContext are skipped without being registered.
                if (params.length != 1 || !params[0].isAssignableFrom(CrossWebViewJsContext.class)) {
                    continue;
                }

                // Example: prefix "/Meta" and method "hasApi" give the key "/meta/hasapi".
                String name = interfacePrefix + "/" + m.getName().toLowerCase();
                m_interface.put(name, new InterfaceMethod(wrapper, m, isAsyncInterface));
            }
        }
    }

    /**
     * Returns true when the message was a bridge call, including calls answered with an error;
     * false means it wasn't a bridge message or couldn't be parsed.
     */
    public boolean onJsConfirm(String message) {
        try {
            final String magic = "#CROSS_API_V587#";
            if (!message.startsWith(magic)) {
                return false;
            }

            // Expects a JSON object with a string "url" (the api key), "argv" and a string
            // "callback"; a missing key or a non-object body throws into the catch, which returns
            // false and sends no callback.
            String json = message.substring(magic.length());
            JSONObject argObj = (JSONObject) new JSONTokener(json).nextValue();

            String api = argObj.getString("url");
            Object parameter = argObj.get("argv");
            String callback = argObj.getString("callback");
            // The context is built before validation so that unknown-api and bad-argv errors can
            // still be sent to the page's callback.
            ConfirmBridgeContext jsContext = new ConfirmBridgeContext(parameter instanceof JSONObject ? (JSONObject) parameter : null, callback, m_webView);

            if (!m_interface.containsKey(api.toLowerCase())) {
                jsContext.setReturn(1, "没有找到指定的api", null);
                return true;
            }
            if (!(parameter instanceof JSONObject)) {
                jsContext.setReturn(1, "参数不是合法的json对象", null);
                return true;
            }

            // Dispatch is posted to the UI thread, so true is returned before the method has run.
            invokeBridge(m_interface.get(api.toLowerCase()), jsContext);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private void invokeBridge(final InterfaceMethod info, final ConfirmBridgeContext jsContext) {
        // The web view's context must be an Activity; otherwise the cast throws, the exception
        // reaches onJsConfirm's catch, and it returns false.
        Activity activity = (Activity) m_webView.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set before invoking so that any setReturn made during or after the call
                    // carries the right async flag.
                    jsContext.setIsAsync(info.m_isAsyncInterface);
                    info.m_method.invoke(info.m_target, jsContext);
                } catch (InvocationTargetException e) {
                    // Exceptions thrown by the method arrive wrapped, so the cause's message
                    // becomes the error text; a null message is sent as an empty string.
                    jsContext.setReturn(1, e.getCause().getMessage(), null);
                    e.printStackTrace();
                } catch (Exception e) {
                    jsContext.setReturn(1, e.getMessage(), null);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Context for one page call: it reads arguments from argv and reports results by calling the
     * page's callback with the stored callback id.
     */
    private static class ConfirmBridgeContext implements CrossWebViewJsContext {
        JSONObject m_argv;
        String m_callbackId;
        CrossWebView m_webview;
        boolean m_isAsyncInterface;

        public ConfirmBridgeContext(JSONObject argv, String callbackId, CrossWebView webView) throws Exception {
            m_argv = argv;
            m_callbackId = callbackId;
            m_webview = webView;
        }

        private void setIsAsync(boolean isAsyncMethod) {
            m_isAsyncInterface = isAsyncMethod;
        }

        @Override
        public List<String> getParameters(String name) {
            try {
                List<String> result = new ArrayList<String>();
                // An array value yields each element as a string with empty strings dropped, e.g.
                // ["a","","b"] gives [a, b]. Any other value gives a one-element list, such as
                // ["5"] for 5. A missing name throws and gives an empty list.
                Object obj = m_argv.get(name);
                if (obj instanceof JSONArray) {
                    JSONArray array = (JSONArray) obj;
                    for (int i = 0; i != array.length(); i++) {
                        String str = array.get(i).toString();
                        if (!str.isEmpty()) {
                            result.add(str);
                        }
                    }
                } else {
                    result.add(obj.toString());
                }
                return result;
            } catch (Exception ex) {
                return new ArrayList<String>();
            }
        }

        @Override
        public String getParameter(String name) {
            // Returns the first value, or "" when the parameter is absent, so callers test for ""
            // rather than null.
            List<String> vs = getParameters(name);
            if (vs == null || vs.size() == 0) {
                return "";
            } else {
                return vs.get(0);
            }
        }

        @Override
        public Set<String> getParameterNames() {
            try {
                Set<String> names = new HashSet<String>();
                // names() returns null for an empty object; the loop then throws and an empty set
                // is returned.
                JSONArray array = m_argv.names();
                for (int i = 0; i != array.length(); i++) {
                    names.add(array.get(i).toString());
                }
                return names;
            } catch (Exception ex) {
                return new HashSet<String>();
            }
        }

        @Override
        public void setReturn(String jsonResult) {
            try {
                // The callback runs only if the page defines CalledorJsBridge.__invokeCallback,
                // and jsonResult is spliced in unquoted, so it must be valid JSON text. Example:
                // callback "cb1" on a sync method gives
                // __invokeCallback("cb1",{"code":0,"msg":""},0).
                final String code = "typeof window['CalledorJsBridge'] !== 'undefined' && " +
                        " typeof window['CalledorJsBridge']['__invokeCallback'] === 'function' && " +
                        " window['CalledorJsBridge']['__invokeCallback'](" + JSONObject.quote(m_callbackId) + "," + jsonResult + "," + (m_isAsyncInterface ? 1 : 0) + ");";
                Log.d("crossapi response", code);
                Activity activity = (Activity) m_webview.getContext();
                // Evaluation is posted to the UI thread, so setReturn can be called from any
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_webview.evaluateJavascript(code);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void setReturn(int resultCode, String message) {
            try {
                if (message == null)
                    message = "";
                // This form carries only code and msg, with no data key.
                JSONObject obj = new JSONObject();
                obj.put("code", resultCode);
                obj.put("msg", message);
                setReturn(obj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void setReturn(int resultCode, String message, Object value) {
            try {
                if (message == null)
                    message = "";
                JSONObject obj = new JSONObject();
                obj.put("code", resultCode);
                obj.put("msg", message);
                // Lists become JSON arrays; a null value makes put drop the data key, so the page
                // sees no data field.
                obj.put("data", value instanceof List ? new JSONArray((List<?>) value) : value);
                setReturn(obj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public WebResourceResponse shouldInterceptLoadRequest(String url) {
        Uri uri = Uri.parse(url);

        // Any host matches; only the path is compared, ignoring case.
        if (uri != null && uri.getPath() != null && uri.getPath().toLowerCase().equals("/crossapi.js")) {
            try {
                InputStream bridge = m_webView.getContext().getAssets().open("jsBridge.js");
                // Serves the asset as text/plain with the open stream handed to the response; null
                // is returned when the path differs or the asset can't be opened.
                return new WebResourceResponse("text/plain", "utf-8", bridge);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
