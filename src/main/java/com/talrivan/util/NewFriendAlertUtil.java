/*
 * Compares the current friend-request count with the one stored for the current user and saves the
 * new count. On an increase it resets both Init alert flags and returns true.
 */
package com.talrivan.util;

import com.talrivan.Init;
import com.talrivan.service.IMService;

public class NewFriendAlertUtil {

  public static boolean alert(int currCnt) {
    boolean newFriendFound = false;
    String key = "NewFriendRequest_" + IMService.usernameOrEmail;
    int cnt = IMService.settings.getInt(key, 0);
    // The count is saved before the comparison, so a repeat call with the same count returns
    // false.
    IMService.editor.putInt(key, currCnt);
    IMService.editor.commit();

    if (currCnt > cnt) {
      Init.alerted = false;
      Init.alerted2 = false;
      newFriendFound = true;
    }

    return newFriendFound;
  }
}
