// Stand-in for the host (the portal mod): only what the mod calls.
package qouteall.imm_ptl.core;

import qouteall.q_misc_util.my_util.MyTaskList;

public class IPGlobal {
    public static final MyTaskList serverTaskList = new MyTaskList();
}
