/*
 * Fills a model details page with counts of the model's dimensions, members, templates, business
 * rules, check formula settings, task catalogs and work papers, and opens the matching list or
 * edit page when one of those labels is clicked. afterCreateNewData must run first. It caches the
 * model id in the page cache and sets mfilter, which every count query reuses. For the EB, BGMD
 * and BGBD application types, setEbData runs and hides the task, rule and user sections. Every
 * other type goes through setData. Most count steps write a label and swap it with a placeholder
 * image when the count is zero.
 */
package kd.fi.bcm.formplugin.model;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.util.ModelUtil;
import kd.fi.bcm.formplugin.util.OpenMenuPageUtil;
import kd.fi.bcm.formplugin.util.PageParamModel;

/**
 * 描述: [报表lite,合并lite,预算LITE]点击体系查看详情中功能plugin类
 */

public class ModelDetailsViewEditPlugin extends AbstractFormPlugin implements BCMBaseFunction {
	/**
	 * Model filter shared by every count method; it stays null until afterCreateNewData builds it
	 * from the cached model id.
	 */
	private QFilter mfilter = null;
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    
	@Override
	public void initialize(){
		
		super.initialize();
		// Count labels are registered alongside their section headers so the click switch can
		// route both to the same page, e.g. dsum, msum and ldsum open the dimension manager just
		// like dimension.
		this.addClickListeners("model","dimension","template","bizrule","taskconfig","checked",
				"workpaper","checktmpl");
		this.addClickListeners("dsum","msum","ldsum","tsize","bsize","labelc21","labelc11","tcsize","confsize");
		// When the CMTask feature is present in the blacklist check, the task configuration entry
		// is hidden from the page.
		if(BlackListUtils.hasFeatureInCm("CMTask")){
            this.getView().setVisible(false,"taskconfig");
        }
	}
	
	public void afterCreateNewData(EventObject e){
		 super.afterCreateNewData(e);
		 Map<String ,Object> map = this.getView().getFormShowParameter().getCustomParams();
			 
		// Without custom parameters no model id is known, so the labels keep their defaults and
		// mfilter stays null.
		if(map == null)
  			  return;
  	     // KEY_MODEL_ID must be present and parse as a long; it is cached so click handlers,
  	     // showListView and the close callback can read it later.
  	     String modelid = map.get("KEY_MODEL_ID").toString();
  	     this.getPageCache().put("KEY_MODEL_ID",modelid);
  	     mfilter = new QFilter("model","=",Long.parseLong(modelid));
  	     String appNum=	ModelUtil.queryApp(this.getView()).appnum;  //判断不同应用类型
  	     // EB, BGMD and BGBD take the reduced setEbData path; any other application type gets the
  	     // full setData path.
  	     if(appNum.equals(ApplicationTypeEnum.EB.getAppnum())|| appNum.equals(ApplicationTypeEnum.BGMD.getAppnum())|| appNum.equals(ApplicationTypeEnum.BGBD.getAppnum())){
  	    	 this.setEbData();
  	     }else
  	         this.setData(modelid);
  	     
  	     // The grandparent page id is cached as appPageId, which showListView passes on when
  	     // opening list pages; it is stored only when both parent levels exist.
  	     if (!ObjectUtils.isEmpty(this.getView().getParentView()) && !ObjectUtils.isEmpty(this.getView().getParentView().getParentView())) {
  	    	 String parentPage = this.getView().getParentView().getParentView().getPageId();
  	    	 this.getPageCache().put("appPageId", parentPage);
  	    }
	 }
	
