/*
 * Host-app callback that receives each reward amount the SDK reports.
 */
package com.white.mobi.sdk;

public interface IRewardsListener {

    void onRewarded(int amount);
}
