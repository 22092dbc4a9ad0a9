/*
 * Gives a bridge method its request parameters as strings and takes its result either as raw JSON
 * or as a code, a message and an optional value.
 */
package com.calledor.yanxuan.ui;

import java.util.List;
import java.util.Set;

public interface CrossWebViewJsContext {
    List<String> getParameters(String name);

    String getParameter(String name);

    Set<String> getParameterNames();

    void setReturn(String jsonResult);

    void setReturn(int resultCode, String message);

    void setReturn(int resultCode, String message, Object value);
}
