package com.taptap.forum.proxy;

public interface ITapTapSDk {

    /**
     * The login scope that the forum asks for.
     */
    String getPublicProfile();

    String getClientId();
}
