// Stand-in for the platform's WebApiContext: the data a web API call carries; see HOST.md "Data".
package kd.bos.entity.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebApiContext {
    private Map<String, Object> data = new LinkedHashMap<>();

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
