// Stand-in for the platform's task message handler: takes messages sent to a running task (e.g. "stop").
package kd.bos.schedule.api;

public interface MessageHandler {
    void onMessage(String message);
}
