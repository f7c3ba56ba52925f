// Stand-in of the host platform: publishes messages; each goes to the consumer registered for the queue.
package kd.bos.mq;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;

public class MessagePublisher {

    private final String region;
    private final String queue;

    MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    /**
     * Hands the message to the queue's consumer, on a thread of its own, once the caller's
     * transaction has committed (at once outside a transaction; dropped on a rollback).
     */
    public void publishInDbTranscation(String appId, Object message) {
        String className = DispatchServiceHelper.registeredClass(queue);
        if (className == null) {
            throw new IllegalStateException("no consumer for queue " + region + "/" + queue + " in services.properties");
        }
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                ThreadPools.executeOnceIncludeRequestContext("mq-" + queue, () -> {
                    try {
                        MessageConsumer consumer = (MessageConsumer) Class.forName(className).getDeclaredConstructor().newInstance();
                        consumer.onMessage(message);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("consumer of " + queue + " can't be started: " + className, e);
                    }
                });
            }
        });
    }

    public void close() {
    }
}
