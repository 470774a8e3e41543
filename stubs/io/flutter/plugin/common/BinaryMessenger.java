// Stand-in for Flutter's Android embedding, which no registry here serves. The Flutter engine and
// the Dart app are the host and are not here: messages cross as MethodCalls, not encoded bytes.
package io.flutter.plugin.common;

/** Carries method calls between the host (the Dart app's side) and the channel handlers. */
public interface BinaryMessenger {
  /** Sets, or with null removes, the handler of [channel]. */
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** Delivers [call] from the host to the handler of [channel]; the reply comes back on [reply]. */
  void send(String channel, MethodCall call, MethodChannel.Result reply);
}
