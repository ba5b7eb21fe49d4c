// Stand-in for the login statistics call of an outside statistics SDK (com.iapppay): records the uids it is given.
package com.iapppay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class a {

    /** uids reported by bw, in call order */
    public static final List<String> uids = Collections.synchronizedList(new ArrayList<String>());

    public static void bw(String uid) {
        uids.add(uid);
    }
}
