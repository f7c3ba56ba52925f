// Stand-in of the host platform: a consumer of a message queue (registered in services.properties as "queue=class").
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message);
}
