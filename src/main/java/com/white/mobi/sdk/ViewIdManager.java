/*
 * Hands out view ids counting up from 1, with an atomic counter so concurrent callers get distinct
 * ids.
 */
package com.white.mobi.sdk;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdManager {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private ViewIdManager(){}

    public static int getNewId(){
        return nextId.getAndIncrement();
    }
}
