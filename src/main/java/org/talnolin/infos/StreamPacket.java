/*
 * Wraps a connected socket to exchange text messages that are framed by a fixed-size length
 * header. recvStream reads the header, parses the body size from it, and then calls recv, which
 * loops until exactly that many bytes have arrived. sendStream encodes the text as EUC-KR and
 * writes it with send. The framing and retry settings are static, so all instances share them, and
 * each constructor call reloads them from the Spring Environment. close releases the streams and
 * the socket.
 */
package org.talnolin.infos;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.springframework.core.env.Environment;

public class StreamPacket {
    /**
     * Shared by all instances: the most recently run constructor decides the header size, charset
     * and retry limits that every instance uses.
     */
    private static int _DEFAULT_LENGTH_SIZE = -1;
    private static String _CHAR_SET = null;
    private static long _SLEEP_TIME = -1;
    private static int _SLEEP_COUNT = -1;
    private static int _SO_TIMEOUT = 0;

    private Socket socket = null;
    private InetSocketAddress inetSocketAddress = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * All five StreamPacket.* properties must be present and numeric where parsed; otherwise
     * parseInt throws and no instance is created.
     */
    public StreamPacket(Socket socket, Environment env) throws Exception {
        
        _DEFAULT_LENGTH_SIZE = Integer.parseInt(env.getProperty("StreamPacket._DEFAULT_LENGTH_SIZE"));
        _CHAR_SET = env.getProperty("StreamPacket._CHAR_SET");
        _SLEEP_TIME = Integer.parseInt(env.getProperty("StreamPacket._SLEEP_TIME"));
        _SLEEP_COUNT = Integer.parseInt(env.getProperty("StreamPacket._SLEEP_COUNT"));
        _SO_TIMEOUT = Integer.parseInt(env.getProperty("StreamPacket._SO_TIMEOUT"));
        if (Boolean.TRUE) {
            String chkString = String.format("[DEFAULT_LENGTH_SIZE:%d, CHAR_SET:%s, SLEEP_TIME:%d, SLEEP_COUNT:%d, SO_TIMEOUT:%d]", _DEFAULT_LENGTH_SIZE, _CHAR_SET, _SLEEP_TIME, _SLEEP_COUNT, _SO_TIMEOUT);
            System.out.println(">>>>> " + chkString);
        }
        
        this.socket = socket;
        // A timeout of 0 makes reads block indefinitely, while a positive value lets recv wake up
        // and recheck the connection.
        this.socket.setSoTimeout(_SO_TIMEOUT);
        
        // The remote address is captured once here, so getRemoteInfo keeps working after close.
        this.inetSocketAddress = (InetSocketAddress) this.socket.getRemoteSocketAddress();
        this.inputStream = this.socket.getInputStream();
        this.outputStream = this.socket.getOutputStream();
    }

    public String getRemoteInfo() {
        return this.inetSocketAddress.toString();
    }
    
    /**
     * Output is closed first, then input, then the socket. An IOException at any step is ignored
     * so that the remaining resources still get closed.
     */
    public void close() {
        if (null != this.outputStream) try { this.outputStream.close(); } catch (IOException e) {};
        if (null != this.inputStream) try { this.inputStream.close(); } catch (IOException e) {};
        if (null != this.socket) try { this.socket.close(); } catch (IOException e) {};
    }
    
    /**
     * Reports true only while the socket is connected and not closed. recv uses it to decide
     * whether a read timeout can be retried.
     */
    public boolean isAlive() {
        boolean isConnected = this.socket.isConnected();
        boolean isClosed = this.socket.isClosed();
        if (!Boolean.TRUE) {
            boolean isBound = this.socket.isBound();
            boolean isInputShutdown = this.socket.isInputShutdown();
            boolean isOutputShutdown = this.socket.isOutputShutdown();
            String isFlg = String.format("[%s,%s,%s][%s,%s]", isBound, isInputShutdown, isOutputShutdown, isConnected, isClosed);
            System.out.println(">>> " + isFlg);
        }
        return isConnected && !isClosed;
    }
    
    /*
     * 데이터 수신
     */
    public String recvStream(boolean bIncludeLength) throws Exception {
        String strLen = this.recvLength();
        
        // The characters after the first four of the header are parsed as the body's byte count;
        // with an 8-byte header "ABCD0042", the body is 42 bytes. A header shorter than 4
        // characters, or non-digit characters in the count, makes this throw.
        int len = Integer.valueOf(strLen.substring(4));
        String strData = this.recvStrData(len);
        
        // The caller chooses whether the raw header text is kept in front of the body.
        if(bIncludeLength) {
            return strLen + strData;
        } else {
            return strData;
        }
    }
    
