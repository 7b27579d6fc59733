package kd.fi.bcm.common.auditlog;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

import kd.bos.exception.ErrorCode;

/** The client of the log index service, made on first use, at the address in the system property bcm.es.hosts (host:port,...). */
public class ESClient {
    private static volatile RestHighLevelClient client;

    public static RestHighLevelClient getESClient() {
        if (client == null) {
            synchronized (ESClient.class) {
                if (client == null) {
                    String[] hosts = System.getProperty("bcm.es.hosts", "localhost:9200").split(",");
                    HttpHost[] httpHosts = new HttpHost[hosts.length];
                    for (int i = 0; i < hosts.length; i++) {
                        httpHosts[i] = HttpHost.create(hosts[i].trim());
                    }
                    // The client's I/O threads are daemons: an idle log client doesn't keep the process alive.
                    client = new RestHighLevelClient(RestClient.builder(httpHosts).setHttpClientConfigCallback(b -> b.setThreadFactory(r -> {
                        Thread t = new Thread(r, "bcm-es-client");
                        t.setDaemon(true);
                        return t;
                    })));
                }
            }
        }
        return client;
    }

    public static ErrorCode getErrorCode() {
        return new ErrorCode("bcm.auditlog.es", "log service error: %s");
    }
}
