/*
 * Callback interface whose methods default to doing nothing, so a listener overrides only the
 * events it needs; PelviTec discards any exception a callback throws.
 */
package com.pelvitec.sdk;

public interface PelviTecListener {
    default void onValuesReceived(SensorValues values) { }
    default void onIrCodeReceived(String irCode) { }
    default void onPhotoReceived(byte[] jpegData) { }
    default void onConnected() { }
    default void onDisconnected(Throwable cause) { }
    default void onMessageReceived(String topic, String payload) { }
    default void onError(String message, Throwable cause) { }
}
