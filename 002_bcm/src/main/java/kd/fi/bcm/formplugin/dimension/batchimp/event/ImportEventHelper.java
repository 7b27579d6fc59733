/*
 * Static publisher for member import events: subscribers are called one after another on the
 * sending thread, FailLogSubscriber first because it is added when the class loads.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * 导入事件的分发：按注册顺序通知订阅者
 */
public class ImportEventHelper {
    /**
     * Copy-on-write, so subscribing during a send does not disturb the loop.
     */
    private static final List<Consumer<ImportFinishEvent>> SUBSCRIBERS = new CopyOnWriteArrayList<>();

    static {
        SUBSCRIBERS.add(new FailLogSubscriber());
    }

    private ImportEventHelper() {
    }

    public static void subscribe(Consumer<ImportFinishEvent> subscriber) {
        // Appends; a subscriber added twice is called twice.
        SUBSCRIBERS.add(subscriber);
    }

    public static void sendImportFinishEvent(ImportFinishEvent event) {
        for (Consumer<ImportFinishEvent> subscriber : SUBSCRIBERS) {
            // An exception here stops later subscribers and reaches the sender.
            subscriber.accept(event);
        }
    }
}
