// Stand-in for krpc, written from the project's callers: the process-wide dyeing value.
package krpc.common;

public class Dyeing {

    /** Dyeing sent with every outgoing RPC call that has none of its own; set by EnvDyeing. */
    public static volatile String dyeingGlobal = "";
}
