/*
 * Maps each gamepad button to the input event code the cloud device expects; getKey returns that
 * code for sending, and the codes stay fixed for each constant.
 */
package com.yd.elvetia.gameboxlib;

/**
 * Gamepad keys with the input event codes the cloud device expects.
 */
public enum GamePadKey {
    GAMEPAD_MENU(139),
    GAMEPAD_BACK(158),
    GAMEPAD_HOME(172),
    GAMEPAD_A(304),
    GAMEPAD_B(305),
    GAMEPAD_X(307),
    GAMEPAD_Y(308),
    GAMEPAD_L1(310),
    GAMEPAD_R1(311),
    GAMEPAD_L2(312),
    GAMEPAD_R2(313),
    GAMEPAD_SELECT(314),
    GAMEPAD_START(315),
    GAMEPAD_UP(544),
    GAMEPAD_DOWN(545),
    GAMEPAD_LEFT(546),
    GAMEPAD_RIGHT(547);

    private final int key;

    GamePadKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
