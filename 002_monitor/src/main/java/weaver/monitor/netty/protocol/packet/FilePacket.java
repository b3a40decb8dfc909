package weaver.monitor.netty.protocol.packet;

import java.io.File;

import lombok.Data;
import lombok.EqualsAndHashCode;

import weaver.monitor.netty.protocol.command.Command;

/**
 * Announces a file transfer. The receiver answers with ACK + 1, then the file content follows as
 * raw bytes (without magic number).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FilePacket extends Packet {

    private String taskId;

    private File file;

    private long fileLength;

    /** directory to write to; empty means <webapp root>/tmp */
    private String destPath;

    private String destFileName;

    private int ACK;

    @Override
    public Byte getCommand() {
        return Command.FILE;
    }
}
