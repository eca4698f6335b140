/*
 * Contract for a callback manager that exposes its underlying object and takes activity results.
 */
package com.taptap.forum.proxy;

import android.content.Intent;

public interface ICallbackManagerProxy {

    Object getOriginObject();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
