// Stand-in for the platform's AbstractBillWebApiPlugin: a custom web API of a bill, which the application implements.
package kd.bos.bill;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;

public abstract class AbstractBillWebApiPlugin {
    public String getVersion() {
        return "1.0";
    }

    public abstract ApiResult doCustomService(WebApiContext ctx);
}
