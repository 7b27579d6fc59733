/*
 * Maps each status code to its access class, then builds one instance for every code listed in the
 * query command info, keeping the order of that list. Instances are created by reflection through
 * a constructor that takes the shared BizStatusContext, so every access object created by one call
 * shares the same context.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class BizStatusAccessFactory {

    /**
     * Filled once in the static block; every StatusCodeEnum constant has a class registered here.
     */
    private static Map<StatusCodeEnum, Class<? extends IBizStatusAccess>> register = new ConcurrentHashMap<>();

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(BizStatusAccessFactory.class);

    static {
        register.put(StatusCodeEnum.RootEntity, RootEntityAccess.class);
        register.put(StatusCodeEnum.ValidCrossControl, ValidCrossStatusAccess.class);//有效性交叉控制
        register.put(StatusCodeEnum.NoPermControl, NoPermAccess.class);//没有权限控制
        register.put(StatusCodeEnum.MemberSelfControl, NotDetailedLabelBizAccess.class);//根据成员是否为明细控制
        register.put(StatusCodeEnum.ValidCalAccControl, ValidCalAccountAccess.class);//有效性计算帐户控制
        register.put(StatusCodeEnum.InnerLogicGenerate, InnerLogicGenerateStatusAccess.class);//内置逻辑控制
        register.put(StatusCodeEnum.PCControl, ConversionPCControlBizAccess.class);
        register.put(StatusCodeEnum.BLFYControl, BFLYStatusAccess.class);//译币异动状态
        register.put(StatusCodeEnum.InitPeriodControl, InitPeriodStatusAccess.class);//期初控制
        register.put(StatusCodeEnum.PeriodManageControl, PeriodManageStatusAccess.class);//期间管理控制
        register.put(StatusCodeEnum.InputMemberControl, InputMemberAccess.class);//录入成员控制
        register.put(StatusCodeEnum.DataFlowControl, DataFlowControlStatusAccess.class);//数据流控制
        register.put(StatusCodeEnum.OnlyReadTemplate, OnlyReadTempStatusAccess.class);//只读版
        register.put(StatusCodeEnum.LockInTemplateStyle, LockInTempStyleStatusAccess.class);//锁定版
        register.put(StatusCodeEnum.ReportStatusControl, ReportStatusControlStatusAccess.class);//报表状态控制
        register.put(StatusCodeEnum.PermissionControl, PermissionBizAccess.class);//按权限控制
        register.put(StatusCodeEnum.ExtBizControl, ExtBizAccess.class);//扩展业务控制
    }

    /**
     * A null code list gives an empty result. A number with no enum constant is skipped, and a
     * constant with no registered class throws KDBizException. A reflection failure is logged, and
     * that access is left out. Example: codes [13, 5, 11] yield a BFLYStatusAccess, skip 5 because
     * no constant has that code, and then yield a ConversionPCControlBizAccess.
     */
    public static List<IBizStatusAccess> getAccessService(BizStatusContext ctx) {
        List<IBizStatusAccess> list = new ArrayList<>(10);
        List<Integer> statusCodes = ctx.getQueryCommandInfo().getBizStatusQueryTypes();
        if (statusCodes != null) {
            for (int code : statusCodes) {
                StatusCodeEnum statusCode = StatusCodeEnum.of(code);
                if (statusCode == null) {
                    continue;
                }
                Class<? extends IBizStatusAccess> clazz = register.get(statusCode);
                if (clazz == null) {
                    throw new KDBizException(String.format("status code %d relation class is not register.", code));
                }
                try {
                    // getConstructor finds only public constructors, so each registered class
                    // needs a public constructor that takes a BizStatusContext.
                    Constructor<? extends IBizStatusAccess> cons = clazz.getConstructor(BizStatusContext.class);
                    list.add(cons.newInstance(ctx));
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }
        return list;
    }

    /**
     * The codes are not contiguous: RootEntity is negative, and no constant uses 5.
     */
    public enum StatusCodeEnum {
        RootEntity(-100),
        NoPermControl(0),
        OnlyReadTemplate(1),
        LockInTemplateStyle(2),
        ReportStatusControl(3),
        DataFlowControl(4),
        MemberSelfControl(6),
        PeriodManageControl(7),
        ValidCrossControl(8),
        ValidCalAccControl(9),
        PermissionControl(10),
        PCControl(11),
        InnerLogicGenerate(12),
        BLFYControl(13),
        InitPeriodControl(14),
        InputMemberControl(15),
        ExtBizControl(16);

        private StatusCodeEnum(int code) {
            this.code = code;
        }

        private int code;

        public int getCode() {
            return code;
        }

        /**
         * A linear scan over all constants; it returns null for an unknown code, which
         * getAccessService treats as "skip".
         */
        public static StatusCodeEnum of(int code) {
            for (StatusCodeEnum s : StatusCodeEnum.values()) {
                if (s.getCode() == code) {
                    return s;
                }
            }
            return null;
        }
    }
}
