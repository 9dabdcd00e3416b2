// Stand-in for krpc, written from the project's callers: the type of the executors a callable runs on; the stand-in has no members for it.
package krpc.rpc.core;

public interface ExecutorManager {
}
