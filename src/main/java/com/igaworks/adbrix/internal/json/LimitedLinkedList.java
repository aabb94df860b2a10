/*
 * LinkedList that refuses add and offer once it holds more than limit elements, logging a warning
 * and returning false. The check is size() > limit, so with limit 100 an insert at size 100 still
 * succeeds and up to 101 elements fit. Other insert methods are not overridden.
 */
package com.igaworks.adbrix.internal.json;

import com.igaworks.adbrix.Adbrix;

import java.util.LinkedList;

public final class LimitedLinkedList extends LinkedList {
    public final int limit;

    public LimitedLinkedList() {
        super();
        limit = 100;
    }

    @Override
    public final boolean add(Object obj) {
        if(this.size() > limit) {
            Adbrix.getInstance().getLogger().w("ArrayListHasLimit", "The allowable number has been exceeded. This element is not inserted.", false);
            return false;
        } else {
            return super.add(obj);
        }
    }

    @Override
    public final boolean offer(Object obj) {
        if(this.size() > limit) {
            Adbrix.getInstance().getLogger().w("ArrayListHasLimit", "The allowable number has been exceeded. This element is not inserted.", false);
            return false;
        } else {
            return super.offer(obj);
        }
    }
}
