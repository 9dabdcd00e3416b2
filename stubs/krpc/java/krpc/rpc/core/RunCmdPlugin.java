// Stand-in for krpc, written from the project's callers: a bean that serves a command of /cmd.
package krpc.rpc.core;

import krpc.rpc.monitor.proto.RunCmdReq;
import krpc.rpc.monitor.proto.RunCmdRes;

public interface RunCmdPlugin {

    boolean supports(String cmd);

    RunCmdRes runCmd(RunCmdReq req);
}