    /*
     * 데이터 길이 수신
     */
    private String recvLength() throws Exception {
        return new String( recvBytes( _DEFAULT_LENGTH_SIZE ), _CHAR_SET );
    }

    /*
     * 데이터 수신
     */
    private String recvStrData(int length) throws Exception {
        return new String( recvBytes(length), _CHAR_SET );
    }

    /*
     * 바이트 데이터 수신
     */
    private byte[] recvBytes(int length) throws Exception {
        return this.recv(length);
    }
    
    /*
     * 데이터 발신
     */
    public void sendStream(String data) throws Exception {
        // data 길이 계산 필요: 바이트로
        //      문자열 길이가 아님 한글 특수문자 때문에)
        //      - e.g. 전화번호 안의 특수문자
        byte[] bData = data.getBytes("euc-kr");

        // 데이터를 보낸다.
        if( send(bData) <= 0 ) throw new IOException("KANG_ERROR: occur exception during sending..");
    }
    
    @Deprecated
    private byte[] toBytLen(int len) throws Exception {
        return toStrLen(len).getBytes( _CHAR_SET);
    }
    
    /**
     * Zero-pads the length to the header width; with a width of 8, 42 becomes "00000042".
     */
    private String toStrLen(int len) {
        return String.format("%0" + _DEFAULT_LENGTH_SIZE + "d", len);
    }
    
    /*
     * 바이트 어레이 만들기
     */
    public byte[] addBytes(byte[] bArray, byte[] bValue) {
        // A null first array returns bValue itself with no copy; otherwise a new array holds
        // bArray followed by bValue.
        if (null != bArray) {
            byte[] newArray = new byte[bArray.length + bValue.length];
            System.arraycopy(bArray, 0, newArray, 0, bArray.length);
            System.arraycopy(bValue, 0, newArray, bArray.length, bValue.length);
            bArray = newArray;
        } else {
            bArray = bValue;
        }
        
        return bArray;
    }
    
    /*
     * 바이트 데이터 수신
     */
    public byte[] recv(int length) throws Exception {
        if (length < 0) throw new IOException("KANG_ERROR: invalid data length(" + length + ")...");

        // The buffer starts at no more than 8192 bytes and grows only as data arrives, so the
        // header can't force one huge allocation.
        byte[] buffer = new byte[Math.min(length, 8192)];
        int nread = 0;
        int offset = 0;
        int sleepCount = _SLEEP_COUNT;

        while (length > 0) {
            if (offset == buffer.length) {
                // The buffer grows by at most the bytes still owed, so the final array is exactly
                // the requested size; 20000 grows 8192, 16384, 20000.
                buffer = Arrays.copyOf(buffer, offset + Math.min(length, Math.max(offset, 8192)));
            }
            try {
                nread = inputStream.read(buffer, offset, Math.min(length, buffer.length - offset));
            } catch (SocketTimeoutException ste) {
                // A timeout on a live socket just retries the read, so this loop has no overall
                // time limit.
                if (this.isAlive()) continue;

                throw new IOException("KANG-ERROR: socket_closed...");
            } 

            if (nread < 0) throw new IOException("KANG_ERROR: return value of read is negative(-)...socket_closed");

            else if (nread == 0) {
                try {
                    Thread.sleep(_SLEEP_TIME);
                } catch (InterruptedException e) {
                }

                // The counter resets after any successful read, so only _SLEEP_COUNT consecutive
                // empty reads abort; with a count of 3, the third one throws.
                sleepCount--;
                if (sleepCount <= 0) throw new IOException("KANG_ERROR: over the limit of looping...");
            } else {
                // data read
                sleepCount = _SLEEP_COUNT;
                offset += nread;
                length -= nread;
            }
        }

        return buffer;
    }
    
    /*
     * 바이트 데이터 발신
     */
    public int send(byte[] data) throws Exception {
        // Writes the whole array in one call. An empty array therefore returns 0, which sendStream
        // treats as a failure.
        int length = data.length;
        int offset = 0;
        outputStream.write(data, offset, length);
        outputStream.flush();
        return length;
    }
}
