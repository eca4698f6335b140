package com.tencent.tersafe2;

/**
 * Stand-in for the TP2 anti-cheat SDK (com.tencent.tersafe2): what the game registers to receive
 * the SDK's security information.
 */
public interface TssInfoReceiver {
    void onReceive(int tssInfoType, String info);
}
