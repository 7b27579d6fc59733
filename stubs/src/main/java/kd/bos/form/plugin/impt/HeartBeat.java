// Stand-in for the platform's import heartbeat: the time an import last showed it is alive.
package kd.bos.form.plugin.impt;

public class HeartBeat {
    private volatile long lastBeat = System.currentTimeMillis();

    public void beat() {
        lastBeat = System.currentTimeMillis();
    }

    public long getLastBeat() {
        return lastBeat;
    }
}
