package weaver.monitor.netty.protocol.command;

/**
 * The command byte written after the magic number; it names the packet class of the JSON body.
 */
public interface Command {

    Byte DATA = 1;

    Byte CALL_BACK = 2;

    Byte FILE = 3;

    Byte JOIN_CLUSTER = 4;
}