	private DynamicObject queryModelData(String modelid){
		    String selectFields ="id,number,name,presetyear,startfy,modifier.name,modifytime,"
		        	+"beginperiodtext,shownumber,isspptproject,enable";
	    	QFilter fmodelid = new QFilter("id","=",Long.parseLong(modelid));
	    	QFilter[] filters = { fmodelid };	
	    	DynamicObjectCollection doc = QueryServiceHelper.query("model",
	    			"bcm_model", selectFields, filters, null) ;
		    // Returns the row only when exactly one model matches the id; zero or several matches
		    // give null, and setModelData then leaves the labels untouched.
		    if(doc.size() == 1)
		    	return doc.get(0);
		   return null;
	}
	private DynamicObjectCollection queryDimensionData(QFilter mfilter){
		     // Decided before the filter is built: the intercompany dimension is kept only when
		     // the model has at least one non-system intercompany member.
		     boolean result = isInterMem(mfilter);
		     String selectFields = "id,name,number,issysdimension,membermodel,membertable";
		     QFBuilder qBuilder = new QFBuilder();
		     // Each add narrows the list with a number-not-equal condition; data type and metric
		     // are always excluded, and further dimensions are excluded depending on the
		     // application type.
		     qBuilder.add("number", "!=", DimTypesEnum.DATATYPE.getNumber()); //过滤报表类型
		     qBuilder.add("number","!=",DimTypesEnum.METRIC.getNumber()); //过滤该指标维度
		     qBuilder.add(mfilter);
		     String f7number = ModelUtil.queryApp(this.getView()).getAppnum();
		     if(f7number.equals(ApplicationTypeEnum.BGBD.getAppnum()) || f7number.equals(ApplicationTypeEnum.BGMD.getAppnum())){
		    	 qBuilder.add("number", "!=", DimTypesEnum.SCENARIO.getNumber()); //过滤场景维度
		    	 if(MemberReader.isExistAuditTrailDimension(this.getModelId())){
		    		 qBuilder.add("number","!=",DimTypesEnum.AUDITTRIAL.getNumber()); //过滤审计痕迹维度
			     }
		    	 qBuilder.add("number","!=",DimTypesEnum.PROCESS.getNumber());
		     	 // Currency is excluded only when isspptproject on this form's data model is
		     	 // false; the value is read from the page, not from the query.
		     	 if(this.getModel().getValue("isspptproject").equals(Boolean.FALSE)){  //未支持项目时才过滤
		     		qBuilder.add("number", "!=", DimTypesEnum.CURRENCY.getNumber()); //过滤该币种维度
			     }
		     }else if (f7number.equals(ApplicationTypeEnum.EB.getAppnum())) {
		    	 qBuilder.add("number", "!=", DimTypesEnum.SCENARIO.getNumber());  //预算不显示场景/流程维度
		    	 qBuilder.add("number", "!=", DimTypesEnum.PROCESS.getNumber());
		    	 
			}
		     if(!result){
		    	 qBuilder.add("number","!=",DimTypesEnum.INTERCOMPANY.getNumber()); //过滤该维度
		     }
			   DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimension",selectFields,qBuilder.toArray()); 
			   // An empty result becomes null, which setDimensionData treats as nothing to show.
			   if (!doc.isEmpty()){
			        return doc;
			   }
			  return null;
	}
	
