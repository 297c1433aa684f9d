/*
 * Lets page JavaScript call JsBridgeApi's static methods through the WebView prompt dialog. init
 * scans JsBridgeApi once for public static methods whose first parameter is a WebView, groups
 * overloads by name and builds a script that defines one HostApp function per name. The page side
 * encodes each call as JSON with a type tag per argument. handlePrompt looks up the name, asks
 * convert to fit the tagged arguments to each overload in turn, invokes the first that fits and
 * answers success or failure as JSON. Function arguments stay in the page and are passed as
 * numeric ids, which reach Java wrapped in a JsCallback.
 */
package cn.velnebex.aider.dotalegend.webview.bridge;

import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JavaScript bridge. Pages call HostApp.name(args...) for every public static method of
 * JsBridgeApi; the call reaches handlePrompt as the prompt message
 * {"method":"name","types":["string","number","boolean","object","array","function","null"...],"args":[...]}
 * (a function travels as the id it is kept under in the page) and the prompt answers
 * {"code":200,"result":value} or {"code":500,"result":"error message"}, which HostApp returns or
 * throws.
 */
public final class JsHelper {

    /** The script defining HostApp; BrowserChromeClient injects it into every page. */
    public static volatile String injectScript;

    /**
     * Method name to its overloads; null until init finishes. It is assigned after injectScript,
     * so a thread that sees it non-null also sees the finished script, which lets handlePrompt
     * test it without taking the lock.
     */
    private static volatile Map<String, List<Method>> methods;

    private JsHelper() {
    }

    /** Collects JsBridgeApi's public static methods and builds the script. */
    public static synchronized void init() {
        // The check runs under the class lock, so concurrent callers build the map only once and
        // later calls keep the first result.
        if (methods != null) {
            return;
        }
        Map<String, List<Method>> map = new HashMap<String, List<Method>>();
        for (Method method : JsBridgeApi.class.getDeclaredMethods()) {
            int mod = method.getModifiers();
            Class<?>[] params = method.getParameterTypes();
            // convert fills the WebView parameter itself and the page never supplies it, so a
            // method without one cannot be called from JavaScript; non-public and instance methods
            // are skipped too.
            if (Modifier.isPublic(mod) && Modifier.isStatic(mod) && params.length > 0 && params[0] == WebView.class) {
                List<Method> list = map.get(method.getName());
                if (list == null) {
                    list = new ArrayList<Method>();
                    map.put(method.getName(), list);
                }
                list.add(method);
            }
        }
        // A page that already has HostApp keeps it, along with its stored callbacks. Each function
        // argument is stored in cbs under a new sequence number and sent as that number, and null
        // and undefined both become the 'null' tag. HostApp.callback(id, state, ...) runs the
        // stored function with the arguments after state and drops it unless state is 1, so state
        // 1 keeps a callback for further calls.
        injectScript = "(function(){"
                + "if(window.HostApp)return;"
                + "var cbs={},seq=0;"
                + "function call(name,args){"
                + "var types=[],vals=[];"
                + "for(var i=0;i<args.length;i++){"
                + "var a=args[i],t=(a===null||a===undefined)?'null':typeof a;"
                + "if(t=='function'){cbs[++seq]=a;a=seq;}"
                + "else if(t=='object'){t=Object.prototype.toString.call(a)=='[object Array]'?'array':'object';}"
                + "else if(t=='null'){a=null;}"
                + "types.push(t);vals.push(a);}"
                + "var res=JSON.parse(prompt(JSON.stringify({method:name,types:types,args:vals})));"
                + "if(res.code!=200)throw new Error(res.result);"
                + "return res.result;}"
                + "var api={callback:function(id,state){"
                + "var f=cbs[id];if(!f)return;"
                + "if(state!=1)delete cbs[id];"
                + "return f.apply(null,Array.prototype.slice.call(arguments,2));}};"
                + "var names=" + new JSONArray(map.keySet()).toString() + ";"
                + "for(var i=0;i<names.length;i++)(function(n){"
                + "api[n]=function(){return call(n,arguments);};})(names[i]);"
                + "window.HostApp=api;"
                + "})();";
        methods = map;
    }

