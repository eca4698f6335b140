package net.torbetec.toybox;

import android.util.Log;

import com.tencent.tersafe2.TssInfoReceiver;

/**
 * Receives the security information of the TP2 anti-cheat SDK and logs it.
 */
public class MtpTssInfoReceiver implements TssInfoReceiver {
    private static final String TAG = "MtpTssInfoReceiver";

    @Override
    public void onReceive(int tssInfoType, String info) {
        Log.i(TAG, "tss info " + tssInfoType + ": " + info);
    }
}
