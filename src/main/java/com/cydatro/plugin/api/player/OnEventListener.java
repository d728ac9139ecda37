/*
 * Callback interface through which players report lifecycle steps and named events with optional
 * values.
 */
package com.cydatro.plugin.api.player;

public interface OnEventListener {
    void onEvent(AbstractPlayer player, String name, Object... values);

    void onStart();

    void onPrepare();

    void onFinished();
}
