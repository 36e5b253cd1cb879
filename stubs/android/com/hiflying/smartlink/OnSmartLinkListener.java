/*
 * Stand-in for the SmartLink library's listener (see ISmartLinker). The linker calls it on its own
 * thread.
 */
package com.hiflying.smartlink;

public interface OnSmartLinkListener {

    void onLinked(SmartLinkedModule module);

    void onCompleted();

    void onTimeOut();
}
