// Stand-in for the platform's message acknowledger: messages are handed over in process, so nothing is left to acknowledge.
package kd.bos.mq;

public interface MessageAcker {
}
