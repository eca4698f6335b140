package com.xd.sdklib.helper;

/**
 * How XDViewCore.setView brings a page in: PUSH slides a new page in, POP goes back.
 */
public enum AnimationEnum {
    PUSH, POP
}
