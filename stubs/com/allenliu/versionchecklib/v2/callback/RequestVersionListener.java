// Stand-in for the version-check library, which no reachable registry serves: only the members
// that the app calls, written from its callers.
package com.allenliu.versionchecklib.v2.callback;

import com.allenliu.versionchecklib.v2.builder.UIData;

public interface RequestVersionListener {
    /**
     * Gets the reply body on the main thread; the UIData returned is shown, null shows nothing.
     */
    UIData onRequestVersionSuccess(String result);

    void onRequestVersionFailure(String message);
}
