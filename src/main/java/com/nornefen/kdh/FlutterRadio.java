/*
 * Routes each Flutter method call by name to a public Radio method marked @UniJSMethod, invokes it
 * by reflection and answers the Result at most once, always from the main thread.
 * onAttachedToEngine must run first, since it makes the channel and the Radio that every call and
 * activity hook uses. Replies and the Radio's global events reach the main thread through
 * mainHandler, while non-UI methods queue on worker.
 */
package com.nornefen.kdh;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.nornefen.kdh.uniplugin_kdh.Radio;
import com.nornefen.kdh.uniplugin_kdh.ble.BluetoothBleUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Joins the Dart side to the Radio module. A method call runs the @UniJSMethod of that name with
 * the call's argument list; a UniJSCallback parameter answers the call, else the return value
 * does. Methods marked uiThread = false run in order on one worker thread, the others on the main
 * thread. The module's global events go back over the same channel.
 */
public class FlutterRadio implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    public static final String CHANNEL = "com.nornefen.kdh/radio";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * With one thread, uiThread = false calls run one after another in arrival order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private MethodChannel channel;
    private Radio radio;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
        radio = new Radio();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // The handler is cleared before the worker shuts down, so no call reaches a stopped
        // executor.
        channel.setMethodCallHandler(null);
        worker.shutdown();
        BluetoothBleUtil.removeBluetoothBleListener();
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        Activity activity = binding.getActivity();
        // Each attachment, including a reattach after a configuration change, binds the Radio to
        // the current activity.
        radio.mUniSDKInstance = new AbsSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                // Only the "data" entry is sent, which is where EventUtil puts the payload; events
                // can fire on the worker, hence the post.
                mainHandler.post(() -> channel.invokeMethod(eventName, params.get("data")));
            }
        };
        binding.addRequestPermissionsResultListener((requestCode, permissions, grantResults) -> {
            radio.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return true;
        });
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Method method = null;
        // When several public methods, inherited ones included, carry the name and the annotation,
        // the last one getMethods lists is kept.
        for (Method m : Radio.class.getMethods()) {
            if (m.getName().equals(call.method) && m.isAnnotationPresent(UniJSMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            // Unknown names, and public methods without @UniJSMethod, are answered as not
            // implemented.
            result.notImplemented();
            return;
        }
        Method target = method;
        Runnable run = () -> invoke(target, call.arguments(), result);
        if (target.getAnnotation(UniJSMethod.class).uiThread()) {
            // onMethodCall runs on the main thread, so UI methods run inline.
            run.run();
        } else {
            worker.execute(run);
        }
    }

    private void invoke(Method method, List<Object> arguments, MethodChannel.Result result) {
        AtomicBoolean answered = new AtomicBoolean();
        UniJSCallback callback = data -> {
            // The first answer wins; a second callback, or an exception after success, is dropped.
            if (!answered.getAndSet(true)) {
                mainHandler.post(() -> result.success(data));
            }
        };
        Class<?>[] types = method.getParameterTypes();
        Object[] parameters = new Object[types.length];
        boolean takesCallback = false;
        // Parameters take arguments by position, and a UniJSCallback slot uses up its index: for
        // (UniJSCallback cb, int n), n gets argument 1.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                parameters[i] = callback;
                takesCallback = true;
            } else {
                Object argument = arguments != null && i < arguments.size() ? arguments.get(i) : null;
                // fastjson converts the decoded Dart value to the declared type, such as a map to
                // DeviceConfig.
                parameters[i] = TypeUtils.cast(argument, types[i], ParserConfig.getGlobalInstance());
            }
        }
        try {
            Object value = method.invoke(radio, parameters);
            if (!takesCallback) {
                // Otherwise the return value is the answer, which is null for a void method.
                callback.invoke(value);
            }
        } catch (InvocationTargetException | IllegalAccessException | RuntimeException e) {
            // The method's own exception is reported rather than its reflection wrapper, with the
            // method name as the error code.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            if (!answered.getAndSet(true)) {
                mainHandler.post(() -> result.error(method.getName(), String.valueOf(cause), null));
            }
        }
    }
}