	private boolean isInterMem(QFilter mfilter){
		// Members with issysmember = 1 are ignored, so only non-system intercompany members keep
		// the dimension in the list.
		QFilter filter3 = new QFilter("issysmember","!=",1);
		QFilter[] filters = {mfilter,filter3};
    	return QueryServiceHelper.exists("bcm_icmembertree", filters);
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		
		// isModelHasDelete returns true when the model still exists; if it is gone, a tip is shown
		// and no page opens.
		if(!isModelHasDelete()){
			this.getView().showTipNotification(ResManager.loadKDString("当前体系已经不存在。","ModelDetailsViewEditPlugin_0",FI_BCM_FORMPLUGIN,new Object[0]));
 	        return;
		}
		
		String key = ((Control)evt.getSource()).getKey();
		switch (key) {
		case "model":
     		// Opens the model record for editing; closing it with success data makes
     		// closedCallBack refresh the model labels.
     		this.showBaseView(ShowType.Modal,"bcm_model",this.getPageCache().get("KEY_MODEL_ID"));
     		break;
		case "checked":
			// A plain FormShowParameter is passed, so showListView does not use the third argument
			// here.
			this.showListView("bcm_checkuplist", new FormShowParameter(),getPageCache().get("KEY_MODEL_ID"));
			break;
		case "dimension":
		case "dsum":
		case "msum":
		case "ldsum":
			FormShowParameter parm = new FormShowParameter();
			// Only the RPT application gets the 基础资料 caption; every other type gets 维度管理.
			if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView())) {
				parm.setCaption(
						ResManager.loadKDString("基础资料", "ModelDetailsViewEditPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
			} else {
				parm.setCaption(
						ResManager.loadKDString("维度管理", "ModelDetailsViewEditPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
			}
			this.showListView("bcm_dimensionmanager", parm, null);
			break;
		case "template":
		case "tsize":
		case "bsize":
			// The list is bound to bcm_templateentity as its bill form, since the parameter is a
			// ListShowParameter.
			this.showListView("bcm_templatelist", new ListShowParameter(), "bcm_templateentity");
			break;
		case "bizrule":
		case "labelc21":
		case "labelc11":
			ListShowParameter bizParm=new ListShowParameter();
			bizParm.setCaption(
					ResManager.loadKDString("业务规则列表", "ModelDetailsViewEditPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
			this.showListView("bcm_bizrulelist", bizParm,"bcm_bizrulealloprocess");
			break;
		case "taskconfig":
		case "tcsize":
		case "confsize":
			 this.showListView("bcm_tasklist", new FormShowParameter(), null);
			 break;
		case "workpaper":
				this.showListView("bcm_paperlist", new ListShowParameter(), null);
				break;
		case "checktmpl":
			ListShowParameter listShowParameter = new ListShowParameter();
			listShowParameter.setCaption(ResManager.loadKDString("对账模板列表", "ModelDetailsViewEditPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
			this.showListView("bcm_checktmpllist", listShowParameter,"bcm_checktmpl");
		    break;
		}
	}
	
	private boolean isModelHasDelete() {
		// Looks the model up by the cached id string.
		return QueryServiceHelper.exists("bcm_model", this.getPageCache().get("KEY_MODEL_ID"));
	}

	private void setData(String modelid){
	     setModelData(modelid);
	     setDimensionData();
	     setTemplateData();
	     setTaskData();
	     // setCalculateData(true) hides the check count labels before its own setCheckedData may
	     // reshow them. setMergeData(true) hides labelm11 to labelm42 before setWorkPagper and
	     // setChecktmpl reshow the ones with nonzero counts. Reordering these calls would leave
	     // those counts hidden.
	     setCalculateData(true);
	     setMergeData(true);
	     setWorkPagper();
	     setChecktmpl();
	}
	private void setEbData(){
		 // Only the template and dimension steps query data on this path; the other steps just
		 // hide sections.
		 setTemplateData();//报表数
		 setEbComputeRule();//计算规则
		 setEbTaskInfo();//任务相关-选中的时候
		 setEbTaskState();//任务状态
		 setEbUserInfo();//用户相关-选中的时候
		 setDimensionData();//维度
	}
	
	private void setCheckedData(){
		   String selectFields = "id";
		   // Counts the model's check formula settings. A nonzero count shows labelc11 and
		   // labelc12 and hides the placeholder; zero hides only labelc11.
		   int size = QueryServiceHelper.query("bcm_chkformulasetting", selectFields, new QFilter[] {mfilter}).size();
		   if(size > 0 ){
			   this.setLableText("labelc11", String.valueOf(size));
			   this.setVisible(true, "labelc11","labelc12");
			   this.setVisible(false, "imagec1","labelc1");
		   }else
			   this.setVisible(false, "labelc11");
	}
	
	/**
	 * 任务数据
	 */
	private void setTaskData() {
		String selectFields = "id";
		// Counts the task catalog. A zero count hides the count and its caption instead of showing
		// an image.
		int cSize = QueryServiceHelper.query("bcm_taskcatalog", selectFields, new QFilter[] {mfilter})
				.size();
		if (cSize > 0) {
			this.setLableText("tcsize", String.valueOf(cSize));
			setVisible(false, "imagetc1", "labeltc1");
		} else
			this.setVisible(false, "tcsize", "labeltc");
		// Only task configs whose tasktype is 3 or 5 are counted for confsize.
		QFilter filter1 = new QFilter("tasktype", "in", new String[] { "3", "5" });
		int tSize = QueryServiceHelper.query("bcm_taskconfig", selectFields,
				new QFilter[] { mfilter, filter1 }).size();
		if (tSize > 0) {
			this.setLableText("confsize", String.valueOf(tSize));
			this.setVisible(false, "imagetc2", "labeltc2");
		} else
			this.setVisible(false, "confsize", "labelconf");

	}
	
	/*
	 * 预算
	 * 计算规则
	 */
	private void setEbComputeRule(){
		   this.setVisible(false, "labelc21","labelc22");
		   this.setVisible(false, "labelc11","labelc12");
	}
	/*
	 *任务 
	 */
	private void setEbTaskInfo(){
		setVisible(false, "labeltc","tcsize");
		setVisible(false, "confsize","labelconf");
	}
	/*
	 * 任务状态
	 */
	private void setEbTaskState(){
		   this.setVisible(false, "tcsize1","labeltc3");
		   this.setVisible(false, "confsize1","labelconf1");
		   this.setVisible(false, "confsize11","labelconf11");
	}
	//预算、报表
	private void setEbUserInfo(){
		   this.setVisible(false, "labelc211","labelc221");
		   this.setVisible(false, "labelc111","labelc121");
	}
	
	private void setCalculateData(boolean isDefaultMode){
		// In default mode the check count labels start hidden; otherwise the placeholder image and
		// caption are hidden. setData always passes true.
		if(isDefaultMode){
			this.setVisible(false, "labelc11","labelc12");    //对账
		}else
			this.setVisible(false, "imagec1","labelc1");    //对账
		    
		    setBizRuleData();  //业务规则
		    setCheckedData();  //对账
	}
	/**
	 * 业务规则
	 */
	private void setBizRuleData() {
		// Business rules whose deletestatus is true are left out of the count.
		QFilter filter = new QFilter("deletestatus", "=", false);
		int size = QueryServiceHelper
				.query("bcm_bizruleentity", "id", new QFilter[] { mfilter, filter }).size();
		if (size > 0) {
			this.setLableText("labelc21", String.valueOf(size));

			this.setVisible(false, "imagec2", "labelc2");
		} else
			this.setVisible(false, "labelc21", "labelc22");
	}
	
	private void setMergeData(boolean isDefaultMode){
		if(isDefaultMode)
			   this.setVisible(false, "labelm11","labelm12","labelm21","labelm22","labelm31","labelm32","labelm41","labelm42");
		else
			   this.setVisible(false, "imagem1","imagem2","imagem3","imagem4","labelm1","labelm2","labelm3","labelm4");
		    
	}
	
	private void setLableText(String pname,String text){
		// The key must name a Label control; any other control type fails the cast.
		Label countLabel = (Label)this.getControl(pname);
		countLabel.setText(text);
	}
	private void setModelData(String modelid){
		DynamicObject dt=queryModelData(modelid);
		if(dt==null)
			return;
	   // True for any language other than simplified and traditional Chinese; it switches the
	   // period and year text to non-Chinese forms.
	   boolean	language= !Lang.get().equals(Lang.zh_CN)&&!Lang.get().equals(Lang.zh_TW);
	   this.setLableText("mnumber", dt.getString("shownumber")+" "+dt.getString("name"));
	   this.setLableText("presetyear",dt.getString("beginperiodtext"));
	  String beginperiodtext= dt.getString("beginperiodtext");
	  
	  if(language){
	      // The first two characters are compared with the current and previous fiscal-year names
	      // from FyEnum. Only texts starting with one of those that also contain 年 and 月 are
	      // rewritten.
	      String year=dt.getString("beginperiodtext").substring(0,2);
		  if((FyEnum.CURRENT.getName().equals(year)||FyEnum.PRE.getName().equals(year))
				  &&beginperiodtext.contains("年")&&beginperiodtext.contains("月")){
			  // The characters between the two-character prefix and the last character are parsed
			  // as the month. For a five-character text that is characters 2 and 3.
			  // PeriodLangENEnum maps that number to a month name, which is appended to the real
			  // year string.
			  String mouth=beginperiodtext.substring(2, beginperiodtext.length()-1);
			  String newyear=	FyEnum.CURRENT.getName().equals(year)?FyEnum.getCurrentYearStr():FyEnum.getLastYearStr();
		  String newbeginperiodtext=newyear+ PeriodLangENEnum.getMouthByIndex(Integer.parseInt(mouth));
	      this.setLableText("presetyear",newbeginperiodtext);
	     }
	  }
	   // startfy is stored as an offset and the year is startfy + 1996, e.g. 25 gives 2021. The
	   // sum is computed as an int before the localized year suffix is concatenated in Chinese.
	   String startfy= language?   String.valueOf(dt.getInt("startfy")+1997-1):dt.getInt("startfy")+1997-1+ResManager.loadKDString("年","ModelDetailsViewEditPlugin_4",FI_BCM_FORMPLUGIN,new Object[0]);
	   this.setLableText("startfy", startfy);
	   this.setLableText("modifier",dt.getString("modifier.name"));
	   // The modify time text is cut at its last '.', dropping everything after it.
	   this.setLableText("modifytime",dt.getString("modifytime").substring(0,dt.getString("modifytime").lastIndexOf('.')));
	
	    
	}
	
	private void setDimensionData(){
		DynamicObjectCollection doc = queryDimensionData(mfilter);
		if(doc == null)
			return;
		int dsum = 0;
		int msum = 0;
		StringBuilder mnames = new StringBuilder();
		for (DynamicObject d : doc) {
			  // A dimension whose issysdimension text is not true (case-insensitively) counts as
			  // non-system; every other dimension adds to dsum.
			  if(!Boolean.parseBoolean(d.getString("issysdimension"))){ //维度为自定义维度则存储维度名称
				  mnames.append(d.get("name")).append(",");
			  }else
				  dsum++;
			  QFilter[] filters = null;
			  // For entity members, rows flagged isexchangerate are left out of the member count.
			  if("bcm_entitymembertree".equals(d.getString("membermodel"))){
				  QFilter filter = new QFilter("isexchangerate", "=", false);
					filters = new QFilter[] {mfilter,filter}; 
			  }else{
				  filters = new QFilter[]{mfilter};  
			  }
			  msum += querySizeFromModel(d.getString("membermodel"), filters);
		}
		// The dsum label shows all listed dimensions and ldsum shows those not flagged system,
		// e.g. 10 rows with 8 system give 10 and 2. A zero ldsum swaps in the placeholder image.
		this.setLableText("dsum", doc.size() + "");  	
		this.setLableText("ldsum", (doc.size()-dsum) + "");
		if(doc.size()-dsum==0){
			this.setVisible(false, "ldsum", "labeld");
			this.setVisible(true,"imaged1","labeld1");
		}
		else{
			this.setVisible(true, "ldsum", "labeld");
			this.setVisible(false,"imaged1","labeld1");
		}
		this.setLableText("msum", msum+ "");
				 
	}
	
	private void setVisible(boolean value,String ...ctlKeys){
		this.getView().setVisible(value, ctlKeys);
	}
	
	private int querySizeFromModel(String entityName,QFilter[] qFilters){
		 String selectFields = "id";
		 DynamicObjectCollection doc =  QueryServiceHelper.query(entityName, selectFields, qFilters);
		 return doc.size();
	}
	private void setTemplateData(){
		// tsize counts all templates of the model; bsize counts only those with usage 1.
		int tsize = querySizeFromModel("bcm_templateentity", new QFilter[]{mfilter});
		QFilter filter1 = new QFilter("usage", "=", "1");
		int bsize = querySizeFromModel("bcm_templateentity", new QFilter[]{filter1,mfilter});
		this.setLableText("tsize", tsize+"");  
		if(tsize==0){
			this.setVisible(false, "tsize", "labeltsize");
			this.setVisible(true,"imaget1","labelt1");
		}else {
			this.setVisible(true, "tsize", "labeltsize");
			this.setVisible(false,"imaget1","labelt1");
		}
		this.setLableText("bsize", bsize+ "");
		if(bsize==0)
		{	
			
			this.setVisible(false, "bsize", "labelbsize");
			this.setVisible(true,"imaget2","labelt2");
		}
		else
		{
			this.setVisible(false,"imaget2","labelt2");
		    this.setVisible(true, "bsize", "labelbsize");
		}	
	}
	//显示基础单页界面
	private void showBaseView(ShowType showtype, String formid, Object pkid) {
			BaseShowParameter param = new BaseShowParameter();
			param.getOpenStyle().setShowType(showtype);
			param.setFormId(formid);
			param.setPkId(pkid);
			param.setStatus(OperationStatus.EDIT);
			// The action id status is what closedCallBack matches before refreshing the model
			// labels.
			param.setCloseCallBack(new CloseCallBack(this, "status"));
			this.getView().showForm(param);
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);

		String actionid = event.getActionId();
		String modelid=null;
		switch(actionid){
		case "status":
			// Only the string success as return data triggers the refresh; any other return leaves
			// the labels as they were.
			if("success".equals(event.getReturnData())){
				modelid = getPageCache().get("KEY_MODEL_ID");
				setModelData(modelid);
			}
				break;
		}
	}
	
	private void showListView(String formid,FormShowParameter param,String billFormId){
		// The bill form id applies only to a ListShowParameter; with any other parameter it is
		// dropped.
		if(param instanceof ListShowParameter)
			 ((ListShowParameter)param).setBillFormId(billFormId);
		  // The model id and appPageId come from the page cache, so afterCreateNewData must have
		  // run first; appPageId is null when the page had no grandparent.
		  PageParamModel  pageModel = new PageParamModel(this.getView(), true,this.getPageCache().get("KEY_MODEL_ID"),getPageCache().get("appPageId"),formid,param);	
		  OpenMenuPageUtil.showFormViewByParam(pageModel);
	} 
	/**
	 * 统计模板类型为2的模板数量
	 */
	private void setWorkPagper() {
		// Work papers are templates whose templatetype is 2, counted within the model.
		QFilter q = new QFilter("templatetype", "=", "2");
		DynamicObjectCollection dc = QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[] {q ,mfilter});
		int i = dc.size();
		if(i!=0) {
			this.setLableText("labelm11", i+"");
			setVisible(true,"labelm11", "labelm12");
			setVisible(false,"imagem1", "labelm1");
		}else {
			setVisible(false,"labelm11", "labelm12");
			setVisible(true,"imagem1", "labelm1");
		}		
	}
	/**
	 * 对账模板数量
	 */
	private void setChecktmpl() {
		int i = querySizeFromModel("bcm_checktmpl", mfilter.toArray());
		if(i!=0) {
			this.setLableText("labelm21", i+"");
			setVisible(true,"labelm21", "labelm22");
			setVisible(false,"imagem2", "labelm2");
		}else {
			setVisible(false,"labelm21", "labelm22");
			setVisible(true,"imagem2", "labelm2");
		}		
	}
	
	@Override
	public AbstractFormPlugin getPlugin() {
		return this;
	}
	
}
