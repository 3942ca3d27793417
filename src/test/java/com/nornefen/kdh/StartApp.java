package com.nornefen.kdh;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start (not one of the tests): launches MainActivity under Robolectric and plays the Dart
 * side with the calls in the file named by -Dcalls, one a line: a method name and its JSON
 * argument list. Prints each answer and every event that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws IOException {
        DartSide dart = new DartSide();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            Object[] arguments = space < 0 ? new Object[0] : JSON.parseArray(line.substring(space + 1)).toArray();
            Object answer;
            try {
                answer = JSON.toJSONString(dart.call(method, arguments));
            } catch (DartSide.CallFailed e) {
                answer = "error " + e.getMessage();
            }
            System.out.println("> " + method + "\n< " + answer);
            dart.idle(Duration.ofMillis(100));
            for (DartSide.Event event : dart.events) {
                System.out.println("event " + event);
            }
            dart.events.clear();
        }
    }
}
