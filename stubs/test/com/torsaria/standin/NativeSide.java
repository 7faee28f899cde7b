// Stand-in for the app's Qt/C++ half, which implements every native method of the Java side. The
// shadows in this package route those natives here: each call is recorded in order and printed as
// one line.
package com.torsaria.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NativeSide {
    public static class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }
    }

    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());

    static void record(String name, Object... args) {
        calls.add(new Call(name, args));
        String text = Arrays.deepToString(args);
        System.out.println("native " + name + "(" + text.substring(1, text.length() - 1) + ")");
    }

    public static List<Call> named(String name) {
        List<Call> found = new ArrayList<>();
        synchronized (calls) {
            for (Call call : calls) {
                if (call.name.equals(name)) {
                    found.add(call);
                }
            }
        }
        return found;
    }
}
