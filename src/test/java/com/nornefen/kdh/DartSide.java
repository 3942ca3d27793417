package com.nornefen.kdh;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.plugin.common.MethodChannel;

/**
 * Plays the Dart side of the app: starts MainActivity under Robolectric, calls FlutterRadio over
 * its channel and records every event that comes back. Used by the tests and by StartApp.
 */
public class DartSide {

    /** One event the platform sent: its name and data. */
    public static final class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + com.alibaba.fastjson.JSON.toJSONString(data);
        }
    }

    /** A call that answered with an error or not-implemented. */
    public static final class CallFailed extends RuntimeException {
        CallFailed(String message) {
            super(message);
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final List<Event> events = new CopyOnWriteArrayList<>();
    private final MethodChannel channel;

    public DartSide() {
        this(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** The Dart side of the activity the controller holds now, such as after recreate(). */
    public DartSide(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        channel = new MethodChannel(activity.getFlutterEngine().getDartExecutor().getDartSide(), FlutterRadio.CHANNEL);
        channel.setMethodCallHandler((call, result) -> events.add(new Event(call.method, call.arguments)));
    }

    /** Calls a Radio method over the channel and waits (up to 10 s) for its answer. */
    public Object call(String method, Object... arguments) {
        Object[] answer = new Object[2];
        channel.invokeMethod(method, new ArrayList<>(Arrays.asList(arguments)), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
                answer[1] = Boolean.TRUE;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = new CallFailed(errorCode + ": " + errorMessage);
                answer[1] = Boolean.TRUE;
            }

            @Override
            public void notImplemented() {
                answer[0] = new CallFailed(method + ": not implemented");
                answer[1] = Boolean.TRUE;
            }
        });
        long deadline = System.currentTimeMillis() + 10_000;
        while (answer[1] == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError(method + " did not answer");
            }
            idle(Duration.ofMillis(5));
        }
        if (answer[0] instanceof CallFailed) {
            throw (CallFailed) answer[0];
        }
        return answer[0];
    }

    /** Lets the main looper's clock run and real time pass, so posted work and threads go on. */
    public void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        try {
            Thread.sleep(duration.toMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The data of each event of that name so far. */
    public List<Object> events(String name) {
        List<Object> found = new ArrayList<>();
        for (Event event : events) {
            if (event.name.equals(name)) {
                found.add(event.data);
            }
        }
        return found;
    }
}
