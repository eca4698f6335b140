/*
 * Process-wide registry that sends each JSON request to every registered handler, or answers with
 * a failure when none are registered. Callers add and remove handlers on the single enum instance.
 * invoke passes the same params and listener to each handler in registration order, so with two
 * handlers the listener can be answered twice.
 */
package com.zenlelix.xdlive;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public enum InvokeFuncService {
    INSTANCE;

    public interface OnFuncCallbackListener {
        void onFuncCallback(JSONObject result);
    }

    public interface FuncHandler {
        void onInvoke(JSONObject params, OnFuncCallbackListener listener);
    }

    /**
     * Kept in registration order; adding the same handler twice makes it run twice per request.
     */
    private final List<FuncHandler> funcHandlers = new ArrayList<>();

    public void addFuncHandler(FuncHandler handler) {
        funcHandlers.add(handler);
    }

    public void invoke(JSONObject params, OnFuncCallbackListener listener) {
        // Null params return with no call to the listener, so the caller gets no reply at all.
        if (params == null) return;

        if (funcHandlers.size() > 0) {
            for (FuncHandler handler : funcHandlers) {
                handler.onInvoke(params, listener);
            }
        } else {
            // No handler registered yet: answer with a failure for the request id
            long callbackId = params.optLong("id", 0);
            // When params has no usable "id", the failure reply carries 0 as its id.
            JSONObject ret = new JSONObject();
            try {
                ret.put("id", callbackId);
                ret.put("status", -1);
                ret.put("msg", "not ready");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onFuncCallback(ret);
        }
    }

    public void removeHandler(FuncHandler handler) {
        // Removes only the first matching entry if a handler was added more than once.
        funcHandlers.remove(handler);
    }
}
