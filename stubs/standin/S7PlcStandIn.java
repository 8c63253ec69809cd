/*
 * Stand-in for a SIMATIC S7 PLC, a device that is not rebuilt here. It speaks the part of
 * ISO-on-TCP and S7 that the S7 connector of the adapters sends (COTP connect, setup communication,
 * read var and write var on data blocks) and keeps its data blocks in memory. See README,
 * "Stand-ins".
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Data blocks are created on first use and read as zeros where nothing was written. Areas other
 * than data blocks answer "object does not exist".
 */
public class S7PlcStandIn implements Closeable {
    private static final int COTP_CONNECT_REQUEST = 0xE0;
    private static final int COTP_CONNECT_CONFIRM = 0xD0;
    private static final int FUNCTION_SETUP = 0xF0;
    private static final int FUNCTION_READ = 0x04;
    private static final int FUNCTION_WRITE = 0x05;
    private static final int AREA_DB = 0x84;
    private static final int ITEM_LENGTH = 12;
    private static final byte SUCCESS = (byte) 0xFF;
    private static final byte OBJECT_DOES_NOT_EXIST = 0x0A;
    private static final int PDU_LENGTH = 240;

    private final ServerSocket server;
    private final Map<Integer, byte[]> dataBlocks = new HashMap<>();

    public S7PlcStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "S7 PLC stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Listens on localhost, port 102 unless another one is given.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 102;
        new S7PlcStandIn(port);
        System.out.println("S7 PLC stand-in listening on localhost:" + port);
        Thread.currentThread().join();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> serve(socket), "S7 PLC stand-in connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * One TPKT packet in, one out. Each answer goes out in a single write: the client reads what has
     * arrived when the first bytes are there.
     */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                in.readUnsignedShort(); // TPKT version and reserved byte
                byte[] tpdu = new byte[in.readUnsignedShort() - 4];
                in.readFully(tpdu);
                byte[] answer = answer(tpdu);
                ByteBuffer packet = ByteBuffer.allocate(answer.length + 4);
                packet.put((byte) 3).put((byte) 0).putShort((short) (answer.length + 4)).put(answer);
                out.write(packet.array());
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private byte[] answer(byte[] tpdu) {
        if ((tpdu[1] & 0xFF) == COTP_CONNECT_REQUEST) {
            byte[] confirm = tpdu.clone();
            confirm[1] = (byte) COTP_CONNECT_CONFIRM;
            // the destination reference is the caller's source reference
            confirm[2] = tpdu[4];
            confirm[3] = tpdu[5];
            confirm[4] = 0;
            confirm[5] = 1;
            return confirm;
        }
        // a data TPDU: 3 bytes of COTP, then the S7 job: a 10 byte header, parameters, data
        ByteBuffer job = ByteBuffer.wrap(tpdu, 3, tpdu.length - 3).slice();
        int paramLength = job.getShort(6) & 0xFFFF;
        byte[] param = Arrays.copyOfRange(tpdu, 3 + 10, 3 + 10 + paramLength);
        ByteBuffer data = ByteBuffer.wrap(tpdu, 3 + 10 + paramLength, tpdu.length - 3 - 10 - paramLength).slice();
        ByteArrayOutputStream answerParam = new ByteArrayOutputStream();
        ByteArrayOutputStream answerData = new ByteArrayOutputStream();
        int function = param[0] & 0xFF;
        if (function == FUNCTION_SETUP) {
            param[6] = (byte) (PDU_LENGTH >> 8);
            param[7] = (byte) PDU_LENGTH;
            answerParam.writeBytes(param);
        } else {
            answerParam.write(function);
            answerParam.write(param[1]);
            for (int i = 0; i < param[1]; i++) {
                ByteBuffer item = ByteBuffer.wrap(param, 2 + i * ITEM_LENGTH, ITEM_LENGTH).slice();
                if (function == FUNCTION_READ) {
                    read(item, answerData, i == param[1] - 1);
                } else if (function == FUNCTION_WRITE) {
                    answerData.write(write(item, data));
                }
            }
        }
        ByteBuffer answer = ByteBuffer.allocate(3 + 12 + answerParam.size() + answerData.size());
        answer.put((byte) 0x02).put((byte) 0xF0).put((byte) 0x80);
        // ack data header: protocol id, type 3, reserved, the job's PDU reference, lengths, no error
        answer.put((byte) 0x32).put((byte) 3).putShort((short) 0).putShort(job.getShort(4));
        answer.putShort((short) answerParam.size()).putShort((short) answerData.size()).putShort((short) 0);
        answer.put(answerParam.toByteArray()).put(answerData.toByteArray());
        return answer.array();
    }

    private void read(ByteBuffer item, ByteArrayOutputStream answerData, boolean last) {
        int length = item.getShort(4) & 0xFFFF;
        if ((item.get(8) & 0xFF) != AREA_DB) {
            answerData.writeBytes(new byte[] {OBJECT_DOES_NOT_EXIST, 0, 0, 0});
            return;
        }
        int start = startByte(item);
        byte[] bytes = new byte[length];
        synchronized (dataBlocks) {
            // A block never written, or a read past its end, gives zeros with return code SUCCESS
            // in this stub, unlike a real S7 CPU, which answers "object does not exist" for a
            // missing data block and "address out of range" past its end.
            byte[] block = dataBlocks.getOrDefault(item.getShort(6) & 0xFFFF, new byte[0]);
            System.arraycopy(block, Math.min(start, block.length), bytes, 0,
                    Math.max(0, Math.min(length, block.length - start)));
        }
        // Transport size 0x04 with a length in bits is always sent, whatever transport size the
        // item asks for, unlike a real CPU, which answers a bit access with transport size 0x03.
        answerData.writeBytes(new byte[] {SUCCESS, 0x04, (byte) (length * 8 >> 8), (byte) (length * 8)});
        answerData.writeBytes(bytes);
        if (length % 2 == 1 && !last) {
            answerData.write(0);
        }
    }

    /**
     * Takes the item's value from the data section (return code, transport size, length in bits,
     * the bytes, a fill byte after an odd length) and stores it.
     */
    private byte write(ByteBuffer item, ByteBuffer data) {
        data.position(data.position() + 2);
        int length = (data.getShort() & 0xFFFF) / 8;
        byte[] bytes = new byte[length];
        data.get(bytes);
        if (length % 2 == 1 && data.hasRemaining()) {
            data.get();
        }
        if ((item.get(8) & 0xFF) != AREA_DB) {
            return OBJECT_DOES_NOT_EXIST;
        }
        int start = startByte(item);
        synchronized (dataBlocks) {
            byte[] block = dataBlocks.getOrDefault(item.getShort(6) & 0xFFFF, new byte[0]);
            // A write past the end grows the block here, unlike a real CPU, whose data blocks keep
            // their loaded size and reject such a write with "address out of range".
            if (block.length < start + length) {
                block = Arrays.copyOf(block, start + length);
            }
            System.arraycopy(bytes, 0, block, start, length);
            dataBlocks.put(item.getShort(6) & 0xFFFF, block);
        }
        return SUCCESS;
    }

    /**
     * The item's 3 byte bit address, as a byte offset.
     */
    private static int startByte(ByteBuffer item) {
        return ((item.get(9) & 0xFF) << 16 | (item.get(10) & 0xFF) << 8 | (item.get(11) & 0xFF)) / 8;
    }
}