    /**
     * Runs a HostApp call given as the prompt message and returns the prompt's answer. Errors,
     * the called method's included, are answered to the page rather than thrown.
     */
    public static String handlePrompt(WebView webView, String message) {
        // This unlocked check is only a shortcut; init checks again under its lock.
        if (methods == null) {
            init();
        }
        JSONObject answer = new JSONObject();
        try {
            try {
                JSONObject call = new JSONObject(message);
                String name = call.getString("method");
                JSONArray types = call.getJSONArray("types");
                JSONArray args = call.getJSONArray("args");
                List<Method> candidates = methods.get(name);
                if (candidates == null) {
                    throw new NoSuchMethodException(name);
                }
                // Overloads are tried in the order getDeclaredMethods returned them, and the first
                // whose parameters accept every tagged argument is invoked. For example, with
                // foo(WebView, String) and foo(WebView, int), types ["number"] is rejected by the
                // first and runs the second.
                for (Method method : candidates) {
                    Object[] values = convert(webView, method.getParameterTypes(), types, args);
                    if (values != null) {
                        Object result = method.invoke(null, values);
                        answer.put("code", 200);
                        // A null result is stored as JSONObject.NULL so the answer still carries a
                        // result key.
                        answer.put("result", result == null ? JSONObject.NULL : result);
                        return answer.toString();
                    }
                }
                // No overload fitted; the message is the name followed by the printed type array,
                // e.g. foo["string","number"].
                throw new NoSuchMethodException(name + types);
            } catch (InvocationTargetException e) {
                // Unwrapping lets the page see the called method's own exception type and message
                // instead of the reflection wrapper; the outer catch turns it into the 500 answer.
                throw e.getCause();
            }
        } catch (Throwable e) {
            try {
                answer.put("code", 500);
                answer.put("result", e.getClass().getSimpleName() + ": " + e.getMessage());
            } catch (Exception ignored) {
                // put with a string never fails
            }
            return answer.toString();
        }
    }

    /** The Java arguments for the method, or null when the page's arguments do not fit it. */
    private static Object[] convert(WebView webView, Class<?>[] params, JSONArray types, JSONArray args) throws Exception {
        // Parameter 0 is always the WebView, so a method taking n page arguments has n + 1
        // parameters; with types ["string","function"] only a three-parameter overload can fit.
        if (params.length != types.length() + 1) {
            return null;
        }
        Object[] values = new Object[params.length];
        values[0] = webView;
        // Page argument k = i - 1 fills parameter i. Each branch needs both the tag and the Java
        // type to agree, and any other pairing returns null so handlePrompt moves on to the next
        // overload.
        for (int i = 1; i < params.length; i++) {
            Class<?> p = params[i];
            String type = types.getString(i - 1);
            int k = i - 1;
            if ("string".equals(type) && p == String.class) {
                values[i] = args.getString(k);
            } else if ("number".equals(type) && (p == int.class || p == Integer.class)) {
                values[i] = args.getInt(k);
            } else if ("number".equals(type) && (p == long.class || p == Long.class)) {
                values[i] = args.getLong(k);
            } else if ("number".equals(type) && (p == double.class || p == Double.class)) {
                values[i] = args.getDouble(k);
            } else if ("number".equals(type) && (p == float.class || p == Float.class)) {
                // The double is narrowed to float, so precision beyond float's is lost.
                values[i] = (float) args.getDouble(k);
            } else if ("boolean".equals(type) && (p == boolean.class || p == Boolean.class)) {
                values[i] = args.getBoolean(k);
            } else if ("object".equals(type) && p == JSONObject.class) {
                values[i] = args.getJSONObject(k);
            } else if ("array".equals(type) && p == JSONArray.class) {
                values[i] = args.getJSONArray(k);
            } else if ("function".equals(type) && p == JsCallback.class) {
                // The page sent the id its function is kept under in cbs; the JsCallback gets that
                // id together with the WebView.
                values[i] = new JsCallback(webView, args.getInt(k));
            } else if ("null".equals(type) && !p.isPrimitive()) {
                values[i] = null;
            } else {
                return null;
            }
        }
        return values;
    }
}
