/*
 * Scheduled task that trims the function permission log table to its newest rows. It counts the
 * rows, selects the ids of the oldest surplus by modification time, and deletes them through the
 * entity delete service in batches.
 */
package kd.fi.bcm.task;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.BCMConstant;

public class PermLogAutoCleanPlugin extends AbstractTask {

    private static Log log = LogFactory.getLog(PermLogAutoCleanPlugin.class);
    private static final String BCM_FUNCTIONPERMLOG = "bcm_functionpermlog";
    /**
     * Number of rows kept; deletion starts only when the count is above this.
     */
    private static final Long LEAVE_FUNCTIONPERMLOG_COUNT = 50000L;


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        cleanFunctionPermLog();
    }

    private void cleanFunctionPermLog() {
        try{
            String sql = "select count(fid) as count from t_bcm_functionpermlog";
            // Reads the single count row; an empty result leaves the count at 0.
            Long count = DB.query(BCMConstant.DBROUTE, sql, new ResultSetHandler<Long>() {
                @Override
                public Long handle(ResultSet rs) throws Exception {
                    Long count = 0L;
                    if (rs.next()) {
                        count = rs.getLong("count");
                    }
                    return count;
                }
            });
            if(count > LEAVE_FUNCTIONPERMLOG_COUNT){
                // For example, 52,500 rows give deleteCount 2,500, so the 2,500 rows with the
                // earliest fmodifytime are selected.
                Long deleteCount = count - LEAVE_FUNCTIONPERMLOG_COUNT;
                String sql1 = "select top " + deleteCount + " fid from t_bcm_functionpermlog order by fmodifytime asc";
                Set<Long> fids = DB.query(BCMConstant.DBROUTE, sql1, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> set = new HashSet<>(16);
                        while (rs.next()){
                            set.add(rs.getLong("fid"));
                        }
                        return set;
                    }
                });
                if(fids.size() > 0){
                    batchDeleteDataPermLog(fids);
                }
            }
        }catch (KDException e){
            log.error(e);
        }

    }

    /**
     * Under 2,000 ids one delete call is used. Otherwise ids go out in chunks of 2,000, e.g. 4,500
     * ids give deletes of 2,000, 2,000 and 500; exactly 2,000 takes the loop path as one full
     * batch.
     */
    public static void batchDeleteDataPermLog(Set<Long> fids){
        if(fids.size() > 0){
            int batchSize = 2000;
            if(fids.size() < batchSize){
                DeleteServiceHelper.delete(BCM_FUNCTIONPERMLOG, new QFilter[]{new QFilter("id","in",fids)});
            }else{
                List<Long> batch = new ArrayList<>(batchSize);
                Iterator<Long> idIterator = fids.iterator();
                while(idIterator.hasNext()) {
                    Long id = idIterator.next();
                    batch.add(id);
                    if (batch.size() >= batchSize) {
                        //批量删除
                        DeleteServiceHelper.delete(BCM_FUNCTIONPERMLOG, new QFilter[]{new QFilter("id","in",batch)});
                        batch.clear();
                    }
                }
                // Sends the last partial chunk that the loop left behind.
                if (!batch.isEmpty()) {
                    DeleteServiceHelper.delete(BCM_FUNCTIONPERMLOG, new QFilter[]{new QFilter("id","in",batch)});
                    batch.clear();
                }
            }

        }
    }
}
