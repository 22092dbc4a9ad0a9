/*
 * Implements the bridge context without a web view, so an interface method can be called from Java
 * with a JSON object of arguments and its result delivered to a FinishListener. Parameters are
 * read the same way as in the bridge's context: arrays become string lists with empty strings
 * dropped, other values become a single string, and missing names give an empty list.
 */
package com.calledor.yanxuan.ui;

import com.calledor.yanxuan.util.FinishListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrossWebViewJsContextStub implements CrossWebViewJsContext {
    private JSONObject m_args;
    private FinishListener<Object> m_callback;

    public CrossWebViewJsContextStub(JSONObject args, FinishListener<Object> callback) {
        m_args = args;
        m_callback = callback;
    }

    @Override
    public List<String> getParameters(String name) {
        try {
            List<String> result = new ArrayList<String>();
            Object obj = m_args.get(name);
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
            // An empty argument object yields null names, which throws and is returned as an empty
            // set.
            JSONArray array = m_args.names();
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
        // A raw JSON result is reported as code 0 and an empty message, with the JSON text itself
        // as the value.
        m_callback.onFinish(0, "", jsonResult);
    }

    @Override
    public void setReturn(int resultCode, String message) {
        try {
            if (message == null)
                message = "";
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
        // Unlike the bridge context, the code, message and value go straight to the listener, with
        // no JSON wrapping and a null message passed through unchanged.
        m_callback.onFinish(resultCode, message, value);
    }
}
