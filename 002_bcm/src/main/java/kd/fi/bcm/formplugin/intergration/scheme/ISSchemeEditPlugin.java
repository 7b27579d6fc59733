/*
 * Backs the form for creating and editing integration schemes, each pairing a source product with
 * a target product. On new records the form is seeded from the caller's parameters; on edit it is
 * laid out from the stored source number. The issrc property handler then changes field
 * visibility, the default target, the middle library and the name as the source changes. The page
 * cache links the handlers: it holds the source number, the uploaded attachment JSON and an
 * unsaved-attachment flag, which are read by the close handler, the pre-save checks and the
 * post-save step. Before an operation the code checks permission and data; after a successful save
 * it stores the attachment, enables the scheme and writes an operation log.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 *
 * 方案新增、编辑插件
 *
 */
public class ISSchemeEditPlugin extends AbstractBasePlugIn implements UploadListener,IOperationLog, BeforeF7SelectListener {

    /**
     * Field key of the source product; also the page-cache key under which the current source
     * number is kept for checkAttach and checkNgModelPassWord.
     */
    private final static String IS_SRC = "issrc";

    private final static String IS_TAG = "istarg";

    private final static String MODEL = "model";

    private final static String TEMPLATECATALOG = "templatecatalog";

    private final static String ISSCHEMEID = "isscheme";

    private final static String MIDDLELIB = "middlelib";

    private final static String LOCATION = "location";

    private final static String ID = "id";

    private final static String NAME = "name";

    private final static String NUMBER = "number";

    private final static String EFFECTIVEDATE = "effectivedate";

    /**
     * Attachment panel control key; saveAttachment also writes it into each attachment row's panel
     * field.
     */
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";

    /**
     * Page-cache key holding the uploaded attachment as JSON, or the ATTACHMENT_PRE marker when an
     * edited scheme already has one.
     */
    private static final String ATTACHMENT = "attachment";

    /**
     * Page-cache key whose value is "false" between an upload and a completed saveAttachment;
     * click refuses to close the form in that state.
     */
    private static final String ATTACHMENT_SAVE_STATUS = "attachment_save_status";

    private static final String FALSE_STR = "false";

    /**
     * Marker that lets checkAttach pass on edited schemes without a new upload, while
     * saveAttachment skips it because there is no temp file behind it.
     */
    private static final String ATTACHMENT_PRE = "attachment_pre";

    /**
     * Source number shared by the attachment-based sources; it is compared against both model
     * values and cached values.
     */
    private static final String JQ = "JQ";

    private final static String ISSRCMODEL = "issrcmodel";

    private final static String SYNBASE="synbase";

    private final static String CUSTOMSERVICE="customservice";

    private final static String EXTENDSMODEL = "extendsmodel";

    private final static String EXTENDSTABLE = "extendstable";

    /**
     * Localized operation name used as the log's operation and as part of its description.
     */
    public static String getOperationSave() {
        return ResManager.loadKDString("保存","ISSchemeEditPlugin_0","fi-bcm-formplugin",new Object[0]);
    }

