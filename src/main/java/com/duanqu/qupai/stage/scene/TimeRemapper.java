/*
 * A list of keys, each holding start and end times, in and out points and a stretch flag. addKey
 * appends keys in call order without sorting, widening the float points to double.
 */
package com.duanqu.qupai.stage.scene;

import java.util.ArrayList;

public class TimeRemapper extends ArrayList<TimeRemapper.Key> {

    static public class Key{
        public double inPoint,outPoint;
        public double startTime,endTime;
        public boolean stretch;
    }

    public void addKey(double start, double end, float in, float out, boolean stretch){
        Key key=new Key();
        key.startTime =start;
        key.endTime=end;
        key.inPoint=in;
        key.outPoint=out;
        key.stretch=stretch;
        add(key);
    }
}
