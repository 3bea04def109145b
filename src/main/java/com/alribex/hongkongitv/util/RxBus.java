/*
 * Broadcasts Boolean events to in-process subscribers. Each register call creates a new
 * PublishSubject and stores it in a list under its tag. post pushes the value into every subject
 * under every tag, so tags group subjects only for unregistering. A value posted before someone
 * subscribes is not replayed to them.
 */
package com.alribex.hongkongitv.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Event bus: every observable registered under any tag receives each posted value.
 */
public class RxBus {
    private static RxBus instance;
    /**
     * Tag to its subjects. Tags may repeat, and unregister drops a tag once its list is empty.
     */
    private final Map<String, List<PublishSubject<Boolean>>> subjects = new HashMap<>();

    public static RxBus getInstance() {
        if (instance == null) {
            instance = new RxBus();
        }
        return instance;
    }

    public Observable<Boolean> register(String tag) {
        List<PublishSubject<Boolean>> list = subjects.get(tag);
        if (list == null) {
            list = new ArrayList<>();
            subjects.put(tag, list);
        }
        PublishSubject<Boolean> subject = PublishSubject.create();
        list.add(subject);
        return subject;
    }

    /**
     * Removes by identity only the object that register returned. Passing an Observable derived
     * from it, for example through map, matches nothing and leaves the subject registered.
     */
    public void unregister(String tag, Observable<Boolean> observable) {
        List<PublishSubject<Boolean>> list = subjects.get(tag);
        if (list != null) {
            list.remove(observable);
            if (list.isEmpty()) {
                subjects.remove(tag);
            }
        }
    }

    public void post(Boolean content) {
        // Snapshots all subjects first, so a subscriber that registers or unregisters inside
        // onNext does not disturb the iteration of the map.
        List<PublishSubject<Boolean>> all = new ArrayList<>();
        for (List<PublishSubject<Boolean>> list : subjects.values()) {
            all.addAll(list);
        }
        for (PublishSubject<Boolean> subject : all) {
            subject.onNext(content);
        }
    }
}
