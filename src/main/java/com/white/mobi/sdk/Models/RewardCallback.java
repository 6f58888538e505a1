/*
 * Shape of a reward answer: a data list of items with amounts.
 */
package com.white.mobi.sdk.Models;

import java.util.List;

public class RewardCallback {
    public List<RewardItem> data;

    public static class RewardItem {
        public int amount;
    }
}
