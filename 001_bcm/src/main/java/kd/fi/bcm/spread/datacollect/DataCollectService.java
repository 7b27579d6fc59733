/*
 * Launches data collection for the orgs and templates held in a DCContext. excute first replaces
 * the stored bcm_datacollect rows for each selected org and template pair with fresh READY rows
 * and writes one bcm_collectrecord, then dispatches one job per org. A job is either published
 * with the serialized context when the global IS_OPENMQCAL switch is on, or run in the thread pool
 * as an OrgDataCollectService. excuteFromMQ is the receiving side and does the same per-org work,
 * with getOrgDCContext narrowing the shared context to a single org on both paths.
 */
package kd.fi.bcm.spread.datacollect;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 开始发起征集
 * 
 *
 */
public class DataCollectService {

	private DCContext _ctx;

	public DataCollectService(DCContext _ctx) {
		this._ctx = _ctx;
	}

	/**
	 * 开始执行并发任务
	 */
	public void excute() {
		// 将任务置为就绪状态
		setStatusREADY();
		for (final long org : _ctx.getMap().keySet()) {
			if(ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPENMQCAL.getNumber())) {
				// The whole context is published, not an org-scoped one, and the org id travels
				// alongside so the receiver can narrow it.
				MQCommonPublisher.publishDataCollect(org, ObjectSerialUtil.toByteSerialized(_ctx));
			}else {
				// Each lambda captures its own org, so the org context is built inside the pool
				// task rather than here.
				ThreadPoolService.runDataCollectThread(() -> new OrgDataCollectService(getOrgDCContext(org, _ctx)).excute());
			}
		}
	}
	
	/**
	 * 从MQ获取调用
	 * @param org 组织id
	 * @param _ctxs 序列化的征集上下文
	 */
	public static void excuteFromMQ(long org,String _ctxs) {
		DCContext _ctx = (DCContext) ObjectSerialUtil.deSerializedBytes(_ctxs);
		OrgDCContext dct =  getOrgDCContext(org, _ctx);
		new OrgDataCollectService(dct).excute();
	}
	
	private static OrgDCContext getOrgDCContext(long org,DCContext _ctx) {
		// The org id is resolved to its member node within the model, and that node's id and
		// number become the org item.
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(_ctx.getModelNum(), org);
		
		OrgDCContext dct = new OrgDCContext(SimpleItem.newOne(_ctx.getModelId(), _ctx.getModelNum()), SimpleItem.newOne(_ctx.getScenarioId(), _ctx.getScenariodNum()), SimpleItem.newOne(_ctx.getFyId(), _ctx.getFyNum()), SimpleItem.newOne(_ctx.getPeriodId(), _ctx.getPeriodNum()),SimpleItem.newOne(orgNode.getId(),orgNode.getNumber()));
		
		dct.setBaseOrgId(TreeStructureServiceHelper.getEntityBaseMemberId(orgNode.getId()));
		if(_ctx.getMap().get(org)==null){
			dct.setWithoutTmp(true);
		}
		dct.setSort(_ctx.isSort());
		dct.setReCollect(_ctx.isReCollect());
		dct.setHasDim(_ctx.isHasDim());
		// Copies this org's template ids into a list handed to the org context.
		List<Long> allTempIds=new ArrayList<>(_ctx.getMap().get(org));
		dct.setAllExcuteTempIds(allTempIds);
		// Actual selected rows are passed on only when not recollecting, and only if a row map
		// exists and has an entry for this org.
		if(!_ctx.isReCollect()) {
			if(_ctx.getRealSelectRow()!=null){
				if(_ctx.getRealSelectRow().containsKey(org)){
					dct.setRealselectTmp(_ctx.getRealSelectRow().get(org));
				}
			}
		}
		dct.setGroup(_ctx.getGroup());
		return dct;
	}

	/**
	 * 设置征集的状态为就绪
	 */
	private void setStatusREADY() {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model", "=", _ctx.getModelId());
		qfBuilder.add("scenario", "=", _ctx.getScenarioId());
		qfBuilder.add("fy", "=", _ctx.getFyId());
		qfBuilder.add("period", "=", _ctx.getPeriodId());
		// Orgs and templates are filtered separately, so a loaded row may pair an org with a
		// template picked only under another org; the later lookup by the exact org and template
		// pair only matches selected pairs.
		qfBuilder.add("org.id", "in", _ctx.getMap().keySet());
		qfBuilder.add("template.id", "in", _ctx.getMap().values());
		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_datacollect", "id,org,template,collectstatus,modifydate,modifier,scenario,fy,period,model, startdate, group", qfBuilder.toArray());
		List<Long> deleteIds=new ArrayList<>();
		List<DynamicObject> saves=new ArrayList<>();
		// Indexes loaded rows by org, then template, so each selected pair can find its stored row
		// directly.
		Table<Long, Long, DynamicObject> colres=HashBasedTable.create();
		if(dys!=null && dys.length > 0){
			for(DynamicObject obj:dys){
				colres.put(obj.getLong("org.id"), obj.getLong("template.id"), obj);
			}
		}
		for(Long org : _ctx.getMap().keySet()){
			for(Long tmp:_ctx.getMap().get(org)){
				// An existing row is deleted and a new one built instead of being updated, so each
				// selected pair is saved again with READY status.
				if(colres.contains(org, tmp)){
					deleteIds.add(colres.get(org, tmp).getLong("id"));
				}
				DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
				dynamicObject.set("org", org);
				dynamicObject.set("template", tmp);
				// Shared fields are filled from the context by
				// DataCollectServiceHelper.fixStatusComMsg before status and group are set here.
				DataCollectServiceHelper.fixStatusComMsg(dynamicObject, _ctx);
				dynamicObject.set("collectstatus", DataCollectRecordEnum.READY.index);
				dynamicObject.set("group", _ctx.getGroup());
				saves.add(dynamicObject);
			}
		}
		

		// 删除符合条件的征集
		DeleteServiceHelper.delete("bcm_datacollect", new QFilter[]{new QFilter("id", "in", deleteIds)});

		// 新建征集
		if(saves.size() > 0){
			// The entity type comes from the first element, which works because every element was
			// created as bcm_datacollect.
			SaveServiceHelper.save(saves.get(0).getDataEntityType(), saves.toArray());
			// 补充征集记录
			createRecord(saves);
		}
	}

	// 补充征集记录
	private void createRecord(List<DynamicObject> saves){
		// Written only when rows were saved; count and remainder both start at the number of saved
		// rows, for example 2 orgs with 3 templates each give 6 and 6.
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_collectrecord");
		record.set("model", _ctx.getModelId());
		record.set("group", _ctx.getGroup());
		record.set("count", saves.size());
		record.set("remainder", saves.size());
		record.set("scenario", _ctx.getScenarioId());
		record.set("year", _ctx.getFyId());
		record.set("period", _ctx.getPeriodId());
		// The creator is taken from the request active at save time, not from the userId stored in
		// the context.
		record.set("creator", RequestContext.get().getUserId());
		BusinessDataWriter.save(record.getDataEntityType(), new Object[]{record});
	}
}
