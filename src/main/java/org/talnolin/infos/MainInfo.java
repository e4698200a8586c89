/*
 * Spring bean that builds one receive queue and one send queue in its constructor, so every
 * component injected with this default-scoped bean shares those two queues.
 */
package org.talnolin.infos;

import lombok.Data;

import org.springframework.stereotype.Component;
import org.talnolin.queue.TransactionQueue;

@Data
@Component
public class MainInfo {
    private String name = "Queue Factory: recv, send";
    private TransactionQueue recvQueue = null; // 수신큐
    private TransactionQueue sendQueue = null; // 발신큐

    public MainInfo() {
        this.recvQueue = new TransactionQueue();
        this.sendQueue = new TransactionQueue();
    }
}
