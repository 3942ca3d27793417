package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's messenger, which no registry these machines reach serves. One end of the
 * link between the platform side and the Dart side; method calls pass as objects, not encoded.
 */
public interface BinaryMessenger {

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers the call to the handler the other end set for the channel; reply may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
