/*
 * Holds an ordered list of observers and passes them data. notifyObservers calls update on each
 * observer in the order they were added, passing this object and the data.
 */
package com.duanqu.qupai.utils;

import java.util.ArrayList;

import javax.annotation.Nonnull;

public class Observable {

    private final ArrayList<Observer> _ObserverList = new ArrayList<Observer>();

    /**
     * Duplicates are not filtered, so an observer added twice is notified twice.
     */
    public void addObserver(@Nonnull Observer obs) {
        if (obs == null) {
            throw new NullPointerException();
        }
        _ObserverList.add(obs);
    }

    /**
     * Passing null removes every observer. Otherwise only the first matching entry is removed.
     */
    public void removeObserver(Observer obs){
        if (obs == null) {
            _ObserverList.clear();
            return;
        }
        _ObserverList.remove(obs);
    }

    public void notifyObservers(Object data) {
        for (Observer obs : _ObserverList) {
            obs.update(this, data);
        }
    }
}
