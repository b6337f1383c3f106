// Stands in for the Flutter embedding's LifecycleChannel (io.flutter.embedding.engine.systemchannels),
// which is not served: tells the Dart side the app's lifecycle state as a UTF-8 string on
// "flutter/lifecycle".
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class LifecycleChannel {
    private final BinaryMessenger messenger;

    public LifecycleChannel(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    public void appIsResumed() {
        byte[] state = "AppLifecycleState.resumed".getBytes(StandardCharsets.UTF_8);
        ByteBuffer message = ByteBuffer.allocateDirect(state.length);
        message.put(state);
        messenger.send("flutter/lifecycle", message);
    }
}