    /**
     * Localized result text appended to the save log description.
     */
    public static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功","ISSchemeEditPlugin_5","fi-bcm-formplugin",new Object[0]);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel panel = (AttachmentPanel) this.getView().getControl(ATTACHMENTPANELAP);
        panel.addUploadListener(this);
        this.addClickListeners(new String[]{"cancel"});
        BasedataEdit issrcmodel = (BasedataEdit)this.getControl(ISSRCMODEL);
        issrcmodel.addBeforeF7SelectListener(this);
        //拓展数据模型
        BasedataEdit extendsmodel = (BasedataEdit)this.getControl(EXTENDSMODEL);
        extendsmodel.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object id = this.getModel().getValue(ID);
        if(id != null && !id.toString().equals("0")){
            boolean isRight = checkAttach(null);
            if(!isRight){
                return;
            }
            String saveStatus = this.getPageCache().get(ATTACHMENT_SAVE_STATUS);
            if(FALSE_STR.equals(saveStatus)){
                this.getView().showTipNotification(ResManager.loadKDString("附件有修改，请保存","ISSchemeListPlugin_43","fi-bcm-formplugin",new Object[0]),1500);
                return;
            }
            this.getView().close();
        }else{
            this.getView().close();

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String,Object> map = getView().getFormShowParameter().getCustomParams();
        if(map == null || !map.containsKey(TEMPLATECATALOG)){return;}
        this.getModel().setValue(MODEL, map.get("KEY_MODEL_ID"));
        // The catalog parameter is a JSON string, and only its id is written into the field.
        JSONObject obj = JSONObject.parseObject(map.get(TEMPLATECATALOG).toString());
        String catalogId = obj.getString(ID);
        this.getModel().setValue(TEMPLATECATALOG, catalogId);
        // The effective date defaults to the begin date of the model passed in KEY_MODEL_ID.
        this.getModel().setValue("effectivedate", EntityVersioningUtil.getModelBeginDate(map.get("KEY_MODEL_ID")));
        // Until a source is chosen, the target and the middle library are not editable. The
        // propertyChanged issrc branch later decides whether they stay locked.
        this.getView().setEnable(false,new String[]{MIDDLELIB,"istarg"});
        this.getView().setVisible(false, new String[]{ATTACHMENTPANELAP, MIDDLELIB,ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE});
        if (!ConfigServiceHelper.isHwApp()) {
            this.getView().setVisible(false, new String[]{LOCATION});
        }
        // Marks the seeded values as not user changes, so they alone do not count as modified
        // data.
        getModel().setDataChanged(false);
        // Cached as a string; String.valueOf turns a missing id into "null" rather than failing.
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(map.get("KEY_MODEL_ID")));
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        if(OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())){
            String issrc = ((DynamicObject)this.getModel().getValue("issrc")).getString(NUMBER);
            boolean isExtendSrc = IntegrateProductEnum.XExtendProduct.getNumber().equals(issrc);
            if(JQ.equals(issrc) || "EXCEL".equals(issrc) || "JQONLINE".equals(issrc)){
                // The cached source value is first set to JQ and then overwritten with the actual
                // number, so for EXCEL and JQONLINE the cache ends up holding those numbers.
                this.getPageCache().put(IS_SRC, JQ);
                if ("JQONLINE".equals(issrc))
                	this.getView().setVisible(false, new String[] { ATTACHMENTPANELAP });
                this.getPageCache().put(IS_SRC, issrc);
                // The marker stands for the stored attachment, so checkAttach passes without a new
                // upload and saveAttachment does nothing unless a new file replaces it.
                this.getPageCache().put(ATTACHMENT, ATTACHMENT_PRE);
                this.getView().setVisible(false, new String[] {ISSCHEMEID, MIDDLELIB,ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE});
                if("EXCEL".equals(issrc)){
                    this.getPageCache().put("issrc", "EXCEL");
                }
            }else if(IntegrateProductEnum.NGBGMODELProduct.getNumber().equals(issrc) || IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(issrc) || IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(issrc)){
                this.getView().setVisible(false, new String[] {ISSCHEMEID, MIDDLELIB, ATTACHMENTPANELAP, EXTENDSMODEL, EXTENDSTABLE});
                this.getView().setEnable(false,new String[]{ISSRCMODEL});
            }
            // 拓展数据模型
            else if(isExtendSrc){
                // Extend-model sources hide the sync option and the custom service along with the
                // scheme and library fields, leaving the extend fields shown.
                this.getView().setVisible(false, new String[] {MIDDLELIB,ISSRCMODEL, ATTACHMENTPANELAP,SYNBASE,CUSTOMSERVICE,ISSCHEMEID});
            }else if("EASACC".equals(issrc) || IntegrateProductEnum.EASREPProduct.getNumber().equals(issrc)){
                this.getView().setVisible(false, new String[] {ATTACHMENTPANELAP, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE, MIDDLELIB});
                this.getView().setVisible(true, new String[] {ISSCHEMEID});
            }
            else if("NGACC".equals(issrc)){
                this.getView().setVisible(false, new String[] {ATTACHMENTPANELAP, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE, ISSCHEMEID});
                this.getView().setVisible(true, new String[] {MIDDLELIB});
            }
			else{
                this.getView().setVisible(false, new String[] {ATTACHMENTPANELAP, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE});
                this.getView().setVisible(true, new String[] {ISSCHEMEID, MIDDLELIB});
            }
            // The "create basedata scheme too" option is shown only when the target is the NG
            // product and the source is not an extend model.
            String is_tag = ((DynamicObject)this.getModel().getValue(IS_TAG)).getString(NUMBER);
            this.getView().setVisible(IntegrateProductEnum.NGProduct.getNumber().equals(is_tag)&&!isExtendSrc, new String[] {SYNBASE});
            //新建不显示，编辑显示
            BigDecimal versionnumber = (BigDecimal) this.getModel().getValue("versionnumber");
            IDataModel dataModel=this.getModel();
            dataModel.setValue("versionnum", String.format("V%.1f",versionnumber.floatValue()));
            this.getModel().setDataChanged(false);
            // The identity of an existing scheme (number, source, target, built-in scheme,
            // library) cannot be edited.
            this.getView().setEnable(Boolean.FALSE,new String[]{NUMBER,IS_SRC,IS_TAG,ISSCHEMEID,MIDDLELIB});
            if (!ConfigServiceHelper.isHwApp()) {
                this.getView().setVisible(false, new String[]{LOCATION});
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (key){
            case IS_SRC:
                // For these sources the target is forced to the NG product. NGACC is handled on
                // its own below because it also clears the built-in scheme.
                List<String> list = Arrays.asList("MIDLIB", "EASREP", "EASACC", "JQ", "JQONLINE",
                        "EXCEL",IntegrateProductEnum.NGBGMODELProduct.getNumber(), IntegrateProductEnum.NGCMMODELProduct.getNumber(), IntegrateProductEnum.NGFRMODELProduct.getNumber(),
                        IntegrateProductEnum.XExtendProduct.getNumber());
                if(newValue != null){
                    DynamicObject isSrc = (DynamicObject) newValue;
                    String number =isSrc.getString(NUMBER);
                    // JQ and EXCEL show the attachment panel and the sync option; JQONLINE hides
                    // both.
                    if(JQ.equals(number) || "EXCEL".equals(number) || "JQONLINE".equals(number)){
                        boolean isjqOnline = "JQONLINE".equals(number);
                        this.getView().setVisible(!isjqOnline, new String[] {ATTACHMENTPANELAP});
                        this.getView().setVisible(!isjqOnline, new String[]{SYNBASE});
                        this.getView().setVisible(false, new String[] {ISSCHEMEID, MIDDLELIB,EXTENDSMODEL, EXTENDSTABLE});
                    } else if(IntegrateProductEnum.NGBGMODELProduct.getNumber().equals(number) || IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(number) || IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(number)){
		                // Shows the source model and limits its F7 list by app type.
		                setControlAttr(number);
                    }else if (IntegrateProductEnum.XExtendProduct.getNumber().equals(number)) {
                        this.getView().setVisible(false, new String[] {MIDDLELIB,ISSRCMODEL, ATTACHMENTPANELAP,SYNBASE,CUSTOMSERVICE,ISSCHEMEID});
                        this.getView().setVisible(true, new String[] {EXTENDSMODEL, EXTENDSTABLE});
                    }else if("NGACC".equals(number)){
                        this.getView().setVisible(false, new String[] {ISSRCMODEL, ATTACHMENTPANELAP, EXTENDSMODEL, EXTENDSTABLE, ISSCHEMEID});
                        this.getView().setVisible(true, new String[] {MIDDLELIB});
                    }
					else{
                        this.getView().setVisible(false, new String[] {ISSRCMODEL, ATTACHMENTPANELAP, EXTENDSMODEL, EXTENDSTABLE});
                        this.getView().setVisible(true, new String[] {ISSCHEMEID, MIDDLELIB});
                    }
                    // Caches the number for checkAttach and checkNgModelPassWord, so these follow
                    // the latest selection, not only the one from loading.
                    this.getPageCache().put(IS_SRC, number);
                    if(list.contains(number)){
                        //源系统为中间库、EAS、金全本地，目标系统，默认N云，且不可编辑
                        this.getModel().setValue(IS_TAG,this.getISTarget("NG"));
                        this.getView().setEnable(false,new String[]{IS_TAG});
                        this.getView().setEnable(true,new String[]{ISSCHEMEID});
					} else if("NGACC".equals(number)){
                        this.getModel().setValue(IS_TAG,this.getISTarget("NG"));
                        this.getModel().setValue(ISSCHEMEID,null);
                        this.getView().setEnable(false,new String[]{IS_TAG, ISSCHEMEID});
                    }else if("NG".equals(number)){
                        //源系统N云目标系统默认为EASREP
                        this.getModel().setValue(IS_TAG,this.getISTarget("EASREP"));
                        this.getView().setEnable(false,new String[]{IS_TAG});
                        this.getView().setEnable(true,new String[]{ISSCHEMEID});
                    }
                    //中间库
                    this.getView().setVisible(IntegrateProductEnum.MIDLIBProduct.getNumber().equals(number), new String[] {MIDDLELIB});
                }else{
                    // Clearing the source clears the target and unlocks both it and the built-in
                    // scheme.
                    this.getModel().setValue(IS_TAG,null);
                    this.getView().setEnable(true,new String[]{IS_TAG});
                    this.getView().setEnable(true,new String[]{ISSCHEMEID});
                }
                break;
            case IS_TAG:
                break;
            case EXTENDSMODEL :
                // The table name is derived from the chosen model's number and cut to 20
                // characters; a 25-character number keeps its first 20. Returning skips the name
                // and library logic.
                DynamicObject extendsModel = (DynamicObject) newValue;
                if(extendsModel != null) {
                    String number = extendsModel.getString(NUMBER);
                    if(number.length() > 20){
                        number = number.substring(0,20);
                    }
		            this.getModel().setValue(EXTENDSTABLE,number);
                }
                return;
            default:
                return;
        }
        //修改方案名称
        Object srcDy = this.getModel().getValue(IS_SRC);
        if(srcDy != null && this.getModel().getValue(IS_TAG) != null){
            OrmLocaleValue lan= (OrmLocaleValue) this.getModel().getValue(NAME);
            if(lan ==null || lan.getLocaleValue()==null ||"".equals(lan.getLocaleValue().trim())){
                this.getModel().setValue(NAME, ((DynamicObject)srcDy).getString(NAME)+"-"+((DynamicObject)this.getModel().getValue(IS_TAG)).getString(NAME));
            }
        }
        //中间库默认为缺省中间库
        if(srcDy != null && ((DynamicObject)srcDy).getString(NUMBER).equals("MIDLIB")){
            this.getModel().setValue(MIDDLELIB, getDefaultDataTable());
            this.getView().updateView(MIDDLELIB);
        }else{
            // Every other source, including a cleared one, has its middle library emptied and
            // locked.
            this.getModel().setValue(MIDDLELIB, null);
            this.getView().setEnable(false, new String[]{MIDDLELIB});
            this.getView().updateView(MIDDLELIB);
        }
        if(srcDy != null && ((DynamicObject)srcDy).getString(NUMBER).equals(IntegrateProductEnum.XExtendProduct.getNumber())){
            this.getView().setVisible(false, new String[] {SYNBASE});
        }else{
            DynamicObject istarget = (DynamicObject)this.getModel().getValue(IS_TAG);
            // The sync option is reset to false on each change. It is shown again only for an NG
            // target with a non-JQONLINE source.
            this.getModel().setValue(SYNBASE,false);
            if(istarget!=null&&IntegrateProductEnum.NGProduct.getNumber().equals(istarget.getString(NUMBER))){
                // 云到云新增智能方案时，源不为空且为集全线上则不显示“同时创建基础资料集成方案”选项
                boolean isJQOnline = false;
                Object jqOnline = this.getModel().getValue("issrc");
                if(jqOnline != null && IntegrateProductEnum.JQONLINEProduct.getNumber().equals(((DynamicObject)jqOnline).getString(NUMBER))){
                    isJQOnline = true;
                }
                if (!isJQOnline) {
                    this.getView().setVisible(true, new String[] {SYNBASE});
                }
            }else{
                this.getView().setVisible(false, new String[] {SYNBASE});
            }
        }
    }

    /**
     * Filters the source model F7 list by app type: NGCMMODEL gives "1", NGFRMODEL gives "2", and
     * anything else, here NGBGMODEL, gives "3".
     */
    private void setControlAttr(String number) {
        this.getView().setVisible(false, new String[] {ISSCHEMEID, MIDDLELIB,EXTENDSMODEL, EXTENDSTABLE});
        this.getView().setVisible(true, new String[] {ISSRCMODEL});
        String appType = "3";
        if(IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(number)){
            appType = "1";
        }else if(IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(number)){
            appType = "2";
        }
        BasedataEdit itemclass = (BasedataEdit)this.getControl(ISSRCMODEL);
        QFilter qf = new QFilter("apptype", "=", appType);
        itemclass.setQFilter(qf);
    }


    /**
     * Looks up a bcm_isproduct row by number and returns its id, or 0 when none exists.
     */
    private long getISTarget(String number){
        DynamicObject middle = BusinessDataServiceHelper.loadSingle("bcm_isproduct", "id", new QFilter[]{new QFilter(NUMBER, "=", number)});
        if(middle!=null){
            return middle.getLong(ID);
        }
        return 0L;
    }

    /**
     * 获取默认中间库
     */
    private String getDefaultDataTable(){
        // Id of the bos_formmeta record numbered bcm_dsmddata, or null when it is not found.
        DynamicObject middle = BusinessDataServiceHelper.loadSingle("bos_formmeta", "id", new QFilter[]{new QFilter(NUMBER, "=", "bcm_dsmddata")});
        if(middle!=null){
            return middle.getString(ID);
        }
        return null;
    }


    @Override
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        //写操作日志时，取当前模型
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, (Long) ((DynamicObject) this.getModel().getValue("model")).getLong("id"), this.getBizEntityNumber());
        logService.addLog(logInfo);
    }
    /**
     * 写操作日志
     * @param opName 操作
     * @param objNumber 对象编码
     * @param objName 对象名称
     * @param result 操作结果
     */
    public void writeOperationLog(String opName,String objNumber,String objName,String result){
        // The description reads as number, space, name, comma, then operation and result, e.g.
        // "S01 Plan," followed by the two loaded strings.
        this.writeLog(opName, objNumber +" "+ objName + "," + opName + result);
    }
    /**
     * 写操作日志
     * @param opName 操作
     * @param result 操作结果
     */
    public void writeOperationLog(String opName,String result){
        this.writeLog(opName, opName + result);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        this.checkSavePrem();
        if((args.getSource() instanceof Save) && OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())){
            if(!checkNumber() || !checkTargetAndSource() || !checkIsscheme() || !checkExtendsTable()){
                args.setCancel(true);
                return;
            }
        }
        // The effective date is required for every operation, not only for save.
        if(this.getModel().getValue(EFFECTIVEDATE) == null){
            this.getView().showTipNotification(ResManager.loadKDString("请填写“生效日期”。","ISSchemeEditPlugin_2","fi-bcm-formplugin",new Object[0]),1500);
            args.setCancel(true);
            return;
        }
        // Both later checks cancel through args themselves, and each may show its own tip.
        checkAttach(args);
        this.checkNgModelPassWord(args);
    }

    /**
     * Applies only to the NG model sources, read from the cached source number. It tests a login
     * only when the source model's usertype is "2" or its datasource differs from the current
     * account. Any exception from the login cancels the operation.
     */
    private void checkNgModelPassWord(BeforeDoOperationEventArgs args) {
        String isSrc = this.getPageCache().get("issrc");
        if("NGCMMODEL".equals(isSrc) || "NGBGMODEL".equals(isSrc) || "NGFRMODEL".equals(isSrc)){
            DynamicObject nomodel =  (DynamicObject)this.getModel().getValue(ISSRCMODEL);
            if (nomodel == null) {
                return;
            }
            // Reloads the full bcm_isngmodel row, because the F7 value may not carry the
            // connection fields.
            nomodel = BusinessDataServiceHelper.loadSingle(nomodel.getLong("id"),"bcm_isngmodel");
            String accountId = RequestContext.get().getAccountId();
            if("2".equals(nomodel.getString("usertype")) || !accountId.equals(nomodel.getString("datasource"))){
                String passWord = nomodel.getString("password");
                String phoneNumber = nomodel.getString("phonenumber");
                String dataSource = nomodel.getString("datasource");
                String userUrl = nomodel.getString("userurl");
                KAESEncrypter ken = new KAESEncrypter();
                // The stored password is encrypted and is decoded only for this login test.
                passWord = ken.decode(passWord);
                try {
                    DimMappingHelper.getLoginTokenWithPass(userUrl, dataSource, phoneNumber, passWord);
                } catch (Exception e) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前源体系连接失败，请检查此源体系账号密码等信息是否正确。","ISSchemeListPlugin_48","fi-bcm-formplugin",new Object[0]),1500);
                    if (args != null) {
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * Returns false when a required input is missing and cancels args when args is given, so click
     * can reuse it with null. JQ and EXCEL need a cached attachment, where the ATTACHMENT_PRE
     * marker counts. The NG model sources need a source model. Other sources, JQONLINE included,
     * pass.
     */
    private boolean checkAttach(BeforeDoOperationEventArgs args){
        String isSrc = this.getPageCache().get(IS_SRC);
        if(JQ.equals(isSrc) || "EXCEL".equals(isSrc)){
            String attachmentStr = this.getPageCache().get(ATTACHMENT);
            if(attachmentStr == null){
                this.getView().showTipNotification(ResManager.loadKDString("必须上传附件。","ISSchemeListPlugin_41","fi-bcm-formplugin",new Object[0]),1500);
                if(args!=null){
                    args.setCancel(true);
                }
                return false;
            }
        }else if(IntegrateProductEnum.NGBGMODELProduct.getNumber().equals(isSrc) || IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(isSrc) || IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(isSrc)){
            if(this.getModel().getValue(ISSRCMODEL) == null){
                this.getView().showTipNotification(ResManager.loadKDString("请填写源体系。","ISSchemeListPlugin_47","fi-bcm-formplugin",new Object[0]),1500);
                if(args!=null){
                    args.setCancel(true);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * 内置方案不能为空
     */
    private boolean checkIsscheme() {
        DynamicObject isscheme = (DynamicObject) this.getModel().getValue(ISSCHEMEID);
        DynamicObject src = (DynamicObject) this.getModel().getValue(IS_SRC);
        if(src == null){
            return true;
        }
        String srcNumber = src.getString(NUMBER);
        if (srcNumber.equals(IntegrateProductEnum.JQProduct.getNumber()) || srcNumber.equals(IntegrateProductEnum.EXCELIMPORTProduct.getNumber())
                || srcNumber.equals(IntegrateProductEnum.NGBGMODELProduct.getNumber()) || srcNumber.equals(IntegrateProductEnum.NGCMMODELProduct.getNumber()) || srcNumber.equals(IntegrateProductEnum.NGFRMODELProduct.getNumber())
                || IntegrateProductEnum.JQONLINEProduct.getNumber().equals(srcNumber) || srcNumber.equals(IntegrateProductEnum.XExtendProduct.getNumber())) {
            return true;
        }
        if(!src.getString(NUMBER).equals(IntegrateProductEnum.NGACCProduct.getNumber()) && isscheme == null){
            this.getView().showTipNotification(ResManager.loadKDString("请填写“集成云方案”。","ISSchemeEditPlugin_4","fi-bcm-formplugin",new Object[0]),1500);
            return false;
        }
        return true;
    }

    /**
     * 保存权限
     */
    private void checkSavePrem(){
        long modelId =  ((DynamicObject) this.getModel().getValue(MODEL)).getLong(ID);
        long userId = Long.parseLong(RequestContext.get().getUserId());
        int is = BcmBasePluginUtil.checkPermission(userId,modelId, AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId(),
                "bcm_isschemelist", "4715a0df000000ac");
        if(is == 0){
            if (MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
                return;
            } else {
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "AbstractBaseFormPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }

        }

    }
    /**
     * 源、目标不能相同
     */
    private boolean checkTargetAndSource(){
        DynamicObject tar =  (DynamicObject) this.getModel().getValue(IS_TAG);
        DynamicObject src = (DynamicObject) this.getModel().getValue(IS_SRC);
        if(tar != null && src != null){
            if(tar.getString(ID).equals(src.getString(ID))){
                this.getView().showTipNotification(ResManager.loadKDString("目标和源不能相同。","ISSchemeEditPlugin_3","fi-bcm-formplugin",new Object[0]),1500);
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * 编码是否重复
     */
    private boolean checkNumber() {
        String newnumber = (String) this.getModel().getValue(NUMBER);
        QFBuilder qf = new QFBuilder(MODEL,"=", ((DynamicObject) this.getModel().getValue(MODEL)).getLong(ID));
        qf.add(NUMBER,"=",newnumber);
        if(QueryServiceHelper.exists("bcm_isscheme", qf.toArray())){
            this.getView().showTipNotification(ResManager.loadKDString("存在相同编码的方案, 修改编码后重试。","ISSchemeEditPlugin_1","fi-bcm-formplugin",new Object[0]),5000);
            return false;
        }
        return true;
    }

    /**
     * 拓展模型数据表是否重复
     */
    private boolean checkExtendsTable() {
        DynamicObject srcDy = (DynamicObject) this.getModel().getValue(IS_SRC);
        if(srcDy != null && srcDy.getString(NUMBER).equals(IntegrateProductEnum.XExtendProduct.getNumber())){
            if(this.getModel().getValue(EXTENDSMODEL) == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择“拓展数据模型”。","ISSchemeEditPlugin_1","fi-bcm-formplugin",new Object[0]),5000);
                return false;
            }
            String tableName = (String)this.getModel().getValue(EXTENDSTABLE);
            if (StringUtils.isBlank(tableName)) {
                this.getView().showTipNotification(ResManager.loadKDString(" 请填写“数据表”。","ISSchemeEditPlugin_7","fi-bcm-formplugin",new Object[0]),5000);
                return false;
            }
            String regEx = "^[_A-Za-z0-9]+$";
            Matcher matcher = Pattern.compile(regEx).matcher(tableName);
			if(!matcher.matches()){
                this.getView().showTipNotification(ResManager.loadKDString("数据表编码只能由字母、数字和下划线组成。","DiscTemplateEdit4Copy_0","fi-bcm-formplugin",new Object[0]),5000);
                return false;
            }
            // Locale.ENGLISH keeps the upper-casing the same whatever the server's default locale
            // is.
            String realTableName = tableName.toUpperCase(Locale.ENGLISH);
            QFilter qf = new QFilter(EXTENDSTABLE,"=", realTableName);
            if(QueryServiceHelper.exists("bcm_isscheme", qf.toArray())){
                this.getView().showTipNotification(ResManager.loadKDString("存在相同的数据表编码, 请修改后重试。","ISSchemeEditPlugin_1","fi-bcm-formplugin",new Object[0]),5000);
                return false;
            }
            this.getModel().setValue(EXTENDSTABLE, realTableName);
        }else{
            this.getModel().beginInit();
	        this.getModel().setValue(EXTENDSMODEL, null);
	        this.getModel().setValue(EXTENDSTABLE, null);
	        this.getModel().endInit();
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equalsIgnoreCase(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String issrc = ((DynamicObject)this.getModel().getValue("issrc")).getString(NUMBER);
            if(JQ.equals(issrc) || "EXCEL".equals(issrc) || "JQONLINE".equals(issrc)){
                // Uses the first saved primary key as the scheme id.
                Long schemeId = (Long)afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0);
                if (!"JQONLINE".equals(issrc))
                	saveAttachment(schemeId);
                DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
                //方案为启用状态
                scheme.set("enable",true);
                SaveServiceHelper.save(new DynamicObject[]{scheme});
            }
            writeOperationLog( getOperationSave(),this.getModel().getValue(NUMBER).toString(),this.getModel().getValue(NAME).toString(),getOperationStstusSuccess());
            //从列表打开时关闭当前页面
            IFormView parentView = this.getView().getParentView();
            if(parentView instanceof ListView){
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if(EXTENDSMODEL.equals(key)){
            Long modelId = ((DynamicObject)this.getModel().getValue(MODEL)).getLong(ID);
            List<QFilter> qfList = new ArrayList<>();
            //当前选中的模型
            qfList.add(new QFilter(MODEL,"=",modelId));
            //排除INTR_CONSOL
            qfList.add(new QFilter(NUMBER, "!=", "INTR_CONSOL"));
            //已启用
            qfList.add(new QFilter("enable", "=", "1"));
            evt.setCustomQFilters(qfList);
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Map<String,Object> attachment = (Map<String,Object>)evt.getUrls()[0];
        this.getPageCache().put(ATTACHMENT, JSONObject.toJSONString(attachment));
        this.getPageCache().put(ATTACHMENT_SAVE_STATUS, FALSE_STR);
    }

    @Override
    public void remove(UploadEvent evt) {
        String issrc = ((DynamicObject)this.getModel().getValue("issrc")).getString(NUMBER);
        if((JQ.equals(issrc)|| "EXCEL".equals(issrc)) && "1".equals((String)this.getModel().getValue("status"))){
            evt.setCancel(true);
            throw new KDBizException(ResManager.loadKDString("当前集成方案已启用，不可执行该操作。","ISDimMappingV2Plugin_0","fi-bcm-formplugin",new Object[0]));
        }else{
            this.getPageCache().put(ATTACHMENT, null);
            Object[] urls = evt.getUrls();
            if(urls.length > 0){
                LinkedHashMap map = (LinkedHashMap)urls[0];
                String billPkId = String.valueOf(map.get("billPkId"));
                DeleteServiceHelper.delete("bos_attachment", new QFilter[]{new QFilter("fbilltype", "=", "bcm_scheme"), new QFilter("finterid", "=", billPkId)});
            }
        }

    }

    /**
     * 保存附件
     * @param schemeId 方案id
     */
    private void saveAttachment(Long schemeId){
        String attachmentStr = this.getPageCache().get(ATTACHMENT);
        if(attachmentStr == null || ATTACHMENT_PRE.equals(attachmentStr)){
            return;
        }
        Map<String,Object> url = JSONObject.parseObject(attachmentStr, Map.class);
        String tempurl = url.get("url").toString();
        String tempName = url.get(NAME).toString();
        String urlstr = AttachmentServiceHelper.saveTempToFileService(tempurl, "bcm", "bcm_isscheme", schemeId, tempName);
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        dynObj.set("fBillType", "bcm_scheme");
        dynObj.set("fnumber", url.get("uid"));
        dynObj.set("fInterID", schemeId);
        dynObj.set("fFileId", urlstr);
        dynObj.set("fAttachmentName", url.get(NAME));
        dynObj.set("fExtName", url.get("type"));
        dynObj.set("fAttachmentSize", url.get("size"));
        dynObj.set("FBillStatus", "A");
        dynObj.set("fCreateMen_Id", url.get("creator"));
        dynObj.set("fCreateTime", url.get("createdate"));
        dynObj.set("fModifyMen_Id", url.get("creator"));
        dynObj.set("fModifyTime", url.get("lastModified"));
        dynObj.set("fattachmentpanel", ATTACHMENTPANELAP);
        SaveServiceHelper.save(new DynamicObject[]{dynObj});
        this.getPageCache().put(ATTACHMENT_SAVE_STATUS, null);
    }

}
