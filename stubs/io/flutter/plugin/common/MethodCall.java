// Stand-in for Flutter's Android embedding (see BinaryMessenger).
package io.flutter.plugin.common;

import java.util.Map;

/** One call from the Dart app: a method name and its arguments, a map or null. */
public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The argument named [key]; null when absent. Throws when the arguments are not a map. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    if (arguments == null) return null;
    if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
    throw new ClassCastException();
  }
}
