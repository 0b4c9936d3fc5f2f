/*
 * Maps one collection into another through a callback that may emit zero, one or many outputs per
 * input. The two-argument form creates the ArrayList; the three-argument form fills whatever
 * collection it is given.
 */
package com.duanqu.qupai.utils;

import java.util.ArrayList;
import java.util.Collection;

public class CollectionUtil {

    public static interface Transformer<S, D> {

        public void transform(S source, Collection<D> collection);
    }

    public static <S, D> ArrayList<D> map(Collection<S> s_coll, Transformer<S, D> tr) {
        ArrayList<D> d_coll = new ArrayList<D>();
        // The cast holds because the three-argument form returns the very collection passed to it.
        return (ArrayList<D>) map(s_coll, tr, d_coll);
    }

    /**
     * Elements are visited in s_coll's iteration order, and d_coll is appended to, not cleared.
     */
    public static <S, D> Collection<D> map(Collection<S> s_coll, Transformer<S, D> tr, Collection<D> d_coll) {
        for (S element : s_coll) {
            tr.transform(element, d_coll);
        }
        return d_coll;
    }

} // class CollectionUtil
